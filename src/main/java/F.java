import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * The scene of one level: its map, camera and lights.
 */
public class F {
    // The view: tilted 40 degrees from straight down, 16 pixels to a 115-unit tile, centred on the
    // 128x128 play area.
    static FigureLayout A;
    static Effect3D B;
    static AffineTrans C;
    // Quads of the map: corners and colours, filled by O().
    static int[] D;
    static int[] E;
    Graphics3D I;
    boolean F;

    static final void J() {
        D = new int[64 * 12];
        E = new int[64];
    }

    static final void M() {
        C = new AffineTrans();
        C.setRotationX(-455);
        A = new FigureLayout();
        A.setAffineTrans(C);
        A.setScale(570, 570);
        A.setCenter(64, 64);
        B = new Effect3D();
    }

    static final void N() {
    }

    static final void O() {
    }

    final void I(int level) {
    }

    final void Z(int level) {
    }

    final void G() {
    }

    final void S() {
    }

    final void I(D target) {
    }

    final void Z(D target) {
    }

    final int C() {
        return 0;
    }

    final int B() {
        return 0;
    }

    final int D() {
        return 0;
    }

    final void C(int x, int y) {
    }

    final void I(int mode, int value) {
    }

    final void E() {
    }

    final void A() {
    }

    final void I(boolean lit) {
    }

    final void I(Graphics g) {
    }

    final void B(int pass) {
    }

    final void K() {
    }

    final FigureLayout Z() {
        return A;
    }

    final Effect3D I() {
        return B;
    }

    final AffineTrans F() {
        return C;
    }

    final void H() {
    }

    final int[] L() {
        return new int[4];
    }

    final void I(int x1, int y1, int x2, int y2, int on) {
    }

    final void I(int x1, int y1, int x2, int y2) {
    }
}
