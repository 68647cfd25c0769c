/*
 * Runs the whole game on one 128 by 128 canvas. A thread in run calls runFrame about every 66 ms.
 * runFrame turns polled and event-driven key bits into per-frame pressed and released masks, then
 * updateFrame dispatches on the static gameState to load data, draw menus, play a level, or show
 * the score, credits and help screens. Almost all state is static and shared: screens hand over by
 * setting gameState, subState and stateTimer, and they reuse one overlay image, one texts array
 * and one transitionParams block. Packed resources are read through openResource, then seekEntry,
 * then closeStream, in that order, because each seek opens a fresh stream. During play, level
 * scripts reach the game through fireEvent, objects react to the alert value through raiseAlert
 * and spreadAlarm, and persist keeps scores, unlocks and options in one record store record.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends GameCanvas implements Runnable {
    /**
     * Index into this array is localeIndex, and the chosen code becomes the suffix of the texts
     * resource name in loadTexts, so the order here must match detectLocale's mapping of 1 to 4
     * and the locale byte that persist saves.
     */
    static String[] LOCALES = {"en", "fr", "de", "it", "es"};
    static int localeIndex = 0;
    /**
     * One 3D context shared by the scene and RenderContext; drawFrame and drawHelp bind it to the
     * frame's Graphics before any 3D drawing and release it afterwards, so 3D drawing happens only
     * between those two calls.
     */
    static Graphics3D graphics3D = new Graphics3D();
    static Scene scene;
    /**
     * Starts at 24, so the first frame sets scores and progress to defaults, loads the saved
     * record over them, and only then goes on to the loading screens of state 0.
     */
    static int gameState = 24;
    static Game instance;
    static Random random;
    static Graphics gfx;
    static InputStream resourceStream;
    /**
     * Frames spent in the current state. updateFrame increments it before dispatching, so the
     * first frame of a state sees 1; that is why states test stateTimer == 1 for one-time setup
     * and set it back to 0 when they hand over.
     */
    static int stateTimer = 0;
    /**
     * Shared scratch values: drawSplash keeps the logo frame size here, script opcode 7 stores a
     * grid-snapped position shifted left by 8, and both level resets set them to zero.
     */
    static int clipX;
    static int clipY;
    /**
     * The object the player controls and the camera follows. Script opcode 3 can switch it to
     * another object by id, and the HUD, score and alarm code read its health, flags and values.
     */
    static GameObject currentObject;
    /**
     * Eleven shades of the theme colour: colors[i] is the theme colour at i tenths of full
     * brightness, so colors[0] is black and colors[10] is the full colour; initGame fills them.
     */
    static int[] colors;
    static int levelIndex;
    /**
     * Sub-step of the current state. Its meaning depends on gameState: the drawMainMenu or
     * drawMenu step, -1 for a repaint of the menu background, or 1000 and 1001 for a finished or
     * failed level in state 12.
     */
    static int subState;
    /**
     * Menu path with one entry per depth. Entry d holds the chosen item number plus 16 times entry
     * d - 1, so the second item under the fourth main item is 2 + 4 * 16 = 66. A zero entry marks
     * the end of the path.
     */
    static int[] menuPath;
    static int menuDepth;
    static int menuSelection;
    static boolean hintsEnabled = true;
    /**
     * Five settings for the soft-key choice of state 23: [0] the first of two label texts, [1] and
     * [2] the actions for the right (code -7) and left (code -6) soft keys, [3] the base colour,
     * and [4] the screen that showNotify redraws behind the bar.
     */
    static int[] transitionParams;
    /**
     * Copy of the last checkpoint script (opcode 2), holding up to 16 values; only a full level
     * reset clears it.
     */
    static int[] checkpoint;
    /**
     * Snapshot of stats taken at each checkpoint. resetLevel(false) restores all nine slots, and
     * restartFromCheckpoint restores all but the restart count in slot 5.
     */
    static int[] savedStats;
    /**
     * Six saved scores. Slots 0 to 4 hold one score per level, with 65535 meaning none yet, and
     * slot 5 holds the total that persist recomputes before each save. Each value is stored in two
     * bytes.
     */
    static int[] bestScores;
    /**
     * Tallies for the current attempt, shown on the score screen. Slot 0 counts play time, 4
     * counts alarms raised and 5 counts checkpoint restarts. Slots 6 and 7 receive alertBase and
     * health when the score screen opens. Slots 1 to 5 are multiplied by SCORE_WEIGHTS.
     */
    static int[] stats;
    /**
     * Saved progress bytes: [0] number of selectable levels, [1] the unlock flag set by the digit
     * sequence and cleared on load, [2] the level last started from the play path, [3] 1 while the
     * level was picked from the level list, [4] a value bumped during start-up.
     */
    static int[] progress;
    /**
     * One byte per digit of the unlock sequence, so its length is the length of the sequence,
     * five.
     */
    static byte[] cheatBuffer = new byte["19371".length()];
    /**
     * Next position to match in the unlock sequence; any non-matching key resets it to 0.
     */
    static byte cheatPos;
    /**
     * Current alert value, kept within 0 to 1000 by raiseAlert. Alerts make it rise, and each
     * gameplay frame moves it by the level's alertDecay toward alertBase, or toward 0 while the
     * alarm is up.
     */
    static int alertLevel;
    /**
     * Floor that alertLevel decays to; a value above 1000 forces the alarm. A full reset sets it
     * to zero, a retry keeps seven eighths of it and a checkpoint restart keeps half.
     */
    static int alertBase;
    /**
     * True while the alarm is up. raiseAlert sets it once alertLevel passes 1000, and state 12
     * clears it after alertLevel has drained to 0.
     */
    static boolean alarmRaised = false;
    /**
     * Set when a kind 3 alarm check found a trigger; while it stays set, each gameplay frame
     * repeats the check.
     */
    static boolean alarmCheck = false;
    /**
     * Sprite sets: 0 to 5 come from the spr2D resource (0 drives the HUD, 1 the dialog portraits)
     * and 6 to 8 are the three fonts. Entries 2 and 3 are dropped once their screens end.
     */
    static SpriteSet[] sprites;
    /**
     * Four layers of 64 slots holding every object of the level. The first addObject creates them,
     * and each reset drops them.
     */
    static GameObject[][] layers;
    /**
     * Objects collected for the current frame by collectActiveObjects, in layer order; only the
     * first activeCount entries are valid.
     */
    static GameObject[] activeObjects;
    static int activeCount;
    /**
     * Per font, a map from character code to glyph index in the font's sprite set. Its length is
     * the highest code plus one, and drawing skips codes past it.
     */
    static short[][] glyphMaps;
    /**
     * Per font: [0] the gap added after each glyph, [1] the line height and [2] the width of a
     * space. Many screens change [0][1] in place, to values from 6 to 12, and set it back
     * afterwards, so any drawing in between uses the temporary height.
     */
    static short[][] glyphMetrics;
    /**
     * Colour last written into the font palette. drawText rebuilds the palette only when it is
     * asked for a different colour, so code that writes this field changes when the next rebuild
     * happens.
     */
    static int textColor;
    /**
     * Strings of the last loaded text section only. Every loadTexts call replaces the whole array,
     * so an index into it means something only for the section currently loaded.
     */
    static byte[][] texts;
    /**
     * One shared off-screen image for hints, menu text, dialog lines and the help page. Many
     * screens set it to null to force a rebuild; during play drawFrame shows it for overlayFrames
     * frames.
     */
    static Image overlay = null;
    /**
     * Holds the in-game hint image while the pause menu borrows overlay; drawMenu step 4 puts it
     * back.
     */
    static Image savedOverlay = null;
    static int overlayFrames;
    static int overlayAnchor;
    static int overlayX;
    static int overlayY;
    /**
     * Dialog lines of the current level, each stored as {speaker, text index, frames to show}.
     * Speaker 0 writes into the lower box and any other value into the upper one.
     */
    static byte[][] dialogs;
    static int dialogStart;
    static int dialogCount;
    static int dialogIndex;
    /**
     * Nonzero while a call waits during play. A positive value counts down by one per frame and
     * opens the dialog only if the left soft key is pressed before it runs out; -1 opens it on the
     * next frame.
     */
    static int dialogCountdown;
    /**
     * [0] is the dialog phase: 0 set-up, 1 boxes opening, 2 lines showing, 3 boxes closing. [1] is
     * the frame counter of the phase, or in phase 2 the frames left for the current line.
     */
    static int[] dialogState;
    /**
     * Level scripts indexed by event id. Entry 0 of each script is the opcode that fireEvent
     * switches on; the remaining entries are its arguments.
     */
    static short[][] scripts;
    /**
     * Event ids at or above this value are engine events in fireEvent; lower ids are looked up in
     * scripts.
     */
    static int firstSystemEvent;
    /**
     * Reaction arguments by row and level index. Row 2 is used for alerts, row 3 for objects drawn
     * into a raised alarm, and row 4 for the object that raised it.
     */
    static short[][] reactionParams = {{65, 65, 65, 65, 65}, {67, 69, 68, 67, 68}, {74, 77, 80, 75, 72},
            {76, 80, 85, 76, 73}, {79, 86, 94, 77, 76}};
    static short[] tableU = {5, 5, 5, 5, 5};
    static short[] tableV = {4, 4, 4, 4, 4};
    static boolean[] flagsW = {false, false, false, false, false};
    static byte[] levelParamsA = {1, 2, 2, 1, 1, 2, 2, 2};
    static byte[] levelParamsB = {5, 5, 5, 5, 5, 5, 5, 5};
    static byte[] levelParamsC = {2, 3, 3, 2, 2, 3, 3, 3};
    static byte[] levelParamsD = {5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Alert added per alert event, one value per level: kind 2 adds the full value and kind 1 adds
     * half.
     */
    static short[] alertIncrements = {250, 250, 250, 300, 400, 300, 300, 250};
    /**
     * Per-frame change of alertLevel for each level while it decays. The values are negative, so a
     * raised alarm at 1000 drains in 100 frames at -10, or in about 143 frames at -7.
     */
    static byte[] alertDecay = {-10, -10, -10, -7, -7, -10, -10, -10};
    /**
     * One flag per sound entry: sounds marked true are created as AMR players, the rest as MIDI
     * players.
     */
    static boolean[] soundIsAmr = {true, true, true, true, false, true, false, true, false, false, false, false,
            false};
    static byte[] currentMenu = null;
    /**
     * Main menu items as text ids. An item's position plus 1 is the number that the menu switch in
     * updateFrame tests at depth 0.
     */
    static byte[] MAIN_MENU = {7, 48, 8, 9, 10, 12, 13};
    static byte[] PLAY_MENU = {16, 17, 15};
    static byte[] LEVEL_MENU = {18, 15};
    static byte[] OPTIONS_MENU = {25, 26, 27, 14, 15};
    /**
     * Text ids of the eight score-screen row labels.
     */
    static byte[] SCORE_LABELS = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Y position of each score row for the current locale, filled from Layout when a level ends.
     */
    static short[] scoreRowY = new short[8];
    /**
     * Points per count for score rows 1 to 5. Row 6 uses its entry as the top of a percentage, and
     * rows 0 and 7 compute their values without these entries.
     */
    static short[] SCORE_WEIGHTS = {0, -3, -5, -10, -15, -100, 100, 50};
    /**
     * Credit sections as pairs of first text index and line count.
     */
    static byte[] CREDITS_SECTIONS = {0, 10, 10, 8, 18, 10, 28, 5};
    /**
     * Credit text indexes that are drawn in the bright title colour.
     */
    static byte[] CREDITS_TITLES = {0, 1, 4, 8, 10, 14, 18, 21, 26, 29};
    /**
     * Model shown on each of the eight help pages.
     */
    static byte[] PREVIEW_MODELS = {9, 10, 12, 14, 15, 17, 18, 20};
    static byte[] sectionIds = {6, 12};
    static String currentResource;
    /**
     * Table of the packed resource last opened. Offsets count from the end of the header, which is
     * headerSize bytes long, and entrySizes[i] is the gap to the next offset, so the last entry's
     * size stays 0.
     */
    static int entryCount;
    static int[] entryOffsets;
    static int headerSize;
    static int[] entrySizes;
    /**
     * Two animated portraits for the dialog screen, made from sprite set 1 each time a dialog
     * opens.
     */
    static AnimatedSprite dialogPortraitA;
    static AnimatedSprite dialogPortraitB;
    static String textA = "";
    static String textB = "";
    static String blankText = "         ";
    static byte[] permutationA = {10, 5, 13, 2, 14, 7, 11, 9};
    static byte[] permutationB = {2, 5, 4, 0, 6, 3, 7, 1};
    static byte[] permutationC = {3, 1, 5, 7, 4, 9, 2, 6};
    private static byte[] permutationD = {3, 7, 0, 5, 2, 1, 4, 6};
    private static byte[] bufferA = new byte[8];
    private static byte[] bufferB = new byte[8];
    static int counterA = 0;
    static int counterB = 0;
    static String authMessage = "This application needs\nan authorization code.\nFor instructions about\nhow to obtain it, please\n visit www.publisher.example.\n\nIf you already have the\ncode, please enter it\nbelow and press Next.";
    static String authNext = "Next";
    static String authExit = "Exit";
    /**
     * Whether the left soft key on the exit screen quits the application (true) or returns to the
     * main menu (false).
     */
    static boolean quitOnBack = true;
    /**
     * Switch for HUD drawing. While it is false in state 12, runFrame also drops every key, so the
     * player cannot act.
     */
    static boolean hudVisible = true;
    static Image hudTop;
    static Image hudBottom;
    static AnimatedSprite hudSprite;
    static int[] hudCache = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Score-screen progress: whether a key has already filled in every row, the sound to play next
     * frame, the row being tallied, its running count, the per-row values and the total.
     */
    boolean scoreSkipped;
    int scoreSound;
    int scoreRow;
    int countValue;
    int totalScore;
    int[] scoreValues;
    /**
     * Credits: one pre-rendered image per line of the longest section, the frame at which the
     * current section started, and the section's index.
     */
    Image[] creditLines;
    int creditStart;
    int creditSection;
    /**
     * Music players by track. loadMusic creates them lazily and releaseMusic closes them again;
     * loadSounds creates all the sound players at once.
     */
    static Player[] musicPlayers;
    static Player[] soundPlayers;
    static boolean musicEnabled = true;
    static boolean soundEnabled = true;
    /**
     * Master volumes in percent. A track plays at musicVolume times its own volume divided by 100.
     */
    static int musicVolume = 100;
    static int soundVolume = 100;
    /**
     * Priority of the last started sound. A new sound cannot interrupt a playing one while this
     * value is equal to or higher than the new sound's priority.
     */
    static int soundPriority;
    static int altLineHeight = 14;
    /**
     * Per-frame key bits: keysPressed holds bits that went down since the last frame, keysReleased
     * bits that went up, and keysPrevious last frame's state.
     */
    static int keysPrevious;
    static int keysPressed;
    static int keysReleased;
    /**
     * Live key bits, changed by key events and pollKeys while holding the canvas lock.
     */
    private static int keyState;
    /**
     * Bits released before any frame saw them pressed. They are cleared from keyState only after
     * the next frame, so the press still registers.
     */
    private static int keysToClear;
    /**
     * Start time of the last frame. fps holds 10000 divided by the frame's milliseconds, which is
     * frames per second times ten; 66 ms gives 151.
     */
    static long lastFrameTime;
    /**
     * Set while the canvas is hidden; run then skips drawing.
     */
    static boolean paused = false;
    static long fps = 0L;
    /**
     * Section of the text resource now loaded, so changeLanguage can reload that section in the
     * new locale; it is -1 until the first load.
     */
    private static int textsSection = -1;
    /**
     * Set to 1 when the language screen is confirmed. While it is 0, the splash leads to the
     * language screen instead of the main menu; persist does not save it.
     */
    private int languageChosen = 0;

    public Game() {
        // Passing true suppresses key events for the game-action keys. pollKeys therefore reads
        // those keys through getKeyStates, and mapKey only handles the soft keys and a few digits.
        super(true);
        setFullScreenMode(true);
        detectLocale();
        // instance is set before the thread starts, so the loop and the static helpers can reach
        // this canvas.
        instance = this;
        new Thread(this).start();
    }

    private static void closeStream(InputStream stream) {
        try {
            // Close errors are ignored. Callers close after every read that follows seekEntry,
            // because each seek opens a new stream.
            stream.close();
        } catch (Exception e) {
        }
    }

    // Loads one part of a level per call; returns true once the level is ready.
    private final boolean handleState(int step) {
        switch (step) {
            // Step 0 reads the level's action entries. Entries 16, 6 and 11 plus the level index
            // are read only when they hold more than one byte, and entry 1 plus the level index is
            // always read; for level 2 these are entries 18, 8, 13 and 3. Each read needs its own
            // seek, because seekEntry reopens the file.
            case 0:
                System.gc();
                openResource("actions");
                if (entrySizes[16 + levelIndex] > 1) {
                    seekEntry(16 + levelIndex);
                    GameObject.readEntry(resourceStream, 16 + levelIndex);
                    closeStream(resourceStream);
                }
                if (entrySizes[6 + levelIndex] > 1) {
                    seekEntry(6 + levelIndex);
                    GameObject.readEntry(resourceStream, 6 + levelIndex);
                    closeStream(resourceStream);
                }
                if (entrySizes[11 + levelIndex] > 1) {
                    seekEntry(11 + levelIndex);
                    GameObject.readEntry(resourceStream, 11 + levelIndex);
                    closeStream(resourceStream);
                }
                seekEntry(1 + levelIndex);
                GameObject.readEntry(resourceStream, 1 + levelIndex);
                closeStream(resourceStream);
                break;
            // Step 1 drops the old map and the old scene before the new level's map is built.
            case 1:
                Scene.dropMap();
                if (scene != null) {
                    scene.dispose();
                }
                scene = new Scene();
                scene.buildMap(levelIndex);
                break;
            case 2:
                scene.setUp(levelIndex);
                break;
            case 3:
                scene.start();
                break;
            case 4:
                Scene.colorTiles();
                break;
            // Step 5 loads the level's texts and snaps the camera onto currentObject when there is
            // one. Only this step returns true, and updateFrame then enters play.
            case 5:
                loadTexts(levelIndex);
                if (currentObject != null) {
                    scene.snapTo(currentObject);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private final void resetScene() {
        // Rebuilds only the scene object in a single frame, unlike the staged load in handleState;
        // dropMap and buildMap are not called, so the static map from the last load stays. The two
        // gc calls run after the old scene is dropped and after the new one is set up.
        scene.dispose();
        scene = null;
        System.gc();
        scene = new Scene();
        scene.setUp(levelIndex);
        scene.start();
        loadTexts(levelIndex);
        scene.snapTo(currentObject);
        System.gc();
    }

    private static final void drawFrame(Graphics g) {
        // Drawing order: backdrop unlit, map layer 1 lit, objects unlit, then map layer 0 lit over
        // them, so layer 0 covers the objects. All of this happens between bind and release; the
        // HUD and the hint overlay are then drawn on top in 2D.
        graphics3D.bind(g);
        scene.graphics3D = graphics3D;
        RenderContext.graphics3D = graphics3D;
        // The camera position is read once and passed to every object's draw call.
        int cameraX = scene.cameraX();
        int cameraY = scene.cameraY();
        int cameraZ = scene.cameraZ();
        scene.setLit(false);
        scene.drawBackdrop(g);
        scene.setLit(true);
        scene.drawMap(1);
        RenderContext.layout = scene.layout();
        RenderContext.effect = scene.effect();
        RenderContext.view = scene.view();
        scene.setLit(false);
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null) {
                activeObjects[i].draw(cameraX, cameraY, cameraZ);
            }
        }
        scene.setLit(true);
        scene.drawMap(0);
        scene.flush();
        graphics3D.flush();
        graphics3D.release(g);
        drawHud();
        // The hint overlay counts down by one per drawn frame, so a script duration of 60 shows it
        // for 60 frames before it is dropped.
        if (overlay != null) {
            g.drawImage(overlay, overlayX, overlayY, overlayAnchor);
            overlayFrames--;
            if (overlayFrames <= 0) {
                overlay = null;
            }
        }
    }

    protected final void hideNotify() {
        try {
            // Pauses the loop. During play with no ending under way, returning leads to the pause
            // menu; every other state except the main and pause menus restarts its sub-step.
            paused = true;
            System.out.println("Hide notify " + gameState + " " + subState + " " + stateTimer);
            if (gameState == 12) {
                if (subState == 0) {
                    gameState = 16;
                }
            } else if (gameState != 16 && gameState != 11) {
                subState = 0;
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in hideNotify");
        }
    }

    protected final void showNotify() {
        try {
            SpriteSet.target = gfx;
            // State 23 draws its screen only once, at stateTimer 1, so the screen behind the
            // soft-key bar is redrawn here from transitionParams[4]: 11 is the main menu, 16 the
            // pause menu and 14 game over, drawn at its final frame 55.
            if (gameState == 23) {
                if (transitionParams[4] == 11) {
                    drawMainMenu(10);
                }
                if (transitionParams[4] == 16) {
                    glyphMetrics[0][1] = 10;
                    drawMenu(2);
                    glyphMetrics[0][1] = 8;
                }
                if (transitionParams[4] == 14) {
                    drawGameOver(55);
                    stateTimer = 0;
                }
            }
            paused = false;
            // All key state starts empty after the canvas comes back.
            keysToClear = 0;
            keyState = 0;
            keysReleased = 0;
            keysPressed = 0;
            keysPrevious = 0;
        } catch (Exception e) {
            System.out.println("Exception " + e + " in showNotify");
        }
    }

    // Reads the entry table of a packed resource file; the same name is cached by reference.
    private static final boolean openResource(String name) {
        // Compares references, not contents. A literal name therefore hits the cache, while a
        // built name such as texts_ plus the locale always re-reads the header.
        if (name == currentResource) {
            return true;
        }
        currentResource = name;
        try {
            resourceStream = Resources.open(name);
            // The header is a 2-byte little-endian entry count followed by one 4-byte
            // little-endian offset per entry; 3 entries give headerSize 2 + 12 = 14.
            entryCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                        | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                // Each entry's size is the distance to the next offset; the last entry has no next
                // offset and keeps size 0.
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // The stream is closed at once; reads go through seekEntry, which opens a new one.
            resourceStream.close();
            resourceStream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final byte[] readRecord(int index, byte[] out) {
        // Reads a whole entry into out, allocating a buffer of the entry's size when out is null;
        // an index out of range gives null. Read errors are ignored.
        if (index >= 0 && index < entryCount) {
            seekEntry(index);
            try {
                if (out == null) {
                    out = new byte[entrySizes[index]];
                }
                resourceStream.read(out);
            } catch (Exception e) {
            }
            closeStream(resourceStream);
            System.gc();
            return out;
        }
        return null;
    }

    private static final void seekEntry(int index) {
        // Opens a new stream on the current resource and skips the header plus the entry's offset;
        // the caller reads and then closes it. An index out of range leaves resourceStream
        // unchanged.
        if (index >= 0 && index < entryCount) {
            try {
                resourceStream = Resources.open(currentResource);
                resourceStream.skip(entryOffsets[index] + headerSize);
            } catch (Exception e) {
            }
        }
    }

    private final void initGame() {
        Scene.initQueue();
        colors = new int[11];
        // i = 5 gives blend(theme, black, 50), half brightness; i = 10 gives percent 0, the theme
        // colour itself.
        for (int i = 0; i <= 10; i++) {
            colors[i] = blend(-8063348, -16777216, 100 * (10 - i) / 10);
        }
        transitionParams = new int[5];
        random = new Random();
        menuPath = new int[10];
        stats = new int[9];
        savedStats = new int[9];
        // bestScores and progress are kept if already set, so the values that state 24 loaded
        // survive.
        if (bestScores == null) {
            bestScores = new int[6];
            for (int i = 0; i < 6; i++) {
                bestScores[i] = 65535;
            }
        }
        if (progress == null) {
            progress = new int[5];
        }
        levelIndex = 0;
        currentMenu = MAIN_MENU;
        // progress[0] = 1 makes one level selectable, and persist(false) below loads the saved
        // value over it.
        progress[0] = 1;
        progress[4]++;
        progress[3] = 1;
        // 21 action slots, matching handleState's entries: 0, then 1 to 5, 6 to 10, 11 to 15 and
        // 16 to 20 for each level. Entry 0 is loaded once here; the level entries are loaded per
        // level.
        GameObject.actions = new byte[21][][];
        openResource("actions");
        seekEntry(0);
        GameObject.readEntry(resourceStream, 0);
        closeStream(resourceStream);
        if (activeObjects == null) {
            activeObjects = new GameObject[64];
        }
        // All sounds load here once; music is loaded per track the first time it is played.
        loadSounds();
        persist(false);
        progress[4]++;
    }

    private final void updateFrame(Graphics g) {
        // gfx and SpriteSet.target point at this frame's Graphics, and the helpers draw through
        // them rather than through a parameter.
        gfx = g;
        stateTimer++;
        SpriteSet.target = g;
        switch (gameState) {
            case 0:
                // Frame 1 loads fonts and texts and draws the message; the slower Tables setup waits
                // for frame 2, after that message has been shown.
                if (stateTimer == 1) {
                    // A black 128 by 30 strip is drawn at y 98 through a temporary image, before
                    // the fonts are loaded.
                    overlay = Image.createImage(128, 30);
                    overlay.getGraphics().setColor(0);
                    overlay.getGraphics().fillRect(0, 0, 128, 30);
                    gfx.drawImage(overlay, 0, 98, 20);
                    overlay = null;
                    System.gc();
                    SpriteSet.target = gfx;
                    loadFontMetrics();
                    loadFonts();
                    loadTexts(5);
                    gfx.setColor(-16777216);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(0, 0, 128, 128);
                    persist(false);
                    // texts[0] of section 5 is centred using anchor 3, horizontal and vertical
                    // centre.
                    drawText(texts[0], 0, 64, 64, -8063348, 3);
                    break;
                }
                if (stateTimer == 2) {
                    Tables.initDirections();
                    Tables.initShading();
                    break;
                }
                // Frames 3 to 15 only hold the message on screen; at 16 the next loading state
                // begins.
                if (stateTimer >= 16) {
                    stateTimer = 0;
                    gameState = 1;
                }
                break;
            case 1:
                if (stateTimer == 1) {
                    SpriteSet.target = gfx;
                    gfx.setColor(-16777216);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(0, 0, 128, 128);
                    Scene.initView();
                    drawText(texts[1], 0, 64, 64, -8063348, 3);
                    break;
                }
                // Sprite sets load on the second frame, after the message drawn on the first frame
                // is on screen.
                loadSprites();
                stateTimer = 0;
                gameState = 2;
                break;
            case 2:
                // State 2 passes straight on to 5 with the first menu item selected.
                menuSelection = 0;
                stateTimer = 0;
                gameState = 5;
                break;
            case 3:
                if (stateTimer == 1) {
                    SpriteSet.target = gfx;
                    gfx.setColor(-16777216);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(0, 0, 128, 128);
                    drawText(texts[3], 0, 64, 110, -1, 17);
                    // measure sets SpriteSet.frameWidth and frameHeight for frame 0, which are
                    // then used to centre the image: a width of 60 gives x = (128 - 60) >> 1 = 34.
                    sprites[2].measure(0);
                    sprites[2].draw(0, 128 - SpriteSet.frameWidth >> 1, 128 - SpriteSet.frameHeight >> 1, 0);
                    break;
                }
                if (stateTimer >= 16) {
                    sprites[2] = null;
                    stateTimer = 0;
                    gameState = 10;
                }
                break;
            case 5:
                // Corner tables are built before initGame and colour tables after it; initGame
                // also loads the sounds and the save.
                Models.buildCorners();
                initGame();
                Models.buildColors();
                stateTimer = 0;
                subState = 0;
                gameState = 3;
                break;
            case 10:
                // When the splash ends, the language screen comes first unless a language was
                // confirmed during this run.
                if (drawSplash(stateTimer)) {
                    if (languageChosen == 0) {
                        loadTexts(6);
                        gameState = 28;
                    } else {
                        gameState = 11;
                    }
                    stateTimer = 0;
                    subState = 0;
                }
                break;
            case 11:
                // subState -1 repaints the menu background once, as requested when a level is
                // quit. After that, step 0 resets the menu and step 10 redraws it every frame.
                if (subState == -1) {
                    subState = 0;
                    drawMainMenu(-1);
                    break;
                }
                // drawMainMenu(0) returns true, so the following frames run step 10.
                if (drawMainMenu(subState)) {
                    subState = 10;
                }
                // Digit sequence typed on the main menu unlocks all levels.
                if (keysPressed != 0 && progress[1] == 0) {
                    int keyCode;
                    // Only four bits can count here: the 1 and 3 digit keys, plus the game A and B
                    // bits, which are treated as 7 and 9. KEY_NUMn equals the character code of
                    // its digit, so it compares directly with the sequence.
                    if ((keysPressed & 0x100) != 0) {
                        keyCode = KEY_NUM1;
                    } else if ((keysPressed & 0x400) != 0) {
                        keyCode = KEY_NUM3;
                    } else if ((keysPressed & 0x4000) != 0) {
                        keyCode = KEY_NUM7;
                    } else if ((keysPressed & 0x10000) != 0) {
                        keyCode = KEY_NUM9;
                    } else {
                        keyCode = 0;
                    }
                    // A wrong key resets the position and is not counted itself: after 1 and 9,
                    // another 1 fails against 3 and matching starts over from the next key.
                    if ("19371".charAt(cheatPos) == keyCode) {
                        cheatBuffer[cheatPos++] = (byte) keyCode;
                        // After five matches the sound plays, and progress gets the unlock flag
                        // and five selectable levels.
                        if (cheatPos >= cheatBuffer.length) {
                            playSound(10, 1, 100, 0);
                            progress[1] = 1;
                            progress[0] = 5;
                        }
                    } else {
                        cheatPos = 0;
                    }
                }
                // Down (or bit 0x8000) moves to the next item, wrapping around; overlay is cleared
                // so step 10 rebuilds the three visible rows.
                if ((keysPressed & 0x8002) != 0) {
                    playSound(9, 1, 100, 0);
                    overlay = null;
                    if (++menuSelection >= currentMenu.length) {
                        menuSelection = 0;
                    }
                }
                if ((keysPressed & 0x201) != 0) {
                    playSound(9, 1, 100, 0);
                    overlay = null;
                    if (--menuSelection < 0) {
                        menuSelection = currentMenu.length - 1;
                    }
                }
                // The left soft key opens the exit choice. texts[1] is labelled on the left and
                // texts[0] on the right; the right soft key goes to the exit screen (action 1) and
                // the left one back to the main menu (action 2).
                if ((keysPressed & 0x200000) != 0) {
                    playSound(9, 1, 100, 0);
                    persist(true);
                    gameState = 23;
                    stateTimer = 0;
                    transitionParams[0] = 0;
                    transitionParams[1] = 1;
                    transitionParams[2] = 2;
                    transitionParams[3] = colors[10];
                }
                // Left (or 0x800) changes the highlighted option in a submenu. The key is rebuilt
                // as item plus 16 times the parent, the same number menuPath would get: 65 to 68
                // are the options, and 129 and 289 are level selectors, which step down and wrap
                // to the last selectable level.
                if ((keysPressed & 0x804) != 0) {
                    playSound(9, 1, 100, 0);
                    if (menuDepth > 0) {
                        overlay = null;
                        switch (menuSelection + 1 + menuPath[menuDepth - 1] * 16) {
                            case 65:
                                soundEnabled = !soundEnabled;
                                break;
                            case 66:
                                musicEnabled = !musicEnabled;
                                if (!musicEnabled) {
                                    stopMusic();
                                }
                                break;
                            case 67:
                                hintsEnabled = !hintsEnabled;
                                break;
                            case 68:
                                changeLanguage(-1);
                                break;
                            case 129:
                            case 289:
                                if (--levelIndex < 0) {
                                    levelIndex = progress[0] - 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Right mirrors the left key, but the language steps forward and the level steps
                // up, wrapping to 0 at progress[0].
                if ((keysPressed & 0x2008) != 0) {
                    playSound(9, 1, 100, 0);
                    if (menuDepth > 0) {
                        overlay = null;
                        switch (menuSelection + 1 + menuPath[menuDepth - 1] * 16) {
                            case 65:
                                soundEnabled = !soundEnabled;
                                break;
                            case 66:
                                musicEnabled = !musicEnabled;
                                if (!musicEnabled) {
                                    stopMusic();
                                }
                                break;
                            case 67:
                                hintsEnabled = !hintsEnabled;
                                break;
                            case 68:
                                changeLanguage(1);
                                break;
                            case 129:
                            case 289:
                                if (++levelIndex >= progress[0]) {
                                    levelIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Select (right soft key, fire or 0x1000) records the chosen item in menuPath at
                // this depth, clears the entry after it, and acts on the encoded number.
                if ((keysPressed & 0x401010) != 0) {
                    overlay = null;
                    menuPath[menuDepth] = menuSelection + 1;
                    // Below the top level the parent's number times 16 is added, so the second
                    // play-menu item becomes 2 + 1 * 16 = 18.
                    if (menuDepth > 0) {
                        menuPath[menuDepth] += menuPath[menuDepth - 1] * 16;
                    }
                    menuPath[menuDepth + 1] = 0;
                    // If the canvas is hidden during a later state 23 choice, showNotify redraws
                    // the main menu.
                    transitionParams[4] = 11;
                    switch (menuPath[menuDepth]) {
                        // Item 1 starts a new game at level 0: the level is reset, music is
                        // released, and state 27 shows before loading.
                        case 1:
                            currentMenu = PLAY_MENU;
                            resetLevel(true);
                            fireEvent(1003, null);
                            progress[3] = 0;
                            stateTimer = 0;
                            levelIndex = 0;
                            subState = 0;
                            gameState = 27;
                            stateTimer = 0;
                            break;
                        // Item 2 loads text section 8 and opens the state 19 screen, whose back
                        // key returns here.
                        case 2:
                            loadTexts(8);
                            gameState = 19;
                            quitOnBack = false;
                            break;
                        case 3:
                            persist(true);
                            gameState = 18;
                            stateTimer = 0;
                            break;
                        // Item 4 enters the options menu, whose entries are 65 to 69 at the next
                        // depth.
                        case 4:
                            currentMenu = OPTIONS_MENU;
                            break;
                        case 5:
                            gameState = 21;
                            stateTimer = 0;
                            subState = 0;
                            break;
                        case 6:
                            gameState = 20;
                            stateTimer = 0;
                            subState = 0;
                            break;
                        case 7:
                            persist(true);
                            gameState = 23;
                            stateTimer = 0;
                            transitionParams[0] = 0;
                            transitionParams[1] = 1;
                            transitionParams[2] = 2;
                            transitionParams[3] = colors[10];
                            break;
                        case 8:
                            subState = 0;
                            resetLevel(true);
                            progress[3] = 0;
                            levelIndex = progress[2];
                            fireEvent(1003, null);
                            gameState = 15;
                            stateTimer = 0;
                            break;
                        // The second play-menu item opens the level list; progress[3] = 1 keeps
                        // drawLevelIntro from overwriting progress[2].
                        case 18:
                            progress[3] = 1;
                            currentMenu = LEVEL_MENU;
                            break;
                        // Toggles chosen with select lower the depth here, which cancels the
                        // increase below, so the menu stays on the options list.
                        case 65:
                            menuDepth--;
                            soundEnabled = !soundEnabled;
                            break;
                        case 66:
                            menuDepth--;
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopMusic();
                            }
                            break;
                        case 67:
                            menuDepth--;
                            hintsEnabled = !hintsEnabled;
                            break;
                        case 68:
                            menuDepth--;
                            changeLanguage(1);
                            break;
                        // A selected level selector loads levelIndex through state 15.
                        case 129:
                        case 289:
                            fireEvent(1003, null);
                            gameState = 15;
                            stateTimer = 0;
                            break;
                        // Anything else is a back item. The depth is lowered twice here and raised
                        // once after, so the net change is one level up: at depth 2 under play the
                        // menu becomes PLAY_MENU at depth 1, and from depth 1 it returns to the
                        // main menu at depth 0.
                        default:
                            playSound(11, 1, 100, 1);
                            menuDepth--;
                            if (menuDepth <= 0) {
                                menuDepth = -1;
                                currentMenu = MAIN_MENU;
                                break;
                            }
                            persist(true);
                            switch (menuPath[--menuDepth]) {
                                case 1:
                                    currentMenu = PLAY_MENU;
                                    break;
                                case 4:
                                    currentMenu = OPTIONS_MENU;
                                    break;
                                default:
                                    currentMenu = MAIN_MENU;
                                    break;
                            }
                            break;
                    }
                    playSound(10, 1, 100, 0);
                    // After the action the depth goes up by one. If that depth already has an
                    // entry, its low four bits give back the item: 18 & 0xf = 2 selects index 1,
                    // the item that led into the submenu.
                    menuDepth++;
                    if (menuPath[menuDepth] != 0) {
                        menuSelection = (menuPath[menuDepth] & 0xf) - 1;
                        break;
                    }
                    // A new submenu opens on its first item, except under item 7.
                    if (menuPath[menuDepth - 1] != 7) {
                        menuSelection = 0;
                    }
                }
                break;
            case 12:
                // stats[0] grows once every 16 frames, and only while the HUD is shown, so time
                // with the HUD hidden is not counted.
                if ((stateTimer & 0xf) == 0 && hudVisible) {
                    stats[0]++;
                }
                // While alarmCheck stays set, the kind 3 check runs again each frame.
                if (alarmCheck) {
                    raiseAlert(currentObject, 3);
                }
                // With the alarm up, alertLevel drains by the level's decay and the alarm ends at
                // 0. Otherwise it drains toward alertBase and snaps to it: at a decay of 7, a
                // level of 300 over a base of 280 reaches 279 after three frames and becomes 280
                // on the next.
                if (alarmRaised) {
                    if (alertLevel <= 0) {
                        alarmRaised = false;
                        calmGuards();
                    } else {
                        alertLevel += alertDecay[levelIndex];
                    }
                } else if (alertLevel > alertBase) {
                    alertLevel += alertDecay[levelIndex];
                } else {
                    alertLevel = alertBase;
                }
                // A base above 1000 pins both values at 1000 and raises the alarm directly,
                // without calling raiseAlert or spreadAlarm.
                if (alertBase > 1000) {
                    alertLevel = 1000;
                    alertBase = 1000;
                    alarmRaised = true;
                }
                // During a countdown, every 16 frames there is a beep and a 500 ms vibration.
                if (dialogCountdown != 0) {
                    if ((dialogCountdown & 0xf) == 0) {
                        playSound(9, 1, 100, 0);
                        vibrate(500, 500);
                    }
                    dialogCountdown--;
                    // A start of 60 reaches 0 after 60 frames without going negative, so the call
                    // then lapses unless the left soft key was pressed; -1 becomes -2 and opens
                    // the dialog at once.
                    if (dialogCountdown < 0 || (keysPressed & 0x200000) != 0) {
                        loadDialogs(levelIndex);
                        dialogCountdown = 0;
                        // dialogState is created once and reused; phase 0 starts the set-up in
                        // state 17.
                        if (dialogState == null) {
                            dialogState = new int[2];
                        }
                        dialogState[0] = 0;
                        gameState = 17;
                        fireEvent(1003, null);
                    }
                }
                // Per-frame order: the camera follows, the scene updates, the active set is
                // rebuilt, the noise and sight ranges reset to -1, objects update, the ranges are
                // capped, the frame is drawn, and only then do objects look and listen. Perception
                // therefore uses this frame's ranges and positions.
                scene.follow(currentObject);
                scene.update();
                collectActiveObjects();
                GameObject.noiseRange = -1;
                GameObject.sightRange = -1;
                for (int i = 0; i < activeCount; i++) {
                    if (activeObjects[i] != null) {
                        activeObjects[i].update();
                    }
                }
                if (currentObject.kind == 1 && (currentObject.flags & 0x200) != 0) {
                    currentObject.updateStrike();
                }
                // moveX and moveZ keep only a direction, 1 or -1; a value of zero becomes -1.
                GameObject.moveX = GameObject.moveX > 0 ? 1 : -1;
                GameObject.moveZ = GameObject.moveZ > 0 ? 1 : -1;
                // noiseRange is capped at 256000 and sightRange at 128000.
                if (GameObject.noiseRange > 256000) {
                    GameObject.noiseRange = 256000;
                }
                if (GameObject.sightRange > 128000) {
                    GameObject.sightRange = 128000;
                }
                drawFrame(g);
                for (int i = 0; i < activeCount; i++) {
                    if (activeObjects[i] != null && (activeObjects[i].flags & 0x20) == 0) {
                        activeObjects[i].lookAndListen();
                    }
                }
                // subState 1000 means event 1000, a finished level: the score row positions for
                // this locale are stored, then the score screen of state 13 starts with the HUD
                // hidden.
                if (subState == 1000) {
                    fireEvent(1003, null);
                    scoreRowY[0] = (short) (Layout.boxY[localeIndex] + 3);
                    scoreRowY[1] = Layout.row1Y[localeIndex];
                    scoreRowY[2] = Layout.row2Y[localeIndex];
                    scoreRowY[3] = Layout.row3Y[localeIndex];
                    scoreRowY[4] = Layout.row4Y[localeIndex];
                    scoreRowY[5] = Layout.row5Y[localeIndex];
                    scoreRowY[6] = Layout.row6Y[localeIndex];
                    scoreRowY[7] = Layout.row7Y[localeIndex];
                    gameState = 13;
                    stateTimer = 0;
                    hudVisible = false;
                    break;
                }
                // subState 1001 means failure, and the game waits until stateTimer reaches 50.
                // Event 1001 sets the timer to 48, a two-frame wait; event 1010 sets it to 0,
                // fifty frames after the close-in effect.
                if (subState == 1001) {
                    if (stateTimer >= 50) {
                        fireEvent(1003, null);
                        gameState = 14;
                        stateTimer = 0;
                        hudVisible = false;
                    }
                    break;
                }
                // The right soft key pauses: state 16 starts at step 0.
                if ((keysPressed & 0x400000) != 0) {
                    fireEvent(1003, null);
                    subState = 0;
                    gameState = 16;
                }
                break;
            case 13:
                // After the score screen the level data is reset and the state 19 screen shows,
                // with its back key returning to the menu.
                if (drawScore(stateTimer)) {
                    resetLevel(true);
                    gameState = 19;
                    quitOnBack = false;
                    stateTimer = 0;
                    subState = 0;
                }
                break;
            case 14:
                // Game-over choice: texts[3] on the left and texts[2] on the right. The right soft
                // key restarts from the checkpoint (action 3) and the left soft key goes to the
                // main menu (action 2).
                if (drawGameOver(stateTimer)) {
                    gameState = 23;
                    stateTimer = 0;
                    transitionParams[0] = 2;
                    transitionParams[1] = 3;
                    transitionParams[2] = 2;
                    transitionParams[3] = -65536;
                    transitionParams[4] = 14;
                }
                break;
            case 15:
                // Frame 1 draws the level card and saves. Later frames reveal texts[31] from left
                // to right while handleState runs one step per frame, from step 0 at frame 3 to
                // step 5 at frame 8.
                if (stateTimer == 1) {
                    drawLevelIntro();
                    persist(true);
                    break;
                }
                gfx.setClip(0, 0, 128, 128);
                // The reveal widens each frame by the text length times the line height over 8; a
                // 12-byte text at height 10 gains 15 pixels per frame.
                gfx.clipRect(0, 0, (stateTimer - 1) * texts[31].length * glyphMetrics[0][1] / 8, 128);
                drawText(texts[31], 0, 0, 0, colors[10], 20);
                if (handleState(stateTimer - 3)) {
                    System.gc();
                    // Keys are cleared so presses made while loading do not act on the first play
                    // frame.
                    keysToClear = 0;
                    keyState = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    keysPrevious = 0;
                    subState = 0;
                    gameState = 12;
                    gfx.setColor(-16777216);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.fillRect(0, 0, 128, 128);
                }
                break;
            case 16:
                // drawMenu takes its line spacing from glyphMetrics[0][1], so the height is 10
                // while the menu is drawn and 8 again afterwards.
                glyphMetrics[0][1] = 10;
                // Steps: 0 draws the menu and builds its text, 1 opens the box over 5 frames, 2
                // redraws every frame, and 4 restores the hint overlay and resumes play.
                if (drawMenu(subState)) {
                    glyphMetrics[0][1] = 8;
                    if (subState == 4) {
                        subState = 0;
                        loadTexts(levelIndex);
                        gameState = 12;
                        return;
                    }
                    subState++;
                }
                glyphMetrics[0][1] = 8;
                // Eight rows, 0 to 7, wrapping around in both directions.
                if ((keysPressed & 0x201) != 0) {
                    playSound(9, 1, 100, 0);
                    if (--menuSelection < 0) {
                        menuSelection = 7;
                    }
                }
                if ((keysPressed & 0x8002) != 0) {
                    playSound(9, 1, 100, 0);
                    if (++menuSelection >= 8) {
                        menuSelection = 0;
                    }
                }
                // Left or right changes the option on rows 2 to 5; for the language row, the left
                // keys step backwards.
                if ((keysPressed & 0x280c) != 0) {
                    playSound(9, 1, 100, 0);
                    switch (menuSelection) {
                        case 2:
                            soundEnabled = !soundEnabled;
                            break;
                        case 3:
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopMusic();
                            }
                            break;
                        case 4:
                            hintsEnabled = !hintsEnabled;
                            break;
                        case 5:
                            changeLanguage((keysPressed & 0x804) != 0 ? -1 : 1);
                            break;
                        default:
                            break;
                    }
                }
                // Select sets up the transition bar with labels texts[0] and texts[1], the left
                // soft key returning to this menu (action 4). Rows 1, 6 and 7 set the right soft
                // key to restart the level (action 0), go to the main menu (2) or go to the exit
                // screen (1); row 0 resumes through step 4.
                if ((keysPressed & 0x401010) != 0) {
                    textColor = -1;
                    transitionParams[0] = 0;
                    transitionParams[2] = 4;
                    transitionParams[3] = colors[10];
                    transitionParams[4] = 16;
                    switch (menuSelection) {
                        case 0:
                            playSound(11, 1, 100, 0);
                            loadTexts(levelIndex);
                            subState = 4;
                            break;
                        case 1:
                            playSound(10, 1, 100, 0);
                            gameState = 23;
                            stateTimer = 0;
                            transitionParams[1] = 0;
                            break;
                        case 2:
                            playSound(9, 1, 100, 0);
                            soundEnabled = !soundEnabled;
                            break;
                        case 3:
                            playSound(9, 1, 100, 0);
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopMusic();
                            }
                            break;
                        case 4:
                            playSound(9, 1, 100, 0);
                            hintsEnabled = !hintsEnabled;
                            break;
                        case 6:
                            playSound(10, 1, 100, 0);
                            gameState = 23;
                            stateTimer = 0;
                            transitionParams[1] = 2;
                            break;
                        case 7:
                            playSound(10, 1, 100, 0);
                            gameState = 23;
                            stateTimer = 0;
                            transitionParams[1] = 1;
                            break;
                        default:
                            break;
                    }
                    // After every select, keys are cleared and the options are saved.
                    keysToClear = 0;
                    keyState = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    keysPrevious = 0;
                    persist(true);
                }
                break;
            case 17:
                // The left soft key skips to the end: the index moves past the last line and the
                // timer to 0, so the dialog closes in this same frame. Any other key ends the
                // current line early.
                if ((keysPressed & 0x200000) != 0) {
                    if (dialogState[0] == 2) {
                        dialogIndex = dialogStart + dialogCount;
                        dialogState[1] = 0;
                        overlay = null;
                    }
                } else if (keysPressed != 0 && dialogState[0] == 2) {
                    dialogState[1] = 0;
                }
                // Phase 0 sets up both portraits. Positions are given shifted left by 8: 24576 is
                // 96 and 11776 is 46, inside the upper-right frame drawn at 95,9.
                if (dialogState[0] == 0) {
                    dialogPortraitA = new AnimatedSprite(sprites[1]);
                    dialogPortraitB = new AnimatedSprite(sprites[1]);
                    dialogPortraitA.setPosition(256, 27136);
                    dialogPortraitB.setPosition(24576, 11776);
                    dialogPortraitA.setAnimation(3);
                    dialogPortraitB.setAnimation(2);
                    dialogState[0] = 1;
                    dialogState[1] = 0;
                }
                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                gfx.setColor(colors[5]);
                gfx.drawRect(95, 9, 32, 38);
                gfx.drawRect(0, 69, 32, 38);
                // Phase 1 grows both boxes over 10 frames; frame 5 draws 45 by 28. A sound plays
                // at frame 2, and phase 2 starts at 10.
                if (dialogState[0] == 1) {
                    gfx.setColor(colors[5]);
                    gfx.drawRect(2, 0, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    gfx.drawRect(35, 58, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(3, 1, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    gfx.fillRect(36, 59, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    if (dialogState[1] < 10) {
                        if (dialogState[1] == 2) {
                            playSound(10, 1, 100, 0);
                        }
                        dialogState[1]++;
                        if (dialogState[1] == 10) {
                            dialogState[0] = 2;
                            dialogState[1] = 0;
                        }
                    }
                } else if (dialogState[0] == 3) {
                    // Phase 3 shrinks the boxes from 10 back to 0, then reloads the level texts
                    // and returns to play with keys cleared.
                    gfx.setColor(colors[5]);
                    gfx.drawRect(2, 0, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    gfx.drawRect(35, 58, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(3, 1, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    gfx.fillRect(36, 59, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    if (dialogState[1] > 0) {
                        dialogState[1]--;
                        if (dialogState[1] == 0) {
                            loadTexts(levelIndex);
                            gameState = 12;
                            keysToClear = 0;
                            keyState = 0;
                            keysReleased = 0;
                            keysPressed = 0;
                            keysPrevious = 0;
                        }
                    }
                } else if (dialogState[0] == 2) {
                    gfx.setColor(colors[5]);
                    gfx.drawRect(2, 0, 90, 57);
                    gfx.drawRect(35, 58, 90, 57);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(3, 1, 89, 56);
                    gfx.fillRect(36, 59, 89, 56);
                    // When a line's time is up the next line starts. Its third byte sets how many
                    // frames it stays, its speaker picks which portrait talks and which box gets
                    // the text, and the text is wrapped to 86 by 57 at line height 8, which allows
                    // 7 lines.
                    if (dialogState[1] == 0 && dialogIndex < dialogStart + dialogCount) {
                        dialogState[1] = dialogs[dialogIndex][2];
                        if (dialogs[dialogIndex][0] == 0) {
                            dialogPortraitA.setAnimation(1);
                            dialogPortraitB.setAnimation(2);
                            overlayX = 38;
                            overlayY = 61;
                        } else {
                            dialogPortraitA.setAnimation(3);
                            dialogPortraitB.setAnimation(0);
                            overlayX = 5;
                            overlayY = 3;
                        }
                        overlayAnchor = 0;
                        short savedHeight = glyphMetrics[0][1];
                        glyphMetrics[0][1] = 8;
                        renderTextImage(wrapText(texts[dialogs[dialogIndex][1]], 0, 86, 57), 0, colors[10], 0, 0);
                        glyphMetrics[0][1] = savedHeight;
                        dialogIndex++;
                    } else if (dialogState[1] == 0 && dialogIndex == dialogStart + dialogCount) {
                        // After the last line the portraits reset, and closing starts at 11, which
                        // drops to 10 below in the same frame.
                        overlay = null;
                        dialogPortraitA.setAnimation(3);
                        dialogPortraitB.setAnimation(2);
                        dialogState[0] = 3;
                        dialogState[1] = 11;
                        playSound(11, 1, 100, 0);
                    }
                    // Counts the current line down every frame.
                    dialogState[1]--;
                    if (overlay != null) {
                        gfx.drawImage(overlay, overlayX, overlayY, overlayAnchor);
                    }
                }
                dialogPortraitA.draw(0, 0);
                dialogPortraitB.draw(0, 0);
                dialogPortraitA.animate();
                dialogPortraitB.animate();
                drawHud();
                gfx.setColor(0);
                gfx.fillRect(112, 118, 15, 5);
                break;
            case 18:
                if (drawHighScores(stateTimer)) {
                    gameState = 11;
                    subState = 0;
                    levelIndex = 0;
                    stateTimer = 0;
                }
                break;
            case 19:
                // Exit screen: the right soft key, fire or 0x1000 opens the portal and quits, and
                // the left soft key quits or returns to the menu depending on quitOnBack.
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16711680);
                g.fillRect(0, 121, 128, 20);
                sprites[5].draw(0, 42, 3, 0);
                glyphMetrics[0][1] = 10;
                try {
                    drawText(texts[12], 0, 64, 50, -65536, 1);
                    drawText(texts[13], 0, 64, 91, -65536, 3);
                    drawText(texts[14], 0, 127, 120, -1, 24);
                    drawText(texts[15], 0, 1, 120, -1, 20);
                } catch (Exception e) {
                    System.out.println("Exception " + e);
                }
                glyphMetrics[0][1] = 8;
                if ((keysPressed & 0x401010) != 0) {
                    openPortalAndExit();
                    break;
                }
                if ((keysPressed & 0x200000) != 0) {
                    if (quitOnBack) {
                        persist(true);
                        cMIDlet.instance.destroyApp(true);
                        break;
                    }
                    gameState = 11;
                    menuSelection = 0;
                    subState = 0;
                    levelIndex = 0;
                    stateTimer = 0;
                }
                break;
            case 20:
                try {
                    if (drawCredits(stateTimer)) {
                        gameState = 11;
                        menuSelection = 0;
                        subState = 0;
                        levelIndex = 0;
                        stateTimer = 0;
                    }
                } catch (Exception e) {
                    System.out.println("Exception " + e + " in About");
                }
                break;
            case 21:
                if (drawHelp(stateTimer)) {
                    gameState = 11;
                    menuSelection = 0;
                    subState = 0;
                    levelIndex = 0;
                    stateTimer = 0;
                }
                break;
            case 22:
                // Checkpoint restart: the same card and reveal as state 15, but resetScene
                // rebuilds everything on the second frame.
                if (stateTimer == 1) {
                    drawLevelIntro();
                    break;
                }
                gfx.setClip(0, 0, 128, 128);
                gfx.clipRect(0, 0, (stateTimer - 1) * texts[31].length * glyphMetrics[0][1] / 8, 128);
                drawText(texts[31], 0, 0, 0, colors[10], 20);
                resetScene();
                keysToClear = 0;
                keyState = 0;
                keysReleased = 0;
                keysPressed = 0;
                keysPrevious = 0;
                System.gc();
                subState = 0;
                hudVisible = true;
                gameState = 12;
                gfx.setColor(-16777216);
                gfx.setClip(0, 0, 128, 128);
                gfx.fillRect(0, 0, 128, 128);
                break;
            case 23:
                // Drawn once: a bar as tall as the line height plus 5 at the bottom, 80 percent
                // toward black, with both labels outlined in the base colour.
                if (stateTimer == 1) {
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(blend(transitionParams[3], -16777216, 80));
                    gfx.fillRect(0, 128 - glyphMetrics[0][1] - 5, 128, glyphMetrics[0][1] + 5);
                    gfx.setColor(blend(transitionParams[3], -16777216, 40));
                    gfx.drawLine(0, 128 - glyphMetrics[0][1] - 5, 128, 128 - glyphMetrics[0][1] - 5);
                    SpriteSet.target = gfx;
                    drawOutlinedText(texts[transitionParams[0] + 1], 0, 1, 127,
                            blend(transitionParams[3], -16777216, 80), transitionParams[3], 36);
                    drawOutlinedText(texts[transitionParams[0]], 0, 127, 127,
                            blend(transitionParams[3], -16777216, 80), transitionParams[3], 40);
                }
                // Either soft key (0x600000) chooses.
                if ((keysPressed & 0x600000) != 0) {
                    playSound(10, 1, 100, 1);
                    overlay = null;
                    stateTimer = 0;
                    subState = 0;
                    transitionParams[4] = 0;
                    // The right soft key (bit 0x400000) gives choice 0 and so selects
                    // transitionParams[1]; the left soft key selects transitionParams[2]. If both
                    // are pressed, the right one wins.
                    int choice = (keysPressed & 0x400000) == 0 ? 1 : 0;
                    gfx.setColor(0);
                    gfx.fillRect(0, 128 - glyphMetrics[0][1] - 6, 128, glyphMetrics[0][1] + 6);
                    switch (transitionParams[1 + choice]) {
                        case 0:
                            resetLevel(true);
                            // Action 0 replays the level from scratch; only with the unlock flag
                            // does it move on to the next level, wrapping after the last
                            // selectable one.
                            if (progress[1] != 0 && ++levelIndex >= progress[0]) {
                                levelIndex = 0;
                            }
                            gameState = 15;
                            break;
                        case 1:
                            gameState = 19;
                            quitOnBack = true;
                            loadTexts(8);
                            break;
                        case 2:
                            resetLevel(true);
                            gameState = 11;
                            subState = -1;
                            levelIndex = 0;
                            break;
                        // Action 3 restarts from the checkpoint, counts a restart in stats[5] and
                        // reloads through state 22.
                        case 3:
                            restartFromCheckpoint();
                            stats[5]++;
                            gameState = 22;
                            break;
                        // Action 4 returns to the pause menu, drawing steps 0 and 2 at once and
                        // continuing from step 2.
                        case 4:
                            glyphMetrics[0][1] = 10;
                            drawMenu(0);
                            drawMenu(2);
                            glyphMetrics[0][1] = 8;
                            subState = 2;
                            gameState = 16;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 24:
                // Defaults are set first, so a missing or unreadable record leaves a fresh game
                // with no scores and one selectable level.
                bestScores = new int[6];
                for (int i = 0; i < 6; i++) {
                    bestScores[i] = 65535;
                }
                progress = new int[5];
                progress[0] = 1;
                persist(false);
                progress[4]++;
                gameState = 0;
                stateTimer = 0;
                break;
            case 27:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16711680);
                g.fillRect(0, 121, 128, 20);
                sprites[5].draw(0, 42, 3, 0);
                drawText(texts[3], 0, 64, 50, -65536, 1);
                drawText(texts[46], 0, 64, 91, -65536, 3);
                drawText(texts[47], 0, 127, 120, -1, 24);
                // The screen stays until select or for 60 frames, then loads the level through
                // state 15.
                if ((keysPressed & 0x401010) == 0 && stateTimer <= 60) {
                    break;
                }
                stateTimer = 0;
                gameState = 15;
                break;
            case 28: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                sprites[4].draw(0, 0, 3, 0);
                // pulse follows phase * (9 - phase) * 9 / 20 over a 10-frame cycle, giving 0, 3,
                // 6, 8, 9, 9, 8, 6, 3, 0, so the prompts fade up and down through colors.
                int phase = stateTimer % 10;
                int pulse = phase * (9 - phase) * 9 / 20;
                drawString(new String(texts[14]) + new String(texts[30]), 0, 64, 76, -8063348, 1);
                drawText(texts[34], 0, 127, 120, colors[pulse], 24);
                drawString(new String(texts[13]).toLowerCase(), 0, 1, 120, colors[pulse], 20);
                // Select confirms the language and saves it with the options. The left soft key
                // leaves through the exit screen, and the right and left arrows change the
                // language and reload the text section.
                if ((keysPressed & 0x401010) != 0) {
                    languageChosen = 1;
                    persist(true);
                    stateTimer = 0;
                    gameState = 11;
                    break;
                }
                if ((keysPressed & 0x200000) != 0) {
                    loadTexts(8);
                    gameState = 19;
                    quitOnBack = true;
                    break;
                }
                if ((keysPressed & 8) != 0) {
                    changeLanguage(1);
                    break;
                }
                if ((keysPressed & 4) != 0) {
                    changeLanguage(-1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The HUD is two cached 128x12 images, each rebuilt only when a value copied into hudCache
     * changes; resetting hudCache to -1 forces both rebuilds. Slots: 0 currentObject.health, 1 its bit
     * 8, 2 values[5], 3 alertBase, 5 alarm, 6 bottom mode (0 normal, 1 countdown, 2 dialog), 7 play
     * time.
     */
    private static final void drawHud() {
        if (!hudVisible) {
            return;
        }
        if (currentObject.health != hudCache[0]) {
            hudCache[0] = currentObject.health;
            hudTop = null;
        }
        // Flag bit 8 is compared as 0 or 8 against the cached 0 or 1 multiplied by 8.
        if ((currentObject.flags & 8) != hudCache[1] * 8) {
            hudCache[1] = (currentObject.flags & 8) != 0 ? 1 : 0;
            hudTop = null;
        }
        // A negative base is clamped to 0 here before it is cached.
        if (alertBase != hudCache[3]) {
            if (alertBase < 0) {
                alertBase = 0;
            }
            hudCache[3] = alertBase;
            hudTop = null;
        }
        // The alarm state is cached as 1 or 0; a change rebuilds the top image.
        if (alarmRaised && hudCache[5] == 0 || !alarmRaised && hudCache[5] != 0) {
            hudCache[5] = alarmRaised ? 1 : 0;
            hudTop = null;
        }
        if (currentObject.values[5] != hudCache[2]) {
            hudCache[2] = currentObject.values[5];
            hudBottom = null;
        }
        // Bottom mode is 1 while a countdown runs, 2 in the dialog state and 0 otherwise; the
        // second test can overwrite the result of the first.
        if (hudCache[6] == 0 && dialogCountdown != 0 || hudCache[6] != 0 && dialogCountdown == 0) {
            hudCache[6] = dialogCountdown == 0 ? 0 : 1;
            hudBottom = null;
        }
        if (hudCache[6] == 0 && gameState == 17 || hudCache[6] == 2 && gameState != 17) {
            hudCache[6] = gameState == 17 ? 2 : 0;
            hudBottom = null;
        }
        if (stats[0] != hudCache[7]) {
            hudCache[7] = stats[0];
            hudBottom = null;
        }
        // Top image: a health bar behind sprite frame 0, a marker for flag bit 8, and, when no
        // alarm is cached, the alert base bar.
        if (hudTop == null) {
            hudTop = Image.createImage(128, 12);
            Graphics g = hudTop.getGraphics();
            g.setColor(-16777216);
            g.fillRect(0, 0, 128, 12);
            hudSprite.setPosition(0, 0);
            hudSprite.set.selectPalette(0);
            SpriteSet.target = g;
            hudSprite.setAnimation(0);
            g.setColor(hudSprite.set.activeColors[2]);
            int[] bounds = hudSprite.bounds();
            // Bar width is proportional to health out of 60: health = 30 fills half the bar.
            g.fillRect(bounds[0], bounds[1], (bounds[2] - bounds[0]) * hudCache[0] / 60, bounds[3] - bounds[1]);
            hudSprite.draw(0, 0);
            hudSprite.setAnimation((currentObject.flags & 8) == 0 ? 2 : 3);
            hudSprite.draw(-32768, 0);
            if (hudCache[5] == 0) {
                hudSprite.setAnimation(4);
                hudSprite.setPosition(16384, 0);
                int[] barBounds = hudSprite.bounds();
                // The base bar fills level/1000 of the frame, and its colour moves from the theme
                // colour toward the warning colour by level / 10 percent; a level of 400 fills 40
                // percent at a blend of 40.
                int level = hudCache[3] + hudCache[4];
                g.setColor(blend(colors[10], -33024, 100 * level / 1000));
                g.fillRect(barBounds[0], barBounds[1], (barBounds[2] - barBounds[0]) * level / 1000,
                        barBounds[3] - barBounds[1]);
                hudSprite.draw(0, 0);
                hudSprite.setPosition(0, 0);
            }
        }
        // Bottom image: the number in values[6], seven pips, the play time and a final sprite
        // frame.
        if (hudBottom == null) {
            hudBottom = Image.createImage(128, 12);
            Graphics g = hudBottom.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 128, hudBottom.getHeight());
            hudSprite.setPosition(0, 0);
            hudSprite.set.selectPalette(0);
            SpriteSet.target = g;
            if (hudCache[6] == 0) {
                hudSprite.setAnimation(5);
                hudSprite.draw(0, -hudBottom.getHeight() << 8);
                drawString("" + currentObject.values[6], 2, SpriteSet.frameWidth, SpriteSet.frameHeight + 1, colors[10],
                        36);
                hudSprite.setAnimation(6);
                // Filled pips for values[5], then empty pips up to 7, each 3 pixels apart.
                for (int i = 0; i < hudCache[2]; i++) {
                    hudSprite.draw(-(i * 3) << 8, -hudBottom.getHeight() << 8);
                }
                hudSprite.setAnimation(7);
                for (int i = hudCache[2]; i < 7; i++) {
                    hudSprite.draw(-(i * 3) << 8, -hudBottom.getHeight() << 8);
                }
            }
            textColor = 0;
            // Play time is split at x 64: minutes end at 65 (anchor right) and seconds start at 64
            // (anchor left), each padded to two digits, and both strings carry the colon so the
            // two colons overlap in the centre; 125 shows as 02:05.
            drawString((hudCache[7] / 60 < 10 ? "0" + hudCache[7] / 60 : "" + hudCache[7] / 60) + ":", 0, 65, 1,
                    colors[10], 24);
            drawString(":" + (hudCache[7] % 60 < 10 ? "0" + hudCache[7] % 60 : "" + hudCache[7] % 60), 0, 64, 1,
                    colors[10], 20);
            hudSprite.setAnimation(8);
            hudSprite.draw(-32768, -hudBottom.getHeight() << 8);
        }
        // The bottom image is always drawn; the top image and the live overlays are drawn only
        // outside the dialog state.
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(hudBottom, 0, 128 - hudBottom.getHeight(), 20);
        if (gameState != 17) {
            gfx.drawImage(hudTop, 0, 0, 20);
            // With the alarm raised, a red bar of alertLevel/1000 is drawn over the cached image,
            // using palette 1 or 2 by frame parity so it flashes.
            if (alarmRaised) {
                hudSprite.set.selectPalette(0);
                hudSprite.set.selectPalette(1 + (stateTimer & 1));
                SpriteSet.target = gfx;
                hudSprite.setAnimation(4);
                hudSprite.setPosition(16384, 0);
                int[] bounds = hudSprite.bounds();
                gfx.setColor(-65536);
                gfx.fillRect(bounds[0], bounds[1], (bounds[2] - bounds[0]) * alertLevel / 1000, bounds[3] - bounds[1]);
                hudSprite.draw(0, 0);
            } else if (alertLevel > alertBase) {
                // Otherwise a red segment runs from the base position to the live level: with a
                // base of 200 and a level of 500 on a 50-pixel bar, it starts 10 pixels in and is
                // 15 pixels wide.
                SpriteSet.target = gfx;
                hudSprite.set.selectPalette(0);
                hudSprite.setAnimation(4);
                hudSprite.setPosition(16384, 0);
                int[] bounds = hudSprite.bounds();
                gfx.setColor(-65536);
                gfx.fillRect(bounds[0] + (bounds[2] - bounds[0]) * alertBase / 1000, bounds[1],
                        (bounds[2] - bounds[0]) * (alertLevel - alertBase) / 1000, bounds[3] - bounds[1]);
                hudSprite.draw(0, 0);
            }
            if (currentObject.values[7] < 120) {
                SpriteSet.target = gfx;
                hudSprite.set.selectPalette(3);
                hudSprite.setAnimation(1);
                hudSprite.setPosition(0, 0);
                int[] bounds = hudSprite.bounds();
                if (currentObject.values[7] > 0) {
                    // Width scales as (values[7] + 1) / 120, and is drawn only while values[7] lies
                    // between 1 and 119.
                    int width = (bounds[2] - bounds[0]) * (currentObject.values[7] + 1) / 120;
                    gfx.setClip(bounds[0], bounds[1], width, bounds[3] - bounds[1]);
                    hudSprite.draw(0, 0);
                    gfx.setClip(0, 0, 128, 128);
                }
            }
            // The countdown icon alternates between frames 9 and 10 every 8 frames and is hidden
            // on one frame in eight, so it blinks.
            if (dialogCountdown != 0 && (dialogCountdown & 7) != 0) {
                SpriteSet.target = gfx;
                hudSprite.set.selectPalette(0);
                hudSprite.setAnimation((dialogCountdown >> 3 & 1) == 0 ? 9 : 10);
                hudSprite.setPosition(0, 32768);
                hudSprite.draw(0, 0);
            }
        }
        // The dialog state adds frame 11 of the HUD sprite on top.
        if (hudCache[6] == 2) {
            SpriteSet.target = gfx;
            hudSprite.set.selectPalette(0);
            hudSprite.setAnimation(11);
            hudSprite.setPosition(0, 32768);
            hudSprite.draw(0, 0);
        }
    }

    private final boolean drawSplash(int frame) {
        // Frames 1 to 59 sweep a 15-line fading band upward across the logo rectangle, and frames
        // 60 to 104 sweep one downward. Meanwhile logo colour 1 fades in from 60 to 74, flickers
        // at 50 or 60 percent until 94, and fades out by 105.
        SpriteSet logo = sprites[3];
        // Frame 1 clears the screen, measures the logo and starts music track 9.
        if (frame == 1) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 128);
            logo.measure(0);
            clipX = SpriteSet.frameWidth;
            clipY = SpriteSet.frameHeight;
            SpriteSet.target = gfx;
            playMusic(9, 1, 100);
        }
        if (frame < 60) {
            gfx.setClip(0, 0, 128, 128);
            gfx.clipRect(128 - clipX >> 1, 128 - clipY >> 1, clipX, clipY);
            int i;
            for (i = 0; i < 15; i++) {
                gfx.setColor(blend(-16711936, -16777216, 100 * i / 15));
                // Line i lies i rows below a starting row that moves up one row per frame: at
                // frame 10, with a 40-high logo at y 44, the band starts at y 74.
                int y = (128 - clipY >> 1) + clipY - frame + i;
                gfx.drawLine(0, y, 128, y);
            }
            gfx.setColor(-16777216);
            int y = (128 - clipY >> 1) + clipY - frame + i;
            gfx.drawLine(0, y, 128, y);
        }
        if (frame >= 60 && frame < 105) {
            gfx.setClip(0, 0, 128, 128);
            gfx.clipRect(128 - clipX >> 1, 128 - clipY >> 1, clipX, clipY);
            int i;
            for (i = 0; i < 15; i++) {
                gfx.setColor(blend(-16711936, -16777216, 100 * i / 15));
                int y = (128 - clipY >> 1) + (frame - 60) - i;
                gfx.drawLine(0, y, 128, y);
            }
            gfx.setColor(-16777216);
            int y = (128 - clipY >> 1) + (frame - 60) - i;
            gfx.drawLine(0, y, 128, y);
        }
        if (frame >= 60 && frame < 75) {
            logo.framePixels[0] = null;
            logo.activeColors = null;
            // The factor (3 + (frame & 1)) / 4 gives odd frames full strength and even frames
            // three quarters, which makes the logo flicker. Frame 66 gives 60 * 6 / 15 = 24, then
            // 24 * 3 / 4 = 18 percent.
            logo.paletteColors[0][1] = blend(-16777216, -16711936, 60 * (frame - 60) / 15 * (3 + (frame & 1)) / 4);
            logo.selectPalette(0);
        }
        if (frame >= 75 && frame < 95) {
            logo.framePixels[0] = null;
            logo.activeColors = null;
            logo.paletteColors[0][1] = blend(-16777216, -16711936, 50 + 10 * (frame & 1));
            logo.selectPalette(0);
        }
        if (frame >= 95 && frame < 105) {
            logo.framePixels[0] = null;
            logo.activeColors = null;
            logo.paletteColors[0][1] = blend(-16777216, -16711936, 60 * (105 - frame) / 10 * (3 + (frame & 1)) / 4);
            logo.selectPalette(0);
        }
        logo.draw(0, 128 - clipX >> 1, 128 - clipY >> 1, 0);
        // Any key after frame 30, or reaching frame 106, ends the splash and frees the logo set.
        if (frame > 30 && keysPressed != 0 || frame > 105) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 128);
            sprites[3] = null;
            return true;
        }
        return false;
    }

    private final boolean drawMainMenu(int step) {
        // Line height 10 is set for every step and stays set afterwards.
        glyphMetrics[0][1] = 10;
        switch (step) {
            case -1:
                // Step -1 paints the background and texts[31] from the reloaded section, and
                // resets stateTimer.
                loadTexts(6);
                gfx.setColor(0);
                gfx.setClip(0, 0, 128, 128);
                gfx.clipRect(0, 0, 128, 128);
                gfx.fillRect(0, 0, 128, 128);
                sprites[4].draw(0, 0, 3, 0);
                sprites[7].selectPalette(0);
                gfx.setColor(colors[5]);
                drawText(texts[31], 0, 64, 79, colors[5], 17);
                stateTimer = 0;
                System.gc();
                break;
            case 0:
                // Step 0 saves, puts the menu back at its top, clears three object slots, and
                // starts track 9 unless it already has a player.
                persist(true);
                currentMenu = MAIN_MENU;
                overlay = null;
                menuSelection = 0;
                menuDepth = 0;
                gfx.setClip(0, 0, 128, 128);
                loadTexts(6);
                for (int i = 2; i >= 0; i--) {
                    activeObjects[i] = null;
                }
                sprites[4].measure(0);
                if (musicPlayers == null || musicPlayers[9] == null) {
                    playMusic(9, 1, 100);
                }
                System.gc();
                return true;
            case 10: {
                gfx.setClip(0, 0, 128, 128);
                gfx.clipRect(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                gfx.setColor(0);
                sprites[4].draw(0, 0, 3, 0);
                int phase = stateTimer % 10;
                int pulse = phase * (9 - phase) * 9 / 20;
                drawText(texts[3], 0, 64, 41, colors[pulse], 1);
                gfx.setClip(0, 0, 128, 128);
                gfx.clipRect(0, 0, 128, 128);
                // The three rows are rendered once into overlay and reused until a key clears it.
                if (overlay == null) {
                    overlay = Image.createImage(128, 74);
                    Graphics g = overlay.getGraphics();
                    SpriteSet.target = g;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    // Previous, selected and next entries of the current menu.
                    for (int i = 0; i < 3; i++) {
                        // Index (selection + i + length - 1) mod length: with 7 items and
                        // selection 0, the rows show items 6, 0 and 1.
                        byte item = currentMenu[(menuSelection + i + currentMenu.length - 1) % currentMenu.length];
                        int y = 9 + i * glyphMetrics[0][1];
                        int color = i == 1 ? colors[10] : colors[6];
                        // Item 18 is the level selector, shown as < name NN >. Items 25 to 27 get
                        // their on or off text, and item 14 gets texts[30] appended.
                        if (item == 18) {
                            drawString("< " + new String(texts[item])
                                    + (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)) + " >",
                                    0, 64, y, color, 1);
                        } else if (item == 25) {
                            drawString(new String(texts[item]) + new String(soundEnabled ? texts[28] : texts[29]), 0,
                                    64, y, color, 1);
                        } else if (item == 26) {
                            drawString(new String(texts[item]) + new String(musicEnabled ? texts[28] : texts[29]), 0,
                                    64, y, color, 1);
                        } else if (item == 27) {
                            drawString(new String(texts[item]) + new String(hintsEnabled ? texts[28] : texts[29]), 0,
                                    64, y, color, 1);
                        } else if (item == 14) {
                            drawString(new String(texts[item]) + new String(texts[30]), 0, 64, y, color, 1);
                        } else {
                            drawText(texts[item], 0, 64, y, color, 1);
                        }
                    }
                    drawText(texts[2], 0, 64, 65, colors[6], 1);
                    drawText(texts[49], 0, 64, 47, colors[6], 1);
                }
                if (localeIndex != 5) {
                    gfx.drawImage(overlay, 64, 48, 17);
                } else {
                    gfx.drawImage(overlay, 64, 67, 17);
                }
                drawText(texts[34], 0, 127, 120, colors[pulse], 24);
                drawString(new String(texts[13]).toLowerCase(), 0, 1, 120, colors[pulse], 20);
                break;
            }
            default:
                break;
        }
        return false;
    }

    private final boolean drawMenu(int step) {
        int lineHeight = localeIndex == 5 ? altLineHeight : glyphMetrics[0][1];
        // halfHeight is five lines, so at line height 10 the box spans y 14 to 114.
        int halfHeight = 10 * glyphMetrics[0][1] / 2;
        try {
            switch (step) {
                case 0:
                    // Step 0 draws one game frame as the backdrop, sets the hint overlay aside,
                    // and renders the menu text into overlay: texts[6], or texts[7] with the
                    // unlock flag.
                    drawFrame(gfx);
                    gfx.setColor(0);
                    gfx.fillRect(112, 118, 15, 5);
                    playSound(9, 1, 100, 0);
                    loadTexts(7);
                    savedOverlay = overlay;
                    renderTextImage(texts[progress[1] == 0 ? 6 : 7], 0, colors[5], 0, 0);
                    fireEvent(1003, null);
                    menuSelection = 0;
                    stateTimer = 0;
                    return true;
                case 1:
                    // Step 1 opens the box from the middle over 5 frames while its colour moves
                    // from colors[5] to colors[1]; at stateTimer 6 the step is done.
                    if (stateTimer > 5) {
                        return true;
                    }
                    gfx.setClip(0, 0, 128, 128);
                    gfx.clipRect(0, 64 - halfHeight, 128, (halfHeight << 1) + 1);
                    gfx.setColor(blend(colors[5], colors[1], 100 * stateTimer / 5));
                    // At stateTimer 2 the half height is 50 * 2 / 5 = 20, so the box covers rows
                    // 44 to 84.
                    gfx.fillRect(0, 64 - halfHeight * stateTimer / 5, 128, halfHeight * stateTimer / 5 << 1);
                    gfx.setColor(colors[10]);
                    gfx.drawRect(-1, 64 - halfHeight * stateTimer / 5, 129, halfHeight * stateTimer / 5 << 1);
                    return false;
                case 2: {
                    gfx.setClip(0, 0, 128, 128);
                    gfx.clipRect(0, 64 - halfHeight, 128, (halfHeight << 1) + 1);
                    gfx.setColor(colors[1]);
                    gfx.fillRect(0, 64 - halfHeight, 128, halfHeight << 1);
                    gfx.setColor(colors[10]);
                    gfx.drawRect(-1, 64 - halfHeight, 129, halfHeight << 1);
                    gfx.drawImage(overlay, 64, 64, 3);
                    gfx.setColor(colors[1]);
                    // The highlight bar covers the selected row before the row is redrawn brighter
                    // with its current value.
                    if (localeIndex != 5) {
                        gfx.fillRect(0, 64 - (overlay.getHeight() >> 1) + menuSelection * lineHeight, 128, 8);
                    } else {
                        gfx.fillRect(0, 64 - (overlay.getHeight() >> 1) + menuSelection * lineHeight, 128,
                                lineHeight);
                    }
                    // x and y place the selected row exactly over its own line in the centred
                    // overlay.
                    int x = 64 - (overlay.getWidth() >> 1);
                    int y = 64 - (overlay.getHeight() >> 1) + menuSelection * glyphMetrics[0][1];
                    switch (menuSelection) {
                        case 2:
                            drawString(new String(texts[8 + menuSelection])
                                    + new String(soundEnabled ? texts[17] : texts[18]), 0, x, y, colors[10], 0);
                            return false;
                        case 3:
                            drawString(new String(texts[8 + menuSelection])
                                    + new String(musicEnabled ? texts[17] : texts[18]), 0, x, y, colors[10], 0);
                            return false;
                        case 4:
                            drawString(new String(texts[8 + menuSelection])
                                    + new String(hintsEnabled ? texts[17] : texts[18]), 0, x, y, colors[10], 0);
                            return false;
                        case 5:
                            drawString(new String(texts[8 + menuSelection]) + new String(texts[19]), 0, x, y,
                                    colors[10], 0);
                            return false;
                        default: {
                            int item = menuSelection;
                            // Row 1 uses texts[16] instead of texts[9] when the unlock flag is
                            // set.
                            if (menuSelection == 1 && progress[1] != 0) {
                                item = 8;
                            }
                            drawText(texts[8 + item], 0, x, y, colors[10], 0);
                            return false;
                        }
                    }
                }
                case 4:
                    // Step 4 puts the hint overlay back.
                    overlay = savedOverlay;
                    fireEvent(1003, null);
                    break;
                default:
                    return true;
            }
            return true;
        } catch (Exception e) {
            System.out.println("Exception " + e + " in drawInGame " + overlay);
            return false;
        }
    }

    private final boolean drawGameOver(int frame) {
        if (frame == 1) {
            loadTexts(7);
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.clipRect(0, 0, 128, 128);
        gfx.setColor(0);
        // Frames 0 to 4 close black bars from the top and bottom with red edges; at frame 3 each
        // bar is 38 high.
        int height = 64 * frame / 5;
        gfx.fillRect(0, 0, 128, height);
        gfx.fillRect(0, 128 - height, 128, 128);
        gfx.setColor(-65536);
        gfx.drawLine(0, height, 128, height);
        gfx.drawLine(0, 128 - height, 128, 128 - height);
        if (frame < 5) {
            return false;
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.clipRect(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        // Frames 5 to 14 draw a horizontal line that shrinks toward the centre as the inset grows
        // by about 6 per frame. Its colour adds the same amount to green and blue over the red, so
        // the line turns white.
        gfx.setColor(-65536 + 257 * (255 * (frame - 5) / 10));
        int inset = 64 * (frame - 5) / 10;
        gfx.drawLine(inset, 64, 128 - inset, 64);
        if (frame < 15) {
            return false;
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.clipRect(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        // Frames 15 to 24 draw a 3-pixel dot whose colour subtracts the same amount from every
        // channel of white, so it fades out.
        gfx.setColor(-1 - 65793 * (255 * (frame - 15) / 10));
        gfx.fillRect(63, 63, 3, 3);
        if (frame < 25) {
            return false;
        }
        // From frame 25 the banners and texts[4] are shown, from frame 30 texts[5] as well, and
        // the method returns true after frame 55.
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        sprites[7].selectPalette(1);
        gfx.setColor(-12648448);
        gfx.fillRect(0, 0, 128, 32);
        gfx.fillRect(0, 96, 128, 32);
        gfx.setColor(-65536);
        gfx.drawLine(0, 32, 128, 32);
        gfx.drawLine(0, 96, 128, 96);
        drawText(texts[4], 1, 64, 62, textColor, 33);
        if (frame < 30) {
            return false;
        }
        drawText(texts[5], 1, 64, 66, textColor, 17);
        return frame > 55;
    }

    /**
     * Row 0: 1000 minus play time. Row 6: the unused share of 100: base 250 gives 75. Row 7: health out
     * of 60 mapped to 50, doubled to 100 for a full 60 with no restarts. Other rows: count times
     * weight.
     */
    private final int computeScoreValue(int row) {
        int value;
        if (row == 6) {
            value = SCORE_WEIGHTS[row] * (1000 - stats[row]) / 1000;
        } else if (row == 0) {
            value = 1000 - stats[row];
        } else if (row == 7) {
            // Health 45 gives 45 * 100 / 60 = 75, then 75 * 50 / 100 = 37.
            value = stats[row] * 100 / 60 * 50 / 100;
            if (stats[5] == 0 && stats[7] == 60) {
                value *= 2;
            }
        } else {
            // Row 5 with two restarts gives 2 * -100 = -200.
            value = stats[row] * SCORE_WEIGHTS[row];
        }
        return value;
    }

    private final boolean drawScore(int frame) {
        // Frame 1 starts music track 10, loads text section 8, and copies alertBase and health
        // into stats[6] and stats[7].
        if (frame == 1) {
            playMusic(10, 1, 100);
            loadTexts(8);
            scoreSkipped = false;
            scoreSound = 0;
            scoreValues = new int[9];
            stats[6] = alertBase;
            stats[7] = currentObject.health;
        }
        // Keys count only from frame 30. The first press completes the tally at once; a later
        // press, or any press after the tally, stores the best score, saves and ends the screen.
        if (keysPressed != 0 && frame >= 30) {
            if (scoreSkipped || scoreRow >= 8) {
                // Without the unlock flag the per-level best keeps the higher score, and an empty
                // 65535 is always replaced.
                if (progress[1] == 0 && (bestScores[levelIndex] < totalScore || bestScores[levelIndex] == 65535)) {
                    bestScores[levelIndex] = totalScore;
                }
                persist(true);
                return true;
            }
            // Skip the tally and compute every row at once.
            scoreSkipped = true;
            scoreRow = 8;
            totalScore = 0;
            for (int i = 0; i < 8; i++) {
                scoreValues[i] = computeScoreValue(i);
                totalScore += scoreValues[i];
            }
            // The total never goes below 0.
            if (totalScore < 0) {
                totalScore = 0;
            }
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.clipRect(0, 0, 128, 128);
        if (frame < 5) {
            gfx.setColor(0);
            int height = 64 * frame / 5;
            gfx.fillRect(0, 0, 128, height);
            gfx.fillRect(0, 128 - height, 128, 128);
            gfx.setColor(colors[10]);
            gfx.drawLine(0, height, 128, height);
            gfx.drawLine(0, 128 - height, 128, 128 - height);
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 128, 128);
        }
        // Frames 5 to 14 sweep a diagonal line through the centre, and the row tally starts again
        // from 0.
        if (frame >= 5 && frame < 15) {
            gfx.setColor(colors[10]);
            int x1 = -64 + 128 * (frame - 5) / 10;
            int y1 = 64 - 128 * (frame - 5) / 10;
            int x2 = 192 - 128 * (frame - 5) / 10;
            int y2 = 64 + 128 * (frame - 5) / 10;
            gfx.drawLine(x1, y1, x2, y2);
            scoreRow = 0;
            countValue = 0;
        }
        // From frame 20 the score box grows over 5 frames, and from frame 25 the total box does.
        if (frame >= 20) {
            gfx.setColor(0);
            gfx.fillRect(0, Layout.boxY[localeIndex], frame < 25 ? 127 * (frame - 20) / 5 : 127,
                    frame < 25 ? Layout.boxHeight[localeIndex] * (frame - 20) / 5 : Layout.boxHeight[localeIndex]);
            gfx.setColor(colors[5]);
            gfx.drawRect(0, Layout.boxY[localeIndex], frame < 25 ? 127 * (frame - 20) / 5 : 127,
                    frame < 25 ? Layout.boxHeight[localeIndex] * (frame - 20) / 5 : Layout.boxHeight[localeIndex]);
        }
        if (frame >= 25) {
            gfx.setColor(0);
            gfx.fillRect(89, 104, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 12 * (frame - 25) / 5 : 12);
            gfx.setColor(colors[5]);
            gfx.drawRect(89, 104, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 12 * (frame - 25) / 5 : 12);
            gfx.drawLine(Layout.leftDividerX[localeIndex], Layout.boxY[localeIndex], Layout.leftDividerX[localeIndex],
                    Layout.boxY[localeIndex] + Layout.boxHeight[localeIndex]);
            gfx.drawLine(Layout.rightDividerX[localeIndex], Layout.boxY[localeIndex], Layout.rightDividerX[localeIndex],
                    Layout.boxY[localeIndex] + Layout.boxHeight[localeIndex]);
        }
        if (frame >= 30) {
            gfx.setColor(colors[5]);
            drawText(texts[0], 0, Layout.titleX + 1 + (Layout.titleWidth[localeIndex] >> 1), 5, colors[8], 3);
            // The prompt flashes between colors[10] and colors[8] on alternate frames.
            drawText(texts[11], 0, 64, 119, colors[10 - ((stateTimer & 1) << 1)], 17);
            // The sound started by last frame's row change plays now, with the row number as its
            // priority, so each later row can cut off the sound of an earlier one.
            if (scoreSound != 0) {
                playSound(1, 1, 50, scoreSound);
                scoreSound = 0;
            }
            // Labels use line height 6 and numbers use 7.
            for (int i = 0; i < 8; i++) {
                glyphMetrics[0][1] = 6;
                drawText(texts[SCORE_LABELS[i]], 0, 2, scoreRowY[i], colors[8], 0);
                glyphMetrics[0][1] = 7;
                if (i >= 1 && i < 6) {
                    drawString("" + SCORE_WEIGHTS[i], 0, Layout.weightX[localeIndex], scoreRowY[i], colors[8], 8);
                    drawText(texts[10], 0, Layout.rightDividerX[localeIndex] - 28, scoreRowY[i], colors[8], 0);
                }
                if (i == 0) {
                    // Row 0 shows the time as m:ss, so 125 shows as 2:05.
                    drawString(stats[i] % 60 > 9 ? "" + stats[i] / 60 + ":" + stats[i] % 60
                            : "" + stats[i] / 60 + ":0" + stats[i] % 60, 0, Layout.weightX[localeIndex], scoreRowY[i],
                            colors[8], 8);
                } else if (i == 6 && i <= scoreRow) {
                    // Rows 6 and 7 show percentages: a base of 250 shows 75 percent, and health 45
                    // also shows 75 percent.
                    drawString("" + (1000 - stats[6]) * 100 / 1000 + "%", 0, Layout.weightX[localeIndex], scoreRowY[i],
                            colors[8], 8);
                } else if (i == 7 && i <= scoreRow) {
                    drawString("" + stats[i] * 100 / 60 + "%", 0, Layout.weightX[localeIndex], scoreRowY[i], colors[8],
                            8);
                } else if (i == scoreRow) {
                    // The row being counted shades from colors[8] toward red as countValue nears
                    // stats[i].
                    drawString("" + countValue, 0, Layout.countX[localeIndex], scoreRowY[i],
                            stats[i] > 0 ? blend(colors[8], -65536, 100 * countValue / stats[i]) : colors[8], 8);
                } else if (i < scoreRow) {
                    drawString("" + stats[i], 0, Layout.countX[localeIndex], scoreRowY[i],
                            stats[i] > 0 ? -65536 : colors[8], 8);
                }
                if (i < scoreRow) {
                    drawString("" + scoreValues[i], 0, Layout.valueX[localeIndex], scoreRowY[i],
                            scoreValues[i] < 0 ? -65536 : colors[8], 8);
                }
            }
            if (scoreRow < 8) {
                // Rows 1 to 5 count up by one per frame before their value is set. Rows 0 and 7
                // are set immediately, and row 6 starts at its full count, so it too is set
                // without counting.
                if (scoreRow != 0 && scoreRow < 7 && countValue < stats[scoreRow]) {
                    countValue++;
                } else {
                    scoreValues[scoreRow] = computeScoreValue(scoreRow);
                    scoreRow++;
                    scoreSound = scoreRow;
                    countValue = scoreRow == 6 ? stats[scoreRow] : 0;
                    if (scoreRow == 8) {
                        totalScore = 0;
                        for (int i = 0; i < 8; i++) {
                            totalScore += scoreValues[i];
                        }
                        if (totalScore < 0) {
                            totalScore = 0;
                        }
                    }
                }
            } else if (scoreRow == 8) {
                drawText(texts[9], 0, Layout.totalLabelX[localeIndex], 110, colors[8], 10);
                drawString("" + totalScore, 0, 123, 110, colors[10 - ((stateTimer & 1) << 1)], 10);
            }
        }
        // Frames 15 to 29 open two vertical curtains from the centre; they are drawn last so they
        // cover the box.
        if (frame >= 15 && frame < 30) {
            gfx.setColor(0);
            int offset = 64 * (frame - 15) / 15;
            gfx.fillRect(0, 0, 64 - offset, 128);
            gfx.fillRect(64 + offset, 0, 128, 128);
            gfx.setColor(colors[10]);
            gfx.drawLine(64 - offset, 0, 64 - offset, 128);
            gfx.drawLine(64 + offset, 0, 64 + offset, 128);
        }
        return false;
    }

    private final boolean drawHighScores(int frame) {
        if (frame == 1) {
            SpriteSet.target = gfx;
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, 128, 128);
        }
        // Any key returns at once, even on the first frame.
        if (keysPressed != 0) {
            return true;
        }
        frame--;
        // One row appears every 8 frames.
        if ((frame & 7) == 0 && frame >> 3 < bestScores.length) {
            int row = frame >> 3;
            if (row < bestScores.length - 1 && bestScores[row] != 65535) {
                playSound(1, 1, 50, 1);
                // Row y is 64 + (row - 4) times the line height, so at height 8 row 0 sits at 32.
                drawString(new String(texts[18]) + (row + 1 < 10 ? "0" + (row + 1) : "" + (row + 1)), 0, 10,
                        64 + (row - bestScores.length / 2 - 1) * glyphMetrics[0][1], colors[6], 36);
                drawString("" + bestScores[row], 0, 118, 64 + (row - bestScores.length / 2 - 1) * glyphMetrics[0][1],
                        colors[10], 40);
            } else if (row < bestScores.length - 1) {
                // A level row still at 65535 stays empty.
            } else if (bestScores[bestScores.length - 1] == 0) {
                // When the total is 0, texts[32] takes its place; otherwise the total is shown
                // after texts[24].
                sprites[7].selectPalette(1);
                drawText(texts[32], 1, 64, 64, textColor, 3);
                // stateTimer jumps to 96, so from the next frame 96 >> 4 reaches 6 and the prompt
                // below shows.
                stateTimer = bestScores.length << 4;
            } else {
                playSound(7, 1, 100, 1);
                sprites[7].selectPalette(0);
                drawString(new String(texts[24]) + bestScores[bestScores.length - 1], Layout.totalFont[localeIndex], 64,
                        64 + (row - bestScores.length / 2) * glyphMetrics[0][1], textColor, 17);
                stateTimer = bestScores.length << 4;
            }
            return false;
        }
        if (frame >> 4 >= bestScores.length) {
            drawText(texts[33], 0, 64, 128, colors[5], 33);
        }
        return false;
    }

    private final boolean drawCredits(int frame) {
        int t = frame;
        int lineHeight = localeIndex == 5 ? altLineHeight : glyphMetrics[0][1];
        // After frame 15, either soft key or fire leaves the credits.
        if (t > 15 && (keysPressed & 0x600010) != 0) {
            return true;
        }
        if (t == 1) {
            creditStart = 0;
            // The longest section's line count sets the number of line images: sections of 10, 8,
            // 10 and 5 lines give 10.
            for (int i = 0; i < CREDITS_SECTIONS.length >> 1; i++) {
                if (CREDITS_SECTIONS[(i << 1) + 1] > creditStart) {
                    creditStart = CREDITS_SECTIONS[(i << 1) + 1];
                }
            }
            creditLines = new Image[creditStart];
            for (int i = 0; i < creditStart; i++) {
                creditLines[i] = Image.createImage(128, lineHeight);
            }
            // From here on creditStart holds the frame at which the current section starts.
            creditStart = 1;
            creditSection = 0;
            loadTexts(9);
            SpriteSet.target = gfx;
            gfx.setColor(-16777216);
            gfx.setClip(0, 0, 128, 128);
            gfx.clipRect(0, 0, 128, 128);
            gfx.fillRect(0, 0, 128, 128);
        }
        int lineCount = creditLines.length;
        // On a section's first frame its lines are rendered once into images. Lines listed in
        // CREDITS_TITLES use colors[10] and the others colors[6], and text 2 gets the
        // MIDlet-Version property appended.
        if (t == creditStart) {
            byte sectionLines = CREDITS_SECTIONS[(creditSection << 1) + 1];
            for (int i = 0; i < sectionLines; i++) {
                SpriteSet.target = creditLines[i].getGraphics();
                SpriteSet.target.setColor(-16777216);
                SpriteSet.target.fillRect(0, 0, 128, 128);
                int color = colors[6];
                for (int j = 0; j < CREDITS_TITLES.length; j++) {
                    if (CREDITS_SECTIONS[creditSection << 1] + i == CREDITS_TITLES[j]) {
                        color = colors[10];
                        break;
                    }
                }
                if (CREDITS_SECTIONS[creditSection << 1] + i == 2) {
                    drawString(new String(texts[CREDITS_SECTIONS[creditSection << 1] + i])
                            + cMIDlet.instance.getAppProperty("MIDlet-Version"), 0, 64, 0, color, 1);
                } else {
                    drawText(texts[CREDITS_SECTIONS[creditSection << 1] + i], 0, 64, 0, color, 1);
                }
            }
        }
        gfx.setColor(-16777216);
        gfx.fillRect(0, 0, 128, 128);
        byte sectionLines = CREDITS_SECTIONS[(creditSection << 1) + 1];
        // phase is 5 times the number of images over 2, so 25 frames for 10 images; each line
        // slides in for one phase, holds for one and slides out for one.
        int phase = 5 * lineCount / 2;
        // Lines slide in from alternating sides, hold, then slide out.
        for (int i = 0; i < sectionLines; i++) {
            if (t >= creditStart && t < creditStart + phase) {
                // The offset shrinks quadratically. With s = Util3D.sqrt(128), the first frame
                // places a line (25 * s) squared over 625 pixels out, which is s squared, close to
                // 128. Even lines come from the left and odd lines from the right.
                int offset = (creditStart + phase - t) * Util3D.sqrt(128);
                gfx.drawImage(creditLines[i], 64 + offset * offset / phase / phase * ((i & 1) == 0 ? -1 : 1),
                        64 + (i - (sectionLines >> 1)) * lineHeight, 17);
            } else if (t >= creditStart + phase && t < creditStart + 2 * phase) {
                gfx.drawImage(creditLines[i], 64, 64 + (i - (sectionLines >> 1)) * lineHeight, 17);
            } else if (t >= creditStart + 2 * phase && t < creditStart + 3 * phase) {
                int offset = (t - (creditStart + 2 * phase)) * Util3D.sqrt(128);
                gfx.drawImage(creditLines[i], 64 - offset * offset / (phase * phase) * ((i & 1) == 0 ? -1 : 1),
                        64 + (i - (sectionLines >> 1)) * lineHeight, 17);
            } else if (i == sectionLines - 1 && t >= creditStart + 3 * phase) {
                // Once the last line has slid out, the next section starts on the following frame;
                // after the last section the credits end.
                if (++creditSection >= CREDITS_SECTIONS.length >> 1) {
                    return true;
                }
                creditStart = frame + 1;
                return false;
            }
            // Each further line runs 5 frames behind the one before it.
            t -= 5;
        }
        SpriteSet.target = gfx;
        // The prompt is drawn at the bottom right, with HUD frame 11.
        drawText(texts[33], 0, 128, 128, -16773120, 40);
        hudSprite.set.selectPalette(0);
        hudSprite.setAnimation(11);
        hudSprite.setPosition(0, 32768);
        hudSprite.draw(0, 0);
        return false;
    }

    private final boolean drawHelp(int frame) {
        // The page is rebuilt on frame 1 and on any key.
        if (frame == 1 || keysPressed != 0) {
            if (frame == 1) {
                // Frame 1 builds a preview scene. A page change sets stateTimer to 0, so the next
                // frame counts as 1 and rebuilds the scene, and frame 2 then creates that page's
                // preview model.
                currentObject = null;
                scene = null;
                scene = new Scene();
                scene.setUp(-1);
                scene.placeCamera(-294, -80);
            }
            // Right, the right soft key or 0x2000 go forward; left, the left soft key or 0x800 go
            // back. Pages are clamped to 0 to 7.
            if ((keysPressed & 0x2008) != 0 || (keysPressed & 0x400000) != 0) {
                if (++menuSelection >= 8) {
                    menuSelection = 7;
                } else {
                    stateTimer = 0;
                }
            }
            if ((keysPressed & 0x804) != 0 || (keysPressed & 0x200000) != 0) {
                if (--menuSelection < 0) {
                    menuSelection = 0;
                } else {
                    stateTimer = 0;
                }
            }
            // Fire or 0x1000 leaves help.
            if ((keysPressed & 0x1010) != 0) {
                return true;
            }
            glyphMetrics[0][1] = 8;
            // The page text, texts[38 + page], is wrapped to 96 by 78 at line height 8 and
            // rendered once into overlay. The arrow texts 35 and 36 appear only where there is a
            // page to move to.
            renderTextImage(wrapText(texts[38 + menuSelection], 0, 96, 78), 0, colors[10], 0, 1);
            gfx.setColor(-16777216);
            gfx.setClip(0, 0, 128, 128);
            gfx.clipRect(0, 0, 128, 128);
            gfx.fillRect(0, 0, 128, 128);
            if (menuSelection != 0) {
                drawText(texts[35], 0, 0, 128, colors[6], 32);
            }
            drawText(texts[37], 0, 64, Layout.helpTitleY[localeIndex], colors[6], 33);
            if (menuSelection != 7) {
                drawText(texts[36], 0, 128, 128, colors[6], 40);
            }
            glyphMetrics[0][1] = 12;
        }
        gfx.setColor(-16777216);
        gfx.setClip(0, 0, 128, 128);
        gfx.clipRect(0, 0, 128, 128);
        // Only the top 105 rows are cleared each frame, so the prompts below stay from the last
        // rebuild.
        gfx.fillRect(0, 0, 128, 105);
        gfx.drawImage(overlay, 64, 3, 17);
        if (frame == 2) {
            // On frame 2, frame / 2 - 1 is 0 and frame / 2 is 1.
            currentObject = new GameObject(Models.model(0), 7,
                    new int[]{frame / 2 - 1, 110, 90, 0, PREVIEW_MODELS[menuSelection], frame / 2}, -1);
        }
        graphics3D.bind(gfx);
        scene.setLit(true);
        RenderContext.layout = scene.layout();
        RenderContext.effect = scene.effect();
        RenderContext.view = scene.view();
        RenderContext.graphics3D = graphics3D;
        if (currentObject != null) {
            currentObject.update();
            currentObject.draw(scene.cameraX(), scene.cameraY(), 0);
            currentObject.lookAndListen();
        }
        graphics3D.flush();
        graphics3D.release(gfx);
        return false;
    }

    private final void drawLevelIntro() {
        // Music by level: levels 0 to 2 play track 6, levels 3 to 5 tracks 7 to 9, and levels 6
        // and 7 tracks 9 and 10.
        if (levelIndex >= 3 && levelIndex < 6) {
            playMusic(7 + levelIndex - 3, 1, 100);
        } else if (levelIndex >= 6 && levelIndex < 8) {
            playMusic(7 + levelIndex - 4, 1, 100);
        } else {
            playMusic(6, 1, 100);
        }
        // progress[2] records the level only when it was started from the play path, not from the
        // level list; progress[0] is raised to at least the level index.
        if (progress[3] == 0) {
            progress[2] = levelIndex;
        }
        if (progress[0] < levelIndex) {
            progress[0] = levelIndex;
        }
        loadTexts(6);
        gfx.setColor(0);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(colors[1]);
        gfx.fillRect(0, 0, 128, 32);
        gfx.fillRect(0, 96, 128, 32);
        gfx.setColor(colors[10]);
        gfx.drawLine(0, 32, 128, 32);
        gfx.drawLine(0, 96, 128, 96);
        sprites[7].selectPalette(0);
        short savedHeight = glyphMetrics[0][1];
        glyphMetrics[0][1] = 10;
        drawText(texts[31], 0, 0, 0, colors[5], 20);
        // The card shows texts[18] with the two-digit level number, level 0 showing as 01, and
        // texts[19 + level] below it.
        drawString(new String(texts[18]) + (levelIndex + 1 < 10 ? "0" + (levelIndex + 1) : "" + (levelIndex + 1)), 1,
                64, 62, textColor, 33);
        drawText(texts[19 + levelIndex], 0, 66, 64, colors[10], 17);
        glyphMetrics[0][1] = savedHeight;
    }

    private final void loadSprites() {
        if (sprites == null) {
            sprites = new SpriteSet[9];
        }
        openResource("spr2D");
        // The six sets are stored back to back from entry 0 and read in order from one stream.
        seekEntry(0);
        for (int i = 0; i < 6; i++) {
            sprites[i] = new SpriteSet();
            sprites[i].read(resourceStream);
        }
        closeStream(resourceStream);
        // The HUD animator wraps set 0.
        hudSprite = new AnimatedSprite(sprites[0]);
    }

    private final void loadFonts() {
        if (sprites == null) {
            sprites = new SpriteSet[9];
        }
        if (activeObjects == null) {
            activeObjects = new GameObject[64];
        }
        openResource("fonts");
        seekEntry(0);
        // The three fonts are read in order into sprites 6 to 8.
        for (int i = 0; i < 3; i++) {
            sprites[6 + i] = new SpriteSet();
            sprites[6 + i].read(resourceStream);
        }
        closeStream(resourceStream);
        System.gc();
    }

    private final void resetLevel(boolean fromStart) {
        // Clears the state of one attempt. Objects and scripts go with layers and scripts, and the
        // hudCache values of -1 force both HUD images to rebuild.
        clipY = 0;
        clipX = 0;
        alertLevel = 0;
        dialogCountdown = 0;
        alarmRaised = false;
        alarmCheck = false;
        scene = null;
        overlay = null;
        hudVisible = true;
        layers = null;
        scripts = null;
        fireEvent(1003, null);
        for (int i = 0; i < hudCache.length; i++) {
            hudCache[i] = -1;
        }
        // From the start, the base and stats are set to zero and the checkpoint is dropped.
        // Otherwise the base loses an eighth, so 400 becomes 350, and stats return to the last
        // checkpoint snapshot.
        if (fromStart) {
            alertBase = 0;
            checkpoint = null;
            for (int i = 0; i < 9; i++) {
                savedStats[i] = 0;
                stats[i] = 0;
            }
        } else {
            alertBase -= alertBase >> 3;
            for (int i = 0; i < 9; i++) {
                stats[i] = savedStats[i];
            }
        }
        // The level's action entries 1, 16 and 6 are dropped so that handleState loads them again.
        GameObject.actions[1 + levelIndex] = null;
        GameObject.actions[16 + levelIndex] = null;
        GameObject.actions[6 + levelIndex] = null;
        System.gc();
    }

    private final void restartFromCheckpoint() {
        clipY = 0;
        clipX = 0;
        alertLevel = 0;
        dialogCountdown = 0;
        alarmRaised = false;
        alarmCheck = false;
        overlay = null;
        hudVisible = true;
        layers = null;
        scripts = null;
        // Halves the base, so 400 becomes 200, and keeps the scene and action data. stats[5], the
        // restart count, is not restored, so the caller's increment adds up across restarts.
        alertBase >>= 1;
        fireEvent(1003, null);
        for (int i = 0; i < hudCache.length; i++) {
            hudCache[i] = -1;
        }
        for (int i = 0; i < 9; i++) {
            if (i != 5) {
                stats[i] = savedStats[i];
            }
        }
    }

    private final void loadFontMetrics() {
        glyphMaps = new short[3][];
        glyphMetrics = new short[3][3];
        openResource("fnt");
        seekEntry(0);
        int font = 0;
        try {
            for (; font < 3; font++) {
                // Per font: glyph count, highest character code, three 16-bit metrics, then one
                // character code per glyph; glyphMaps[font][code] receives the glyph's index.
                short glyphCount = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                glyphMaps[font] = new short[(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) + 1];
                for (short i = 0; i < 3; i++) {
                    glyphMetrics[font][i] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                }
                for (short i = 0; i < glyphCount; i++) {
                    glyphMaps[font][resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8] = i;
                }
            }
        } catch (Exception e) {
        }
        // Font 0's line height is set to 8 whatever the file says.
        glyphMetrics[0][1] = 8;
        closeStream(resourceStream);
    }

    private final void loadTexts(int section) {
        // texts_ plus the code builds a new String on every call, so openResource always re-reads
        // the header, and a locale change takes effect on the next call.
        openResource("texts_" + LOCALES[localeIndex]);
        textsSection = section;
        seekEntry(section);
        try {
            // A section holds a 16-bit count, then every length, then the bytes of each text in
            // order.
            short count = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
            texts = new byte[count][];
            short[] lengths = new short[count];
            for (int i = 0; i < count; i++) {
                lengths[i] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
            }
            for (int i = 0; i < count; i++) {
                byte[] text = new byte[lengths[i]];
                resourceStream.read(text);
                texts[i] = text;
            }
        } catch (Exception e) {
        }
        closeStream(resourceStream);
        System.gc();
    }

    private final void loadDialogs(int level) {
        openResource("dialogs");
        seekEntry(level);
        try {
            // Entry level holds a 16-bit count, then three bytes per line in the order of the
            // dialogs columns.
            short count = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
            dialogs = new byte[count][3];
            for (int i = 0; i < count; i++) {
                dialogs[i][0] = (byte) resourceStream.read();
                dialogs[i][1] = (byte) resourceStream.read();
                dialogs[i][2] = (byte) resourceStream.read();
            }
        } catch (Exception e) {
        }
        closeStream(resourceStream);
        System.gc();
    }

    static final void addObject(GameObject object, int layer) {
        // The object goes into the first free slot of the layer's 64; when none is free, it is not
        // stored.
        if (layer > 4) {
            return;
        }
        if (layers == null) {
            layers = new GameObject[4][];
            for (int i = 0; i < 4; i++) {
                layers[i] = new GameObject[64];
            }
        }
        for (int i = 0; i < 64; i++) {
            if (layers[layer][i] == null) {
                layers[layer][i] = object;
                return;
            }
        }
    }

    private static final GameObject findObject(int id) {
        // Layers are searched in order, so with duplicate ids the first one stored wins; the
        // result is null if no id matches.
        for (int i = 0; i < 4; i++) {
            GameObject[] layer = layers[i];
            for (int j = 0; j < 64; j++) {
                if (layer[j] != null && layer[j].id == id) {
                    return layer[j];
                }
            }
        }
        return null;
    }

    static final GameObject findOverlapping(GameObject object, int flags) {
        // Returns the first other active object that has any of the given flag bits and overlaps
        // this object's bounds. Only this frame's active objects are checked.
        int[] bounds = object.bounds();
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null && (activeObjects[i].flags & flags) != 0 && activeObjects[i] != object
                    && activeObjects[i].overlaps(bounds)) {
                return activeObjects[i];
            }
        }
        return null;
    }

    static final void removeObject(GameObject object) {
        // Clears the slot holding this exact object in each layer, comparing references.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 64; j++) {
                if (layers[i][j] == object) {
                    layers[i][j] = null;
                    break;
                }
            }
        }
    }

    /**
     * Bit 4 of flags is set each frame from visibility in the scene's view. Objects with bit 4 or
     * 0x100 become active for this frame, in layer order.
     */
    private final void collectActiveObjects() {
        int[] view = scene.viewRect();
        activeCount = 0;
        for (int i = 0; i < 4; i++) {
            GameObject[] layer = layers[i];
            for (int j = 0; j < 64; j++) {
                if (layer[j] != null) {
                    // Bit 4 marks objects that overlap the view; bit 0x100 keeps an object active
                    // even when it is off screen.
                    if (layer[j].overlaps(view)) {
                        layer[j].flags |= 4;
                    } else {
                        layer[j].flags &= ~4;
                    }
                    if ((layer[j].flags & 0x104) != 0) {
                        activeObjects[activeCount++] = layer[j];
                    }
                }
            }
        }
    }

    // Events at or above firstSystemEvent are engine events; lower ids run level scripts.
    static final void fireEvent(int event, GameObject source) {
        if (event >= firstSystemEvent) {
            switch (event) {
                case 1000:
                    // 1000 marks the level as done once; repeats are ignored.
                    if (subState == 1000) {
                        return;
                    }
                    subState = 1000;
                    stateTimer = 0;
                    break;
                case 1001:
                case 1010:
                    System.out.println("FAILED " + event + " " + stateTimer + " " + subState);
                    if (subState == 1001) {
                        return;
                    }
                    // 1001 fails after a two-frame wait, and 1010 after the scene closes in over
                    // 50 frames; both play track 11 and set health to 0.
                    if (event == 1001) {
                        stateTimer = 48;
                    } else {
                        scene.closeIn();
                        stateTimer = 0;
                    }
                    playMusic(11, 1, 100);
                    subState = 1001;
                    currentObject.health = 0;
                    break;
                case 1004:
                    // 1000 is added before the alarm check. With any prior alert above 0, the
                    // total passes 1000 in raiseAlert and the alarm is raised even if the check finds
                    // nothing.
                    alertLevel += 1000;
                    // falls through to raise the alarm
                case 1002:
                    System.out.println("Event ALARM");
                    raiseAlert(currentObject, 3);
                    break;
                case 1003:
                    // 1003 releases idle music and runs garbage collection; most screen changes
                    // fire it first.
                    SpriteSet.target = gfx;
                    releaseMusic();
                    System.gc();
                    break;
                case 1005:
                    // 1005 restores health to 60, the HUD bar's full value.
                    currentObject.restore(60, 0, 0);
                    break;
                case 1006:
                    // 1006 to 1008 switch camera modes: 1007 holds the scene, 1008 releases it,
                    // and 1006 also clears keys.
                    scene.setCameraMode(3, 0);
                    keysToClear = 0;
                    keyState = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    keysPrevious = 0;
                    break;
                case 1007:
                    scene.setCameraMode(4, 800);
                    scene.held = true;
                    break;
                case 1008:
                    scene.held = false;
                    scene.setCameraMode(5, 0);
                    break;
                case 1009:
                    // 1009 sends the source object away, so it needs a non-null source.
                    source.leave();
                    break;
                case 1011:
                    scene.shake();
                    break;
                default:
                    break;
            }
            return;
        }
        // Lower ids index scripts; an empty slot does nothing.
        short[] script = scripts[event];
        if (script == null) {
            return;
        }
        switch (script[0]) {
            case 0:
                // Opcode 0 fires the listed events in order, recursively; script[1] is their
                // count.
                for (int i = 0; i < script[1]; i++) {
                    fireEvent(script[2 + i], source);
                }
                break;
            case 2:
                // Opcode 2 records a checkpoint: the script itself, up to 16 values, plus a
                // snapshot of stats.
                if (checkpoint == null) {
                    checkpoint = new int[16];
                }
                for (int i = 0; i < script.length; i++) {
                    checkpoint[i] = script[i];
                }
                for (int i = 0; i < savedStats.length; i++) {
                    savedStats[i] = stats[i];
                }
                break;
            case 3: {
                // Opcode 3 hands control to the object with id script[1], if it is found.
                GameObject found = findObject(script[1]);
                if (found != null) {
                    currentObject = found;
                }
                break;
            }
            case 4:
                // Opcode 4 with target 0 turns the HUD on, off or toggles it. Any other target id
                // clears, sets or toggles flag bit 0 on every object with that id, then ORs in
                // script[3] if present.
                if (script[1] == 0) {
                    switch (script[2]) {
                        case 0:
                            hudVisible = true;
                            return;
                        case 1:
                            hudVisible = false;
                            return;
                        case 2:
                            hudVisible = !hudVisible;
                            return;
                        default:
                            return;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    GameObject[] layer = layers[i];
                    for (int j = 0; j < 64; j++) {
                        GameObject object = layer[j];
                        if (object != null && object.id == script[1]) {
                            if (script[2] == 0) {
                                object.flags &= ~1;
                            }
                            if (script[2] == 1) {
                                object.flags |= 1;
                            }
                            if (script[2] == 2) {
                                // Keeps every other bit and flips bit 0, so 0x21 becomes 0x20.
                                object.flags = object.flags & ~1 | (object.flags ^ 1) & 1;
                            }
                            if (script.length > 3) {
                                object.flags |= script[3];
                            }
                        }
                    }
                }
                break;
            case 5: {
                // Opcode 5 clears playingId and then plays action script[2] on the object.
                GameObject found = findObject(script[1]);
                if (found != null) {
                    found.playingId = -1;
                    found.play(script[2]);
                }
                break;
            }
            case 6:
                // Opcode 6 rounds two coordinate pairs in the script itself toward zero to
                // multiples of 115, so 300 becomes 230. Because the values are stored back, later
                // runs see the rounded values.
                for (int i = 0; i < 2; i++) {
                    script[1 + (i << 1)] = (short) (script[1 + (i << 1)] / 115 * 115);
                    script[2 + (i << 1)] = (short) (script[2 + (i << 1)] / 115 * 115);
                }
                break;
            case 7:
                // Opcode 7 rounds one pair the same way and stores it in clipX and clipY shifted
                // left by 8, so 250 becomes 230 and then 58880.
                script[1] = (short) (script[1] / 115 * 115);
                script[2] = (short) (script[2] / 115 * 115);
                clipX = script[1] << 8;
                clipY = script[2] << 8;
                break;
            case 8: {
                // Opcode 8 spawns an object of Models.model(3) with the whole script, widened to
                // int, as its parameters.
                int[] params = new int[script.length];
                for (int i = 0; i < script.length; i++) {
                    params[i] = script[i];
                }
                new GameObject(Models.model(3), 2, params, 2);
                break;
            }
            case 10:
                // Opcode 10 releases idle music, plays track script[1] with loop count script[2]
                // and volume script[3], and clears keys.
                fireEvent(1003, null);
                playMusic(script[1], script[2], script[3]);
                keysToClear = 0;
                keyState = 0;
                keysReleased = 0;
                keysPressed = 0;
                keysPrevious = 0;
                break;
            case 11:
                // Opcode 11 plays a sound with priority 4.
                playSound(script[1], script[2], script[3], 4);
                break;
            case 20: {
                // Opcode 20 shows a hint only when hints are on. Position, anchor, duration and
                // text colour come from the script, and the text is wrapped to 126 by 64.
                if (!hintsEnabled) {
                    break;
                }
                overlay = null;
                overlayX = script[1];
                overlayY = script[2];
                overlayAnchor = script[6];
                overlayFrames = script[7];
                // Expands a 4-bit-per-channel ARGB value to 8 bits per channel.
                int color = ((script[4] & 0xf000) >>> 12) * 285212672 | ((script[4] & 0xf00) >>> 8) * 1114112
                        | ((script[4] & 0xf0) >>> 4) * 4352 | (script[4] & 0xf) * 17;
                renderTextImage(wrapText(texts[script[3]], 0, 126, 64), 0, color, 0, script[5]);
                break;
            }
            case 21:
                // Opcode 21 selects script[2] dialog lines starting at script[1]. A nonzero fourth
                // value opens the dialog at once; otherwise a 60-frame countdown starts.
                dialogStart = script[1];
                dialogCount = script[2];
                dialogIndex = dialogStart;
                if (script.length > 3 && script[3] != 0) {
                    dialogCountdown = -1;
                    break;
                }
                dialogCountdown = 60;
                break;
            case 42: {
                GameObject object;
                // Values below 1000 pick a model through Props.model; 1000 and above pick Models.model(value -
                // 1000).
                if (script[4] < 1000) {
                    object = new GameObject(Props.model((byte) script[4]), 42, null, script[3]);
                } else {
                    object = new GameObject(Models.model(script[4] - 1000), 42, null, script[3]);
                }
                // x is scaled by 115 and then shifted left by 2, while z is only scaled by 115.
                // The mask reads each coordinate as an unsigned 16-bit value, so -1 becomes 65535.
                object.setPosition((script[1] & 0xffff) * 115 << 2, (script[2] & 0xffff) * 115);
                object.play(script[5]);
                object.flags |= script[6];
                break;
            }
            case 43:
                // Opcodes 43 and 44 pass their arguments to the scene's lighting.
                scene.setLights(script[1], script[2], script[3], script[4], script[5]);
                break;
            case 44:
                System.out.println("Lights out " + script[1] + " " + script[2] + " " + script[3] + " " + script[4]);
                scene.lightsOut(script[1], script[2], script[3], script[4]);
                break;
            default:
                break;
        }
    }

    /**
     * Raises alert from a source. Kind 1 reaches objects with kind == 2 within 690 by 230 units and
     * adds half the level's increment. Kind 2 reaches every such object in view and adds the full
     * increment. Kind 3 raises the alarm at once if the source has bit 0x2000 or any active object
     * has bit 0x1000. Kinds 1 and 2 do nothing while the alarm is up.
     */
    static final void raiseAlert(GameObject source, int kind) {
        // x and y take the source's posX and posZ; offsets are compared after shifting right by 8.
        int x = source.posX;
        int y = source.posZ;
        int hit = 0;
        switch (kind) {
            case 1:
                if (alarmRaised) {
                    break;
                }
                // Kind 1 adds the increment when any eligible object is active, wherever it is, or
                // when the source has bit 0x1000; only eligible objects within range also react.
                if ((source.flags & 0x1000) != 0) {
                    hit = 1;
                }
                for (int i = 0; i < activeCount; i++) {
                    if (activeObjects[i] != null && activeObjects[i].kind == 2
                            && (activeObjects[i].flags & 0x10001) == 0) {
                        hit = 1;
                        // Only objects with value 5 below 2 react, and flag bits 0x10001 exclude
                        // an object altogether.
                        if (activeObjects[i].value(5) < 2) {
                            // An object 600 units away sideways and 100 deep, after the shift, is
                            // in range; one 700 units sideways is not.
                            int dx = x - activeObjects[i].posX >> 8;
                            int dy = y - activeObjects[i].posZ >> 8;
                            if (Math.abs(dx) <= 690 && Math.abs(dy) <= 230) {
                                activeObjects[i].interrupted = null;
                                activeObjects[i].playing = activeObjects[i].own;
                                activeObjects[i].react(1, reactionParams[2][levelIndex]);
                            }
                        }
                    }
                }
                if (hit != 0) {
                    alertLevel += alertIncrements[levelIndex] >> 1;
                }
                break;
            case 2:
                if (alarmRaised) {
                    break;
                }
                // Kind 2 tests bit 0x2000 on the source and reaches every eligible active object,
                // with no range check.
                if ((source.flags & 0x2000) != 0) {
                    hit = 1;
                }
                for (int i = 0; i < activeCount; i++) {
                    if (activeObjects[i] != null && activeObjects[i].kind == 2
                            && (activeObjects[i].flags & 0x10001) == 0) {
                        hit = 1;
                        if (activeObjects[i].values[5] < 2) {
                            activeObjects[i].interrupted = null;
                            activeObjects[i].playing = activeObjects[i].own;
                            activeObjects[i].react(1, reactionParams[2][levelIndex]);
                        }
                    }
                }
                if (hit != 0) {
                    alertLevel += alertIncrements[levelIndex];
                }
                break;
            case 3:
                // Kind 3 adds 2000, which always passes the 1000 limit below.
                if ((source.flags & 0x2000) != 0) {
                    hit = 1;
                }
                for (int i = 0; i < activeCount; i++) {
                    if (activeObjects[i] != null && (activeObjects[i].flags & 0x1000) != 0
                            && (activeObjects[i].flags & 0x10001) == 0) {
                        hit = 1;
                        break;
                    }
                }
                if (hit != 0) {
                    alarmCheck = true;
                    alertLevel += 2000;
                    alarmRaised = true;
                    break;
                }
                // A check that finds nothing stops the per-frame repeat.
                alarmCheck = false;
                break;
            default:
                break;
        }
        // Passing 1000 counts an alarm in stats[4] only if none was up, spreads the alarm and
        // clamps the level to 1000. At level 3, with an increment of 300, a level of 900 plus the
        // 150 from kind 1 reaches 1050 and raises the alarm.
        if (alertLevel > 1000) {
            if (!alarmRaised) {
                stats[4]++;
            }
            spreadAlarm(source);
            alertLevel = 1000;
            alarmRaised = true;
            alarmCheck = false;
        }
    }

    /**
     * Spreads a raised alarm. The source, if eligible, gets reactionParams[4] and values[5] set to 4.
     * Every other eligible object gets react(12, 503) and reactionParams[3]. Objects already at 3, 4
     * or -1 are skipped, so a repeated alarm does not restart them.
     */
    static final void spreadAlarm(GameObject source) {
        if (alarmRaised && source != null && source.kind == 2 && (source.flags & 0x10001) == 0 && source.values[5] != 4
                && source.values[5] != -1) {
            source.interrupted = null;
            source.playing = source.own;
            source.react(1, reactionParams[4][levelIndex]);
            source.setValue(5, 4);
        }
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != source && activeObjects[i] != null && activeObjects[i].kind == 2
                    && (activeObjects[i].flags & 0x10001) == 0 && activeObjects[i].values[5] != 3
                    && activeObjects[i].values[5] != 4 && activeObjects[i].values[5] != -1) {
                activeObjects[i].interrupted = null;
                activeObjects[i].playing = activeObjects[i].own;
                activeObjects[i].react(12, 503);
                activeObjects[i].react(1, reactionParams[3][levelIndex]);
            }
        }
    }

    /**
     * Runs when the alarm drains out; only objects left in state 3 or 4 are sent back with react(1,
     * 9).
     */
    private static final void calmGuards() {
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null && activeObjects[i].kind == 2 && activeObjects[i].values[5] != -1
                    && (activeObjects[i].flags & 0x10001) == 0
                    && (activeObjects[i].values[5] == 3 || activeObjects[i].values[5] == 4)) {
                activeObjects[i].interrupted = null;
                activeObjects[i].playing = activeObjects[i].own;
                activeObjects[i].react(1, 9);
            }
        }
    }

    private static final void loadMusic(int track) {
        // Each track is a MIDI entry of the musics resource, read whole and realized; a failure
        // leaves its slot empty.
        if (track >= 0 && track <= 12) {
            if (musicPlayers == null) {
                musicPlayers = new Player[12];
            }
            openResource("musics");
            byte[] data = readRecord(track, null);
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                musicPlayers[track] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[track].realize();
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    private static boolean isPreloadedSound(int sound) {
        // Sounds 1 and 2 are prefetched at load and are never deallocated by playMusic or
        // playSound.
        return sound == 1 || sound == 2;
    }

    private final void loadSounds() {
        if (soundPlayers == null) {
            soundPlayers = new Player[13];
        }
        openResource("sounds");
        // All thirteen sounds are stored back to back from entry 0 and read in order from one
        // stream. entrySizes gives each one's length, so entry i must hold sound i.
        seekEntry(0);
        int i = 0;
        try {
            for (; i < 13; i++) {
                byte[] data = new byte[entrySizes[i]];
                resourceStream.read(data);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                if (soundIsAmr[i]) {
                    soundPlayers[i] = Manager.createPlayer(stream, "audio/amr");
                } else {
                    soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                }
                soundPlayers[i].realize();
                if (isPreloadedSound(i)) {
                    soundPlayers[i].prefetch();
                }
            }
        } catch (Exception e) {
        }
        closeStream(resourceStream);
        System.gc();
    }

    private static final void playMusic(int track, int loopCount, int volume) {
        // Starting a track stops every playing track and sound and deallocates all of them except
        // the two prefetched sounds. Volume is the master level times the track volume over 100,
        // so 100 * 50 / 100 = 50.
        if (musicEnabled && track >= 0 && track < 12) {
            if (musicPlayers == null || musicPlayers[track] == null) {
                loadMusic(track);
            }
            try {
                for (int i = 0; i < 12; i++) {
                    if (musicPlayers[i] != null) {
                        if (musicPlayers[i].getState() == Player.STARTED) {
                            musicPlayers[i].stop();
                        }
                        if (musicPlayers[i].getState() == Player.PREFETCHED) {
                            musicPlayers[i].deallocate();
                        }
                    }
                }
                for (int i = 0; i < 13; i++) {
                    if (soundPlayers[i] != null) {
                        if (soundPlayers[i].getState() == Player.STARTED) {
                            soundPlayers[i].stop();
                        }
                        if (soundPlayers[i].getState() == Player.PREFETCHED && !isPreloadedSound(i)) {
                            soundPlayers[i].deallocate();
                        }
                    }
                }
                ((VolumeControl) musicPlayers[track].getControl("VolumeControl")).setLevel(musicVolume * volume / 100);
                musicPlayers[track].setLoopCount(loopCount);
                musicPlayers[track].start();
            } catch (Exception e) {
            }
        }
    }

    static final void playSound(int sound, int loopCount, int volume, int priority) {
        if (soundEnabled && sound >= 0 && sound < 13 && soundPlayers[sound] != null) {
            try {
                // If any sound is still playing and soundPriority is at least the new priority,
                // the new sound is dropped; otherwise every playing sound stops and the new one
                // starts. A click at priority 0 never interrupts, while score row 3 cuts off row
                // 2.
                for (int i = 0; i < 13; i++) {
                    if (soundPlayers[i] != null) {
                        if (soundPlayers[i].getState() == Player.STARTED) {
                            if (soundPriority >= priority) {
                                return;
                            }
                            soundPlayers[i].stop();
                        }
                        if (soundPlayers[i].getState() == Player.PREFETCHED && !isPreloadedSound(i)) {
                            soundPlayers[i].deallocate();
                        }
                    }
                }
                soundPriority = priority;
                soundPlayers[sound].setLoopCount(loopCount);
                soundPlayers[sound].start();
            } catch (Exception e) {
            }
        }
    }

    private static final void stopMusic() {
        // Stops and deallocates every track but keeps the players, unlike releaseMusic.
        try {
            if (musicPlayers != null) {
                for (int i = 0; i < 12; i++) {
                    if (musicPlayers[i] != null) {
                        if (musicPlayers[i].getState() == Player.STARTED) {
                            musicPlayers[i].stop();
                        }
                        if (musicPlayers[i].getState() == Player.PREFETCHED) {
                            musicPlayers[i].deallocate();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static final void releaseMusic() {
        // Closes and forgets every track that is not playing, freeing it; playMusic loads such a
        // track again when needed.
        try {
            if (musicPlayers == null) {
                return;
            }
            for (int i = 0; i < 12; i++) {
                if (musicPlayers[i] != null && musicPlayers[i].getState() != Player.STARTED) {
                    musicPlayers[i].close();
                    musicPlayers[i] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    static final void vibrate(int unused, int duration) {
        // Only the second argument is used, as the vibration time in milliseconds.
        Display.getDisplay(cMIDlet.instance).vibrate(duration);
    }

    private final void persist(boolean save) {
        RecordStore store = null;
        try {
            // One record holds everything. The store is created on first use, and its first record
            // is read or overwritten.
            store = RecordStore.openRecordStore("SC-PT", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // The last slot holds the sum of all recorded level scores.
                bestScores[bestScores.length - 1] = 0;
                for (int i = 0; i < bestScores.length - 1; i++) {
                    if (bestScores[i] != 65535) {
                        bestScores[bestScores.length - 1] += bestScores[i];
                    }
                }
                // Layout: bestScores as little-endian 16-bit pairs, five progress bytes, then the
                // sound, music and hints flags and the locale index.
                byte[] data = new byte[bestScores.length * 2 + progress.length + 5];
                int pos = 0;
                for (int i = 0; i < bestScores.length; i++) {
                    data[pos++] = (byte) (bestScores[i] & 0xff);
                    data[pos++] = (byte) (bestScores[i] >> 8);
                }
                for (int i = 0; i < progress.length; i++) {
                    data[pos++] = (byte) progress[i];
                }
                data[pos++] = (byte) (soundEnabled ? 1 : 0);
                data[pos++] = (byte) (musicEnabled ? 1 : 0);
                data[pos++] = (byte) (hintsEnabled ? 1 : 0);
                data[pos++] = (byte) localeIndex;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                try {
                    byte[] data = store.getRecord(records.nextRecordId());
                    int pos = 0;
                    for (int i = 0; i < bestScores.length; i++) {
                        bestScores[i] = data[pos++] & 0xff;
                        bestScores[i] |= (data[pos++] & 0xff) << 8;
                    }
                    for (int i = 0; i < progress.length; i++) {
                        progress[i] = data[pos++];
                    }
                    soundEnabled = data[pos++] != 0;
                    musicEnabled = data[pos++] != 0;
                    hintsEnabled = data[pos++] != 0;
                    localeIndex = data[pos++];
                    // The unlock flag is cleared on every load, while the level count it raised
                    // stays.
                    progress[1] = 0;
                } catch (InvalidRecordIDException e) {
                    // With no record yet, nextRecordId throws and the defaults set earlier stay.
                    records.reset();
                }
            }
        } catch (Exception e) {
        }
        try {
            // The store is closed even when the read or write failed.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    // Inserts line breaks so that each line fits maxWidth pixels, stopping after maxHeight worth of lines.
    private static final byte[] wrapText(byte[] text, int fontIndex, int maxWidth, int maxHeight) {
        // Font indexes past 2 use font 2.
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSet font = sprites[6 + fontIndex];
        short[] charMap = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        int lineWidth = 0;
        int lineCount = 0;
        // The line limit is maxHeight over the line height, so 57 / 8 gives 7 lines.
        int maxLines = maxHeight / metrics[1];
        byte[] lineBuffer = new byte[256];
        // Output has room for one extra newline per maxWidth / (line height - 1) bytes of input.
        byte[] output = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
        int outPos = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int linePos = 0;
        for (int i = 0; i < text.length; i++) {
            int end = i;
            // Each pass takes a run of spaces and the word after it, and measures both.
            if (end < text.length && text[end] == 32) {
                spaceWidth = 0;
                for (; end < text.length && text[end] == 32; end++) {
                    spaceWidth += metrics[2];
                }
            }
            if (end < text.length && text[end] != 32 && text[end] != 10) {
                wordWidth = 0;
                wordStart = end;
                for (; end < text.length && text[end] != 32 && text[end] != 10; end++) {
                    if ((text[end] & 0xff) < charMap.length) {
                        font.measure(charMap[text[end] & 0xff]);
                        wordWidth += SpriteSet.frameWidth + metrics[0];
                    }
                }
            }
            // If both fit, they are copied into the line and scanning resumes after the word.
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (int j = i; j < end; j++) {
                    lineBuffer[linePos++] = text[j];
                }
                if (end < text.length) {
                    i = end - 1;
                }
            }
            // A line ends on overflow, at the end of the text, or at a newline; the buffered line
            // is copied out and cleared. On overflow, scanning restarts at the word, so the word
            // begins the next line without its leading spaces.
            if (wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
                if (linePos != 0) {
                    for (int j = 0; lineBuffer[j] != 0; j++) {
                        output[outPos++] = lineBuffer[j];
                    }
                    for (int j = 0; j < 256; j++) {
                        lineBuffer[j] = 0;
                    }
                    i = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : end;
                    wordWidth = 0;
                    spaceWidth = 0;
                    linePos = 0;
                } else {
                    i = end;
                }
                // Newlines go between lines, with none after the last.
                if (i != text.length) {
                    output[outPos++] = 10;
                }
                lineWidth = 0;
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        // Returns only the bytes that were written.
        byte[] result = new byte[outPos];
        System.arraycopy(output, 0, result, 0, outPos);
        return result;
    }

    // Renders text into the overlay image with magenta as the transparent colour.
    private static final void renderTextImage(byte[] text, int fontIndex, int color, int outlineColor, int anchor) {
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSet font = sprites[6 + fontIndex];
        short[] charMap = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        int height = metrics[1];
        int lineWidth = 0;
        int maxLineWidth = 0;
        // Measures the widest line and the total height, counting each space as metric 2 and each
        // glyph as its frame width plus the gap.
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xff;
            if (ch < charMap.length) {
                if (ch == 10) {
                    height += metrics[1];
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                } else if (ch == 32) {
                    lineWidth += metrics[2];
                } else {
                    font.measure(charMap[ch]);
                    lineWidth += SpriteSet.frameWidth + metrics[0];
                }
            }
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        int width = maxLineWidth;
        int offsetX = 0;
        int offsetY = 0;
        // Anchor offsets place the text inside the image: right-aligned text starts at the full
        // width, centred text at half of it.
        if ((anchor & 8) != 0) {
            offsetX = width;
        } else if ((anchor & 1) != 0) {
            offsetX = width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            offsetY = height;
        } else if ((anchor & 2) != 0) {
            offsetY = height >> 1;
        }
        // An outline adds one pixel on each side.
        if (outlineColor != 0) {
            offsetX++;
            offsetY++;
            width += 2;
            height += 2;
        }
        Graphics previous = gfx;
        overlay = Image.createImage(width, height);
        int[] rgbData = new int[width * height];
        Graphics g = overlay.getGraphics();
        // The image is filled with magenta, and then the text is drawn on it.
        g.setColor(16711935);
        g.fillRect(0, 0, width, height);
        SpriteSet.target = g;
        if (outlineColor != 0) {
            drawOutlinedText(text, fontIndex, offsetX, offsetY, color, outlineColor, anchor);
        } else {
            drawText(text, fontIndex, offsetX, offsetY, color, anchor);
        }
        // Pixels in either key colour are rewritten with alpha 0, and createRGBImage with
        // processAlpha true makes them transparent.
        overlay.getRGB(rgbData, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; i++) {
            if (rgbData[i] == -524040) {
                rgbData[i] = 16777215;
            }
            if ((rgbData[i] & 0xffffff) == 16711935) {
                rgbData[i] = 16711935;
            }
        }
        overlay = null;
        // The caller's drawing target is restored.
        SpriteSet.target = previous;
        overlay = Image.createRGBImage(rgbData, width, height, true);
    }

    private static final void drawString(String text, int fontIndex, int x, int y, int color, int anchor) {
        // Each char is cast to a byte, keeping its low 8 bits, so that the same glyph maps apply.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        drawText(bytes, fontIndex, x, y, color, anchor);
    }

    private static final void drawOutlinedText(byte[] text, int fontIndex, int x, int y, int color, int outlineColor,
            int anchor) {
        // Eight copies are drawn in the outline colour at every neighbouring offset, then the text
        // itself on top.
        drawText(text, fontIndex, x - 1, y - 1, outlineColor, anchor);
        drawText(text, fontIndex, x - 1, y, outlineColor, anchor);
        drawText(text, fontIndex, x - 1, y + 1, outlineColor, anchor);
        drawText(text, fontIndex, x + 1, y - 1, outlineColor, anchor);
        drawText(text, fontIndex, x + 1, y, outlineColor, anchor);
        drawText(text, fontIndex, x + 1, y + 1, outlineColor, anchor);
        drawText(text, fontIndex, x, y - 1, outlineColor, anchor);
        drawText(text, fontIndex, x, y + 1, outlineColor, anchor);
        drawText(text, fontIndex, x, y, color, anchor);
    }

    private static final void drawText(byte[] text, int fontIndex, int x, int y, int color, int anchor) {
        if (fontIndex >= 3) {
            fontIndex = 2;
        }
        SpriteSet font = sprites[6 + fontIndex];
        short[] charMap = glyphMaps[fontIndex];
        short[] metrics = glyphMetrics[fontIndex];
        int height = metrics[1];
        int width = 0;
        int posX = x;
        int posY = y;
        // Font colour is entry 1 of palette 0; rewriting it also drops the cached frame pixels and
        // colours.
        if (textColor != color) {
            textColor = color;
            font.framePixels[0] = null;
            font.activeColors = null;
            font.paletteColors[0][1] = color;
            font.selectPalette(0);
        }
        // Total height, and width of the first line only.
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xff;
            if (ch < charMap.length) {
                if (ch == 10) {
                    height += metrics[1];
                } else if (height == metrics[1]) {
                    if (ch == 32) {
                        width += metrics[2];
                    } else {
                        font.measure(charMap[ch]);
                        width += SpriteSet.frameWidth + metrics[0];
                    }
                }
            }
        }
        // Anchor bits follow Graphics: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre.
        // A 40-wide line at x 64 with anchor 17 starts at 44.
        if ((anchor & 8) != 0) {
            posX -= width - 1;
        } else if ((anchor & 1) != 0) {
            posX -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            posY -= height;
        } else if ((anchor & 2) != 0) {
            posY -= height >> 1;
        }
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xff;
            if (ch < charMap.length) {
                if (ch == 32) {
                    posX += metrics[2];
                } else {
                    // On a newline, x returns to the anchor point and the next line is measured
                    // and aligned on its own.
                    if (ch == 10) {
                        posX = x;
                        int lineWidth = 0;
                        for (int j = i + 1; j < text.length; j++) {
                            int next = text[j] & 0xff;
                            if (next == 10) {
                                break;
                            }
                            if (next == 32) {
                                lineWidth += metrics[2];
                            } else {
                                font.measure(charMap[next]);
                                lineWidth += SpriteSet.frameWidth + metrics[0];
                            }
                        }
                        if ((anchor & 8) != 0) {
                            posX -= lineWidth - 1;
                        } else if ((anchor & 1) != 0) {
                            posX -= lineWidth >> 1;
                        }
                        posY += metrics[1];
                        continue;
                    }
                    // Glyphs are drawn through font.draw to SpriteSet.target, not directly to gfx.
                    font.draw(charMap[ch], posX, posY, 0);
                    posX += SpriteSet.frameWidth + metrics[0];
                }
            }
        }
    }

    // Blends two ARGB colours; percent 0 gives from, 100 gives to.
    static final int blend(int from, int to, int percent) {
        // Each channel is (to * percent + from * (100 - percent)) / 100, so red 200 going to 0 at
        // 25 percent gives 150.
        return (((to >> 24 & 0xff) * percent + (from >> 24 & 0xff) * (100 - percent)) / 100 << 24)
                + (((to >> 16 & 0xff) * percent + (from >> 16 & 0xff) * (100 - percent)) / 100 << 16)
                + (((to >> 8 & 0xff) * percent + (from >> 8 & 0xff) * (100 - percent)) / 100 << 8)
                + ((to & 0xff) * percent + (from & 0xff) * (100 - percent)) / 100;
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Only the soft keys and the digits 1, 3 and 0 map to bits; other codes add nothing.
        keyState |= mapKey(keyCode);
        onKeysChanged(keyState);
    }

    protected final synchronized void keyRepeated(int keyCode) {
        keyState |= mapKey(keyCode);
        onKeysChanged(keyState);
    }

    protected final synchronized void keyReleased(int keyCode) {
        // If a frame has already seen the key, its bit clears now. Otherwise the clear waits until
        // after the next frame, so a quick tap still counts as a press.
        if ((keysPrevious & mapKey(keyCode)) != 0) {
            keyState &= ~mapKey(keyCode);
        } else {
            keysToClear |= mapKey(keyCode);
        }
        onKeysChanged(keyState);
    }

    private int mapKey(int keyCode) {
        // Codes -6, -7 and -8 map to 0x200000, 0x400000 and 0x800000, the bits the screens test
        // for the soft keys.
        if (keyCode == -6) {
            return 2097152;
        }
        if (keyCode == -7) {
            return 4194304;
        }
        if (keyCode == -8) {
            return 8388608;
        }
        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 1024;
        }
        if (keyCode == KEY_NUM0) {
            return 131072;
        }
        return 0;
    }

    public final void show() {
        // Makes this canvas current and resumes the loop.
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        paused = false;
    }

    public final void Z() {
    }

    public final void run() {
        while (gameState != -1) {
            fps = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            if (fps > 0L) {
                fps = 10000L / fps;
            }
            if (!paused) {
                runFrame(getGraphics());
                flushGraphics();
            }
            try {
                // Waits with sleep(0) until 66 ms after the frame started, about 15 frames a
                // second; a slow frame is not made up.
                while (System.currentTimeMillis() - lastFrameTime < 66L) {
                    Thread.sleep(0L);
                }
            } catch (Exception e) {
            }
        }
        // Setting gameState to -1 ends the loop, and the game is saved before the application is
        // destroyed.
        if (gameState == -1) {
            persist(true);
            cMIDlet.instance.destroyApp(true);
        }
    }

    private synchronized void pollKeys() {
        // Game-action keys are polled every frame into the same bit set as key events: up 1, down
        // 2, left 4, right 8, fire 0x10, and game A to D 0x4000, 0x10000, 0x40000 and 0x80000.
        int keys = getKeyStates();
        if ((keys & UP_PRESSED) != 0) {
            keyState |= 1;
        } else {
            keyState &= ~1;
        }
        if ((keys & DOWN_PRESSED) != 0) {
            keyState |= 2;
        } else {
            keyState &= ~2;
        }
        if ((keys & LEFT_PRESSED) != 0) {
            keyState |= 4;
        } else {
            keyState &= ~4;
        }
        if ((keys & RIGHT_PRESSED) != 0) {
            keyState |= 8;
        } else {
            keyState &= ~8;
        }
        if ((keys & FIRE_PRESSED) != 0) {
            keyState |= 0x10;
        } else {
            keyState &= ~0x10;
        }
        if ((keys & GAME_A_PRESSED) != 0) {
            keyState |= 0x4000;
        } else {
            keyState &= ~0x4000;
        }
        if ((keys & GAME_B_PRESSED) != 0) {
            keyState |= 0x10000;
        } else {
            keyState &= ~0x10000;
        }
        if ((keys & GAME_C_PRESSED) != 0) {
            keyState |= 0x40000;
        } else {
            keyState &= ~0x40000;
        }
        if ((keys & GAME_D_PRESSED) != 0) {
            keyState |= 0x80000;
        } else {
            keyState &= ~0x80000;
        }
        onKeysChanged(keyState);
    }

    private void onKeysChanged(int keys) {
    }

    public final void runFrame(Graphics g) {
        pollKeys();
        // While the HUD is hidden during play, every key is dropped, soft keys included.
        if (gameState == 12 && !hudVisible) {
            keyState = 0;
        }
        int keys = keyState;
        // With a previous state of 0x10 and a current one of 0x18, pressed is 0x08 and released is
        // 0.
        keysPressed = ~keysPrevious & keys;
        keysReleased = keysPrevious & ~keys;
        keysPrevious = keys;
        if (paused) {
            return;
        }
        updateFrame(g);
        // The area below row 128, down to 160, is painted white after every frame; the game draws
        // only in the top 128 by 128.
        g.setClip(0, 0, 128, 160);
        g.clipRect(0, 0, 128, 160);
        g.setColor(-1);
        g.fillRect(0, 128, 128, 40);
        // Deferred releases are applied only after updateFrame has seen this frame's presses, so a
        // short tap is not lost. Key events come on another thread, so the change holds the lock
        // that they and pollKeys take.
        synchronized (this) {
            keyState &= ~keysToClear;
            keysToClear = 0;
        }
    }

    private static void detectLocale() {
        // An unknown or missing locale stays at 0, English.
        String locale = System.getProperty("microedition.locale");
        localeIndex = 0;
        if (locale == null) {
            return;
        }
        if (locale.startsWith("fr")) {
            localeIndex = 1;
        } else if (locale.startsWith("de")) {
            localeIndex = 2;
        } else if (locale.startsWith("it")) {
            localeIndex = 3;
        } else if (locale.startsWith("es")) {
            localeIndex = 4;
        }
    }

    private void changeLanguage(int step) {
        // Wraps in both directions: -1 from 0 gives 4, and +1 from 4 gives 0.
        localeIndex += step;
        if (localeIndex < 0) {
            localeIndex = LOCALES.length - 1;
        }
        localeIndex %= LOCALES.length;
        if (textsSection < 0) {
            return;
        }
        loadTexts(textsSection);
        // In the pause menu the text overlay is rebuilt; drawMenu(0) resets the selection, so it
        // is restored afterwards.
        if (gameState == 16) {
            int savedSelection = menuSelection;
            overlay = null;
            glyphMetrics[0][1] = 10;
            drawMenu(0);
            drawMenu(2);
            glyphMetrics[0][1] = 8;
            menuSelection = savedSelection;
        }
    }

    private void openPortalAndExit() {
        // Hides the canvas, asks the platform to open a web page, then saves and exits.
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
        try {
            cMIDlet.instance.platformRequest("http://portal.example/games");
        } catch (Exception e) {
        }
        persist(true);
        cMIDlet.instance.destroyApp(true);
    }
}
