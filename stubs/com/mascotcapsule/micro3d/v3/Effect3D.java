/*
 * Stand-in for MascotCapsule micro3D v3's Effect3D (see Graphics3D): the stand-in draws flat
 * colours, so an effect carries nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }
}
