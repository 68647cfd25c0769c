import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Graphics;

/**
 * The scene of one level: its map, camera and lights. World units: x runs forward (up the
 * screen), z to the right and y down, so heights are negative; a tile is 115 units. The camera
 * looks along x, tilted down, and everything is drawn relative to it.
 */
public class Scene {
    static FigureLayout A;
    static Effect3D B;
    // The view: the camera's tilt, without its position.
    static AffineTrans C_2;
    // Quads waiting for the renderer, at most 64: corners and colours.
    static int[] D_2;
    static int[] E;
    static int V;
    // The corners of a wall's five faces and of a floor tile, around the tile's centre.
    static int[] X = Models.Z(115, 115, 80);
    static int[] Y = Models.Z(115, 115, 0);
    // The level's map, kept across checkpoint restarts: per tile '#' wall, '.' lit floor, ','
    // dark floor, indexed [x tile][z tile].
    static byte[][] G_2;
    // Colour of each tile's floor or wall, built by O().
    static int[][] H_2;
    // Whether what is drawn next is lit, so darkened where the lights are out.
    static boolean L;
    Graphics3D I;
    // The camera is held where it is, not on its target.
    boolean F;
    // The point the camera looks at, its target, its distance from that point and the distance
    // wanted.
    int M;
    int N;
    int O;
    GameObject P;
    int Q = 700;
    int R = 700;
    // Tilt in 4096ths of a turn, and frames of shake left.
    int S = 740;
    int T;
    // Light per tile, 0 dark to 100 lit, changed by scripts 43 and 44.
    byte[][] U;

    static final void J() {
        D_2 = new int[64 * 12];
        E = new int[64];
    }

    static final void M() {
        C_2 = new AffineTrans();
        A = new FigureLayout();
        A.setAffineTrans(C_2);
        A.setPerspective(16, 4096, 600);
        A.setCenter(64, 64);
        B = new Effect3D();
    }

    // Drops the previous level's map before the next one is built.
    static final void N() {
        G_2 = null;
        H_2 = null;
        System.gc();
    }

    // Colours the map's tiles: a checkered floor and grey walls.
    static final void O() {
        H_2 = new int[G_2.length][G_2[0].length];
        for (int x = 0; x < G_2.length; x++) {
            for (int z = 0; z < G_2[0].length; z++) {
                H_2[x][z] = G_2[x][z] == '#' ? 0xff9090a8 : ((x + z) & 1) == 0 ? 0xff7a6650 : 0xff6c5a46;
            }
        }
    }

    /**
     * Builds the static map from the level's entry: record 0 holds the width and depth in tiles,
     * then one record per row, the farthest first.
     */
    final void I(int level) {
        byte[][] data = GameObject.actions[1 + level];
        int depth = GameObject.readValues(data[0])[1];
        G_2 = new byte[depth][];
        for (int r = 0; r < depth; r++) {
            G_2[depth - 1 - r] = data[1 + r];
        }
    }

    /**
     * Sets the scene up for a level: lights from the map, then the objects and scripts that follow
     * the map in the level's entry. Level -1 is the help screen's stage: no map, and the camera
     * level with the floor.
     */
    final void Z(int level) {
        if (level < 0) {
            S = 0;
            W();
            return;
        }
        W();
        U = new byte[G_2.length][G_2[0].length];
        for (int x = 0; x < G_2.length; x++) {
            for (int z = 0; z < G_2[0].length; z++) {
                U[x][z] = (byte) (G_2[x][z] == ',' ? 0 : 100);
            }
        }
        byte[][] data = GameObject.actions[1 + level];
        int[] header = GameObject.readValues(data[0]);
        int first = 1 + G_2.length;
        for (int i = 0; i < header[2]; i++) {
            int[] params = GameObject.readValues(data[first + i]);
            // Type 1 the player, 2 a guard, 3 a trigger, drawn as a pad only when it ends the
            // level; each type on its own layer, triggers first.
            new GameObject(params[0] == 1 ? Models.B(0) : params[0] == 2 ? Models.B(1) : params[6] == 1000 ? Models.B(2) : null, params[0],
                    params, params[0] == 3 ? 0 : params[0]);
        }
        Game.scripts = new short[header[3]][];
        for (int i = 0; i < header[3]; i++) {
            int[] script = GameObject.readValues(data[first + header[2] + i]);
            Game.scripts[i] = new short[script.length];
            for (int j = 0; j < script.length; j++) {
                Game.scripts[i][j] = (short) script[j];
            }
        }
        Game.firstSystemEvent = header[3];
    }

    /**
     * Starts the level: the player becomes the current object, placed at the checkpoint when there
     * is one, and script 0, the level's start, runs.
     */
    final void G() {
        for (int i = 0; i < 64; i++) {
            if (Game.layers[1][i] != null && Game.layers[1][i].kind == 1) {
                Game.currentObject = Game.layers[1][i];
            }
        }
        if (Game.checkpoint != null) {
            Game.currentObject.setPosition(Game.checkpoint[1], Game.checkpoint[2]);
        }
        if (Game.scripts.length > 0) {
            Game.I(0, Game.currentObject);
        }
    }

    // Lets go of the level's objects and lights.
    final void S() {
        P = null;
        U = null;
        I = null;
    }

    // Follows a target, set on it at once.
    final void I(GameObject target) {
        P = target;
        I(3, 0);
    }

