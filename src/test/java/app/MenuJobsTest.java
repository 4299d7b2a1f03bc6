/*
 * Checks the main-menu jobs through real key presses. Each test starts at the main menu, picks an
 * entry with Game.choose, and reads menuState, MainCanvas fields, the record stores and
 * Manager.playing.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.media.Manager;

import org.junit.Before;
import org.junit.Test;

/** Main-menu jobs: navigation, records, help, authors and the sound toggle. */
public class MenuJobsTest {
    @Before
    public void start() {
        Game.start();
    }

    private static int menuState() {
        return (Integer) Game.get(MainCanvas.class, "menuState");
    }

    @Test
    public void upAndDownMoveTheCursorAndWrapAround() {
        assertEquals("Играть в Передрягу", Game.selected());
        // UP from the first entry wraps to the last, and two DOWN presses from there wrap to the
        // second entry.
        Game.press(Game.UP);
        assertEquals("Выход", Game.selected());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("Приключение на поле", Game.selected());
        Game.press(Game.UP);
        Game.choose("Помощь");
        assertEquals(7, menuState());
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.inMainMenu());
    }

    @Test
    public void recordsShowTheSavedScoresAndFireGoesBack() {
        MainCanvas.scores = new int[] {90, 40, 12, 0, 0, 0};
        // The scores are saved and then blanked in memory, so the 90, 40, 12 seen afterwards must
        // come back from the store.
        MainCanvas.saveScores();
        MainCanvas.scores = new int[6];
        Game.choose("Рекорды");
        assertEquals(9, menuState());
        assertArrayEquals(new int[] {90, 40, 12, 0, 0, 0}, MainCanvas.scores);
        Game.press(Game.FIRE);
        assertTrue(Game.inMainMenu());
    }

    @Test
    public void helpPagesThroughItsTwoPagesAndGoesBack() {
        Game.choose("Помощь");
        assertEquals(7, menuState());
        Game.press(Game.FIRE);
        assertEquals(8, menuState());
        Game.press(Game.FIRE);
        assertTrue(Game.inMainMenu());
    }

    @Test
    public void authorsPagesThroughTheFourPagesOfInfo() {
        assertSame(Midlet.STR_MAS_MENU_INFO, Midlet.Info);
        Game.choose("Авторы");
        // The four info pages are menu states 3 to 6, each left with FIRE.
        for (int page = 3; page <= 6; page++) {
            assertEquals(page, menuState());
            Game.press(Game.FIRE);
        }
        assertTrue(Game.inMainMenu());
    }

    @Test
    public void soundToggleFlipsTheLabelStopsAndRestartsMusicAndIsSaved() throws Exception {
        // Toggling changes the label in both menus, stops the music and saves one byte, 0 for off.
        Game.choose("Звук включен");
        assertEquals("Звук выключен", Midlet.MenuMain[2]);
        assertEquals("Звук выключен", Midlet.GameMenu[1]);
        assertNull(Manager.playing);
        assertArrayEquals(new byte[] {0}, Game.record("NMSETTINGS"));
        // The next start reads the choice back.
        MainCanvas.soundOn = true;
        Game.call(MainCanvas.class, "loadSettings");
        assertFalse(MainCanvas.soundOn);

        // The cursor still rests on the sound entry, so FIRE toggles the sound back on.
        Game.press(Game.FIRE);
        assertEquals("Звук включен", Midlet.MenuMain[2]);
        assertEquals("/midi/m.mid", Manager.playing);
        assertArrayEquals(new byte[] {1}, Game.record("NMSETTINGS"));
    }
}
