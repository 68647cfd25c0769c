/*
 * Stand-in for MascotCapsule micro3D v3's Graphics3D, which no registry serves. It is not the
 * renderer: it keeps only the members the game calls, under the real API's names, and draws each
 * posted primitive as a flat filled polygon through the layout's transform and perspective, in
 * posting order, with no textures, lighting or depth sorting. Primitives facing away (clockwise on
 * screen) or reaching nearer than the layout's near plane are left out; a quad is filled as two
 * triangles.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public static final int PRIMITVE_QUADS = 0x4000000;
    public static final int PDATA_COLOR_PER_FACE = 2048;

    private Graphics target;
    // Posted quads waiting for flush: screen x and y of the 4 corners, corner count, colour.
    private int[][] queue = new int[512][];
    private int queued;

    public Graphics3D() {
    }

    public final void bind(Graphics graphics) {
        if (graphics == null) {
            throw new NullPointerException();
        }
        if (target != null) {
            throw new IllegalStateException("Target already bound");
        }
        target = graphics;
        queued = 0;
    }

    public final void release(Graphics graphics) {
        target = null;
        queued = 0;
    }

    /**
     * Transforms each primitive's corners through the layout and queues it with its colour, one
     * per face (PDATA_COLOR_PER_FACE) or one for all. Only quads are drawn.
     */
    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
        if (target == null) {
            return;
        }
        if (layout == null || effect == null || vertexCoords == null || colors == null) {
            throw new NullPointerException();
        }
        if ((command & 0x7000000) != PRIMITVE_QUADS) {
            return;
        }
        int corners = 4;
        AffineTrans t = layout.trans;
        for (int p = 0; p < numPrimitives && queued < queue.length; p++) {
            int[] poly = new int[10];
            boolean drawn = true;
            for (int c = 0; c < corners; c++) {
                int v = (p * corners + c) * 3;
                int vx = vertexCoords[v];
                int vy = vertexCoords[v + 1];
                int vz = vertexCoords[v + 2];
                int tx = (t.m00 * vx + t.m01 * vy + t.m02 * vz >> 12) + t.m03;
                int ty = (t.m10 * vx + t.m11 * vy + t.m12 * vz >> 12) + t.m13;
                int tz = (t.m20 * vx + t.m21 * vy + t.m22 * vz >> 12) + t.m23;
                if (tz < layout.near) {
                    drawn = false;
                    break;
                }
                poly[c] = x + layout.centerX + tx * layout.focus / tz;
                poly[4 + c] = y + layout.centerY + ty * layout.focus / tz;
            }
            // Twice the signed area; counter-clockwise on screen faces the viewer.
            int area = 0;
            for (int c = 0; drawn && c < corners; c++) {
                int n = (c + 1) % corners;
                area += poly[c] * poly[4 + n] - poly[n] * poly[4 + c];
            }
            if (!drawn || area >= 0) {
                continue;
            }
            poly[8] = corners;
            poly[9] = (command & PDATA_COLOR_PER_FACE) != 0 ? colors[p] : colors[0];
            queue[queued++] = poly;
        }
    }

    /**
     * Draws the queued quads in the order they were posted.
     */
    public final void flush() {
        if (target == null) {
            throw new IllegalStateException("No target is bound");
        }
        for (int i = 0; i < queued; i++) {
            int[] p = queue[i];
            target.setColor(p[9]);
            target.fillTriangle(p[0], p[4], p[1], p[5], p[2], p[6]);
            target.fillTriangle(p[0], p[4], p[2], p[6], p[3], p[7]);
            queue[i] = null;
        }
        queued = 0;
    }
}
