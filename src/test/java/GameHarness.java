import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless host and drives it by its keys. */
class GameHarness {
    static int firstState = -1;
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            new Thread(() -> Headless.main(new String[] { "--rms", "memory",
                    "--appclassloader", "system", "Game" })).start();
            waitFor("the menu", () -> Game.initialized);
            firstState = Game.screenState;
        }
    }

    static void key(int action) {
        hold(Game.canvas.getKeyCode(action), 150);
    }

    static void soft(int code) {
        hold(code, 150);
    }

    /** Holds a key over several 50 ms ticks: a release clears it. */
    static void hold(int code, int ms) {
        Game.canvas.keyPressed(code);
        sleep(ms);
        Game.canvas.keyReleased(code);
        sleep(100);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void toMainMenu() {
        Game.upHeld = Game.leftHeld = Game.rightHeld = false;
        Game.currentItems = Game.mainMenuItems;
        Game.selectedIndex = 0;
        Game.screenState = Game.stateMain;
        Game.needsRedraw = true;
        sleep(150);
    }

    /** Moves down the current list to the item and picks it with fire. */
    static void choose(int index) {
        for (int i = 0; Game.selectedIndex != index && i < 12; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    static void startLevel1() {
        toMainMenu();
        GameStage.levelNumber = 0;
        choose(0);
        waitFor("level 1", () -> Game.screenState == Game.stateGame
                && GameStage.levelNumber == 1 && GameStage.gameState == 1);
    }

    /** Skips the scroll to the level's end, hops right to the island and waits for the summary. */
    static void finishLevel() {
        GameStage.scrollAccum = GameStage.levelLength - Game.screenWidth - 1 << 16;
        int right = Game.canvas.getKeyCode(Canvas.RIGHT);
        Game.canvas.keyPressed(right);
        waitFor("the landing", () -> GameStage.finished);
        Game.canvas.keyReleased(right);
        waitFor("the summary", () -> GameStage.gameState == 4);
    }

    /** Answers the name entry as the host does: the TextBox on the display and its OK command. */
    static void answerName(String name) {
        waitFor("name entry", () -> Display.getDisplay(Game.midlet).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(Game.midlet).getCurrent();
        box.setString(name);
        MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess()
                .commandAction(HighScores.okCommand, box);
    }

    static int rowOf(String name) {
        for (int i = 0; i < HighScores.names.length; i++) {
            if (name.equals(HighScores.names[i])) {
                return i;
            }
        }
        return -1;
    }
}
