/*
 * Tests the level game's rules directly on one GameScreen for level 1, built once and shared by
 * every test, with no game loop running. arena swaps in a small play area with one obstacle, and
 * trigger and ball build objects from the screen's sprite pool. move places the hero and returns
 * the result code of moveWithCollisions.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FrameTable;
import unnamed.Rectangle;

/** The rules the level game rests on, on level 1 as the game loads it. */
public class LevelRulesTest {
    static GameScreen screen;
    static Hero hero;

    @BeforeClass
    public static void load() {
        Game.start();
        // Level index 0 is level 1, and one update runs before the hero is read.
        screen = new GameScreen(Midlet.main, 0, true);
        screen.update();
        hero = screen.getHero();
    }

    static Trigger trigger(int kind, int x, int y) {
        FrameTable[] pool = (FrameTable[]) Game.get(screen, "spritePool");
        Trigger trigger = new Trigger(pool[GameScreen.SPRITE_OBJECT_4], (byte) kind, 20, 20, 0, 0, false);
        trigger.setCell(x, y);
        return trigger;
    }

    static Ball ball(boolean controlled) {
        FrameTable[] pool = (FrameTable[]) Game.get(screen, "spritePool");
        return new Ball(pool[0], 10, 10, 20, 0, 0, controlled);
    }

    /** A 100x100 play area with one 31x14 obstacle at (50, 50). */
    static void arena() {
        Game.set(screen, "playArea", new Rectangle(0, 0, 100, 100));
        // createObject is private, so it is reached by reflection; 5 gives the 31x14 obstacle.
        Trigger obstacle = (Trigger) Game.call(screen, "createObject", 5);
        obstacle.setCell(50, 50);
        Game.set(screen, "obstacles", new Trigger[] {obstacle});
        // An empty active-object table of 15 slots, so addObject and the objectives start from
        // slot 0.
        Game.set(screen, "activeObjects", new Trigger[15]);
    }

    int move(int x, int y, int dx, int dy) {
        hero.setCell(x, y);
        return screen.moveWithCollisions(hero, dx, dy);
    }

    @Test
    public void movesAreClampedToThePlayAreaAndStoppedByObstacles() {
        arena();
        // Code 64 comes with each move that changes the position, and 2 marks a stop on x at the
        // area's edge, here x 0. Code 1 does the same for y.
        assertEquals(2 | 64, move(5, 20, -10, 0));
        assertEquals(0, hero.getPosition().getX());
        assertEquals(1 | 64, move(20, 5, 0, -10));
        assertEquals(0, hero.getPosition().getY());
        assertEquals("y overwrites x", 1 | 64, move(95, 95, 10, 10));
        // Stopped by the obstacle at x 50: the hero, 10 wide, goes from 30 to 40 instead of 45.
        assertEquals(4 | 64, move(30, 52, 15, 0));
        assertEquals(40, hero.getPosition().getX());
        // From y 35 by 10 the hero stops at 43, touching the obstacle's top at 50.
        assertEquals(3 | 64, move(55, 35, 0, 10));
        assertEquals(43, hero.getPosition().getY());
        // A hero already touching gets the obstacle code but no 64, and a zero move gives 0.
        assertEquals("already touching: no move", 4, move(40, 52, 5, 0));
        assertEquals(0, move(40, 52, 0, 0));
    }

    @Test
    public void aDiagonalBlockedOnYSlidesAShorterStepOnX() {
        arena();
        // The obstacle cuts y from 10 to 8, and x then moves 1 instead of 4.
        assertEquals(3 | 64, move(55, 35, 4, 10));
        assertEquals(56, hero.getPosition().getX());
        assertEquals(43, hero.getPosition().getY());
    }

