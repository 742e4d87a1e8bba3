/*
 * Keeps a ten-entry high-score table in parallel score and name arrays, plus the last name typed,
 * and stores them in the record store "scores". The whole table is one record: ten pairs of an int
 * score and a UTF name, then the player name. load and save both use this layout, so they must
 * change together. insertScore asks for a name through a TextBox, blocks until onCommand reports
 * it, then shifts lower entries down and saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScores {
    /**
     * Name written into unused slots. onCommand keeps a typed name from matching it.
     */
    static final String EMPTY_NAME = "zQ"; // Placeholder for empty score slot
    static final byte MAX_ENTRIES = 10;
    /**
     * Kept in descending order by insertScore, so index MAX_ENTRIES - 1 holds the lowest
     * qualifying score.
     */
    static int[] scores = new int[MAX_ENTRIES];
    static String[] names = new String[MAX_ENTRIES];
    private static RecordStore store;
    private static boolean loaded = false;
    public static String playerName = "";
    /**
     * Written from the command listener and read by the wait loop in enterName; volatile makes the
     * write visible to that loop.
     */
    private static volatile boolean entryDone = false;
    public static Command okCommand;

    private HighScores() {
    }

    /**
     * Any exception is swallowed, leaving the arrays and playerName as they were before the call.
     */
    static void load() {
        try {
            store = RecordStore.openRecordStore("scores", true);
            // First run: the table is filled with zero scores and placeholder names in memory
            // only; nothing is written until save.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < MAX_ENTRIES; i++) {
                    scores[i] = 0;
                    names[i] = EMPTY_NAME;
                }
                store.closeRecordStore();
                return;
            }
            // The record store gives the first added record ID 1, and save only ever adds that one
            // record.
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            for (int i = 0; i < MAX_ENTRIES; i++) {
                scores[i] = dataIn.readInt();
                names[i] = dataIn.readUTF();
            }
            // The last name typed is read after the table and later prefilled in the name box.
            playerName = dataIn.readUTF();
            dataIn.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void save() {
        try {
            store = RecordStore.openRecordStore("scores", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < MAX_ENTRIES; i++) {
                dataOut.writeInt(scores[i]);
                dataOut.writeUTF(names[i]);
            }
            dataOut.writeUTF(playerName);
            byte[] bytes = byteOut.toByteArray();
            dataOut.close();
            // An empty store gets its first record (ID 1) added; after that, the same record is
            // overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the new rank, or -1 when the score does not beat the last entry; a tie with the
     * tenth score does not qualify.
     */
    static int insertScore(int score) {
        if (score <= scores[MAX_ENTRIES - 1]) {
            return -1;
        }
        enterName();
        int pos = 0;
        // The new score goes after any entries equal to it: with 100, 80, 80, 60 at the top, a
        // score of 80 gets pos 3.
        while (pos < MAX_ENTRIES && score <= scores[pos]) {
            pos++;
        }
        // Moves entries pos..8 down one slot, which drops the old tenth entry.
        for (int i = MAX_ENTRIES - 2; i >= pos; i--) {
            scores[i + 1] = scores[i];
            names[i + 1] = names[i];
        }
        scores[pos] = score;
        names[pos] = playerName;
        save();
        return pos;
    }

    public static void onCommand(Command command, Displayable displayable) {
        if (command == okCommand) {
            playerName = ((TextBox) displayable).getString();
            // A space is appended so a real player's name never equals the placeholder.
            if (playerName.equals(EMPTY_NAME)) {
                playerName = playerName + " ";
            }
            entryDone = true;
            Display.getDisplay(Game.midlet).setCurrent(Game.canvas);
        }
    }

    public static void enterName() {
        Game.pendingKey = -1;
        entryDone = false;
        final Displayable displayable = new TextBox(Game.enterNameLabel,
                playerName, 8, TextField.ANY);
        // The OK command is created once and reused by every later name box.
        if (okCommand == null) {
            okCommand = new Command(Game.okLabel, Command.OK, 1);
        }
        displayable.addCommand(okCommand);
        displayable.setCommandListener(new CommandListener() {
            public void commandAction(Command command,
                    Displayable displayable) {
                HighScores.onCommand(command, displayable);
            }
        });
        Display.getDisplay(Game.midlet).setCurrent(displayable);
        // Blocks the calling thread until onCommand sets entryDone.
        while (!entryDone) {
        }
        // Clears any key that was recorded while the name box was on screen.
        Game.pendingKey = -1;
    }
}
