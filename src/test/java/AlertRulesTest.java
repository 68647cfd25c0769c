/*
 * Each test starts from level 1 built afresh, with the shared actions read from the packed
 * resource, an empty lit-free 40 by 40 map, and Game's statics reset. It then places guards in
 * Game.activeObjects and calls Game.raiseAlert, Game.spreadAlarm, GameObject.update or
 * lookAndListen directly. Results are checked in Game's statics and in the guards' values and
 * playingId. All of this state is static and outlives a test, so the reset in level1 is what keeps
 * the tests independent of their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Game's alert rules (raiseAlert(source, kind) and the alarm's spread) and the guards' own on
 * level 1, without the emulator: how far a noise reaches, who reacts, what it adds, when the alarm
 * is raised, a strike, a search running out and a searching guard reaching the player.
 */
public class AlertRulesTest {
    /**
     * Rebuilt before every test at 1000, 1000 and made Game.currentObject.
     */
    GameObject player;

    /**
     * Appends the guard to Game.activeObjects, so raiseAlert and spreadAlarm reach it; x and z are
     * in the units the tests compare with posX >> 8.
     */
    static GameObject guard(int x, int z) {
        GameObject guard = new GameObject(null, 2, new int[]{2, x, z, 0, 64, 0, 0, 0}, -1);
        Game.activeObjects[Game.activeCount++] = guard;
        return guard;
    }

    @Before
    public void level1() throws Exception {
        // The shared actions and level 1's own, read from the packed resource as Game reads them.
        GameObject.actions = new byte[21][][];
        // Both methods are private to Game, so setAccessible is needed before invoke.
        Method open = Game.class.getDeclaredMethod("openResource", String.class);
        Method seek = Game.class.getDeclaredMethod("seekEntry", int.class);
        open.setAccessible(true);
        seek.setAccessible(true);
        open.invoke(null, "actions");
        // Entry takes the values 0 and then 6 only: the next step, 12, ends the loop.
        for (int entry = 0; entry <= 6; entry += 6) {
            seek.invoke(null, entry);
            GameObject.readEntry(Game.resourceStream, entry);
        }
        // The eight directions, and an open floor, dark, to walk and run on.
        Tables.initDirections();
        Game.scene = new Scene();
        Scene.map = new byte[40][40];
        Game.scene.lights = new byte[40][40];
        Game.levelIndex = 0;
        Game.musicEnabled = false;
        // Every static the alert code reads is reset here; without it, an alertLevel of 1000 or a
        // raised alarm left by an earlier test would change the results of the next.
        Game.stats = new int[9];
        Game.activeObjects = new GameObject[64];
        Game.activeCount = 0;
        Game.alertLevel = 0;
        Game.alarmRaised = false;
        Game.alarmCheck = false;
        GameObject.noiseRange = -1;
        GameObject.sightRange = -1;
        Game.keysPressed = 0;
        Game.keysPrevious = 0;
        player = new GameObject(null, 1, new int[]{1, 1000, 1000, 0, -1, 1, 0, 0}, -1);
        Game.currentObject = player;
    }

    @Test
    public void aNoiseReachesCalmGuardsWithin690By230AndAddsHalfTheIncrement() {
        // Near sits exactly 690 across and 230 along from the player and still reacts; far, one
        // unit past 690, does not. The noise adds 125, half the 250 a sighting adds. A guard
        // already at state 2 keeps it and his playingId.
        GameObject near = guard(1000 + 690, 1000 - 230);
        GameObject far = guard(1000 + 691, 1000);
        GameObject seen = guard(1000, 1000);
        seen.values[5] = 2;
        Game.raiseAlert(player, 1);
        assertEquals(125, Game.alertLevel);
        assertEquals(1, near.values[5]);
        assertEquals(Game.reactionParams[2][0], near.playingId);
        assertEquals(0, far.values[5]);
        assertEquals(64, far.playingId);
        assertEquals(2, seen.values[5]);
        assertEquals(64, seen.playingId);
    }

    @Test
    public void beingSeenReachesEveryGuardInViewButNotOneKnockedOut() {
        GameObject calm = guard(5000, 5000);
        GameObject out = guard(1000, 1000);
        out.flags |= 0x10000;
        // The calm guard is 4000 units off in each axis and still reacts, unlike a noise's limited
        // reach.
        Game.raiseAlert(player, 2);
        assertEquals(250, Game.alertLevel);
        assertEquals(1, calm.values[5]);
        assertEquals(0, out.values[5]);
        // A knocked-out guard alone is no one to see.
        Game.activeCount = 1;
        Game.activeObjects[0] = out;
        Game.raiseAlert(player, 2);
        assertEquals(250, Game.alertLevel);
    }

