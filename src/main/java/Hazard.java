/**
 * Flying enemy that drops a stone.
 * <p>
 * Moves left until it passes the middle of the screen, then lets the
 * stone fall straight down until it hits the player or leaves the
 * screen. On a hit the stone's y is set to 170 (off-screen) so it
 * doesn't hit the player again.
 */
public class Hazard extends Entity {
    public static final int FLY_SPEED = 2;
    public static ImageSprite baseSprite;
    public static ImageSprite enemySprite;
    public int spawnPhase;
    public boolean tracking = true; // Still carrying the stone, not yet dropped
    public int fixedX;
    public int fixedY;

    public Hazard() {
        width = baseSprite.frameWidth;
        height = baseSprite.frameHeight;
        sprite = new ImageSprite(baseSprite);
        // fixedX stays a screen-relative middle until the drop adds screenFlag to make it a world
        // x.
        fixedX = Game.screenWidth >> 1;
    }

    public boolean update() {
        x -= FLY_SPEED;
        /* Passed the drop point — start falling */
        if (tracking && x + 9 < fixedX + Game.screenFlag) {
            tracking = false;
            fixedY = y + 10; // Drop starts below the current position
            fixedX += Game.screenFlag;
            Game.playSound(Game.stonePlayer);
        }
        if (!tracking) {
            // The stone falls 2 px/tick and hits through a 4x4 box.
            fixedY += 2;
            if (Collider.overlaps(Runner.getBounds(), new Collider(fixedX,
                    fixedY, fixedX + 4, fixedY + 4))) {
                // 170 is past the 160 limit, so the removal and visibility checks treat the stone
                // as gone.
                fixedY = 170; // Move off-screen to prevent multi-hit
                Game.playSound(Game.stoneCollidePlayer);
                Runner.onHit();
            }
        }
        // The hazard is removed only when both the flier has gone off the left and the stone is
        // below 160.
        if (x + width < Game.screenFlag && fixedY > 160) {
            return true; // Remove when it fell off-screen and left the field
        }
        return false;
    }

    public boolean isVisible() {
        return x < Game.screenFlag + Game.screenWidth
                && (x + width > Game.screenFlag || fixedY < 160);
    }

    public boolean onTouch() {
        // Touching the flier does nothing. Only the stone hits.
        return false;
    }

    public void render() {
        super.render();
        if (tracking) {
            /* Stone still carried */
            enemySprite.draw(x + 9 - Game.screenFlag, y + 10
                    - Game.screenMode);
        } else {
            /* Falling stone */
            enemySprite.draw(fixedX - Game.screenFlag, fixedY
                    - Game.screenMode);
        }
    }
}
