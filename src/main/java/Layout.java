/**
 * Per-locale layout of the score, high score and help screens, one value per locale in Game.LOCALES'
 * order. Score box: rows of labels at x 2, counts right-aligned at F, "x" at Z - 28, weights and
 * the time right-aligned at C, values right-aligned at J, dividers at B and Z.
 */
public class Layout {
    // Baseline of the help title.
    static short[] A = {116, 116, 116, 116, 116};
    static short[] B = {48, 48, 52, 48, 48};
    static short[] C = {88, 88, 88, 88, 88};
    // Right edge of the total's label, left of its box at x 89.
    static short[] D = {86, 86, 86, 86, 86};
    // Width of the title, centred from T.
    static short[] E = {126, 126, 126, 126, 126};
    static short[] F = {62, 62, 64, 62, 62};
    // Top and height of the score box.
    static short[] G = {14, 14, 14, 14, 14};
    static short[] H_2 = {76, 76, 76, 76, 76};
    static short[] J = {125, 125, 125, 125, 125};
    // Rows 1 to 7; row 0 is G + 3.
    static short[] L = {26, 26, 26, 26, 26};
    static short[] M = {35, 35, 35, 35, 35};
    static short[] N = {44, 44, 44, 44, 44};
    static short[] O = {53, 53, 53, 53, 53};
    static short[] P = {62, 62, 62, 62, 62};
    static short[] Q = {71, 71, 71, 71, 71};
    static short[] R = {80, 80, 80, 80, 80};
    // Font of the high score total.
    static short[] S = {1, 1, 1, 1, 1};
    static short[] Z = {92, 92, 94, 92, 92};
    static int T = 0;
}
