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
    public static ImageSprite stoneSprite;
    public int spawnPhase;
    public boolean tracking = true; // Still carrying the stone, not yet dropped
    public int stoneX;
    public int stoneY;

    public Hazard() {
        width = baseSprite.frameWidth;
        height = baseSprite.frameHeight;
        sprite = new ImageSprite(baseSprite);
        // stoneX stays a screen-relative middle until the drop adds cameraX to make it a world
        // x.
        stoneX = Game.screenWidth >> 1;
    }

    public boolean update() {
        x -= FLY_SPEED;
        /* Passed the drop point — start falling */
        if (tracking && x + 9 < stoneX + Game.cameraX) {
            tracking = false;
            stoneY = y + 10; // Drop starts below the current position
            stoneX += Game.cameraX;
            Game.playSound(Game.stonePlayer);
        }
        if (!tracking) {
            // The stone falls 2 px/tick and hits through a 4x4 box.
            stoneY += 2;
            if (Collider.overlaps(Runner.getBounds(), new Collider(stoneX,
                    stoneY, stoneX + 4, stoneY + 4))) {
                // 170 is past the 160 limit, so the removal and visibility checks treat the stone
                // as gone.
                stoneY = 170; // Move off-screen to prevent multi-hit
                Game.playSound(Game.stoneCollidePlayer);
                Runner.onHit();
            }
        }
        // The hazard is removed only when both the flier has gone off the left and the stone is
        // below 160.
        if (x + width < Game.cameraX && stoneY > GameStage.viewLimit) {
            return true; // Remove when it fell off-screen and left the field
        }
        return false;
    }

    public boolean isVisible() {
        return x < Game.cameraX + Game.screenWidth
                && (x + width > Game.cameraX || stoneY < GameStage.viewLimit);
    }

    public boolean onTouch() {
        // Touching the flier does nothing. Only the stone hits.
        return false;
    }

    public void render() {
        super.render();
        if (tracking) {
            /* Stone still carried */
            stoneSprite.draw(x + 9 - Game.cameraX, y + 10
                    - Game.cameraY);
        } else {
            /* Falling stone */
            stoneSprite.draw(stoneX - Game.cameraX, stoneY
                    - Game.cameraY);
        }
    }
}
