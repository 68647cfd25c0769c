import java.io.InputStream;

/**
 * A game object: the player, a guard, a trigger, a prop, or the help screen's preview. Positions
 * are in 1/256 world unit; see Scene for the axes.
 */
public class GameObject {
    // Entries of the actions resource: records of bytes.
    static byte[][][] f;
    // Set by the player's update each frame: its noise and how far it can be seen, both squared
    // world units (-1 none), and the signs of the way it last moved along x and z.
    static int C_2;
    static int D;
    static int B;
    static int F;
    int A;
    int E;
    int G_2;
    // The player: 5 noise pips (0 to 7), 6 guards knocked out, 7 stamina (0 to 120). A guard: 5
    // its alert state (0 patrol, 1 heard, 2 seen, 3 searching, 4 chasing, -1 knocked out), 6
    // frames left in it.
    int[] H_2 = new int[8];
    // Health, 0 to 60.
    int O = 60;
    // The action playing, -1 for none.
    int S = -1;
    int I_2;
    int Z;
    // The action a reaction interrupted, to go back to; Game clears it when a guard is to go back to
    // his own.
    byte[] g;
    // The action playing and the object's own one.
    byte[] a;
    byte[] s;
    // Model, direction (0 to 7, 0 along x, 2 along z), step of the action, frames left in it,
    // height in percent and lift of the pose.
    int[][] J;
    int K;
    int L;
    int M;
    int N = 100;
    int P;
    // Type, event fired when triggered or knocked out, frames the player has been moving, and the
    // action given in the params (a trigger's region script).
    int R;
    int T;
    int U;
    int Q;

    /**
     * Reads one entry: a record count, then each record's length and bytes, all counts 16-bit
     * little-endian.
     */
    static final void I(InputStream in, int entry) {
        try {
            int count = in.read() | in.read() << 8;
            f[entry] = new byte[count][];
            for (int i = 0; i < count; i++) {
                f[entry][i] = new byte[in.read() | in.read() << 8];
                in.read(f[entry][i]);
            }
        } catch (Exception e) {
        }
    }

    // A record read as 16-bit little-endian signed values.
    static final int[] I(byte[] record) {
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
        J = model;
        R = type;
        G_2 = type;
        if (params != null) {
            I(params[1], params[2]);
            K = params[3] & 7;
            E = params[5];
            // The help screen's preview has no event or flags.
            if (params.length > 7) {
                T = params[6];
                A = params[7];
            }
            Q = params[4];
            if (Q >= 0 && type != 3) {
                I(Q);
            }
            s = a;
        }
        if (type == 1) {
            // The player is always updated, in view or not.
            A |= 0x100;
            H_2[7] = 120;
        }
        if (layer >= 0) {
            Game.I(this, layer);
        }
    }

    // Action n: below 64 from the shared entry, from 64 on from the level's.
    static final byte[] V(int n) {
        return n < 64 ? f[0][n] : f[6 + Game.levelIndex][n - 64];
    }

    /**
     * Each frame: the player moves by the keys, a trigger fires when the player stands on it, and
     * every object steps its action.
     */
    final void D() {
        if (R == 1) {
            Q();
        } else if (R == 3 && T != 0 && (A & 1) == 0 && Game.currentObject != null && I(Game.currentObject.B())) {
            // A trigger fires once; the exit's event ends the level.
            int event = T;
            T = 0;
            Game.I(event, this);
        }
        if (a != null) {
            W();
        }
    }

    /**
     * The player: arrows move it, walls stop it; moving on for 12 frames runs, which is faster and
     * noisy and spends stamina; fire starts its action. Its noise, how far it can be seen and the
     * way it moves are left in the statics for the guards and the camera.
     */
    private final void Q() {
        int keys = Game.keysPrevious;
        int dx = (keys & 1) != 0 ? 1 : (keys & 2) != 0 ? -1 : 0;
        int dz = (keys & 8) != 0 ? 1 : (keys & 4) != 0 ? -1 : 0;
        if ((Game.keysPressed & 0x10) != 0 && (A & 0x200) == 0) {
            A |= 0x200;
            I(4);
            Y();
        }
        if ((dx != 0 || dz != 0) && (A & 0x200) == 0) {
            U++;
            boolean run = U > 12 && H_2[7] > 0;
            int speed = run ? 10 : 5;
            // Direction from the keys: 0 along x, 2 along z, diagonals between.
            K = dx == 0 ? (dz > 0 ? 2 : 6) : dx > 0 ? (dz > 0 ? 1 : dz < 0 ? 7 : 0) : (dz > 0 ? 3 : dz < 0 ? 5 : 4);
            X(dx * speed << 8, dz * speed << 8);
            B = dx;
            F = dz;
            if (run) {
                H_2[7] -= 2;
                if (H_2[5] < 7 && (U & 3) == 0) {
                    H_2[5]++;
                }
                // As far as Game makes a guard react to a noise, 230 units to the side.
                C_2 = 230 * 230;
            }
            I(run ? 2 : 1);
        } else {
            U = 0;
            if ((A & 0x200) == 0) {
                I(0);
            }
        }
        if (U <= 12 && H_2[7] < 120) {
            H_2[7]++;
        }
        // The pips die down while the player does not run.
        if (H_2[5] > 0 && U <= 12 && (Game.stateTimer & 7) == 0) {
            H_2[5]--;
        }
        // In the dark the player is hidden (bit 8) and seen only from close by.
        if (Game.scene.Z(I_2, Z)) {
            A &= ~8;
            D = 300 * 300;
        } else {
            A |= 8;
            D = 120 * 120;
        }
    }

