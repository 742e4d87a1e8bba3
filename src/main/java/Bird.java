/**
 * Trap that runs through a cycle of 50 ticks.
 * <p>
 * For the first 30 ticks it behaves like a {@link SlowZone}, blinking
 * between ticks 20 and 30. For the rest of the cycle it shows a column
 * of two body sprites that hits the player on touch.
 */
public class Bird extends Entity {
    /** x offset of the body sprites. */
    public static int leftOffset;
    /** y offset of the body sprites. */
    public static int topOffset;
    public static ImageSprite bodySprite;
    public static ImageSprite flapSprite;
    public int animTick;
    /**
     * Read when the Bird is created, so bodySprite must be loaded before the first Bird.
     */
    public int bodyWidth = bodySprite.frameWidth;
    public int bodyHeight = bodySprite.frameHeight;

    public Bird() {
        width = flapSprite.frameWidth;
        height = flapSprite.frameHeight;
        sprite = new ImageSprite(bodySprite);
        // These offsets are static and reset by every Bird. The body column is centred and starts
        // just below the flap sprite.
        leftOffset = (width - bodyWidth) >> 1;
        topOffset = height;
    }

    public boolean update() {
        animTick++;
        // animTick cycles through 0-49.
        if (animTick == 50) {
            animTick = 0;
        }
        return false;
    }

    public boolean onTouch() {
        // In ticks 0-29 the bird slows the player like SlowZone. After that it hits, with the
        // sound played only on the first hit.
        if (animTick < 30) {
            if (Runner.blinkTimer == 0) {
                Runner.velocityY -= 24576;
            }
        } else if (!Runner.falling) {
            Game.playSound(Game.flashPlayer);
            Runner.onHit();
        } else {
            Runner.onHit();
        }
        return false;
    }

    public Collider getBounds() {
        if (animTick < 30) {
            return new Collider(x, y, x + width, y + height);
        }
        // After tick 30 the collider is the body column, two body heights tall.
        return new Collider(x + leftOffset, y + topOffset, x + leftOffset
                + bodyWidth, y + topOffset + bodyHeight * 2);
    }

    public void render() {
        if (animTick < 20) {
            SlowZone.dragSprite.draw(x - Game.cameraX, y - Game.cameraY);
        } else if (animTick < 30) {
            // Even ticks draw the drag sprite and odd ticks draw the flap sprite.
            if (animTick - ((animTick >> 1) << 1) == 0) { // Alternate on even and odd ticks
                SlowZone.dragSprite.draw(x - Game.cameraX, y - Game.cameraY);
            } else {
                flapSprite.draw(x - Game.cameraX, y - Game.cameraY);
            }
        } else {
            flapSprite.draw(x - Game.cameraX, y - Game.cameraY);
            for (int part = 0; part < 2; part++) {
                bodySprite.draw(x + leftOffset - Game.cameraX,
                        y + topOffset + bodyHeight * part - Game.cameraY);
            }
        }
    }
}
