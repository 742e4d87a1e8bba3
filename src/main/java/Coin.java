/**
 * Collectible coin entity that grants score when touched by the player.
 * <p>
 * The coin moves vertically by {@code bounceStep} each time its
 * animation frame changes. Touching a coin awards {@code scoreValue}
 * points, counts it as collected and plays the collection sound.
 */
public class Coin extends Entity {
    /** Points awarded when this coin is collected. */
    public static int scoreValue;
    /** Vertical move applied each time the animation frame changes. */
    public static int bounceStep;
    public static ImageSprite coinSprite;
    /** Last animation frame index, used to detect frame changes. */
    public int lastFrameIndex;

    /**
     * Constructs a coin with a 3-frame animation delay and increments
     * the stage's coin counter.
     */
    public Coin() {
        width = coinSprite.frameWidth;
        height = coinSprite.frameHeight;
        sprite = new ImageSprite(coinSprite);
        sprite.frameDelay = 3;
        // coinsTotal counts coins created, and onTouch adds to coinsCollected for each one taken.
        GameStage.coinsTotal++;
    }

    public boolean onTouch() {
        Runner.score += scoreValue;
        GameStage.manState = 5;
        // Shows manState 5 for 150 ms.
        GameStage.nextManChange = 150 + System.currentTimeMillis();
        GameStage.coinsCollected++;
        Game.playSound(Game.bonusPlayer);
        return true;
    }

    public void render() {
        super.render();
        // bounceStep is static and is also used by EnergyPickup and ExtraLife.
        if (lastFrameIndex != sprite.currentFrame) {
            y += bounceStep;
            lastFrameIndex = sprite.currentFrame;
        }
    }
}
