/**
 * Obstacle that pushes the player down while touched.
 * <p>
 * Reduces the player's vertical velocity by 24576 on each touch.
 * No effect during the respawn blink (blinkTimer > 0).
 */
public class SlowZone extends Entity {
    public static ImageSprite dragSprite;

    public SlowZone() {
        width = dragSprite.frameWidth;
        height = dragSprite.frameHeight;
        sprite = new ImageSprite(dragSprite);
    }

    /** Applies slow effect unless the player is in the blink grace period. */
    public boolean onTouch() {
        if (Runner.blinkTimer == 0) {
            // 24576 is 0.375 px/tick in 16.16. It is subtracted on every call, so the push builds
            // up while the player stays in contact.
            Runner.velocityY -= 24576;
        }
        return false;
    }
}
