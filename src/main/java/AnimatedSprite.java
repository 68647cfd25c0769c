/**
 * One animated instance of a sprite set, placed in 1/256 pixel.
 */
public class AnimatedSprite {
    SpriteSet I;
    int Z;
    int C;
    // Animation, step in it, and frames left on the step.
    int D;
    int F;
    int G;

    public AnimatedSprite(SpriteSet set) {
        I = set;
    }

    final void Z(int x, int y) {
        Z = x;
        C = y;
    }

    // Chooses an animation from its first step.
    final void I(int anim) {
        D = anim;
        F = 0;
        G = I.H[anim][1];
    }

    // Steps the animation by one frame, looping.
    final void I() {
        if (--G <= 0) {
            F = (F + 2) % I.H[D].length;
            G = I.H[D][F + 1];
        }
    }

    // Draws the current frame at the position plus an offset in 1/256 pixel.
    final void I(int dx, int dy) {
        I.I(I.H[D][F], Z + dx >> 8, C + dy >> 8, 0);
    }

    /**
     * The current frame's bounds at the position, in pixels: x1, y1, x2, y2.
     */
    final int[] Z() {
        short[] frame = I.G[I.H[D][F]];
        int x = (Z >> 8) + frame[0];
        int y = (C >> 8) + frame[1];
        return new int[]{x, y, x + frame[2], y + frame[3]};
    }
}
