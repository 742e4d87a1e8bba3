/**
 * Bat entity that swoops in from the right side and flies left.
 * <p>
 * Waits with a warning sprite at the right edge until it comes within
 * 20 pixels of the screen's right side, then activates its animation
 * and flies left at {@link #speed} pixels/tick.
 * When off-screen left, it is removed.
 */
public class Bat extends Entity {
    /** Horizontal pixels per tick when flying left. */
    public static int speed = 3;
    /** Sprite sheet for the flying bat animation. */
    public static ImageSprite batSprite;
    /** Sprite shown while the bat is waiting. */
    public static ImageSprite warningSprite;
    /** True while waiting; false when flying into view. */
    public boolean waiting;

    /**
     * Constructs a bat in waiting state with the sprite on its last frame.
     */
    public Bat() {
        width = batSprite.frameWidth;
        height = batSprite.frameHeight;
        sprite = new ImageSprite(batSprite);
        sprite.animated = false;
        // While waiting the sprite is held on its last frame. On activation frameCount is lowered,
        // leaving that frame out of the flight loop.
        sprite.currentFrame = sprite.frameCount - 1;
        waiting = true;
    }

    public boolean update() {
        if (waiting) {
            // Once the world x comes within 20 px of the right edge, the bat jumps to the edge and
            // starts flying.
            if (x < Game.cameraX + Game.screenWidth - 20) {
                x = Game.cameraX + Game.screenWidth;
                sprite.animated = true;
                sprite.currentFrame = 0;
                sprite.frameCount--;
                waiting = false;
            }
            return false;
        }
        x -= Bat.speed;
        if (x + width < Game.cameraX) {
            return true;
        }
        return false;
    }

    public boolean onTouch() {
        // A waiting bat never hits.
        if (!waiting) {
            Game.playSound(Game.eagleCollidePlayer);
            Runner.onHit();
        }
        return false;
    }

    public void render() {
        if (waiting) {
            // The warning is drawn at a fixed screen x, not at the bat's world x.
            warningSprite.draw(Game.screenWidth - 8, y - Game.cameraY);
        } else {
            super.render();
        }
    }
}
