/*
 * Stand-in for MascotCapsule micro3D v3's Texture (see Graphics3D): named by renderPrimitives'
 * signature; the game passes none.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
}
