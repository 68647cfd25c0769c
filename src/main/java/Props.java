/**
 * The props' models for script 42: placeholder boxes built as Models builds the characters'.
 */
public class Props {
    // Depth, width, height and colour per prop: 0 a crate, 1 a desk, 2 a lamp post, 3 a plant.
    static int[][] Z = {{80, 80, 70, 0xffa07030}, {60, 100, 50, 0xff707070}, {16, 16, 150, 0xffe0e060},
            {40, 40, 60, 0xff30a030}};

    static final int[][] I(byte prop) {
        return new int[][]{Models.Z(Z[prop][0], Z[prop][1], Z[prop][2]), Models.I(Z[prop][3])};
    }
}
