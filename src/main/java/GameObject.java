import java.io.InputStream;

/**
 * A game object: the player, a guard, a trigger, a prop, or the help screen's preview. Positions
 * are in 1/256 world unit; see Scene for the axes.
 */
public class GameObject {
    // Entries of the actions resource: records of bytes.
    static byte[][][] actions;
    // Set by the player's update each frame: its noise and how far it can be seen, both squared
    // world units (-1 none), and the signs of the way it last moved along x and z.
    static int noiseRange;
    static int sightRange;
    static int moveX;
    static int moveZ;
    int flags;
    int id;
    int kind;
    // The player: 5 noise pips (0 to 7), 6 guards knocked out, 7 stamina (0 to 120). A guard: 5
    // its alert state (0 patrol, 1 heard, 2 seen, 3 searching, 4 chasing, -1 knocked out), 6
    // frames left in it.
    int[] values = new int[8];
    // Health, 0 to 60.
    int health = 60;
    // The action playing, -1 for none.
    int playingId = -1;
    int posX;
    int posZ;
    // The action a reaction interrupted, to go back to; Game clears it when a guard is to go back
    // to his own.
    byte[] interrupted;
    // The action playing and the object's own one.
    byte[] playing;
    byte[] own;
    // Model, direction (0 to 7, 0 along x, 2 along z), step of the action, frames left in it,
    // height in percent and lift of the pose.
    int[][] model;
    int direction;
    int step;
    int stepFrames;
    int heightPercent = 100;
    int lift;
    // Type, event fired when triggered or knocked out, frames the player has been moving, and the
    // action given in the params (a trigger's region script).
    int type;
    int eventId;
    int movingFrames;
    int givenAction;

    /**
     * Reads one entry: a record count, then each record's length and bytes, all counts 16-bit
     * little-endian.
     */
    static final void readEntry(InputStream in, int entry) {
        try {
            int count = in.read() | in.read() << 8;
            actions[entry] = new byte[count][];
            for (int i = 0; i < count; i++) {
                actions[entry][i] = new byte[in.read() | in.read() << 8];
                in.read(actions[entry][i]);
            }
        } catch (Exception e) {
        }
    }

    // A record read as 16-bit little-endian signed values.
    static final int[] readValues(byte[] record) {
        int[] values = new int[record.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (record[2 * i] & 0xff | record[2 * i + 1] << 8);
        }
        return values;
    }

    /**
     * Params: type, x and z in world units, direction, action, id, event, flags. Layer -1 keeps
     * the object out of the layers.
     */
    public GameObject(int[][] model, int type, int[] params, int layer) {
        this.model = model;
        this.type = type;
        kind = type;
        if (params != null) {
            setPosition(params[1], params[2]);
            direction = params[3] & 7;
            id = params[5];
            // The help screen's preview has no event or flags.
            if (params.length > 7) {
                eventId = params[6];
                flags = params[7];
            }
            givenAction = params[4];
            if (givenAction >= 0 && type != 3) {
                play(givenAction);
            }
            own = playing;
        }
        if (type == 1) {
            // The player is always updated, in view or not.
            flags |= 0x100;
            values[7] = 120;
        }
        if (layer >= 0) {
            Game.addObject(this, layer);
        }
    }

    // Action n: below 64 from the shared entry, from 64 on from the level's.
    static final byte[] action(int n) {
        return n < 64 ? actions[0][n] : actions[6 + Game.levelIndex][n - 64];
    }

    /**
     * Each frame: the player moves by the keys, a trigger fires when the player stands on it, and
     * every object steps its action.
     */
    final void update() {
        if (type == 1) {
            updatePlayer();
        } else if (type == 3 && eventId != 0 && (flags & 1) == 0 && Game.currentObject != null
                && overlaps(Game.currentObject.bounds())) {
            // A trigger fires once; the exit's event ends the level.
            int event = eventId;
            eventId = 0;
            Game.fireEvent(event, this);
        }
        if (playing != null) {
            stepAction();
        }
    }

