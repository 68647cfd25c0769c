/*
 * Stand-in for MascotCapsule micro3D v3's FigureLayout (see Graphics3D): the view transform, a
 * parallel projection scale (4096 is 1.0) and the screen centre.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans = new AffineTrans();
    int scaleX = 4096;
    int scaleY = 4096;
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

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }
}
