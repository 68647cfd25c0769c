/**
 * The characters' models: placeholder boxes. A model is {the corners of its five faces, one colour
 * per face}; faces are the top, the back (towards the camera), the front, the right and the left,
 * shaded by Tables' table, the front a little lighter so the way a box faces shows.
 */
public class Models {
    // Depth, width, height and colour per model: 0 the player, 1 a guard, 2 the exit pad, 3 a
    // called-in guard.
    static int[][] Z = {{40, 40, 90, 0xff3050d0}, {44, 44, 96, 0xff907048}, {100, 100, 4, 0xff20c020},
            {44, 44, 96, 0xffb04040}};
    static int[][] A;
    static int[][] D;

    // Builds every model's corners.
    static final void B() {
        A = new int[Z.length][];
        for (int i = 0; i < Z.length; i++) {
            A[i] = Z(Z[i][0], Z[i][1], Z[i][2]);
        }
    }

    // Builds every model's face colours.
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
     * The corners of a box's five faces, x from -w/2 to w/2, y from -h to 0, z from -d/2 to d/2,
     * each face counter-clockwise as seen from outside.
     */
    static final int[] Z(int w, int d, int h) {
        int x = w >> 1;
        int z = d >> 1;
        return new int[]{-x, -h, -z, -x, -h, z, x, -h, z, x, -h, -z,
                -x, 0, -z, -x, 0, z, -x, -h, z, -x, -h, -z,
                x, 0, z, x, 0, -z, x, -h, -z, x, -h, z,
                -x, 0, z, x, 0, z, x, -h, z, -x, -h, z,
                x, 0, -z, -x, 0, -z, -x, -h, -z, x, -h, -z};
    }

    // The five faces' colours: Tables' shading, the front face brightened.
    static final int[] I(int color) {
        int[] colors = new int[5];
        for (int i = 0; i < 5; i++) {
            colors[i] = I(color, i == 2 ? 120 : Tables.Z[i]);
        }
        return colors;
    }

    // A colour's channels scaled by a percent, at most 255 each.
    static final int I(int color, int percent) {
        return 0xff000000 | Math.min(255, (color >> 16 & 0xff) * percent / 100) << 16
                | Math.min(255, (color >> 8 & 0xff) * percent / 100) << 8 | Math.min(255, (color & 0xff) * percent / 100);
    }
}