    @Test
    public void pickupsSpawnInsideThePlayArea() {
        int[] random = Midlet.MasRnd;
        // With every random number zero, the pickup lands on the play area's top-left corner.
        Midlet.MasRnd = new int[Midlet.RND_NUMBER_COUNT];
        try {
            GameScreen level = new GameScreen(Midlet.main, 0, true);
            level.update();
            Game.set(level, "hasDialogs", false);
            Game.set(level, "dialogs", null);
            level.update();
            Trigger pickup = ((Trigger[]) Game.get(level, "activeObjects"))[0];
            Rectangle area = (Rectangle) Game.get(level, "playArea");
            assertEquals(area.getX(), pickup.getPosition().getX());
            assertEquals(area.getY(), pickup.getPosition().getY());
        } finally {
            Midlet.MasRnd = random;
            // Actor.game is pointed back at the shared screen so that later tests act on it.
            Actor.game = screen;
        }
    }

    @Test
    public void objectivesSurviveReachFinishAndInOrder() {
        arena();
        Popup dialog = new Popup("Тест", null, 1000, false);
        Objective survive = new Objective(1000, dialog);
        survive.enter(screen);
        // Two ticks come each 600 ms after stateStartTime: the first is short of 1000 and the
        // second succeeds, so the time adds up across ticks. reset then restores index to 1000.
        Game.set(screen, "stateStartTime", System.currentTimeMillis() - 600);
        assertFalse(survive.tick(screen));
        Game.set(screen, "stateStartTime", System.currentTimeMillis() - 600);
        assertTrue(survive.tick(screen));
        survive.reset();
        assertEquals(1000, Game.get(survive, "index"));

        hero.setCell(10, 10);
        // The zone starts at x 50. The hero at (10, 10) is outside it, and at (45, 10) he reaches
        // in and the marker is cleared.
        Objective reach = new Objective(new Rectangle(50, 0, 20, 20), dialog);
        reach.enter(screen);
        assertSame(Game.get(reach, "zone"), screen.targetMarker);
        assertFalse(reach.tick(screen));
        hero.setCell(45, 10);
        assertTrue(reach.tick(screen));
        assertNull(screen.targetMarker);

        Trigger[] items = {trigger(4, 0, 0), trigger(4, 30, 0)};
        // Kind 2 needs every item collected and shows progress as a label such as 1/2; reset
        // clears the items' completion.
        Objective finish = new Objective((byte) 2, items, dialog);
        finish.enter(screen);
        items[0].collide(hero);
        assertFalse(finish.tick(screen));
        assertEquals("1/2", Game.get(finish, "label"));
        items[1].collide(hero);
        assertTrue(finish.tick(screen));
        finish.reset();
        assertFalse(items[0].isComplete());

        arena();
        Trigger[] marks = {trigger(5, 0, 0), trigger(5, 30, 0)};
        // Kind 3 puts only the current mark among the active objects, and adds the next one after
        // the current one is hit.
        Objective inOrder = new Objective((byte) 3, marks, dialog);
        inOrder.enter(screen);
        Trigger[] active = (Trigger[]) Game.get(screen, "activeObjects");
        assertSame(marks[0], active[0]);
        assertNull("only the current mark is out", active[1]);
        marks[0].collide(hero);
        assertFalse(inOrder.tick(screen));
        assertSame(marks[1], active[1]);
        marks[1].collide(hero);
        assertTrue(inOrder.tick(screen));
        inOrder.reset();
        assertFalse(marks[0].isTriggered());
        assertEquals(0, Game.get(inOrder, "index"));
    }

