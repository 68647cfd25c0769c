import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 2D sprite set: palettes, frames of palette indices and animations of frames, read from the
 * layout src/build/pack.py documents. Frames are drawn from pixels built once per palette, made
 * into images, since the emulator's drawRGB copies transparent pixels instead of skipping them.
 */
public class SpriteSet {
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
    // The active palette, and its frames as images.
    int J;
    Image[][] K;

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
        K = new Image[B.length][];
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
            K[palette] = null;
        }
        if (K[palette] == null) {
            K[palette] = new Image[A.length];
            for (int i = 0; i < A.length; i++) {
                K[palette][i] = Image.createRGBImage(F[palette][i], G[i][2], G[i][3], true);
            }
        }
    }

    // Measures a frame into Z and C.
    final void I(int frame) {
        Z = G[frame][2];
        C = G[frame][3];
    }

    /**
     * Draws a frame with its offset at x, y on E.I in the active palette; no flag is used.
     */
    final void I(int frame, int x, int y, int flags) {
        I(frame);
        if (F[J] == null) {
            Z(J);
        }
        I.drawImage(K[J][frame], x + G[frame][0], y + G[frame][1], Graphics.TOP | Graphics.LEFT);
    }
}
