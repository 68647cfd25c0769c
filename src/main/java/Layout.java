/**
 * Per-locale layout of the score, high score and help screens, one value per locale in
 * Game.LOCALES' order. Score box: rows of labels at x 2, counts right-aligned at countX, "x" at
 * rightDividerX - 28, weights and the time right-aligned at weightX, values right-aligned at
 * valueX, dividers at leftDividerX and rightDividerX.
 */
public class Layout {
    // Baseline of the help title.
    static short[] helpTitleY = {116, 116, 116, 116, 116};
    static short[] leftDividerX = {48, 48, 52, 48, 48};
    static short[] weightX = {88, 88, 88, 88, 88};
    // Right edge of the total's label, left of its box at x 89.
    static short[] totalLabelX = {86, 86, 86, 86, 86};
    // Width of the title, centred from titleX.
    static short[] titleWidth = {126, 126, 126, 126, 126};
    static short[] countX = {62, 62, 64, 62, 62};
    // Top and height of the score box.
    static short[] boxY = {14, 14, 14, 14, 14};
    static short[] boxHeight = {76, 76, 76, 76, 76};
    static short[] valueX = {125, 125, 125, 125, 125};
    // Rows 1 to 7; row 0 is boxY + 3.
    static short[] row1Y = {26, 26, 26, 26, 26};
    static short[] row2Y = {35, 35, 35, 35, 35};
    static short[] row3Y = {44, 44, 44, 44, 44};
    static short[] row4Y = {53, 53, 53, 53, 53};
    static short[] row5Y = {62, 62, 62, 62, 62};
    static short[] row6Y = {71, 71, 71, 71, 71};
    static short[] row7Y = {80, 80, 80, 80, 80};
    // Font of the high score total.
    static short[] totalFont = {1, 1, 1, 1, 1};
    static short[] rightDividerX = {92, 92, 94, 92, 92};
    static int titleX = 0;
}
