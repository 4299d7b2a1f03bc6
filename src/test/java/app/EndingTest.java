/*
 * Plays the tenth level to its win and drives the menu that follows. The win turns on hardMode and
 * saves it, one menu entry opens the ending, and key 5 returns to the main menu.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningTheTenthLevelOpensTheEndingMenuAndSavesHardMode() throws Exception {
        Game.start();
        MainCanvas.levelCount = 10;
        GameScreen screen = LevelGameTest.openLevel(10);
        Midlet.main.keyPressed(Game.LEFT);
        Game.waitFor(() -> Game.state() == 2, 5000);
        Midlet.main.keyReleased(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(4, Game.state());
        assertTrue(MainCanvas.hardMode);
        // The first byte follows hardMode (LevelGameTest sees 0 there) and the last byte holds the
        // level count, here 10.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 10}, Game.record("NMTYPE1"));

        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Three DOWN presses end at index 2 and UP gives 1, so this menu does not wrap past its
        // end.
        assertEquals(2, Game.get(screen, "menuIndex"));
        Game.press(Game.UP);
        assertEquals(1, Game.get(screen, "menuIndex"));
        Game.press(Game.FIRE);
        assertEquals(5, Game.state());
        assertNotNull(Game.get(screen, "endingImage"));
        assertTrue(((String[]) Game.get(screen, "endingLines")).length > 1);
        Game.press(53);
        Game.waitFor(Game::inMainMenu, 2000);
    }
}
