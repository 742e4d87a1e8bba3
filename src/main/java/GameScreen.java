/*
 * Sets up a full-screen canvas, hands its Graphics object to Game.graphics for drawing, and turns
 * key events into shared Game fields. keyPressed records the game action in pendingKey, the raw
 * code in pendingCommand, and sets the held-direction flags. keyReleased clears all of these.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/** Main canvas class. */
public class GameScreen extends GameCanvas {
    public static int lastKeyCode;
    public static int splashColor = 0;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        Game.graphics = super.getGraphics();
    }

    protected void keyPressed(int keyCode) {
        // The back and upload soft keys are reported as FIRE, with the raw code kept in
        // pendingCommand so they can be told apart.
        if (keyCode == Game.cmdBack || keyCode == Game.cmdUpload) {
            Game.pendingKey = Canvas.FIRE;
            Game.pendingCommand = keyCode;
            return;
        }
        int action = getGameAction(keyCode);
        Game.pendingKey = action;
        if (action == Canvas.UP) {
            Game.upHeld = true;
        } else if (action == Canvas.LEFT) {
            Game.leftHeld = true;
            Game.rightHeld = false;
        } else if (action == Canvas.RIGHT) {
            Game.rightHeld = true;
            Game.leftHeld = false;
        }
        Game.pendingCommand = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the pending key and command, even if another key is still down.
        Game.pendingKey = -1;
        Game.pendingCommand = -1;
        int action = getGameAction(keyCode);
        if (action == Canvas.UP) {
            Game.upHeld = false;
        } else if (action == Canvas.LEFT) {
            Game.leftHeld = false;
        } else if (action == Canvas.RIGHT) {
            Game.rightHeld = false;
        }
    }
}
