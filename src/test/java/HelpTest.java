/*
 * Opens Help from the main menu of a running game and steps through its eight pages with RIGHT. On
 * each page it checks the selection, the preview model's playingId, the text drawn in colour 10,
 * and a preview that is drawn and changes within 8 checks 4 frames apart. It then pages back with
 * SOFT_LEFT and LEFT and leaves with FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Help: eight pages, each with its text and the player's preview playing that page's action.
 */
public class HelpTest {
    // The preview's part of the screen, below the text.
    static int[] preview() throws Exception {
        // Copies the 64 by 50 block at x 64, y 55 of the 128-wide screen; row 0 starts at 55 * 128
        // + 64 = 7104.
        int[] screen = Phone.screen();
        int[] part = new int[64 * 50];
        for (int y = 0; y < 50; y++) {
            System.arraycopy(screen, (55 + y) * 128 + 64, part, y * 64, 64);
        }
        return part;
    }

    @Test
    public void helpPagesShowTheirTextAndTheirOwnMovingPreviewAndFireReturns() throws Exception {
        PlayTest.startGame();
        FrontEndTest.choose(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21, 2000);
        for (int page = 0; page < 8; page++) {
            Phone.frames(4);
            assertEquals(page, Game.menuSelection);
            assertEquals(Game.PREVIEW_MODELS[page], Game.currentObject.playingId);
            assertTrue(Phone.count(Phone.screen(), 0, 0, 128, 50, Game.colors[10]) > 100);
            // The preview is drawn, and moves.
            int[] first = preview();
            int drawn = 0;
            for (int i = 0; i < first.length; i++) {
                drawn += first[i] != 0 ? 1 : 0;
            }
            assertTrue(drawn > 100);
            boolean moved = false;
            for (int i = 0; i < 8 && !moved; i++) {
                Phone.frames(4);
                moved = !Arrays.equals(first, preview());
            }
            assertTrue("page " + page, moved);
            Phone.press(Phone.RIGHT);
        }
        assertEquals(7, Game.menuSelection);
        // Three presses take page 7 to 4, one page each; six LEFT presses from 4 end on 0, so LEFT
        // stops there instead of wrapping.
        Phone.press(Phone.SOFT_LEFT, 3);
        assertEquals(4, Game.menuSelection);
        Phone.press(Phone.LEFT, 6);
        assertEquals(0, Game.menuSelection);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11, 1000);
    }
}
