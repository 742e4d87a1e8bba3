/**
 * Obstacle drawn as a {@link SlowZone} sprite with a second sprite
 * below it.
 * <p>
 * Touching the lower part pushes the player down by one pixel, unless
 * the player is blinking after a respawn. Its collider covers only the
 * part below the top sprite.
 */
public class Platform extends Entity {
    /** Sprite drawn below the top part. */
    public static ImageSprite ladderSprite;
    public ImageSprite lowerSprite; // Drawn below the shared top sprite
    public int offsetY;

    public Platform() {
        // This is the same object as SlowZone.dragSprite, so its frame state is shared.
        sprite = SlowZone.dragSprite;
        lowerSprite = new ImageSprite(ladderSprite);
        lowerSprite.frameDelay = 1;
        width = ladderSprite.frameWidth;
        height = ladderSprite.frameHeight;
        // offsetY is the top sprite's height. Both the collider and the lower sprite start there.
        offsetY = sprite.frameHeight;
    }

    public boolean onTouch() {
        if (Runner.blinkTimer == 0) {
            // Move the player down by one pixel
            Runner.playerYFixed += 65536;
        }
        return false;
    }

    /** Collision starts below the top sprite. */
    public Collider getBounds() {
        return new Collider(x, y + offsetY, x + width, y + offsetY + height);
    }

    public void render() {
        super.render();
        lowerSprite.draw(x - Game.cameraX, y + offsetY - Game.cameraY);
    }
}
