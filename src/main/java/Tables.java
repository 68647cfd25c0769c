import com.mascotcapsule.micro3d.v3.Util3D;

/**
 * Tables the 3D code shares: the eight directions and the shading of a box's faces.
 */
public class Tables {
    // Per direction, 0 east and then a quarter turn every 2 clockwise: x and z steps in 256ths.
    static int[] dirX;
    static int[] dirZ;
    // Percent of a face's colour kept for the top, south, north, east and west faces.
    static int[] faceShade;

    static final void initDirections() {
        dirX = new int[8];
        dirZ = new int[8];
        for (int i = 0; i < 8; i++) {
            dirX[i] = Util3D.cos(i << 9) >> 4;
            dirZ[i] = Util3D.sin(i << 9) >> 4;
        }
    }

    static final void initShading() {
        // The light comes from above and behind the camera, so the south faces are the brighter
        // sides.
        faceShade = new int[]{100, 80, 45, 65, 65};
    }
}
