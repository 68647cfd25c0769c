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
}