    /**
     * Eases the camera towards its target, a little ahead of the way the player last moved (the
     * signs in GameObject.moveX and GameObject.moveZ), or, while it is held, towards the point of
     * script 7 (Game.clipX and Game.clipY).
     */
    final void Z(GameObject target) {
        P = target;
        if (F) {
            M += (Game.clipX >> 8) - M >> 3;
            O += (Game.clipY >> 8) - O >> 3;
        } else {
            M += (target.posX >> 8) + GameObject.moveX * 60 - M >> 2;
            O += (target.posZ >> 8) + GameObject.moveZ * 30 - O >> 2;
        }
    }

    // The camera's x, y and z: its distance back along the view from the point it looks at.
    final int C() {
        return M - (Q * Util3D.cos(S) >> 12) + (T & 2) * 3;
    }

    final int B() {
        return N - (Q * Util3D.sin(S) >> 12);
    }

    final int D() {
        return O;
    }

    // Places the camera itself, for the help screen's stage.
    final void C(int x, int y) {
        M = x;
        N = y;
        Q = 0;
        R = 0;
    }

    /**
     * Camera modes: 3 sets it on its target at once, 4 pulls it back to an overview value units
     * further, 5 brings it back to its usual distance.
     */
    final void I(int mode, int value) {
        if (mode == 3 && P != null) {
            M = P.posX >> 8;
            O = P.posZ >> 8;
            Q = R;
        } else if (mode == 4) {
            R = 700 + value;
        } else if (mode == 5) {
            R = 700;
        }
    }

    // Shakes the camera for 15 frames.
    final void E() {
        T = 15;
    }

    // On failure the camera closes in on the player.
    final void A() {
        F = false;
        R = 350;
    }

    final void I(boolean lit) {
        L = lit;
    }

    // The backdrop behind the map.
    final void I(Graphics g) {
        g.setColor(0xff101018);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the visible part of the map, farthest rows first: pass 1 the floor, pass 0 the walls,
     * whose last quads K() hands on.
     */
    final void B(int pass) {
        if (G_2 == null) {
            return;
        }
        int[] view = L();
        int cx = C();
        int cy = B();
        int cz = D();
        for (int x = Math.min(G_2.length - 1, view[2] / 29440); x >= Math.max(0, view[0] / 29440); x--) {
            for (int z = Math.max(0, view[1] / 29440); z <= Math.min(G_2[0].length - 1, view[3] / 29440); z++) {
                if ((G_2[x][z] == '#') == (pass == 0)) {
                    int light = L ? Math.max(25, U[x][z]) : 100;
                    // A wall's five faces, or the floor's one, the top of a box of no height.
                    for (int f = 0; f < (pass == 0 ? 5 : 1); f++) {
                        I(I, pass == 0 ? X : Y, f * 12, x * 115 + 57 - cx, -cy, z * 115 + 57 - cz,
                                Models.I(H_2[x][z], Tables.Z[f] * light / 100));
                    }
                }
            }
        }
        if (pass == 1) {
            K();
        }
    }

    // Hands the quads still waiting to the renderer.
    final void K() {
        I(I);
    }

    final FigureLayout Z() {
        return A;
    }

    final Effect3D I() {
        return B;
    }

    final AffineTrans F() {
        return C_2;
    }

    // Each frame: the camera eases to its wanted distance and the shake dies down.
    final void H() {
        Q += R - Q >> 3;
        if (T > 0) {
            T--;
        }
    }

    /**
     * The view rectangle in fixed point (x1, z1, x2, z2): from 6 tiles behind the point looked at
     * to 8 ahead, and 6 to either side.
     */
    final int[] L() {
        return new int[]{M - 690 << 8, O - 690 << 8, M + 920 << 8, O + 690 << 8};
    }

    // Script 43: the lights of a rectangle of tiles set to a level, 0 dark to 100 lit.
    final void I(int x1, int z1, int x2, int z2, int light) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                U[x][z] = (byte) light;
            }
        }
    }

    // Script 44: lights out over a rectangle of tiles.
    final void I(int x1, int z1, int x2, int z2) {
        I(x1, z1, x2, z2, 0);
    }

    // Whether the tile under a point in fixed point is lit.
    final boolean Z(int x, int z) {
        return U[x / 29440][z / 29440] != 0;
    }

    // Sets the view's tilt.
    private final void W() {
        int c = Util3D.cos(S);
        int s = Util3D.sin(S);
        C_2.m00 = 0;
        C_2.m01 = 0;
        C_2.m02 = 4096;
        C_2.m03 = 0;
        C_2.m10 = -s;
        C_2.m11 = c;
        C_2.m12 = 0;
        C_2.m13 = 0;
        C_2.m20 = c;
        C_2.m21 = s;
        C_2.m22 = 0;
        C_2.m23 = 0;
    }

    /**
     * Queues one quad, four corners from index at, moved by dx, dy, dz, handing the queue to the
     * renderer when it is full.
     */
    static final void I(Graphics3D g, int[] corners, int at, int dx, int dy, int dz, int color) {
        if (V == 64) {
            I(g);
        }
        for (int i = 0; i < 12; i += 3) {
            D_2[V * 12 + i] = corners[at + i] + dx;
            D_2[V * 12 + i + 1] = corners[at + i + 1] + dy;
            D_2[V * 12 + i + 2] = corners[at + i + 2] + dz;
        }
        E[V++] = color;
    }

    // Hands the queued quads to the renderer.
    static final void I(Graphics3D g) {
        if (V > 0) {
            g.renderPrimitives(null, 0, 0, A, B, Graphics3D.PRIMITVE_QUADS | Graphics3D.PDATA_COLOR_PER_FACE, V, D_2,
                    E, E, E);
            V = 0;
        }
    }
}
