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
    static FigureLayout layout;
    static Effect3D effect;
    // The view: the camera's tilt, without its position.
    static AffineTrans view;
    // Quads waiting for the renderer, at most 64: corners and colours.
    static int[] quadCorners;
    static int[] quadColors;
    static int quadCount;
    // The corners of a wall's five faces and of a floor tile, around the tile's centre.
    static int[] wallCorners = Models.box(115, 115, 80);
    static int[] floorCorners = Models.box(115, 115, 0);
    // The level's map, kept across checkpoint restarts: per tile '#' wall, '.' lit floor, ','
    // dark floor, indexed [x tile][z tile].
    static byte[][] map;
    // Colour of each tile's floor or wall, built by colorTiles().
    static int[][] tileColors;
    // Whether what is drawn next is lit, so darkened where the lights are out.
    static boolean lit;
    Graphics3D graphics3D;
    // The camera is held where it is, not on its target.
    boolean held;
    // The point the camera looks at, its target, its distance from that point and the distance
    // wanted.
    int lookX;
    int lookY;
    int lookZ;
    GameObject target;
    int distance = 700;
    int wantedDistance = 700;
    // Tilt in 4096ths of a turn, and frames of shake left.
    int tilt = 740;
    int shakeFrames;
    // Light per tile, 0 dark to 100 lit, changed by scripts 43 and 44.
    byte[][] lights;

    static final void initQueue() {
        quadCorners = new int[64 * 12];
        quadColors = new int[64];
    }

    static final void initView() {
        view = new AffineTrans();
        layout = new FigureLayout();
        layout.setAffineTrans(view);
        layout.setPerspective(16, 4096, 600);
        layout.setCenter(64, 64);
        effect = new Effect3D();
    }

    // Drops the previous level's map before the next one is built.
    static final void dropMap() {
        map = null;
        tileColors = null;
        System.gc();
    }

    // Colours the map's tiles: a checkered floor and grey walls.
    static final void colorTiles() {
        tileColors = new int[map.length][map[0].length];
        for (int x = 0; x < map.length; x++) {
            for (int z = 0; z < map[0].length; z++) {
                tileColors[x][z] = map[x][z] == '#' ? 0xff9090a8 : ((x + z) & 1) == 0 ? 0xff7a6650 : 0xff6c5a46;
            }
        }
    }

    /**
     * Builds the static map from the level's entry: record 0 holds the width and depth in tiles,
     * then one record per row, the farthest first.
     */
    final void buildMap(int level) {
        byte[][] data = GameObject.actions[1 + level];
        int depth = GameObject.readValues(data[0])[1];
        map = new byte[depth][];
        for (int r = 0; r < depth; r++) {
            map[depth - 1 - r] = data[1 + r];
        }
    }

    /**
     * Sets the scene up for a level: lights from the map, then the objects and scripts that follow
     * the map in the level's entry. Level -1 is the help screen's stage: no map, and the camera
     * level with the floor.
     */
    final void setUp(int level) {
        if (level < 0) {
            tilt = 0;
            setTilt();
            return;
        }
        setTilt();
        lights = new byte[map.length][map[0].length];
        for (int x = 0; x < map.length; x++) {
            for (int z = 0; z < map[0].length; z++) {
                lights[x][z] = (byte) (map[x][z] == ',' ? 0 : 100);
            }
        }
        byte[][] data = GameObject.actions[1 + level];
        int[] header = GameObject.readValues(data[0]);
        int first = 1 + map.length;
        for (int i = 0; i < header[2]; i++) {
            int[] params = GameObject.readValues(data[first + i]);
            // Type 1 the player, 2 a guard, 3 a trigger, drawn as a pad only when it ends the
            // level; each type on its own layer, triggers first.
            new GameObject(params[0] == 1 ? Models.model(0) : params[0] == 2 ? Models.model(1)
                    : params[6] == 1000 ? Models.model(2) : null, params[0], params, params[0] == 3 ? 0 : params[0]);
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
    final void start() {
        for (int i = 0; i < 64; i++) {
            if (Game.layers[1][i] != null && Game.layers[1][i].kind == 1) {
                Game.currentObject = Game.layers[1][i];
            }
        }
        if (Game.checkpoint != null) {
            Game.currentObject.setPosition(Game.checkpoint[1], Game.checkpoint[2]);
        }
        if (Game.scripts.length > 0) {
            Game.fireEvent(0, Game.currentObject);
        }
    }

    // Lets go of the level's objects and lights.
    final void dispose() {
        target = null;
        lights = null;
        graphics3D = null;
    }

    // Follows a target, set on it at once.
    final void snapTo(GameObject target) {
        this.target = target;
        setCameraMode(3, 0);
    }

    /**
     * Eases the camera towards its target, a little ahead of the way the player last moved (the
     * signs in GameObject.moveX and GameObject.moveZ), or, while it is held, towards the point of
     * script 7 (Game.clipX and Game.clipY).
     */
    final void follow(GameObject target) {
        this.target = target;
        if (held) {
            lookX += (Game.clipX >> 8) - lookX >> 3;
            lookZ += (Game.clipY >> 8) - lookZ >> 3;
        } else {
            lookX += (target.posX >> 8) + GameObject.moveX * 60 - lookX >> 2;
            lookZ += (target.posZ >> 8) + GameObject.moveZ * 30 - lookZ >> 2;
        }
    }

    // The camera's x, y and z: its distance back along the view from the point it looks at.
    final int cameraX() {
        return lookX - (distance * Util3D.cos(tilt) >> 12) + (shakeFrames & 2) * 3;
    }

    final int cameraY() {
        return lookY - (distance * Util3D.sin(tilt) >> 12);
    }

    final int cameraZ() {
        return lookZ;
    }

    // Places the camera itself, for the help screen's stage.
    final void placeCamera(int x, int y) {
        lookX = x;
        lookY = y;
        distance = 0;
        wantedDistance = 0;
    }

    /**
     * Camera modes: 3 sets it on its target at once, 4 pulls it back to an overview value units
     * further, 5 brings it back to its usual distance.
     */
    final void setCameraMode(int mode, int value) {
        if (mode == 3 && target != null) {
            lookX = target.posX >> 8;
            lookZ = target.posZ >> 8;
            distance = wantedDistance;
        } else if (mode == 4) {
            wantedDistance = 700 + value;
        } else if (mode == 5) {
            wantedDistance = 700;
        }
    }

    // Shakes the camera for 15 frames.
    final void shake() {
        shakeFrames = 15;
    }

    // On failure the camera closes in on the player.
    final void closeIn() {
        held = false;
        wantedDistance = 350;
    }

    final void setLit(boolean lit) {
        Scene.lit = lit;
    }

    // The backdrop behind the map.
    final void drawBackdrop(Graphics g) {
        g.setColor(0xff101018);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the visible part of the map, farthest rows first: pass 1 the floor, pass 0 the walls,
     * whose last quads flush() hands on.
     */
    final void drawMap(int pass) {
        if (map == null) {
            return;
        }
        int[] view = viewRect();
        int cx = cameraX();
        int cy = cameraY();
        int cz = cameraZ();
        for (int x = Math.min(map.length - 1, view[2] / 29440); x >= Math.max(0, view[0] / 29440); x--) {
            for (int z = Math.max(0, view[1] / 29440); z <= Math.min(map[0].length - 1, view[3] / 29440); z++) {
                if ((map[x][z] == '#') == (pass == 0)) {
                    int light = lit ? Math.max(25, lights[x][z]) : 100;
                    // A wall's five faces, or the floor's one, the top of a box of no height.
                    for (int f = 0; f < (pass == 0 ? 5 : 1); f++) {
                        queueQuad(graphics3D, pass == 0 ? wallCorners : floorCorners, f * 12, x * 115 + 57 - cx,
                                -cy, z * 115 + 57 - cz,
                                Models.scaleColor(tileColors[x][z], Tables.faceShade[f] * light / 100));
                    }
                }
            }
        }
        if (pass == 1) {
            flush();
        }
    }

    // Hands the quads still waiting to the renderer.
    final void flush() {
        flush(graphics3D);
    }

    final FigureLayout layout() {
        return layout;
    }

    final Effect3D effect() {
        return effect;
    }

    final AffineTrans view() {
        return view;
    }

    // Each frame: the camera eases to its wanted distance and the shake dies down.
    final void update() {
        distance += wantedDistance - distance >> 3;
        if (shakeFrames > 0) {
            shakeFrames--;
        }
    }

    /**
     * The view rectangle in fixed point (x1, z1, x2, z2): from 6 tiles behind the point looked at
     * to 8 ahead, and 6 to either side.
     */
    final int[] viewRect() {
        return new int[]{lookX - 690 << 8, lookZ - 690 << 8, lookX + 920 << 8, lookZ + 690 << 8};
    }

    // Script 43: the lights of a rectangle of tiles set to a level, 0 dark to 100 lit.
    final void setLights(int x1, int z1, int x2, int z2, int light) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                lights[x][z] = (byte) light;
            }
        }
    }

    // Script 44: lights out over a rectangle of tiles.
    final void lightsOut(int x1, int z1, int x2, int z2) {
        setLights(x1, z1, x2, z2, 0);
    }

    // Whether the tile under a point in fixed point is lit.
    final boolean isLit(int x, int z) {
        return lights[x / 29440][z / 29440] != 0;
    }

    // Sets the view's tilt.
    private final void setTilt() {
        int c = Util3D.cos(tilt);
        int s = Util3D.sin(tilt);
        view.m00 = 0;
        view.m01 = 0;
        view.m02 = 4096;
        view.m03 = 0;
        view.m10 = -s;
        view.m11 = c;
        view.m12 = 0;
        view.m13 = 0;
        view.m20 = c;
        view.m21 = s;
        view.m22 = 0;
        view.m23 = 0;
    }

    /**
     * Queues one quad, four corners from index at, moved by dx, dy, dz, handing the queue to the
     * renderer when it is full.
     */
    static final void queueQuad(Graphics3D g, int[] corners, int at, int dx, int dy, int dz, int color) {
        if (quadCount == 64) {
            flush(g);
        }
        for (int i = 0; i < 12; i += 3) {
            quadCorners[quadCount * 12 + i] = corners[at + i] + dx;
            quadCorners[quadCount * 12 + i + 1] = corners[at + i + 1] + dy;
            quadCorners[quadCount * 12 + i + 2] = corners[at + i + 2] + dz;
        }
        quadColors[quadCount++] = color;
    }

    // Hands the queued quads to the renderer.
    static final void flush(Graphics3D g) {
        if (quadCount > 0) {
            g.renderPrimitives(null, 0, 0, layout, effect, Graphics3D.PRIMITVE_QUADS | Graphics3D.PDATA_COLOR_PER_FACE,
                    quadCount, quadCorners, quadColors, quadColors, quadColors);
            quadCount = 0;
        }
    }
}