    /**
     * The player: arrows move it, walls stop it; moving on for 12 frames runs, which is faster and
     * noisy and spends stamina; fire starts its action. Its noise, how far it can be seen and the
     * way it moves are left in the statics for the guards and the camera.
     */
    private final void updatePlayer() {
        int keys = Game.keysPrevious;
        int dx = (keys & 1) != 0 ? 1 : (keys & 2) != 0 ? -1 : 0;
        int dz = (keys & 8) != 0 ? 1 : (keys & 4) != 0 ? -1 : 0;
        if ((Game.keysPressed & 0x10) != 0 && (flags & 0x200) == 0) {
            flags |= 0x200;
            play(4);
            strike();
        }
        if ((dx != 0 || dz != 0) && (flags & 0x200) == 0) {
            movingFrames++;
            boolean run = movingFrames > 12 && values[7] > 0;
            int speed = run ? 10 : 5;
            // Direction from the keys: 0 along x, 2 along z, diagonals between.
            direction = dx == 0 ? (dz > 0 ? 2 : 6)
                    : dx > 0 ? (dz > 0 ? 1 : dz < 0 ? 7 : 0) : (dz > 0 ? 3 : dz < 0 ? 5 : 4);
            move(dx * speed << 8, dz * speed << 8);
            moveX = dx;
            moveZ = dz;
            if (run) {
                values[7] -= 2;
                if (values[5] < 7 && (movingFrames & 3) == 0) {
                    values[5]++;
                }
                // As far as Game makes a guard react to a noise, 230 units to the side.
                noiseRange = 230 * 230;
            }
            play(run ? 2 : 1);
        } else {
            movingFrames = 0;
            if ((flags & 0x200) == 0) {
                play(0);
            }
        }
        if (movingFrames <= 12 && values[7] < 120) {
            values[7]++;
        }
        // The pips die down while the player does not run.
        if (values[5] > 0 && movingFrames <= 12 && (Game.stateTimer & 7) == 0) {
            values[5]--;
        }
        // In the dark the player is hidden (bit 8) and seen only from close by.
        if (Game.scene.isLit(posX, posZ)) {
            flags &= ~8;
            sightRange = 300 * 300;
        } else {
            flags |= 8;
            sightRange = 120 * 120;
        }
    }

    // Steps the action playing: each step is an op, two values and a frame count.
    private final void stepAction() {
        if (stepFrames <= 0) {
            if (step * 4 >= playing.length) {
                step = 0;
            }
            int op = playing[step * 4];
            int p1 = playing[step * 4 + 1];
            int p2 = playing[step * 4 + 2];
            stepFrames = playing[step * 4 + 3] & 0xff;
            step++;
            if (op == 0) {
                heightPercent = p1;
                lift = p2;
            } else if (op == 1) {
                heightPercent = p2;
            } else if (op == 2) {
                direction = p1 & 7;
            } else if (op == 3) {
                direction = direction + p1 & 7;
            } else if (op == 5) {
                playing = interrupted != null ? interrupted : own;
                playingId = playing == own ? givenAction : -1;
                interrupted = null;
                step = 0;
                stepFrames = 0;
                if (values[5] > 0) {
                    values[5] = 0;
                }
                return;
            } else if (op == 6) {
                Game.fireEvent(p1, this);
            } else if (op == 7 || op == 4) {
                direction = directionToPlayer();
                heightPercent = op == 4 ? p2 : heightPercent;
            }
        }
        stepFrames--;
        // Walking steps move forward, except the preview's, which walks on the spot.
        int op = playing[(step - 1) * 4];
        if (op == 1 && type != 1 && type != 7) {
            int speed = playing[(step - 1) * 4 + 1];
            if (!move(Tables.dirX[direction] * speed, Tables.dirZ[direction] * speed)) {
                stepFrames = 0;
            }
        }
        if (op == 4 && type != 7) {
            // Chasing: while the player can be seen (within sightRange, with no wall between), turn
            // to him every 8 frames and run at him; else look about.
            GameObject p = Game.currentObject;
            int dx = p.posX - posX >> 8;
            int dz = p.posZ - posZ >> 8;
            if (dx * dx + dz * dz <= sightRange && hasLineOfSight(p)) {
                if ((stepFrames & 7) == 0) {
                    direction = directionToPlayer();
                }
                move(Tables.dirX[direction] * playing[(step - 1) * 4 + 1],
                        Tables.dirZ[direction] * playing[(step - 1) * 4 + 1]);
            } else if ((stepFrames & 15) == 0) {
                direction = direction + 1 & 7;
            }
        }
        if (op == 1 || op == 4) {
            // A step bobs the box.
            lift = (stepFrames & 4) != 0 ? 3 : 0;
        }
    }

