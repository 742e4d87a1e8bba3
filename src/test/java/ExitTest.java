import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (see pom.xml): after Exit the host has destroyed the MIDlet. */
public class ExitTest extends GameHarness {
    @Test
    public void backSoftKeyOnTheMainMenuExits() {
        start();
        toMainMenu();
        soft(Game.cmdBack);
        waitFor("notifyDestroyed", () -> MIDletBridge.getMIDletContext(Game.midlet) == null);
    }
}
