/**
 * One animated instance of a sprite set, placed in 1/256 pixel.
 */
public class AnimatedSprite {
    SpriteSet set;
    int posX;
    int posY;
    // Animation, step in it, and frames left on the step.
    int animation;
    int step;
    int framesLeft;

    public AnimatedSprite(SpriteSet set) {
        this.set = set;
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // Chooses an animation from its first step.
    final void setAnimation(int anim) {
        animation = anim;
        step = 0;
        framesLeft = set.animations[anim][1];
    }

    // Steps the animation by one frame, looping.
    final void animate() {
        if (--framesLeft <= 0) {
            step = (step + 2) % set.animations[animation].length;
            framesLeft = set.animations[animation][step + 1];
        }
    }

    // Draws the current frame at the position plus an offset in 1/256 pixel.
    final void draw(int dx, int dy) {
        set.draw(set.animations[animation][step], posX + dx >> 8, posY + dy >> 8, 0);
    }

    /**
     * The current frame's bounds at the position, in pixels: x1, y1, x2, y2.
     */
    final int[] bounds() {
        short[] frame = set.frameBoxes[set.animations[animation][step]];
        int x = (posX >> 8) + frame[0];
        int y = (posY >> 8) + frame[1];
        return new int[]{x, y, x + frame[2], y + frame[3]};
    }
}