    // Steps the action playing: each step is an op, two values and a frame count.
    private final void W() {
        if (M <= 0) {
            if (L * 4 >= a.length) {
                L = 0;
            }
            int op = a[L * 4];
            int p1 = a[L * 4 + 1];
            int p2 = a[L * 4 + 2];
            M = a[L * 4 + 3] & 0xff;
            L++;
            if (op == 0) {
                N = p1;
                P = p2;
            } else if (op == 1) {
                N = p2;
            } else if (op == 2) {
                K = p1 & 7;
            } else if (op == 3) {
                K = K + p1 & 7;
            } else if (op == 5) {
                a = g != null ? g : s;
                S = a == s ? Q : -1;
                g = null;
                L = 0;
                M = 0;
                if (H_2[5] > 0) {
                    H_2[5] = 0;
                }
                return;
            } else if (op == 6) {
                Game.I(p1, this);
            } else if (op == 7 || op == 4) {
                K = T();
                N = op == 4 ? p2 : N;
            }
        }
        M--;
        // Walking steps move forward, except the preview's, which walks on the spot.
        int op = a[(L - 1) * 4];
        if (op == 1 && R != 1 && R != 7) {
            int speed = a[(L - 1) * 4 + 1];
            if (!X(Tables.A[K] * speed, Tables.B[K] * speed)) {
                M = 0;
            }
        }
        if (op == 4 && R != 7) {
            // Chasing: while the player can be seen (within D, with no wall between), turn to him
            // every 8 frames and run at him; else look about.
            GameObject p = Game.currentObject;
            int dx = p.I_2 - I_2 >> 8;
            int dz = p.Z - Z >> 8;
            if (dx * dx + dz * dz <= D && X(p)) {
                if ((M & 7) == 0) {
                    K = T();
                }
                X(Tables.A[K] * a[(L - 1) * 4 + 1], Tables.B[K] * a[(L - 1) * 4 + 1]);
            } else if ((M & 15) == 0) {
                K = K + 1 & 7;
            }
        }
        if (op == 1 || op == 4) {
            // A step bobs the box.
            P = (M & 4) != 0 ? 3 : 0;
        }
    }

