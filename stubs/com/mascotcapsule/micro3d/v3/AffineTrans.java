/*
 * Stand-in for MascotCapsule micro3D v3's AffineTrans (see Graphics3D): a 3x4 matrix in 4096ths.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00 = 4096, m01, m02, m03;
    public int m10, m11 = 4096, m12, m13;
    public int m20, m21, m22 = 4096, m23;

    public AffineTrans() {
    }

    /**
     * Rotation about the x axis by angle, 4096 to the full turn.
     */
    public final void setRotationX(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = c; m12 = -s; m13 = 0;
        m20 = 0; m21 = s; m22 = c; m23 = 0;
    }

    /**
     * Rotation about the z axis by angle, 4096 to the full turn.
     */
    public final void setRotationZ(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        m00 = c; m01 = -s; m02 = 0; m03 = 0;
        m10 = s; m11 = c; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    /**
     * Sets this to a times b.
     */
    public final void mul(AffineTrans a, AffineTrans b) {
        int[] r = new int[12];
        int[] x = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
        int[] y = {b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13, b.m20, b.m21, b.m22, b.m23};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                r[i * 4 + j] = x[i * 4] * y[j] + x[i * 4 + 1] * y[4 + j] + x[i * 4 + 2] * y[8 + j] >> 12;
            }
            r[i * 4 + 3] += x[i * 4 + 3];
        }
        m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
        m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
        m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
    }
}
