import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's guard: a hint, being seen, the alert and the alarm, hiding until it drains, being
 * caught, going on from the checkpoint, and being heard.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardsTest {
    static GameObject guard() {
        for (int i = 0; i < 64; i++) {
            if (Game.layers[2][i] != null && Game.layers[2][i].kind == 2) {
                return Game.layers[2][i];
            }
        }
        return null;
    }

    // Waits, up to a time, for a condition the game reaches by itself.
    interface Until {
        boolean done();
    }

    static void until(Until condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @BeforeClass
    public static void startGame() throws Exception {
        PlayTest.startGame();
        PlayTest.play();
    }

    @Test
    public void a_theStartHintShowsTheLevelsTextThenGoes() throws Exception {
        // The hint is drawn from level 1's text 0: as wide as its glyphs and spaces.
        int width = 0;
        for (int i = 0; i < Game.texts[0].length; i++) {
            int c = Game.texts[0][i];
            width += c == ' ' ? Game.glyphMetrics[0][2] : Game.sprites[6].frameBoxes[Game.glyphMaps[0][c]][2] + Game.glyphMetrics[0][0];
        }
        assertEquals(width, Game.overlay.getWidth());
        Phone.walkTo(1, 2);
        Phone.walkTo(7, 2);
        assertNull(Game.overlay);
        // The checkpoint on the way.
        assertEquals(862, Game.checkpoint[1]);
        assertEquals(287, Game.checkpoint[2]);
    }

    @Test
    public void b_beingSeenRaisesTheAlertThenTheAlarmAndTheGuardChasesUntilItDrains() throws Exception {
        // Into the guard's sight at the end of his beat.
        Phone.walkTo(6, 2);
        Phone.walkTo(6, 5);
        until(new Until() {
            public boolean done() {
                return Game.alertLevel > 0;
            }
        }, 20000);
        assertTrue(Game.stats[2] > 0);
        assertTrue(guard().values[5] >= 1);
        Phone.frames(2);
        // The part of the bar above the base is red.
        assertTrue(Phone.count(Phone.screen(), 60, 3, 60, 6, 0xff0000) > 0);
        until(new Until() {
            public boolean done() {
                return Game.alarmRaised;
            }
        }, 20000);
        assertEquals(1, Game.stats[4]);
        assertEquals(3, guard().values[5]);
        // The alarm's bar flashes, its border red and yellow on alternate frames.
        Phone.frames(1);
        int red = Phone.count(Phone.screen(), 60, 2, 62, 1, 0xff0000);
        Phone.frames(1);
        assertTrue(red != Phone.count(Phone.screen(), 60, 2, 62, 1, 0xff0000));
        // Into the dark, where he cannot see the player from afar, until the alarm drains.
        Phone.walkTo(6, 2);
        Phone.walkTo(5, 2);
        until(new Until() {
            public boolean done() {
                return !Game.alarmRaised;
            }
        }, 20000);
        until(new Until() {
            public boolean done() {
                return guard().values[5] == 0;
            }
        }, 10000);
        assertEquals(Game.gameState, 12);
        assertEquals(64, guard().playingId);
    }

    @Test
    public void c_caughtInTheAlarmGivesGameOverThenContinueRestartsAtTheCheckpoint() throws Exception {
        int seen = Game.stats[2];
        Phone.walkTo(6, 2);
        Phone.walkTo(6, 5);
        Phone.waitFor(14, 40000);
        assertTrue(Game.stats[2] > seen);
        assertEquals(0, Game.currentObject.health);
        Phone.waitFor(23, 10000);
        // Continue: the level is rebuilt in one frame of state 22, then play goes on.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(12, 2000);
        Phone.frames(2);
        assertEquals(862, Game.currentObject.posX >> 8);
        assertEquals(287, Game.currentObject.posZ >> 8);
        // The stats go back to the checkpoint's, and the restart is counted.
        assertEquals(0, Game.stats[2]);
        assertEquals(0, Game.stats[4]);
        assertEquals(1, Game.stats[5]);
        assertFalse(Game.alarmRaised);
    }

    @Test
    public void e_runningBehindTheGuardIsHeard() throws Exception {
        LevelEventsTest.quit();
        PlayTest.play();
        // Up behind him as he walks his beat away from the start: out of earshot at first, then
        // the run towards his row reaches him.
        Phone.walkTo(2, 4);
        assertEquals(0, Game.stats[1]);
        Phone.walkTo(2, 6);
        assertTrue(Game.stats[1] > 0);
        assertTrue(guard().values[5] >= 1);
    }
}
