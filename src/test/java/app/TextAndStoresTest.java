/*
 * Tests greedy text wrapping and the record stores behind settings, difficulty and scores. The
 * game is started once before all tests, so the stores exist with their defaults. The store test
 * saves a value, changes the field, loads, and checks that the saved value came back. The last
 * test writes a bad NMTYPE1 record and checks that loading resets it.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextAndStoresTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * Width of the text in font 101, obtained through Game.call.
     */
    static int measure(String text) {
        return (Integer) Game.call(TextRenderer.class, "measureWidth", text, 101);
    }

    @Test
    public void wrapFillsLinesGreedilyAndCutsAWordWiderThanTheLine() {
        assertEquals(15, TextRenderer.getMetric(101));
        // The line width is exactly the width of the first two words, so they share one line and
        // the third word moves to the next.
        assertArrayEquals(new String[] {"один два", "три"}, TextRenderer.wrapText("один два три", measure("один два"), 101));
        assertArrayEquals(new String[] {"один"}, TextRenderer.wrapText("один", 100, 101));
        String word = "жжжжжжжжжжжжжжжжжжжжжжжжжжжжжж";
        assertArrayEquals(new String[] {word.substring(0, 20), word.substring(20)}, TextRenderer.wrapText(word, 120, 101));
        assertArrayEquals(new String[] {"да", word.substring(0, 20), word.substring(20)}, TextRenderer.wrapText("да " + word, 120, 101));
        String wide = "Достопримечательность";
        assertTrue(measure(wide) > 150 && wide.length() < 150 / 6);
        // This word is shorter than 150 / 6 characters, so it stays whole even though its measured
        // width exceeds the line.
        assertEquals(wide, TextRenderer.wrapText(wide, 150, 101)[0]);
        assertEquals(wide, TextRenderer.wrapText("Смотри: " + wide, 150, 101)[1]);
    }

    @Test
    public void settingsProgressAndRecordsAreWrittenAndReadBack() {
        // Each block sets a value, saves, overwrites the field, then loads, so the assert passes
        // only if the load read the store.
        MainCanvas.soundOn = false;
        Game.call(MainCanvas.class, "saveSettings");
        MainCanvas.soundOn = true;
        Game.call(MainCanvas.class, "loadSettings");
        assertFalse(MainCanvas.soundOn);

        MainCanvas.hardMode = true;
        MainCanvas.levelCount = 7;
        MainCanvas.saveDifficulty();
        MainCanvas.hardMode = false;
        MainCanvas.levelCount = 1;
        Game.call(MainCanvas.class, "loadDifficulty");
        assertTrue(MainCanvas.hardMode);
        assertEquals(7, MainCanvas.levelCount);

        MainCanvas.scores = new int[] {6, 5, 4, 3, 2, 1};
        MainCanvas.saveScores();
        MainCanvas.scores = new int[6];
        Game.call(MainCanvas.class, "loadScores");
        assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, MainCanvas.scores);
    }

    @Test
    public void anUnreadableRecordIsResetToTheDefaults() throws Exception {
        RecordStore.deleteRecordStore("NMTYPE1");
        RecordStore store = RecordStore.openRecordStore("NMTYPE1", true);
        // The test treats a one-byte record as unreadable, so loading must fall back to level 1
        // and normal mode and rewrite the five default bytes.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        MainCanvas.levelCount = 5;
        Game.call(MainCanvas.class, "loadDifficulty");
        assertEquals(1, MainCanvas.levelCount);
        assertFalse(MainCanvas.hardMode);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, Game.record("NMTYPE1"));
    }
}
