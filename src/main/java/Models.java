/**
 * The characters' models: placeholder boxes. A model is {the corners of its five faces, one colour
 * per face}; faces are the top, the back (towards the camera), the front, the right and the left,
 * shaded by Tables.faceShade, the front a little lighter so the way a box faces shows.
 */
public class Models {
    // Depth, width, height and colour per model: 0 the player, 1 a guard, 2 the exit pad, 3 a
    // called-in guard.
    static int[][] boxes = {{40, 40, 90, 0xff3050d0}, {44, 44, 96, 0xff907048}, {100, 100, 4, 0xff20c020},
            {44, 44, 96, 0xffb04040}};
    static int[][] corners;
    static int[][] faceColors;

    // Builds every model's corners.
    static final void buildCorners() {
        corners = new int[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            corners[i] = box(boxes[i][0], boxes[i][1], boxes[i][2]);
        }
    }

    // Builds every model's face colours.
    static final void buildColors() {
        faceColors = new int[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            faceColors[i] = shadeFaces(boxes[i][3]);
        }
    }

    static final int[][] model(int model) {
        return new int[][]{corners[model], faceColors[model]};
    }

    /**
     * The corners of a box's five faces, x from -w/2 to w/2, y from -h to 0, z from -d/2 to d/2,
     * each face counter-clockwise as seen from outside.
     */
    static final int[] box(int w, int d, int h) {
        int x = w >> 1;
        int z = d >> 1;
        return new int[]{-x, -h, -z, -x, -h, z, x, -h, z, x, -h, -z,
                -x, 0, -z, -x, 0, z, -x, -h, z, -x, -h, -z,
                x, 0, z, x, 0, -z, x, -h, -z, x, -h, z,
                -x, 0, z, x, 0, z, x, -h, z, -x, -h, z,
                x, 0, -z, -x, 0, -z, -x, -h, -z, x, -h, -z};
    }

    // The five faces' colours: Tables.faceShade, the front face brightened.
    static final int[] shadeFaces(int color) {
        int[] colors = new int[5];
        for (int i = 0; i < 5; i++) {
            colors[i] = scaleColor(color, i == 2 ? 120 : Tables.faceShade[i]);
        }
        return colors;
    }

    // A colour's channels scaled by a percent, at most 255 each.
    static final int scaleColor(int color, int percent) {
        return 0xff000000 | Math.min(255, (color >> 16 & 0xff) * percent / 100) << 16
                | Math.min(255, (color >> 8 & 0xff) * percent / 100) << 8 | Math.min(255, (color & 0xff) * percent / 100);
    }
}
