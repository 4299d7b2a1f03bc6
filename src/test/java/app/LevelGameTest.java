/*
 * Plays the level game through the running MIDlet. Each test starts from the main menu, opens a
 * level with openLevel, drives the hero with held keys and reads the screen's private fields.
 * Together they cover walking, the camera, winning, losing and both kinds of pause. leaveToMenu
 * returns to the main menu so that the next test's start finds it.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Rectangle;

/** The level game: playing, winning, losing, the in-game pause and the host's pause. */
public class LevelGameTest {
    @Before
    public void start() {
        Game.start();
    }

    /** Opens level n (1-based) from the list and clicks through its opening dialogs. */
    static GameScreen openLevel(int n) {
        Game.choose("Играть в Передрягу");
        Game.choose("Уровень " + n);
        GameScreen screen = (GameScreen) MainCanvas.screen;
        Game.waitFor(() -> Game.state() == 1, 10000);
        // FIRE then key 5 click through the opening dialogs, leaving the objective's own dialog
        // open.
        Game.press(Game.FIRE);
        Game.press(53);
        assertFalse("the opening dialogs are done", (Boolean) Game.get(screen, "hasDialogs"));
        assertNotNull("the objective's dialog shows", Game.get(screen, "dialogs"));
        return screen;
    }

    static void leaveToMenu() {
        // The pound key opens the in-game menu, as pauseMenuResumesShowsHelpAndExits checks.
        Game.press(Game.POUND);
        Game.choose("Выход");
        Game.waitFor(Game::inMainMenu, 2000);
        assertNull(MainCanvas.screen);
    }

    @Test
    public void levelListOffersUnlockedLevelsAndBack() {
        Game.choose("Играть в Передрягу");
        // With one level unlocked, the list holds just that level and the back entry.
        assertArrayEquals(new String[] {"Уровень 1", "Назад"}, (String[]) Game.get(MainCanvas.class, "menuItems"));
        Game.choose("Назад");
        assertTrue(Game.inMainMenu());
    }

    @Test
    public void heroWalksTheCameraFollowsAndReachingTheZoneWinsAndUnlocksTheNextLevel() throws Exception {
        GameScreen screen = openLevel(1);
        assertNotNull(screen.targetMarker);
        assertTrue("an off-screen enemy shows as a dot", ((int[]) Game.get(screen, "enemyArrows"))[0] != -1);
        Rectangle area = (Rectangle) Game.get(screen, "playArea");
        Trigger pickup = (Trigger) ((Object[]) Game.get(screen, "activeObjects"))[0];
        // Only the top-left corner is checked against the play area.
        assertTrue(pickup.getPosition().getX() >= area.getX() && pickup.getPosition().getY() >= area.getY());

        // hero and camera are read again after the moves, so the test relies on them being the
        // live rectangles.
        Rectangle hero = screen.getHero().getPosition();
        Rectangle camera = (Rectangle) Game.get(screen, "camera");
        int x = hero.getX(), y = hero.getY(), cameraY = camera.getY();
        // UP held under a timed LEFT moves the hero up and to the left, and the camera follows
        // upward.
        Midlet.main.keyPressed(Game.UP);
        Game.hold(Game.LEFT, 300);
        Midlet.main.keyReleased(Game.UP);
        assertTrue(hero.getX() < x && hero.getY() < y);
        assertTrue(camera.getY() < cameraY);

        // Number keys 8 and 6 are held the same way before RIGHT walks the hero into the zone;
        // only reaching state 2 is checked.
        Midlet.main.keyPressed(56);
        Game.hold(54, 300);
        Midlet.main.keyReleased(56);
        Midlet.main.keyPressed(Game.RIGHT);
        Game.waitFor(() -> Game.state() == 2, 5000);
        Midlet.main.keyReleased(Game.RIGHT);
        assertEquals(2, MainCanvas.levelCount);
        // The win is saved in NMTYPE1, whose last byte is the new level count, 2.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2}, Game.record("NMTYPE1"));

        Game.press(Game.FIRE);
        // FIRE after the win loads the next level, index 1, back in state 1.
        Game.waitFor(() -> Game.state() == 1 && (Integer) Game.get(screen, "levelIndex") == 1, 10000);
        leaveToMenu();
        Game.choose("Играть в Передрягу");
        assertArrayEquals(new String[] {"Уровень 1", "Уровень 2", "Назад"}, (String[]) Game.get(MainCanvas.class, "menuItems"));
        Game.choose("Назад");
    }

    @Test
    public void anEnemyCatchingTheHeroLosesAndFiveRestarts() {
        GameScreen screen = openLevel(1);
        Rectangle hero = screen.getHero().getPosition();
        int x = hero.getX(), y = hero.getY();
        Midlet.main.keyPressed(50);
        // Number key 2 is held until state 3, the loss. Key 5 then restarts the level with the
        // hero back at his start.
        Game.waitFor(() -> Game.state() == 3, 8000);
        Midlet.main.keyReleased(50);
        Game.press(53);
        assertEquals(1, Game.state());
        assertEquals(x, hero.getX());
        assertEquals(y, hero.getY());
        leaveToMenu();
    }

    @Test
    public void pauseMenuResumesShowsHelpAndExits() {
        GameScreen screen = openLevel(1);
        Game.press(Game.POUND);
        assertTrue(Screen.paused);
        assertSame(Midlet.GameMenu, Game.get(MainCanvas.class, "menuItems"));
        Game.choose("Помощь");
        // Two FIRE presses page through help's two pages and return to the game menu, not the main
        // one.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertSame(Midlet.GameMenu, Game.get(MainCanvas.class, "menuItems"));
        Game.choose("Продолжить");
        assertFalse(Screen.paused);
        int x = screen.getHero().getPosition().getX();
        Game.hold(Game.RIGHT, 200);
        assertTrue(screen.getHero().getPosition().getX() > x);
        Game.press(Game.SOFT_LEFT);
        Game.choose("Выход");
        Game.waitFor(Game::inMainMenu, 2000);
    }

    @Test
    public void hostPauseShowsTheGameMenuAndThePlayerResumes() {
        openLevel(1);
        // The test calls pauseApp and startApp as the host would. After startApp the game stays
        // paused in its menu until the player picks the entry.
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        Game.sleep(200);
        assertTrue(Screen.paused);
        try {
            MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Game.sleep(300);
        assertFalse("the canvas shows again", (Boolean) Game.get(MainCanvas.class, "hidden"));
        assertSame(Midlet.GameMenu, Game.get(MainCanvas.class, "menuItems"));
        Game.choose("Продолжить");
        assertFalse(Screen.paused);
        assertEquals(1, Game.state());
        leaveToMenu();
    }
}