    @Test
    public void passing1000RaisesTheAlarmOnceCappedAndSetsTheGuardsSearching() {
        GameObject guard = guard(1200, 1000);
        GameObject chasing = guard(1300, 1000);
        chasing.values[5] = 4;
        // 900 plus 250 would be 1150, held at the 1000 cap; stats[4] counts one alarm, and the
        // guard already at state 4 keeps it.
        Game.alertLevel = 900;
        Game.raiseAlert(player, 2);
        assertTrue(Game.alarmRaised);
        assertEquals(1000, Game.alertLevel);
        assertEquals(1, Game.stats[4]);
        assertEquals(3, guard.values[5]);
        assertEquals(503, guard.values[6]);
        assertEquals(Game.reactionParams[3][0], guard.playingId);
        assertEquals(4, chasing.values[5]);
        // During the alarm noises and sightings add nothing, and nothing is counted again.
        Game.raiseAlert(player, 1);
        Game.raiseAlert(player, 2);
        assertEquals(1000, Game.alertLevel);
        assertEquals(1, Game.stats[4]);
    }

    @Test
    public void aGuardRaisingTheAlarmChasesAndTheOthersSearch() {
        GameObject source = guard(1200, 1000);
        GameObject other = guard(1300, 1000);
        // Set first, as an alarm would be when spreadAlarm runs.
        Game.alarmRaised = true;
        Game.spreadAlarm(source);
        assertEquals(4, source.values[5]);
        assertEquals(Game.reactionParams[4][0], source.playingId);
        assertEquals(3, other.values[5]);
        assertEquals(Game.reactionParams[3][0], other.playingId);
    }

    @Test
    public void theAlarmCheckNeedsAnAlarmObjectInView() {
        // With no object of kind 42 flagged 0x1000 active, kind 3 changes nothing.
        Game.raiseAlert(player, 3);
        assertFalse(Game.alarmRaised);
        assertFalse(Game.alarmCheck);
        GameObject panel = new GameObject(null, 42, null, -1);
        panel.flags = 0x1000;
        Game.activeObjects[Game.activeCount++] = panel;
        Game.raiseAlert(player, 3);
        assertTrue(Game.alarmRaised);
        assertTrue(Game.alarmCheck == false);
        assertEquals(1000, Game.alertLevel);
        // Raised by the check itself, the alarm is not counted among those the player caused.
        assertEquals(0, Game.stats[4]);
    }

    @Test
    public void theRunningPlayerIsHeardNoFartherThanAGuardReacts() {
        // Up for 14 frames: from the 13th the player runs.
        Game.keysPrevious = 1;
        for (int i = 0; i < 14; i++) {
            player.update();
        }
        // 235 units behind is just past the 230 reach the first test found, 230 ahead is within
        // it.
        GameObject far = guard(player.posX >> 8, (player.posZ >> 8) - 235);
        GameObject near = guard(player.posX >> 8, (player.posZ >> 8) + 230);
        far.lookAndListen();
        assertEquals(0, Game.alertLevel);
        assertEquals(0, Game.stats[1]);
        near.lookAndListen();
        assertEquals(125, Game.alertLevel);
        assertEquals(1, near.values[5]);
        assertEquals(0, far.values[5]);
    }

    @Test
    public void aStrikeFromTheFrontKnocksNobodyOutAndTheGuardSeesThePlayer() {
        // Face to face, 50 units apart.
        GameObject guard = guard(1050, 1000);
        guard.direction = 4;
        Game.keysPressed = 0x10;
        player.update();
        assertEquals(0, guard.flags & 0x10000);
        assertEquals(0, player.values[6]);
        assertEquals(0, Game.stats[3]);
        assertEquals(1, guard.values[5]);
        assertEquals(250, Game.alertLevel);
    }

    @Test
    public void aSearchThatRunsOutSendsTheGuardBackToHisPatrol() {
        GameObject guard = guard(3000, 3000);
        // With no player near at 3000, 3000, 60 rounds are enough for the search to run out.
        guard.react(12, 1);
        for (int i = 0; i < 60; i++) {
            guard.lookAndListen();
            guard.update();
        }
        assertEquals(0, guard.values[5]);
        assertEquals(64, guard.playingId);
    }

    @Test
    public void aSearchingGuardReachingThePlayerOutsideTheAlarmTakes15HealthAndAt0TheLevelFails() {
        GameObject guard = guard(1030, 1000);
        guard.react(12, 500);
        Game.subState = 0;
        // He hits every 16 frames.
        Game.stateTimer = 16;
        guard.lookAndListen();
        // 60 minus 15; then from 15 the next hit reaches 0 and subState becomes 1001.
        assertEquals(45, player.health);
        assertEquals(0, Game.subState);
        player.health = 15;
        guard.lookAndListen();
        assertEquals(0, player.health);
        assertEquals(1001, Game.subState);
    }
}
