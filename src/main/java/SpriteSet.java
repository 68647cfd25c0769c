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
    static Graphics target;
    // Width and height of the frame last measured or drawn.
    static int frameWidth;
    static int frameHeight;
    int[][] paletteColors;
    int[] activeColors;
    int[][][] framePixels;
    // Per frame: x offset, y offset, width, height.
    short[][] frameBoxes;
    // Per frame: palette indices, 0 transparent.
    byte[][] frameIndices;
    // Per animation: frame and frames shown, in pairs.
    byte[][] animations;
    // The active palette, and its frames as images.
    int activePalette;
    Image[][] frameImages;

    /**
     * Reads one set; the stream is left at the byte after it, so sets can follow each other.
     */
    final void read(InputStream in) {
        try {
            int palettes = in.read();
            int colors = in.read();
            paletteColors = new int[palettes][colors];
            for (int i = 0; i < palettes; i++) {
                for (int j = 0; j < colors; j++) {
                    paletteColors[i][j] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
                }
            }
            int frames = in.read();
            frameBoxes = new short[frames][4];
            frameIndices = new byte[frames][];
            for (int i = 0; i < frames; i++) {
                frameBoxes[i][0] = (short) (in.read() | in.read() << 8);
                frameBoxes[i][1] = (short) (in.read() | in.read() << 8);
                frameBoxes[i][2] = (short) in.read();
                frameBoxes[i][3] = (short) in.read();
                frameIndices[i] = new byte[frameBoxes[i][2] * frameBoxes[i][3]];
                in.read(frameIndices[i]);
            }
            int anims = in.read();
            animations = new byte[anims][];
            for (int i = 0; i < anims; i++) {
                animations[i] = new byte[in.read() * 2];
                in.read(animations[i]);
            }
        } catch (Exception e) {
        }
        framePixels = new int[paletteColors.length][][];
        frameImages = new Image[paletteColors.length][];
        selectPalette(0);
    }

    /**
     * Selects a palette, building its pixels when they were dropped or never built.
     */
    final void selectPalette(int palette) {
        activePalette = palette;
        activeColors = paletteColors[palette];
        if (framePixels[palette] == null) {
            framePixels[palette] = new int[frameIndices.length][];
            for (int i = 0; i < frameIndices.length; i++) {
                int[] pixels = new int[frameIndices[i].length];
                for (int j = 0; j < pixels.length; j++) {
                    pixels[j] = frameIndices[i][j] == 0 ? 0 : activeColors[frameIndices[i][j] & 0xff];
                }
                framePixels[palette][i] = pixels;
            }
            frameImages[palette] = null;
        }
        if (frameImages[palette] == null) {
            frameImages[palette] = new Image[frameIndices.length];
            for (int i = 0; i < frameIndices.length; i++) {
                frameImages[palette][i] = Image.createRGBImage(framePixels[palette][i], frameBoxes[i][2],
                        frameBoxes[i][3], true);
            }
        }
    }

    // Measures a frame into frameWidth and frameHeight.
    final void measure(int frame) {
        frameWidth = frameBoxes[frame][2];
        frameHeight = frameBoxes[frame][3];
    }

    /**
     * Draws a frame with its offset at x, y on SpriteSet.target in the active palette; no flag is
     * used.
     */
    final void draw(int frame, int x, int y, int flags) {
        measure(frame);
        if (framePixels[activePalette] == null) {
            selectPalette(activePalette);
        }
        target.drawImage(frameImages[activePalette][frame], x + frameBoxes[frame][0], y + frameBoxes[frame][1],
                Graphics.TOP | Graphics.LEFT);
    }
}
