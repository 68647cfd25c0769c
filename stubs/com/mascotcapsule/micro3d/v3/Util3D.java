/*
 * Stand-in for MascotCapsule micro3D v3's Util3D (see Graphics3D): integer square root, and sine
 * and cosine in 4096ths of an angle in 4096ths of a turn.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static final int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(x);
        while (r * r > x) {
            r--;
        }
        while ((r + 1) * (r + 1) <= x) {
            r++;
        }
        return r;
    }

    public static final int sin(int a) {
        return (int) Math.round(Math.sin((a & 4095) * Math.PI / 2048) * 4096);
    }

    public static final int cos(int a) {
        return sin(a + 1024);
    }
}
