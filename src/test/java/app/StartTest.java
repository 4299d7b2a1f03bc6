/*
 * Starts the game once and checks its first-run state: the main menu entries, the default bytes in
 * the NMSETTINGS, NMTYPE1 and NMTYPE2 records, a level count of 1, and that the menu track is the
 * one playing.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.media.Manager;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenuWritesDefaultsAndPlaysMenuMusic() throws Exception {
        Game.start();
        assertArrayEquals(new String[] {"Играть в Передрягу", "Приключение на поле", "Звук включен", "Помощь", "Рекорды", "Авторы", "Выход"}, Midlet.MenuMain);
        assertArrayEquals(new byte[] {1}, Game.record("NMSETTINGS"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, Game.record("NMTYPE1"));
        assertArrayEquals(new byte[24], Game.record("NMTYPE2"));
        assertEquals(1, MainCanvas.levelCount);
        // Manager.playing names a track only by matching the player's bytes against the /midi
        // resources, so this checks for the menu music, not just any sound.
        assertEquals("/midi/m.mid", Manager.playing);
    }
}
