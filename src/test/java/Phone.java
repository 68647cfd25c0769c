import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator in this JVM, as the README's start command does,
 * presses its keys and reads its screen. Key codes are MicroEmulator's: -1 to -4 up, down, left,
 * right, -5 select, -6 and -7 the left and right soft keys, 48 to 57 the digits.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(final String... extra) throws Exception {
        final String[] args = new String[extra.length + 9];
        args[0] = "--resizableDevice";
        args[1] = "128";
        args[2] = "128";
        args[3] = "--device";
        args[4] = "device/keypad.xml";
        args[5] = "--appclassloader";
        args[6] = "system";
        args[7] = "--propertiesjad";
        args[8] = "Program.jad";
        System.arraycopy(extra, 0, args, 9, extra.length);
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "cMIDlet";
        final String[] run = all;
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(run);
            }
        }.start();
        long end = System.currentTimeMillis() + 20000;
        while (Game.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the game reaches the state; fails after the time is up.
     */
    static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Game.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + Game.gameState + " is not " + state);
            }
            Thread.sleep(10);
        }
    }

    // Waits until the game has run that many more frames.
    static void frames(int count) throws Exception {
        long end = System.currentTimeMillis() + 2000L + 200L * count;
        for (int i = 0; i < count && System.currentTimeMillis() < end; i++) {
            long frame = Game.lastFrameTime;
            while (Game.lastFrameTime == frame && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A tap between two frames' readings of the keys, so exactly one frame sees it: the
     * emulator keeps a key held at one reading for the next too, and a screen that clears its
     * keys after a choice would take that for a new press.
     */
    static void press(int key) throws Exception {
        frames(1);
        while (System.currentTimeMillis() - Game.lastFrameTime < 20) {
            Thread.sleep(1);
        }
        display().keyPressed(key);
        Thread.sleep(10);
        display().keyReleased(key);
        frames(2);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * The canvas as drawn last, 0xRRGGBB per pixel, row by row.
     */
    static int[] screen() throws Exception {
        // Read in the frame's idle end, once it is drawn and before the next one starts.
        while (System.currentTimeMillis() - Game.lastFrameTime < 45 || System.currentTimeMillis() - Game.lastFrameTime > 60) {
            Thread.sleep(1);
        }
        Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        Image image = (Image) field.get(Game.instance);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /**
     * Pixels of about the colour inside a rectangle of the 128-wide screen; the emulator keeps 16
     * bits a pixel, so each channel may be 8 off.
     */
    static int count(int[] screen, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = screen[j * 128 + i];
                if (Math.abs((p >> 16 & 0xff) - (color >> 16 & 0xff)) < 9 && Math.abs((p >> 8 & 0xff) - (color >> 8 & 0xff)) < 9
                        && Math.abs((p & 0xff) - (color & 0xff)) < 9) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Walks the player with the arrows to the centre of a tile, along x first, then along z: up
     * and down move along x, right and left along z. A dialog that opens on the way is let run.
     */
    static void walkTo(int x, int z) throws Exception {
        walk(true, x * 115 + 57, false);
        walk(false, z * 115 + 57, false);
    }

    // As walkTo, but letting go of the key before the player would run, so he makes no noise.
    static void sneakTo(int x, int z) throws Exception {
        walk(true, x * 115 + 57, true);
        walk(false, z * 115 + 57, true);
    }

    private static void walk(boolean alongX, int target, boolean sneak) throws Exception {
        long held = 0;
        long end = System.currentTimeMillis() + 30000;
        int key = 0;
        while (System.currentTimeMillis() < end && (Game.gameState == 12 || Game.gameState == 17)) {
            if (Game.gameState == 17) {
                if (key != 0) {
                    display().keyReleased(key);
                    key = 0;
                }
                Thread.sleep(20);
                continue;
            }
            int at = (alongX ? Game.currentObject.posX : Game.currentObject.posZ) >> 8;
            int wanted = Math.abs(at - target) <= 6 ? 0 : at < target ? (alongX ? UP : RIGHT) : (alongX ? DOWN : LEFT);
            if (wanted == 0 && key == 0) {
                return;
            }
            if (wanted != key) {
                if (key != 0) {
                    display().keyReleased(key);
                }
                if (wanted == 0) {
                    frames(2);
                    return;
                }
                display().keyPressed(wanted);
                key = wanted;
                held = System.currentTimeMillis();
            }
            if (sneak && System.currentTimeMillis() - held > 500) {
                display().keyReleased(key);
                key = 0;
                frames(2);
                continue;
            }
            Thread.sleep(5);
        }
        display().keyReleased(key);
        if (Game.gameState != 12 && Game.gameState != 17) {
            return;
        }
        throw new AssertionError("the player is stuck at " + (Game.currentObject.posX >> 8) + ", " + (Game.currentObject.posZ >> 8));
    }

    static String text(int index) {
        return new String(Game.texts[index]);
    }
}
