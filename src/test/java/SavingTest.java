import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Settings, language and best scores survive a restart: two runs of the game, each in its own
 * JVM, share record store SC-PT in a fresh home folder.
 */
public class SavingTest {
    @Test
    public void settingsLanguageAndScoresAreReadBackAtTheNextStart() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        assertEquals("saved", run(home, "first"));
        assertEquals("locale 1 sound false hints false score 1234 total 1234", run(home, "second"));
    }

    private static String run(File home, String phase) throws Exception {
        File log = new File(home, phase + ".log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavingTest", phase)
                .redirectErrorStream(true).redirectOutput(log).start();
        // A run whose game fails never leaves: it is stopped, with no result.
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            p.waitFor();
        }
        BufferedReader out = new BufferedReader(new FileReader(log));
        String result = null;
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("result ")) {
                result = line.substring(7);
            }
        }
        out.close();
        return result;
    }

    /**
     * One run: the first chooses French, turns sound and hints off, stands in a finished level's
     * best score and leaves through the exit prompt; the second reports what it read.
     */
    public static void main(String[] args) throws Exception {
        Phone.start("--rms", "file");
        Phone.waitFor(28, 30000);
        Phone.frames(2);
        if (args[0].equals("first")) {
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            Phone.waitFor(11, 2000);
            FrontEndTest.choose(3);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN, 2);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN, 2);
            Phone.press(Phone.FIRE);
            Game.bestScores[0] = 1234;
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(23, 2000);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(19, 2000);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(-1, 2000);
            System.out.println("result saved");
        } else {
            System.out.println("result locale " + Game.localeIndex + " sound " + Game.soundEnabled + " hints "
                    + Game.hintsEnabled + " score " + Game.bestScores[0] + " total " + Game.bestScores[5]);
            // Back on the language screen goes to the exit screen, whose Back quits.
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(19, 2000);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor(-1, 2000);
        }
        System.exit(0);
    }
}
