/*
 * Checks the rules under the screens in the same running MIDlet: box overlap, insertion into the
 * ten-row score table, translation lookups and the wrapping of help text. The score test runs
 * insertScore on a second thread, since it waits for the name entry that the test thread answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: collisions, the score table, texts and their wrapping. */
public class GameRulesTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void collidersOverlapOnlyWhenTheyShareAPixel() {
        Collider box = new Collider(10, 10, 20, 20);
        // Edges at right and bottom lie outside: a box starting at 19 shares pixel 19, one
        // starting at 20 fails 20 < 20.
        assertTrue(Collider.overlaps(box, new Collider(19, 19, 30, 30)));
        assertTrue(Collider.overlaps(box, new Collider(12, 12, 14, 14)));
        assertFalse(Collider.overlaps(box, new Collider(20, 10, 30, 20)));
        assertFalse(Collider.overlaps(box, new Collider(10, 20, 20, 30)));
        // This box ends at 10, the other's left edge, so they do not overlap with the arguments
        // either way round.
        assertFalse(Collider.overlaps(new Collider(0, 0, 10, 10), box));
    }

    @Test
    public void insertScoreKeepsOrderPutsTiesBehindAndDropsTheLastRow() throws Exception {
        toMainMenu();
        int[] scores = { 1000, 900, 900, 700, 600, 500, 400, 300, 200, 100 };
        for (int i = 0; i < 10; i++) {
            HighScores.scores[i] = scores[i];
            HighScores.names[i] = "row" + i;
        }
        // 100 ties the last row and ties go behind, so it would land at row 10, off the table, and
        // -1 comes back without any name entry.
        assertEquals(-1, HighScores.insertScore(100));
        // insertScore waits for the name entry, so it runs on its own thread while this one
        // answers the TextBox.
        FutureTask<Integer> insert = new FutureTask<>(() -> HighScores.insertScore(900));
        new Thread(insert).start();
        answerName(HighScores.EMPTY_NAME);
        // 900 ties rows 1 and 2 and goes behind them at row 3; row3 moves to 4 and row9 drops off,
        // leaving row8 last.
        assertEquals(3, (int) insert.get());
        assertEquals("zQ ", HighScores.names[3]);
        assertEquals("row2", HighScores.names[2]);
        assertEquals("row3", HighScores.names[4]);
        assertEquals("row8", HighScores.names[9]);
    }

    @Test
    public void translationsSkipTheCharacterAfterTheColon() {
        Translations translations = new Translations();
        assertEquals("brave aeronaut!", translations.translate("brave_aeronaut"));
        assertEquals("16777215", translations.translate("ProvColor"));
        assertNull(translations.translate("Uploading"));
        // translate gives null for a missing key, while localize falls back to the key itself.
        assertEquals("Uploading", Game.localize("Uploading"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndDrawsSpriteLines() {
        toMainMenu();
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen";
        // Two copies of the word list force a wrap, and each line after a newline is kept as its
        // own entry.
        Game.helpText = words + " " + words + "\n%fuel\n%nothing\nend\n";
        Game.wrapText();
        StringBuilder text = new StringBuilder();
        int i = 0;
        // Collects lines up to the first sprite object or the literal %nothing line.
        for (; Game.textLines[i] instanceof String && !"%nothing".equals(Game.textLines[i]); i++) {
            text.append(Game.textLines[i]).append(' ');
        }
        assertTrue(i > 1);
        // Joining the wrapped lines with spaces gives back the words unchanged, so breaks fall
        // only at spaces.
        assertEquals(words + " " + words + " ", text.toString());
        assertSame(EnergyPickup.boostSprite, Game.textLines[i]);
        assertEquals("%nothing", Game.textLines[i + 1]);
        assertEquals("end", Game.textLines[i + 2]);
        assertEquals(i + 3, Game.textLineCount);
    }
}
