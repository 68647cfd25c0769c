import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * H's alert rules (C(source, kind) and the alarm's spread) and the guards' own on level 1, without
 * the emulator: how far a noise reaches, who reacts, what it adds, when the alarm is raised, a
 * strike, a search running out and a searching guard reaching the player.
 */
public class AlertRulesTest {
    D player;

    static D guard(int x, int z) {
        D guard = new D(null, 2, new int[]{2, x, z, 0, 64, 0, 0, 0}, -1);
        H.activeObjects[H.activeCount++] = guard;
        return guard;
    }

    @Before
    public void level1() throws Exception {
        // The shared actions and level 1's own, read from the packed resource as H reads them.
        D.f = new byte[21][][];
        Method open = H.class.getDeclaredMethod("openResource", String.class);
        Method seek = H.class.getDeclaredMethod("seekEntry", int.class);
        open.setAccessible(true);
        seek.setAccessible(true);
        open.invoke(null, "actions");
        for (int entry = 0; entry <= 6; entry += 6) {
            seek.invoke(null, entry);
            D.I(H.resourceStream, entry);
        }
        // The eight directions, and an open floor, dark, to walk and run on.
        C.I();
        H.scene = new F();
        F.G_2 = new byte[40][40];
        H.scene.U = new byte[40][40];
        H.levelIndex = 0;
        H.musicEnabled = false;
        H.stats = new int[9];
        H.activeObjects = new D[64];
        H.activeCount = 0;
        H.alertLevel = 0;
        H.alarmRaised = false;
        H.alarmCheck = false;
        D.C_2 = -1;
        D.D = -1;
        H.keysPressed = 0;
        H.keysPrevious = 0;
        player = new D(null, 1, new int[]{1, 1000, 1000, 0, -1, 1, 0, 0}, -1);
        H.currentObject = player;
    }

    @Test
    public void aNoiseReachesCalmGuardsWithin690By230AndAddsHalfTheIncrement() {
        D near = guard(1000 + 690, 1000 - 230);
        D far = guard(1000 + 691, 1000);
        D seen = guard(1000, 1000);
        seen.H_2[5] = 2;
        H.C(player, 1);
        assertEquals(125, H.alertLevel);
        assertEquals(1, near.H_2[5]);
        assertEquals(H.reactionParams[2][0], near.S);
        assertEquals(0, far.H_2[5]);
        assertEquals(64, far.S);
        assertEquals(2, seen.H_2[5]);
        assertEquals(64, seen.S);
    }

    @Test
    public void beingSeenReachesEveryGuardInViewButNotOneKnockedOut() {
        D calm = guard(5000, 5000);
        D out = guard(1000, 1000);
        out.A |= 0x10000;
        H.C(player, 2);
        assertEquals(250, H.alertLevel);
        assertEquals(1, calm.H_2[5]);
        assertEquals(0, out.H_2[5]);
        // A knocked-out guard alone is no one to see.
        H.activeCount = 1;
        H.activeObjects[0] = out;
        H.C(player, 2);
        assertEquals(250, H.alertLevel);
    }

    @Test
    public void passing1000RaisesTheAlarmOnceCappedAndSetsTheGuardsSearching() {
        D guard = guard(1200, 1000);
        D chasing = guard(1300, 1000);
        chasing.H_2[5] = 4;
        H.alertLevel = 900;
        H.C(player, 2);
        assertTrue(H.alarmRaised);
        assertEquals(1000, H.alertLevel);
        assertEquals(1, H.stats[4]);
        assertEquals(3, guard.H_2[5]);
        assertEquals(503, guard.H_2[6]);
        assertEquals(H.reactionParams[3][0], guard.S);
        assertEquals(4, chasing.H_2[5]);
        // During the alarm noises and sightings add nothing, and nothing is counted again.
        H.C(player, 1);
        H.C(player, 2);
        assertEquals(1000, H.alertLevel);
        assertEquals(1, H.stats[4]);
    }

    @Test
    public void aGuardRaisingTheAlarmChasesAndTheOthersSearch() {
        D source = guard(1200, 1000);
        D other = guard(1300, 1000);
        H.alarmRaised = true;
        H.Z(source);
        assertEquals(4, source.H_2[5]);
        assertEquals(H.reactionParams[4][0], source.S);
        assertEquals(3, other.H_2[5]);
        assertEquals(H.reactionParams[3][0], other.S);
    }

    @Test
    public void theAlarmCheckNeedsAnAlarmObjectInView() {
        H.C(player, 3);
        assertFalse(H.alarmRaised);
        assertFalse(H.alarmCheck);
        D panel = new D(null, 42, null, -1);
        panel.A = 0x1000;
        H.activeObjects[H.activeCount++] = panel;
        H.C(player, 3);
        assertTrue(H.alarmRaised);
        assertTrue(H.alarmCheck == false);
        assertEquals(1000, H.alertLevel);
        // Raised by the check itself, the alarm is not counted among those the player caused.
        assertEquals(0, H.stats[4]);
    }

    @Test
    public void theRunningPlayerIsHeardNoFartherThanAGuardReacts() {
        // Up for 14 frames: from the 13th the player runs.
        H.keysPrevious = 1;
        for (int i = 0; i < 14; i++) {
            player.D();
        }
        D far = guard(player.I_2 >> 8, (player.Z >> 8) - 235);
        D near = guard(player.I_2 >> 8, (player.Z >> 8) + 230);
        far.C();
        assertEquals(0, H.alertLevel);
        assertEquals(0, H.stats[1]);
        near.C();
        assertEquals(125, H.alertLevel);
        assertEquals(1, near.H_2[5]);
        assertEquals(0, far.H_2[5]);
    }

    @Test
    public void aStrikeFromTheFrontKnocksNobodyOutAndTheGuardSeesThePlayer() {
        // Face to face, 50 units apart.
        D guard = guard(1050, 1000);
        guard.K = 4;
        H.keysPressed = 0x10;
        player.D();
        assertEquals(0, guard.A & 0x10000);
        assertEquals(0, player.H_2[6]);
        assertEquals(0, H.stats[3]);
        assertEquals(1, guard.H_2[5]);
        assertEquals(250, H.alertLevel);
    }

    @Test
    public void aSearchThatRunsOutSendsTheGuardBackToHisPatrol() {
        D guard = guard(3000, 3000);
        guard.C(12, 1);
        for (int i = 0; i < 60; i++) {
            guard.C();
            guard.D();
        }
        assertEquals(0, guard.H_2[5]);
        assertEquals(64, guard.S);
    }

    @Test
    public void aSearchingGuardReachingThePlayerOutsideTheAlarmTakes15HealthAndAt0TheLevelFails() {
        D guard = guard(1030, 1000);
        guard.C(12, 500);
        H.subState = 0;
        // He hits every 16 frames.
        H.stateTimer = 16;
        guard.C();
        assertEquals(45, player.O);
        assertEquals(0, H.subState);
        player.O = 15;
        guard.C();
        assertEquals(0, player.O);
        assertEquals(1001, H.subState);
    }
}
