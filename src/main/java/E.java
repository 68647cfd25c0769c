import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D sprite set: palettes, frames of palette indices and animations of frames, read from the
 * layout src/build/pack.py documents. Frames are drawn as pixels built once per palette.
 */
public class E {
    // The target every set draws on.
    static Graphics I;
    // Width and height of the frame last measured or drawn.
    static int Z;
    static int C;
    int[][] B;
    int[] D;
    int[][][] F;
    // Per frame: x offset, y offset, width, height.
    short[][] G;
    // Per frame: palette indices, 0 transparent.
    byte[][] A;
    // Per animation: frame and frames shown, in pairs.
    byte[][] H;
    // The active palette.
    int J;

    /**
     * Reads one set; the stream is left at the byte after it, so sets can follow each other.
     */
    final void I(InputStream in) {
        try {
            int palettes = in.read();
            int colors = in.read();
            B = new int[palettes][colors];
            for (int i = 0; i < palettes; i++) {
                for (int j = 0; j < colors; j++) {
                    B[i][j] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
                }
            }
            int frames = in.read();
            G = new short[frames][4];
            A = new byte[frames][];
            for (int i = 0; i < frames; i++) {
                G[i][0] = (short) (in.read() | in.read() << 8);
                G[i][1] = (short) (in.read() | in.read() << 8);
                G[i][2] = (short) in.read();
                G[i][3] = (short) in.read();
                A[i] = new byte[G[i][2] * G[i][3]];
                in.read(A[i]);
            }
            int anims = in.read();
            H = new byte[anims][];
            for (int i = 0; i < anims; i++) {
                H[i] = new byte[in.read() * 2];
                in.read(H[i]);
            }
        } catch (Exception e) {
        }
        F = new int[B.length][][];
        Z(0);
    }

    /**
     * Selects a palette, building its pixels when they were dropped or never built.
     */
    final void Z(int palette) {
        J = palette;
        D = B[palette];
        if (F[palette] == null) {
            F[palette] = new int[A.length][];
            for (int i = 0; i < A.length; i++) {
                int[] pixels = new int[A[i].length];
                for (int j = 0; j < pixels.length; j++) {
                    pixels[j] = A[i][j] == 0 ? 0 : D[A[i][j] & 0xff];
                }
                F[palette][i] = pixels;
            }
        }
    }

    // Measures a frame into Z and C.
    final void I(int frame) {
        Z = G[frame][2];
        C = G[frame][3];
    }

    /**
     * Draws a frame with its offset at x, y on E.I in the active palette; no flag is used. Only the
     * part inside the clip is handed on, since the emulator's drawRGB refuses pixels off its image.
     */
    final void I(int frame, int x, int y, int flags) {
        I(frame);
        if (F[J] == null) {
            Z(J);
        }
        x += G[frame][0];
        y += G[frame][1];
        int x1 = Math.max(x, I.getClipX());
        int y1 = Math.max(y, I.getClipY());
        int x2 = Math.min(x + Z, I.getClipX() + I.getClipWidth());
        int y2 = Math.min(y + C, I.getClipY() + I.getClipHeight());
        if (x1 < x2 && y1 < y2) {
            I.drawRGB(F[J][frame], (y1 - y) * Z + x1 - x, Z, x1, y1, x2 - x1, y2 - y1, true);
        }
    }
}
