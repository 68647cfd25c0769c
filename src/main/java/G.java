/**
 * The characters' models: placeholder boxes. A model is {corners of its top, south, north, east
 * and west quads in world units around its foot, one colour per quad}.
 */
public class G {
    // Width, depth, height and colour per model: 0 the player, 1 a guard, 2 the exit pad, 3 a
    // called-in guard.
    static int[][] Z = {{40, 40, 90, 0xff2040c0}, {44, 44, 96, 0xff806040}, {100, 100, 4, 0xff20c020},
            {44, 44, 96, 0xffa04040}};
    static int[][] A;
    static int[][] D;

    // Builds every model's corners.
    static final void B() {
        A = new int[Z.length][];
        for (int i = 0; i < Z.length; i++) {
            A[i] = I(Z[i][0], Z[i][1], Z[i][2]);
        }
    }

    // Builds every model's face colours, shaded by C's table.
    static final void C() {
        D = new int[Z.length][];
        for (int i = 0; i < Z.length; i++) {
            D[i] = I(Z[i][3]);
        }
    }

    static final int[][] B(int model) {
        return new int[][]{A[model], D[model]};
    }

    /**
     * The corners of a w x d x h box's five visible quads, centred on x and y, standing on z 0.
     */
    static final int[] I(int w, int d, int h) {
        int x = w >> 1;
        int y = d >> 1;
        return new int[]{-x, -y, h, x, -y, h, x, y, h, -x, y, h,
                -x, y, h, x, y, h, x, y, 0, -x, y, 0,
                x, -y, h, -x, -y, h, -x, -y, 0, x, -y, 0,
                x, y, h, x, -y, h, x, -y, 0, x, y, 0,
                -x, -y, h, -x, y, h, -x, y, 0, -x, -y, 0};
    }

    // The five quads' colours: the colour scaled by C.Z per face.
    static final int[] I(int color) {
        int[] colors = new int[5];
        for (int i = 0; i < 5; i++) {
            colors[i] = 0xff000000 | ((color >> 16 & 0xff) * C.Z[i] / 100) << 16
                    | ((color >> 8 & 0xff) * C.Z[i] / 100) << 8 | (color & 0xff) * C.Z[i] / 100;
        }
        return colors;
    }
}
