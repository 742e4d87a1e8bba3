/**
 * Collectible extra life pickup entity granting an additional life.
 * <p>
 * Moves vertically like a {@link Coin} when its frame changes.
 * Touching the pickup increments {@link Runner#lives} (up to a max of 3)
 * and plays the life sound.
 */
public class ExtraLife extends Entity {
    public static ImageSprite lifeSprite;
    public int lastFrameIndex;

    /**
     * Constructs an extra life with a 3-frame animation delay.
     */
    public ExtraLife() {
        width = lifeSprite.frameWidth;
        height = lifeSprite.frameHeight;
        sprite = new ImageSprite(lifeSprite);
        sprite.frameDelay = 3;
    }

    public boolean onTouch() {
        // Shows manState 3 for one second.
        GameStage.manState = 3;
        GameStage.nextManChange = 1000 + System.currentTimeMillis();
        // Lives are capped at 3. At the cap the sound still plays and true is still returned.
        if (Runner.lives < 3) {
            Runner.lives++;
        }
        Game.playSound(Game.lifePlayer);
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