    @Test
    public void triggersActByKind() {
        arena();
        Hero fresh = new Hero((FrameTable) ((FrameTable[]) Game.get(screen, "spritePool"))[6], 10, 7, -9, -46);
        Trigger shield = trigger(1, 0, 0);
        // Kind 1 returns 0 and leaves the hero inactive, and kind 2 raises the step to 15. Kind 4
        // returns 2 once and then 0, and kind 5 returns 1 without being a pickup.
        assertEquals(0, shield.collide(fresh));
        assertFalse(fresh.isActive());
        assertTrue(shield.isTriggered() && shield.isPickup());
        Trigger speed = trigger(2, 0, 0);
        speed.collide(fresh);
        assertEquals(15, fresh.getStep());
        Trigger item = trigger(4, 0, 0);
        assertEquals(2, item.collide(fresh));
        assertTrue(item.isComplete());
        assertEquals("a finished item does nothing more", 0, item.collide(fresh));
        Trigger mark = trigger(5, 0, 0);
        assertEquals(1, mark.collide(fresh));
        assertTrue(mark.isTriggered() && !mark.isPickup());
        Trigger trap = trigger(3, 30, 30);
        trap.collide(fresh);
        assertFalse(trap.isComplete());

        screen.addObject(trap);
        Ball controlled = ball(true);
        controlled.state = 2;
        // Only an uncontrolled ball in state 2 springs the trap. The ball moves to the trap's x
        // and goes to state 3, and the trap leaves slot 0 of the active objects to become the last
        // obstacle.
        trap.collide(controlled);
        Ball idle = ball(false);
        trap.collide(idle);
        assertFalse(trap.isComplete());
        Ball chasing = ball(false);
        chasing.state = 2;
        trap.collide(chasing);
        assertTrue(trap.isComplete());
        assertEquals(3, chasing.state);
        assertEquals(30, chasing.getPosition().getX());
        assertNull(((Trigger[]) Game.get(screen, "activeObjects"))[0]);
        Trigger[] obstacles = (Trigger[]) Game.get(screen, "obstacles");
        assertSame(trap, obstacles[obstacles.length - 1]);
    }

    @Test
    public void ballsChaseAHeroWithinReachAndSlowWithDifficulty() {
        Game.set(screen, "playArea", new Rectangle(0, 0, 1000, 1000));
        Game.set(screen, "obstacles", new Trigger[0]);
        Hero target = screen.getHero();
        target.setCell(300, 340);
        Ball near = ball(false);
        near.setCell(300, 300);
        // The hero is 40 below this ball, within reach, so it switches to state 2 and moves down;
        // the ball 240 away stays in state 0.
        near.update(1100);
        assertEquals(2, near.state);
        assertTrue(near.getPosition().getY() > 300);
        Ball far = ball(false);
        far.setCell(300, 100);
        far.update(1100);
        assertEquals(0, far.state);
        Ball onTop = ball(false);
        onTop.setCell(target.getPath().getX() - 5, target.getPath().getY() - 5);
        onTop.update(1100);
        assertEquals("a ball on the hero's centre stays in the chase", 2, onTop.state);

        Ball slowed = ball(false);
        slowed.applyDifficulty(2);
        // A ball built with 20 has speed 18 at difficulty 2 and 0 at difficulty 20.
        assertEquals(18, Game.get(slowed, "currentSpeed"));
        slowed.applyDifficulty(20);
        assertEquals(0, Game.get(slowed, "currentSpeed"));
    }

    @Test
    public void heroEffectsRunOutAndTheDiagonalStepIsShorter() {
        Hero fresh = new Hero((FrameTable) ((FrameTable[]) Game.get(screen, "spritePool"))[6], 10, 7, -9, -46);
        // A step of 12 gives a diagonal step of 8, and the boosted step of 15 gives 10.
        assertEquals(8, fresh.getDiagonalStep());
        fresh.activateEffect(0);
        fresh.activateEffect(0);
        assertEquals("no stacking", 15, fresh.getStep());
        assertEquals(10, fresh.getDiagonalStep());
        // Effect 1 keeps the hero inactive for 3000 ms: 2999 is not enough and one more makes him
        // active. After another 3000 the step is back to 12.
        fresh.activateEffect(1);
        fresh.update(2999);
        assertFalse(fresh.isActive());
        fresh.update(1);
        assertTrue(fresh.isActive());
        fresh.update(3000);
        assertEquals(12, fresh.getStep());
    }
}
