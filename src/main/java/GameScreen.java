import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/** Main canvas class. */
public class GameScreen extends GameCanvas {
    public static int lastKeyCode;
    public static int splashColor = 0;

    public GameScreen() {
        // false keeps key events going to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        Game.graphics = super.getGraphics();
    }

    protected void keyPressed(int paramInt) {
        if (paramInt == -6 || paramInt == -7) {
            Game.pendingKey = 8;
            Game.pendingCommand = paramInt;
            return;
        }
        int i = getGameAction(paramInt);
        Game.pendingKey = i;
        if (i == Canvas.UP) {
            Game.unusedFlagA = true;
        } else if (i == Canvas.LEFT) {
            Game.unusedFlagB = true;
            Game.unusedFlagC = false;
        } else if (i == Canvas.RIGHT) {
            Game.unusedFlagC = true;
            Game.unusedFlagB = false;
        }
        Game.pendingCommand = paramInt;
    }

    protected void keyReleased(int paramInt) {
        // Any release clears pendingKey and pendingCommand, whichever key it was.
        Game.pendingKey = -1;
        Game.pendingCommand = -1;
        int i = getGameAction(paramInt);
        if (i == Canvas.UP) {
            Game.unusedFlagA = false;
        } else if (i == Canvas.LEFT) {
            Game.unusedFlagB = false;
        } else if (i == Canvas.RIGHT) {
            Game.unusedFlagC = false;
        }
    }
}
