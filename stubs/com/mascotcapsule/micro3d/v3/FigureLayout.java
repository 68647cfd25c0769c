/*
 * Stand-in for MascotCapsule micro3D v3's FigureLayout (see Graphics3D): the view transform, a
 * perspective projection and the screen centre.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans = new AffineTrans();
    int near = 1;
    // Pixels a unit at depth 1 covers: the centre's x distance over tan(angle / 2).
    int focus = 1;
    int centerX;
    int centerY;

    public FigureLayout() {
    }

    public final void setAffineTrans(AffineTrans trans) {
        if (trans == null) {
            throw new NullPointerException();
        }
        this.trans = trans;
    }

    /**
     * Perspective with a field of view of angle, 4096 to the full turn; nothing nearer than zNear
     * is drawn. zFar is not used.
     */
    public final void setPerspective(int zNear, int zFar, int angle) {
        near = zNear;
        focus = Util3D.cos(angle >> 1) * 64 / Math.max(1, Util3D.sin(angle >> 1));
    }

    public final void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }
}
