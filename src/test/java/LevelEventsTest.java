import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What each level's scripts and events show: the camera's overview, a dialog, a knock-out, props,
 * lights, healing, a shake, called-in guards, and a trap.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEventsTest {
    static GameObject object(int id) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 64; j++) {
                if (Game.layers[i][j] != null && Game.layers[i][j].id == id) {
                    return Game.layers[i][j];
                }
            }
        }
        return null;
    }

    static void until(GuardsTest.Until condition) throws Exception {
        GuardsTest.until(condition, 20000);
    }

    // Back to the main menu through the pause menu.
    static void quit() throws Exception {
        if (Game.gameState == 12) {
            PlayTest.confirmFromPause(Phone.UP, 2);
        }
        Phone.waitFor(11, 20000);
        Phone.frames(3);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        PlayTest.startGame();
    }

    @Test
    public void a_level2ShowsTheExitThenADialogThenAGuardIsKnockedOutFromBehind() throws Exception {
        PlayTest.toLevel(1);
        // Held on the exit: the camera moves to the point of script 7.
        assertTrue(Game.scene.held);
        assertEquals(1150 << 8, Game.clipX);
        Phone.frames(20);
        assertTrue(Game.scene.lookX > 600);
        Phone.walkTo(1, 2);
        Phone.walkTo(2, 2);
        // Back on the player at once, and a call comes in.
        assertFalse(Game.scene.held);
        assertTrue(Math.abs(Game.scene.lookX - 287) < 120);
        assertTrue(Game.dialogCountdown > 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(17, 1000);
        until(new GuardsTest.Until() {
            public boolean done() {
                return Game.dialogState[0] == 2 && Game.dialogIndex > 0;
            }
        });
        // The contact speaks first: his portrait talks, the player's is silent.
        assertEquals(0, Game.dialogPortraitB.animation);
        assertEquals(3, Game.dialogPortraitA.animation);
        assertNotNull(Game.overlay);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(12, 3000);
        assertEquals(3, Game.dialogIndex);
        // Round to the back of the guard who stands facing away, quietly, and strike.
        Phone.walkTo(9, 2);
        Phone.walkTo(9, 5);
        Phone.sneakTo(9, 6);
        Phone.sneakTo(7, 6);
        Phone.sneakTo(7, 7);
        GameObject guard = object(11);
        assertEquals(0, guard.values[5]);
        Phone.sneakTo(7, 7);
        for (int i = 0; i < 20 && (Game.currentObject.posX >> 8) > (guard.posX >> 8) + 60; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue((guard.flags & 0x10000) != 0);
        assertEquals(-1, guard.values[5]);
        assertEquals(1, Game.stats[3]);
        assertEquals(1, Game.currentObject.values[6]);
        // His event: a hint.
        assertNotNull(Game.overlay);
        quit();
    }

    @Test
    public void b_level3HasPropsLightsOutAHealingKitThatGoesAndAShake() throws Exception {
        PlayTest.toLevel(2);
        int props = 0;
        for (int i = 0; i < 64; i++) {
            props += Game.layers[0][i] != null && Game.layers[0][i].kind == 42 ? 1 : 0;
        }
        assertEquals(2, props);
        assertEquals(0, Game.scene.lights[5][4]);
        // The region script was rounded to whole tiles.
        assertEquals(575, Game.scripts[5][1]);
        Phone.walkTo(1, 5);
        Phone.walkTo(5, 5);
        assertTrue((Game.currentObject.flags & 8) != 0);
        // A hit's worth of health lost, then the kit heals and leaves.
        Game.currentObject.health = 30;
        assertNotNull(object(21));
        Phone.walkTo(6, 5);
        Phone.walkTo(6, 6);
        assertEquals(60, Game.currentObject.health);
        assertTrue(object(21) == null);
        // The switch's region turns the lights on.
        Phone.walkTo(5, 6);
        Phone.walkTo(5, 2);
        assertEquals(60, Game.scene.lights[5][2]);
        assertEquals(0, Game.currentObject.flags & 8);
        Phone.walkTo(6, 2);
        Phone.walkTo(6, 3);
        Phone.walkTo(7, 3);
        assertTrue(Game.scene.shakeFrames > 0);
        quit();
    }

    @Test
    public void c_level4TheVaultOpensTheExitAndCallsInAGuard() throws Exception {
        PlayTest.toLevel(3);
        assertTrue((object(2).flags & 1) != 0);
        assertTrue(object(12) == null);
        Phone.walkTo(5, 4);
        assertEquals(0, object(2).flags & 1);
        assertEquals(2, object(12).kind);
        assertEquals(287, object(12).posX >> 8);
        quit();
    }

    @Test
    public void d_level5TheCrackedFloorFailsWithTheCameraClosingIn() throws Exception {
        PlayTest.toLevel(4);
        Phone.walkTo(1, 1);
        Phone.walkTo(5, 1);
        Phone.walkTo(5, 4);
        assertEquals(1001, Game.subState);
        assertEquals(350, Game.scene.wantedDistance);
        Phone.waitFor(14, 5000);
        Phone.waitFor(23, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11, 2000);
    }
}
