/**
 * Energy pickup entity that restores the player's jetpack fuel.
 * <p>
 * Moves vertically like a {@link Coin} when its frame changes.
 * Touching the pickup adds energy, up to the
 * {@link Runner#MAX_ENERGY} cap.
 */
public class EnergyPickup extends Entity {
    /** Shared sprite for all pickup instances. */
    public static ImageSprite boostSprite;
    /** Last animation frame index, used to detect frame changes. */
    public int lastFrameIndex;

    /**
     * Constructs an energy pickup with a 3-frame animation delay.
     */
    public EnergyPickup() {
        width = boostSprite.frameWidth;
        height = boostSprite.frameHeight;
        sprite = new ImageSprite(boostSprite);
        sprite.frameDelay = 3;
    }

    public boolean onTouch() {
        // 800 << 10 = 819200 (12.5 in 16.16), a quarter of MAX_ENERGY.
        Runner.energy += 800 << 10;
        GameStage.manState = 5;
        GameStage.nextManChange = 150 + System.currentTimeMillis();
        // The add happens first, then the result is clamped to the cap.
        if (Runner.energy > Runner.MAX_ENERGY) {
            Runner.energy = Runner.MAX_ENERGY;
        }
        Game.playSound(Game.bonusPlayer);
        return true;
    }

    public void render() {
        super.render();
        if (lastFrameIndex != sprite.currentFrame) {
            y += Coin.bounceStep;
            lastFrameIndex = sprite.currentFrame;
        }
    }
}
