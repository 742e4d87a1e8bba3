/**
 * Entity that hops along a fixed path of {@link #CYCLE_LENGTH} steps,
 * taking one step every {@link #STEP_FRAMES} ticks.
 * <p>
 * Removed when off-screen on the left.
 */
public class Wobbler extends Entity {
    /** Full animation cycle: 7 steps. */
    public static final int CYCLE_LENGTH = 7;
    /** Animation update interval in ticks. */
    public static final int STEP_FRAMES = 3;
    public static ImageSprite waveSprite;
    /** x displacement for each step of the cycle. */
    public static int[] dxTable = new int[] { 0, 0, -4, -5, -5, -4, 0 };
    /** y displacement for each step of the cycle. */
    public static int[] dyTable = new int[] { 0, -6, -5, -4, 4, 5, 6 };
    public int phaseIndex;
    public int frameCounter;
    public Wobbler() {
        width = waveSprite.frameWidth;
        height = waveSprite.frameHeight;
        sprite = new ImageSprite(waveSprite);
        // Frames are stepped by hand in update.
        sprite.animated = false;
    }

    public boolean update() {
        frameCounter++;
        if (frameCounter == STEP_FRAMES) {
            frameCounter = 0;
            phaseIndex++;
            if (phaseIndex == CYCLE_LENGTH) {
                phaseIndex = 0;
                sprite.currentFrame = 0;
            }
            x += dxTable[phaseIndex];
            y += dyTable[phaseIndex];
            // Phases 2-4 advance the frame and the wrap resets it to 0, so the sprite needs at
            // least 4 frames.
            if (phaseIndex > 1 && phaseIndex < 5) {
                sprite.currentFrame++;
            }
        }
        if (x + width < Game.cameraX) {
            return true;
        }
        return false;
    }
}
