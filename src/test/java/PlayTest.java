import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing: the intro, a level, its HUD, its end and tally, the pause menu and interruptions, on
 * one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    // Each level's way from the player's start to its exit, in tiles (x up the screen, z right).
    static int[][][] ROUTES = {{{1, 2}, {7, 2}, {7, 4}, {8, 4}}, {{1, 2}, {9, 2}, {9, 4}, {10, 4}},
            {{1, 5}, {5, 5}, {5, 3}, {8, 3}, {9, 3}, {9, 4}, {10, 4}},
            {{5, 4}, {5, 7}, {8, 7}, {9, 7}, {9, 4}, {10, 4}}, {{1, 1}, {7, 1}, {7, 4}, {8, 4}}};

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.waitFor(28, 30000);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 2000);
        Phone.frames(3);
    }

    // Opens the pause menu with the right soft key, and waits out its opening.
    static void pause() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16, 1000);
        Phone.frames(8);
    }

    // In play, a pause menu entry that asks first, a key's presses away, chosen and confirmed.
    static void confirmFromPause(int key, int times) throws Exception {
        pause();
        Phone.press(key, times);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23, 1000);
        Phone.press(Phone.SOFT_RIGHT);
    }

    // From the main menu: Play, then the intro screen's key.
    static void play() throws Exception {
        FrontEndTest.choose(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12, 10000);
        Phone.frames(2);
    }

    /**
     * From the main menu to a level: levels unlocked (the two values the digit sequence sets,
     * which FrontEndTest types), Play, then the pause menu's next level until there.
     */
    static void toLevel(int level) throws Exception {
        Game.progress[1] = 1;
        Game.progress[0] = 5;
        play();
        for (int i = 0; i < level; i++) {
            confirmFromPause(Phone.DOWN, 1);
            Phone.waitFor(12, 10000);
            Phone.frames(2);
        }
        assertEquals(level, Game.levelIndex);
    }

    // Walks a level's route; the level ends on its exit.
    static void finish(int level) throws Exception {
        for (int i = 0; i < ROUTES[level].length; i++) {
            Phone.walkTo(ROUTES[level][i][0], ROUTES[level][i][1]);
        }
        Phone.waitFor(13, 3000);
    }

    // Through the tally and the exit screen back to the main menu.
    static void leaveTally() throws Exception {
        Phone.frames(32);
        Phone.press(Phone.FIRE);
        if (Game.gameState == 13) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(19, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11, 2000);
        Phone.frames(3);
    }

    @Test
    public void a_playShowsTheIntroThenRevealsTheTitleThenTheMapFollowingThePlayer() throws Exception {
        FrontEndTest.choose(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27, 2000);
        Phone.frames(2);
        // The banner and the intro's lines.
        assertTrue(Phone.count(Phone.screen(), 42, 3, 44, 30, 0xc00000) > 500);
        Phone.press(Phone.FIRE);
        Phone.waitFor(15, 2000);
        // The title is revealed from the left, wider each frame.
        while (Game.stateTimer < 3) {
            Thread.sleep(2);
        }
        int early = Phone.count(Phone.screen(), 0, 0, 128, 30, Game.colors[10]);
        while (Game.stateTimer < 6) {
            Thread.sleep(2);
        }
        assertEquals(15, Game.gameState);
        assertTrue(Phone.count(Phone.screen(), 0, 0, 128, 30, Game.colors[10]) > early);
        Phone.waitFor(12, 10000);
        Phone.frames(3);
        assertEquals(0, Game.levelIndex);
        // The floor around the player fills the middle of the screen.
        int[] screen = Phone.screen();
        assertTrue(Phone.count(screen, 0, 20, 128, 90, 0x7a6650) + Phone.count(screen, 0, 20, 128, 90, 0x6c5a46) > 2000);
        int cameraX = Game.scene.cameraX();
        int cameraZ = Game.scene.cameraZ();
        Phone.walkTo(1, 2);
        Phone.walkTo(3, 2);
        Phone.frames(8);
        assertTrue(Game.scene.cameraX() > cameraX + 150);
        assertTrue(Game.scene.cameraZ() < cameraZ - 150);
    }

    @Test
    public void b_hudShowsHealthStateIconPipsMeterAndTime() throws Exception {
        int[] screen = Phone.screen();
        // Full health: the bar's 40 x 8 inside is green.
        assertEquals(38 * 6, Phone.count(screen, 3, 3, 38, 6, 0x20c020));
        // On lit floor the state icon is light.
        assertEquals(0, Game.currentObject.flags & 8);
        assertTrue(Phone.count(screen, 46, 3, 6, 6, 0xc0c0c0) > 20);
        // Running fills the noise pips and spends stamina, whose meter then shows.
        Phone.walkTo(7, 2);
        Phone.frames(1);
        screen = Phone.screen();
        assertTrue(Game.currentObject.values[5] > 0);
        assertTrue(Phone.count(screen, 26, 119, 21, 6, 0x20c020) >= 2 * 6);
        assertTrue(Game.currentObject.values[7] < 120);
        assertTrue(Phone.count(screen, 2, 13, 40, 3, 0x00c0ff) > 0);
        // The play time as mm:ss.
        assertTrue(Phone.count(screen, 50, 117, 30, 8, Game.colors[10]) > 20);
    }

    @Test
    public void c_pauseMenuTogglesAndChangesLanguageAndResumes() throws Exception {
        pause();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertFalse(Game.soundEnabled);
        Phone.press(Phone.RIGHT);
        assertTrue(Game.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Game.musicEnabled);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Game.hintsEnabled);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.localeIndex);
        assertEquals("Francais", Phone.text(19));
        // Resume: the level's texts come back in the new language.
        Phone.press(Phone.UP, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12, 1000);
        assertEquals("Atteignez la dalle verte.", Phone.text(0));
        pause();
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.LEFT);
        assertEquals(0, Game.localeIndex);
        // Main menu asks first; the prompt's left key comes back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23, 1000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(16, 1000);
        Phone.frames(2);
        assertEquals(0, Game.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12, 1000);
        assertEquals("Reach the green pad.", Phone.text(0));
    }

    @Test
    public void d_hideNotifyPausesAndShowNotifyRedraws() throws Exception {
        Display display = Display.getDisplay(cMIDlet.instance);
        display.setCurrent(new Form("call"));
        Phone.frames(3);
        assertEquals(16, Game.gameState);
        assertTrue(Game.paused);
        display.setCurrent(Game.instance);
        Phone.frames(8);
        assertFalse(Game.paused);
        // The pause menu is drawn again: its band across the middle.
        assertTrue(Phone.count(Phone.screen(), 0, 30, 128, 70, Game.colors[1]) > 1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12, 1000);
    }

    @Test
    public void e_theExitEndsTheLevelWithTheTallyAndSavesTheBestScore() throws Exception {
        Phone.walkTo(7, 4);
        Phone.walkTo(8, 4);
        Phone.waitFor(13, 3000);
        // From frame 30 the rows are counted one by one: the first are done, the last not yet.
        while (Game.stateTimer < 31) {
            Thread.sleep(1);
        }
        assertTrue(Game.instance.scoreRow > 0 && Game.instance.scoreRow < 8);
        Phone.press(Phone.FIRE);
        assertEquals(8, Game.instance.scoreRow);
        assertTrue(Game.instance.scoreSkipped);
        int total = Game.instance.totalScore;
        assertTrue(total > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(19, 1000);
        assertEquals(total, Game.bestScores[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11, 1000);
        // High scores shows it.
        FrontEndTest.choose(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18, 1000);
        Phone.frames(4);
        assertTrue(Phone.count(Phone.screen(), 64, 10, 60, 20, Game.colors[10]) > 20);
        Phone.frames(50);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 1000);
    }

    @Test
    public void f_restartGoesToTheNextLevelOnceUnlockedAndEveryLevelCanBeFinished() throws Exception {
        for (int level = 0; level < 5; level++) {
            toLevel(level);
            finish(level);
            leaveTally();
        }
    }

    @Test
    public void g_exitFromThePauseMenuGoesThroughThePromptToTheExitScreen() throws Exception {
        play();
        confirmFromPause(Phone.UP, 1);
        Phone.waitFor(19, 1000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(-1, 1000);
    }
}
