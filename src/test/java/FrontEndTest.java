import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front-end screens, in the order a new player meets them, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    static StringBuffer states = new StringBuffer();

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        // Records every state the game passes through.
        Thread recorder = new Thread() {
            public void run() {
                int last = -100;
                while (true) {
                    if (Game.gameState != last) {
                        last = Game.gameState;
                        states.append(last).append(' ');
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        recorder.setDaemon(true);
        recorder.start();
    }

    // Moves the main menu's cursor to an entry, as the player does.
    static void choose(int entry) throws Exception {
        Phone.frames(3);
        for (int i = 0; i < 8 && Game.menuSelection != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(entry, Game.menuSelection);
    }

    @Test
    public void a_startShowsLoadingLogoSplashAndLanguageChoice() throws Exception {
        Phone.waitFor(0, 10000);
        Phone.frames(3);
        // The loading message, in its colour, centred on the screen.
        assertTrue(Phone.count(Phone.screen(), 0, 56, 128, 16, 0x84f08c) > 20);
        assertEquals("Loading...", Phone.text(0));
        Phone.waitFor(28, 20000);
        Phone.frames(2);
        assertTrue(states.toString(), states.toString().endsWith("0 1 2 5 3 10 28 "));
        assertEquals("English", Phone.text(30));
    }

    @Test
    public void b_languageStepsBothWaysAndSelectConfirms() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.localeIndex);
        assertEquals("Francais", Phone.text(30));
        Phone.press(Phone.LEFT, 2);
        assertEquals(4, Game.localeIndex);
        assertEquals("Espanol", Phone.text(30));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Game.localeIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 2000);
    }

    @Test
    public void c_mainMenuMovesAndWraps() throws Exception {
        Phone.frames(3);
        int[] screen = Phone.screen();
        // Three entries: the selected one in the highlight colour, the others dimmer.
        assertTrue(Phone.count(screen, 0, 67, 128, 9, 0x84f08c) > 20);
        assertTrue(Phone.count(screen, 0, 57, 128, 9, Game.colors[6]) > 10);
        assertTrue(Phone.count(screen, 0, 77, 128, 9, Game.colors[6]) > 10);
        assertEquals(0, Game.menuSelection);
        Phone.press(Phone.UP);
        assertEquals(6, Game.menuSelection);
        Phone.press(Phone.DOWN, 2);
        assertEquals(1, Game.menuSelection);
        Phone.press(Phone.UP);
        assertEquals(0, Game.menuSelection);
    }

    @Test
    public void d_optionsToggleAndChangeLanguage() throws Exception {
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue(Game.currentMenu == Game.OPTIONS_MENU);
        Phone.press(Phone.FIRE);
        assertFalse(Game.soundEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(Game.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(Game.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertFalse(Game.hintsEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(Game.hintsEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(2, Game.localeIndex);
        assertEquals("Optionen", Phone.text(9));
        Phone.press(Phone.LEFT);
        assertEquals(1, Game.localeIndex);
        Phone.press(Phone.FIRE);
        assertEquals(2, Game.localeIndex);
        Phone.press(Phone.LEFT, 2);
        assertEquals(0, Game.localeIndex);
        assertEquals("Options", Phone.text(9));
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.RIGHT);
        assertTrue(Game.musicEnabled);
        // Back returns to the main menu.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue(Game.currentMenu == Game.MAIN_MENU);
    }

    @Test
    public void e_highScoresShowRowsThenTheMessage() throws Exception {
        choose(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18, 1000);
        // No level has a score yet: five empty rows, one each 8 frames, then the message in the big
        // font and the closing prompt.
        Phone.frames(45);
        int[] screen = Phone.screen();
        assertTrue(Phone.count(screen, 0, 48, 128, 32, 0xff2020) > 20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 1000);
    }

    @Test
    public void f_creditsShowAndReturn() throws Exception {
        choose(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20, 1000);
        Phone.frames(3);
        // Four sections of 75 frames each slide in, hold and slide out, then the menu returns.
        Phone.frames(40);
        assertEquals(20, Game.gameState);
        assertTrue(Phone.count(Phone.screen(), 0, 0, 128, 128, Game.colors[10]) > 20);
        Phone.waitFor(11, 40000);
        choose(5);
        Phone.press(Phone.FIRE);
        Phone.frames(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 1000);
    }

    @Test
    public void g_moreGamesShowsTheExitScreenAndBackReturns() throws Exception {
        choose(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(19, 1000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11, 1000);
    }

    @Test
    public void ga_digitSequenceUnlocksTheFiveLevels() throws Exception {
        Phone.frames(3);
        // A wrong digit starts the sequence again.
        Phone.press('1');
        Phone.press('9');
        Phone.press('7');
        assertEquals(0, Game.cheatPos);
        Phone.press('1');
        Phone.press('9');
        Phone.press('3');
        Phone.press('7');
        assertEquals(0, Game.progress[1]);
        Phone.press('1');
        assertEquals(1, Game.progress[1]);
        assertEquals(5, Game.progress[0]);
    }

    @Test
    public void h_exitPromptLeadsToTheExitScreenWhoseBackQuits() throws Exception {
        choose(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23, 1000);
        // The left soft key returns to the menu, the right one goes on to the exit screen.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11, 1000);
        // The menu's first frame back only redraws it.
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(23, 1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(19, 1000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(-1, 1000);
    }
}
