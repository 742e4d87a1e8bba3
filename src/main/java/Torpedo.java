/**
 * Entity that drifts through a seven-step cycle: every second update it advances stepIndex and
 * adds moveSteps to x, a net of -1 pixel per cycle, and it asks for removal once its right edge is
 * left of the camera. Touching it shoves the runner by pushDeltas[stepIndex], clamped at 0, and
 * vibrates, and the torpedo stays.
 */
public class Torpedo extends Entity
{
	
	public static ImageSprite torSprite;
	public static int[] moveSteps = {
        -1, -2, -3, -1, 2, 3, 1
    };
	public static int[] pushDeltas = {
        -3, 2, 4, -7, -2, 5, -3
    };
	public int stepIndex;
	public int stepTick;
	
	public Torpedo()
	{
		width = torSprite.frameWidth;
        height = torSprite.frameHeight;
        sprite = new ImageSprite(torSprite);
	}
	
	public boolean update()
	{
		stepTick++;
        if(stepTick == 2)
        {
            stepTick = 0;
            stepIndex++;
            if(stepIndex == 7)
            {
                stepIndex = 0;
            }
            x += moveSteps[stepIndex];
        }
        if(x + width < Game.cameraX)
        {
            return true;
        } else
        {
            return false;
        }
	}
	
	public boolean onTouch()
	{
		Runner.playerX += pushDeltas[stepIndex];
        if(Runner.playerX < 0)
        {
            Runner.playerX = 0;
        }
        Game.vibrate(10);
        return false;
	}
}
