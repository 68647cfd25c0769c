/**
 * The props' models for script 42: placeholder boxes built as Models builds the characters'.
 */
public class Props {
    // Depth, width, height and colour per prop: 0 a crate, 1 a desk, 2 a lamp post, 3 a plant.
    static int[][] boxes = {{80, 80, 70, 0xffa07030}, {60, 100, 50, 0xff707070}, {16, 16, 150, 0xffe0e060},
            {40, 40, 60, 0xff30a030}};

    static final int[][] model(byte prop) {
        return new int[][]{Models.box(boxes[prop][0], boxes[prop][1], boxes[prop][2]),
                Models.shadeFaces(boxes[prop][3])};
    }
}