    // The direction, of the eight, nearest to the way to the player.
    private final int directionToPlayer() {
        GameObject p = Game.currentObject;
        int best = direction;
        int most = Integer.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            int dot = (p.posX - posX >> 8) * Tables.dirX[i] + (p.posZ - posZ >> 8) * Tables.dirZ[i];
            if (dot > most) {
                most = dot;
                best = i;
            }
        }
        return best;
    }

    /**
     * Moves by dx, dz in fixed point unless that ends in a wall; each axis on its own, so a move
     * along a wall slides. Returns whether it moved at all.
     */
    final boolean move(int dx, int dz) {
        boolean moved = false;
        if (!hitsWall(posX + dx, posZ)) {
            posX += dx;
            moved = dx != 0;
        }
        if (!hitsWall(posX, posZ + dz)) {
            posZ += dz;
            moved |= dz != 0;
        }
        return moved;
    }

    // Whether a box 40 units wide at x, z in fixed point would touch a wall.
    static final boolean hitsWall(int x, int z) {
        byte[][] map = Game.scene.map;
        int x1 = (x >> 8) - 20;
        int z1 = (z >> 8) - 20;
        for (int i = 0; i < 4; i++) {
            int tx = (x1 + (i & 1) * 40) / 115;
            int tz = (z1 + (i >> 1) * 40) / 115;
            if (tx < 0 || tz < 0 || tx >= map.length || tz >= map[0].length || map[tx][tz] == '#') {
                return true;
            }
        }
        return false;
    }

    /**
     * The strike reaches the first guard up to 80 units in front: from behind it knocks him out,
     * from the front he sees the player.
     */
    private final void strike() {
        for (int i = 0; i < Game.activeCount; i++) {
            GameObject guard = Game.activeObjects[i];
            if (guard != null && guard.kind == 2 && (guard.flags & 0x10001) == 0) {
                int dx = guard.posX - posX >> 8;
                int dz = guard.posZ - posZ >> 8;
                if (dx * dx + dz * dz < 80 * 80 && dx * Tables.dirX[direction] + dz * Tables.dirZ[direction] > 0) {
                    if (dx * Tables.dirX[guard.direction] + dz * Tables.dirZ[guard.direction] > 0) {
                        guard.flags |= 0x10000;
                        guard.values[5] = -1;
                        guard.playingId = -1;
                        guard.play(16);
                        values[6]++;
                        Game.stats[3]++;
                        if (guard.eventId != 0) {
                            Game.fireEvent(guard.eventId, guard);
                        }
                    } else {
                        Game.raiseAlert(this, 2);
                    }
                    return;
                }
            }
        }
    }

    /**
     * After drawing, a guard listens and looks for the player: the player's noise (noiseRange)
     * reaching him, or the player within sight (sightRange), in front of him and with no wall
     * between, raise the alert. Counts down a search, and a searching or chasing guard that
     * reaches the player hits him or, during the alarm, catches him.
     */
    final void lookAndListen() {
        GameObject p = Game.currentObject;
        if (kind != 2 || (flags & 0x10001) != 0 || p == null || p.kind != 1) {
            return;
        }
        int dx = p.posX - posX >> 8;
        int dz = p.posZ - posZ >> 8;
        int d2 = dx * dx + dz * dz;
        if (noiseRange > 0 && d2 <= noiseRange && values[5] < 1) {
            Game.stats[1]++;
            Game.raiseAlert(p, 1);
        }
        if ((Game.stateTimer & 7) == 0 && d2 <= sightRange
                && dx * Tables.dirX[direction] + dz * Tables.dirZ[direction] > 0 && hasLineOfSight(p)) {
            if (values[5] < 2) {
                Game.stats[2]++;
            }
            Game.raiseAlert(p, 2);
            if (values[5] < 2) {
                values[5] = 2;
            }
        }
        // The search runs out once: he walks on, then back to his own action, as calmGuards does.
        if (values[5] == 3 && --values[6] == 0) {
            interrupted = null;
            playing = own;
            react(1, 9);
        }
        if (values[5] >= 3 && d2 < 50 * 50 && (Game.stateTimer & 15) == 0) {
            if (Game.alarmRaised) {
                Game.fireEvent(1001, this);
            } else {
                p.health = Math.max(0, p.health - 15);
                p.playingId = -1;
                p.play(5);
                if (p.health == 0) {
                    Game.fireEvent(1001, this);
                }
            }
        }
    }

    // Whether no wall stands on the straight line to another object, tried every 20 units.
    private final boolean hasLineOfSight(GameObject other) {
        int dx = other.posX - posX;
        int dz = other.posZ - posZ;
        int steps = (Math.abs(dx) + Math.abs(dz) >> 8) / 20 + 1;
        for (int i = 1; i < steps; i++) {
            int x = posX + dx / steps * i >> 8;
            int z = posZ + dz / steps * i >> 8;
            if (Game.scene.map[x / 115][z / 115] == '#') {
                return false;
            }
        }
        return true;
    }

    /**
     * The player's action when bit 0x200 is set: the strike, which ends when its action ends.
     */
    final void updateStrike() {
        if (step * 4 >= playing.length && stepFrames <= 0) {
            flags &= ~0x200;
        }
    }

    /**
     * Draws the model relative to the camera: turned to its direction, its height and lift from the
     * pose.
     */
    final void draw(int cx, int cy, int cz) {
        if (model == null || (flags & 1) != 0) {
            return;
        }
        int c = Tables.dirX[direction];
        int sn = Tables.dirZ[direction];
        int x = (posX >> 8) - cx;
        int z = (posZ >> 8) - cz;
        int[] corners = new int[12];
        for (int face = 0; face < 5; face++) {
            for (int i = 0; i < 12; i += 3) {
                int mx = model[0][face * 12 + i];
                int mz = model[0][face * 12 + i + 2];
                corners[i] = (mx * c - mz * sn >> 8) + x;
                corners[i + 1] = model[0][face * 12 + i + 1] * heightPercent / 100 - lift - cy;
                corners[i + 2] = (mx * sn + mz * c >> 8) + z;
            }
            Game.scene.queueQuad(RenderContext.graphics3D, corners, 0, 0, 0, 0, model[1][face]);
        }
        Game.scene.flush(RenderContext.graphics3D);
    }

    // Whether a rectangle in fixed point (x1, z1, x2, z2) overlaps this object's bounds.
    final boolean overlaps(int[] rect) {
        int[] b = bounds();
        return b[0] < rect[2] && rect[0] < b[2] && b[1] < rect[3] && rect[1] < b[3];
    }

    /**
     * Bounds in fixed point: a character's 40 units; a trigger's tile and the tiles around it that
     * its direction value counts, or the region of script 6 its action value names.
     */
    final int[] bounds() {
        if (type == 3 && givenAction >= 0) {
            short[] region = Game.scripts[givenAction];
            return new int[]{region[1] << 8, region[2] << 8, region[3] << 8, region[4] << 8};
        }
        int r = type == 3 ? 57 + direction * 115 << 8 : 20 << 8;
        return new int[]{posX - r, posZ - r, posX + r, posZ + r};
    }

    /**
     * Plays an action from its start; the same action again goes on, unless playingId was set to
     * -1.
     */
    final void play(int action) {
        if (action != playingId) {
            playingId = action;
            playing = action(action);
            step = 0;
            stepFrames = 0;
        }
    }

    // Places the object at x, z in world units.
    final void setPosition(int x, int z) {
        posX = x << 8;
        posZ = z << 8;
    }

    final int value(int i) {
        return values[i];
    }

    final void setValue(int i, int v) {
        values[i] = v;
    }

    /**
     * Reactions: 1 plays action value at once, remembering the one it interrupts, a guard on
     * patrol turning suspicious; 12 sets him searching, for value frames.
     */
    final void react(int reaction, int value) {
        if (reaction == 1) {
            interrupted = playing;
            playingId = -1;
            play(value);
            if (values[5] == 0) {
                values[5] = 1;
            }
        } else if (reaction == 12) {
            values[5] = 3;
            values[6] = value;
        }
    }

    // Heals by health, and adds to the noise pips and the stamina.
    final void restore(int health, int pips, int stamina) {
        this.health = Math.min(60, this.health + health);
        values[5] = Math.max(0, Math.min(7, values[5] + pips));
        values[7] = Math.max(0, Math.min(120, values[7] + stamina));
    }

    // Leaves the level.
    final void leave() {
        Game.removeObject(this);
    }
}