    // The direction, of the eight, nearest to the way to the player.
    private final int T() {
        GameObject p = Game.currentObject;
        int best = K;
        int most = Integer.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            int dot = (p.I_2 - I_2 >> 8) * Tables.A[i] + (p.Z - Z >> 8) * Tables.B[i];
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
    final boolean X(int dx, int dz) {
        boolean moved = false;
        if (!Y(I_2 + dx, Z)) {
            I_2 += dx;
            moved = dx != 0;
        }
        if (!Y(I_2, Z + dz)) {
            Z += dz;
            moved |= dz != 0;
        }
        return moved;
    }

    // Whether a box 40 units wide at x, z in fixed point would touch a wall.
    static final boolean Y(int x, int z) {
        byte[][] map = Game.scene.G_2;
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
    private final void Y() {
        for (int i = 0; i < Game.activeCount; i++) {
            GameObject guard = Game.activeObjects[i];
            if (guard != null && guard.G_2 == 2 && (guard.A & 0x10001) == 0) {
                int dx = guard.I_2 - I_2 >> 8;
                int dz = guard.Z - Z >> 8;
                if (dx * dx + dz * dz < 80 * 80 && dx * Tables.A[K] + dz * Tables.B[K] > 0) {
                    if (dx * Tables.A[guard.K] + dz * Tables.B[guard.K] > 0) {
                        guard.A |= 0x10000;
                        guard.H_2[5] = -1;
                        guard.S = -1;
                        guard.I(16);
                        H_2[6]++;
                        Game.stats[3]++;
                        if (guard.T != 0) {
                            Game.I(guard.T, guard);
                        }
                    } else {
                        Game.C(this, 2);
                    }
                    return;
                }
            }
        }
    }

    /**
     * After drawing, a guard listens and looks for the player: the player's noise (C_2) reaching
     * him, or the player within sight (D), in front of him and with no wall between, raise the
     * alert. Counts down a search, and a searching or chasing guard that reaches the player hits
     * him or, during the alarm, catches him.
     */
    final void C() {
        GameObject p = Game.currentObject;
        if (G_2 != 2 || (A & 0x10001) != 0 || p == null || p.G_2 != 1) {
            return;
        }
        int dx = p.I_2 - I_2 >> 8;
        int dz = p.Z - Z >> 8;
        int d2 = dx * dx + dz * dz;
        if (C_2 > 0 && d2 <= C_2 && H_2[5] < 1) {
            Game.stats[1]++;
            Game.C(p, 1);
        }
        if ((Game.stateTimer & 7) == 0 && d2 <= D && dx * Tables.A[K] + dz * Tables.B[K] > 0 && X(p)) {
            if (H_2[5] < 2) {
                Game.stats[2]++;
            }
            Game.C(p, 2);
            if (H_2[5] < 2) {
                H_2[5] = 2;
            }
        }
        // The search runs out once: he walks on, then back to his own action, as calmGuards does.
        if (H_2[5] == 3 && --H_2[6] == 0) {
            g = null;
            a = s;
            C(1, 9);
        }
        if (H_2[5] >= 3 && d2 < 50 * 50 && (Game.stateTimer & 15) == 0) {
            if (Game.alarmRaised) {
                Game.I(1001, this);
            } else {
                p.O = Math.max(0, p.O - 15);
                p.S = -1;
                p.I(5);
                if (p.O == 0) {
                    Game.I(1001, this);
                }
            }
        }
    }

    // Whether no wall stands on the straight line to another object, tried every 20 units.
    private final boolean X(GameObject other) {
        int dx = other.I_2 - I_2;
        int dz = other.Z - Z;
        int steps = (Math.abs(dx) + Math.abs(dz) >> 8) / 20 + 1;
        for (int i = 1; i < steps; i++) {
            int x = I_2 + dx / steps * i >> 8;
            int z = Z + dz / steps * i >> 8;
            if (Game.scene.G_2[x / 115][z / 115] == '#') {
                return false;
            }
        }
        return true;
    }

    /**
     * The player's action when bit 0x200 is set: the strike, which ends when its action ends.
     */
    final void F() {
        if (L * 4 >= a.length && M <= 0) {
            A &= ~0x200;
        }
    }

    /**
     * Draws the model relative to the camera: turned to its direction, its height and lift from the
     * pose.
     */
    final void Z(int cx, int cy, int cz) {
        if (J == null || (A & 1) != 0) {
            return;
        }
        int c = Tables.A[K];
        int sn = Tables.B[K];
        int x = (I_2 >> 8) - cx;
        int z = (Z >> 8) - cz;
        int[] corners = new int[12];
        for (int face = 0; face < 5; face++) {
            for (int i = 0; i < 12; i += 3) {
                int mx = J[0][face * 12 + i];
                int mz = J[0][face * 12 + i + 2];
                corners[i] = (mx * c - mz * sn >> 8) + x;
                corners[i + 1] = J[0][face * 12 + i + 1] * N / 100 - P - cy;
                corners[i + 2] = (mx * sn + mz * c >> 8) + z;
            }
            Game.scene.I(RenderContext.I_2, corners, 0, 0, 0, 0, J[1][face]);
        }
        Game.scene.I(RenderContext.I_2);
    }

    // Whether a rectangle in fixed point (x1, z1, x2, z2) overlaps this object's bounds.
    final boolean I(int[] rect) {
        int[] b = B();
        return b[0] < rect[2] && rect[0] < b[2] && b[1] < rect[3] && rect[1] < b[3];
    }

    /**
     * Bounds in fixed point: a character's 40 units; a trigger's tile and the tiles around it that
     * its direction value counts, or the region of script 6 its action value names.
     */
    final int[] B() {
        if (R == 3 && Q >= 0) {
            short[] region = Game.scripts[Q];
            return new int[]{region[1] << 8, region[2] << 8, region[3] << 8, region[4] << 8};
        }
        int r = R == 3 ? 57 + K * 115 << 8 : 20 << 8;
        return new int[]{I_2 - r, Z - r, I_2 + r, Z + r};
    }

    /**
     * Plays an action from its start; the same action again goes on, unless S was set to -1.
     */
    final void I(int action) {
        if (action != S) {
            S = action;
            a = V(action);
            L = 0;
            M = 0;
        }
    }

    // Places the object at x, z in world units.
    final void I(int x, int z) {
        I_2 = x << 8;
        Z = z << 8;
    }

    final int Z(int i) {
        return H_2[i];
    }

    final void Z(int i, int v) {
        H_2[i] = v;
    }

    /**
     * Reactions: 1 plays action value at once, remembering the one it interrupts, a guard on
     * patrol turning suspicious; 12 sets him searching, for value frames.
     */
    final void C(int reaction, int value) {
        if (reaction == 1) {
            g = a;
            S = -1;
            I(value);
            if (H_2[5] == 0) {
                H_2[5] = 1;
            }
        } else if (reaction == 12) {
            H_2[5] = 3;
            H_2[6] = value;
        }
    }

    // Heals by health, and adds to the noise pips and the stamina.
    final void I(int health, int pips, int stamina) {
        O = Math.min(60, O + health);
        H_2[5] = Math.max(0, Math.min(7, H_2[5] + pips));
        H_2[7] = Math.max(0, Math.min(120, H_2[7] + stamina));
    }

    // Leaves the level.
    final void I() {
        Game.I(this);
    }
}
