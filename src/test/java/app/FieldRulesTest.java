/*
 * Checks the field game's rules on a fresh GameScreen2 per test, with no game loop running. key
 * sets MainCanvas.keyAction around one handleInput call, nextRound forces the round-start state
 * and runs one update, and block places a block with a chosen kind and frame count. Each test
 * reads the outcome from state, the grid and the tower.
 */
package app;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The field game's rules, with the screen driven frame by frame. */
public class FieldRulesTest {
    /**
     * Bit values of MainCanvas.keyAction, unlike the key codes in Game.
     */
    static final int UP = 1, RIGHT = 2, DOWN = 4, LEFT = 8, FIRE = 64;
    GameScreen2 game;
    Cell[][] grid;
    Tower tower;

    @BeforeClass
    public static void start() {
        Game.start();
    }

    /** A loaded field with the tower at (0, 0), no blocks, ready to aim. */
    @Before
    public void emptyField() {
        game = new GameScreen2(Midlet.main);
        game.update();
        grid = FieldGameTest.grid(game);
        tower = (Tower) Game.get(game, "player");
        for (Cell[] row : grid) {
            for (Cell cell : row) {
                if (cell.child != tower) {
                    cell.child = null;
                }
            }
        }
        nextRound();
    }

    void nextRound() {
        // State 5 with nothing pending makes the next update start a round. That round leads to
        // aiming (state 2), or to the game's end (state 6) once 29 cells are full.
        Game.set(GameScreen2.class, "state", 5);
        Game.set(game, "pending", 0);
        game.update();
    }

    int state() {
        return (Integer) Game.get(GameScreen2.class, "state");
    }

    Projectile block(int row, int col, int kind, int count) {
        Projectile block = new Projectile(row, col, kind, false);
        // frameCount is the block's life in checks: 5 expires after five checkExpired calls and 0
        // is already expired. It also sets the points, 15 * count / 10.
        Game.set(block, "frameCount", count);
        block.pixel[0] = grid[row][col].pixel[0];
        block.pixel[1] = grid[row][col].pixel[1];
        grid[row][col].attach(block);
        return block;
    }

    void key(int action) {
        MainCanvas.keyAction = action;
        game.handleInput();
        // Cleared at once so that no later update reads the action again.
        MainCanvas.keyAction = 0;
    }

    void fireAndMove() {
        key(FIRE);
        assertEquals(3, state());
        // Frames are stepped by hand while the move runs (state 3), with 200 as a bound.
        for (int i = 0; i < 200 && state() == 3; i++) {
            game.update();
        }
        assertEquals(4, state());
    }

    int marked() {
        int count = 0;
        for (Cell[] row : grid) {
            for (Cell cell : row) {
                count += cell.highlighted ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aimMarksUpToTheBudgetInALineAndReversingUndoes() {
        assertEquals(2, state());
        for (int i = 0; i < 4; i++) {
            // From (0, 0) the budget of three marks (0, 1) to (0, 3), and the fourth press adds
            // nothing.
            key(RIGHT);
        }
        assertEquals(3, marked());
        assertTrue(grid[0][3].highlighted && !grid[0][4].highlighted);
        key(LEFT);
        assertEquals(2, marked());
        assertFalse(grid[0][3].highlighted);
        key(DOWN);
        assertEquals("turning drops the line", 1, marked());
        assertTrue(grid[1][0].highlighted);

        emptyField();
        block(0, 1, 0, 0);
        key(RIGHT);
        assertEquals("an expired block stands in the way", 0, marked());
        // Action 131072 marks (1, 1), the diagonal down and right.
        key(131072);
        assertTrue(grid[1][1].highlighted);

        emptyField();
        key(262144);
        key(262144);
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        assertEquals("a key with no direction adds no marks", 3, marked());

        emptyField();
        tower.extraSteps = 2;
        nextRound();
        // The budget of three plus the two extra steps marks column 0 from row 1 to row 5.
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        assertEquals("the bonus adds two marks", 5, marked());
    }

    @Test
    public void theTowerCollectsLiveBlocksForPoints() {
        block(0, 1, 0, 5);
        key(RIGHT);
        fireAndMove();
        assertEquals("15 * 5 / 10", 7, game.score);
        assertSame(tower, grid[0][1].child);
        assertNull(grid[0][0].child);
        assertEquals(1, tower.cell[1]);

        emptyField();
        block(0, 1, 1, 8);
        block(3, 1, 0, 5);
        block(0, 4, 0, 5);
        block(2, 2, 0, 5);
        key(RIGHT);
        fireAndMove();
        // Only the kind 1 block scores, 15 * 8 / 10 = 12; the blocks the blast clears add nothing.
        assertEquals(12, game.score);
        assertNull("the cross blast clears the column", grid[3][1].child);
        assertNull("and the row", grid[0][4].child);
        assertNotNull(grid[2][2].child);

        emptyField();
        block(1, 1, 2, 8);
        key(131072);
        fireAndMove();
        assertEquals(12, game.score);
        assertEquals(2, tower.extraSteps);
        assertEquals(5, tower.timer);
        for (int i = 0; i < 5; i++) {
            tower.checkExpired();
        }
        assertEquals("the longer aim runs out", 0, tower.extraSteps);
    }

    @Test
    public void blocksExpireAndVanishAtMinusTwoLessRoundsOverSeven() {
        Projectile block = block(2, 2, 0, 5);
        // With count 5, five checks bring the block to expired (status 3). It stays at -1 and goes
        // at -2.
        for (int i = 0; i < 5; i++) {
            grid[2][2].checkExpired();
        }
        assertEquals("expired", 3, block.getStatus(0));
        grid[2][2].checkExpired();
        assertNotNull(grid[2][2].child);
        grid[2][2].checkExpired();
        assertNull("gone at -2", grid[2][2].child);

        game.rounds = 14;
        block(2, 2, 0, 5);
        // With 14 rounds the end moves two further, to -4: eight checks reach -3 and the ninth
        // removes the block.
        for (int i = 0; i < 8; i++) {
            grid[2][2].checkExpired();
        }
        assertNotNull(grid[2][2].child);
        grid[2][2].checkExpired();
        assertNull("gone at -4", grid[2][2].child);
    }

    @Test
    public void twentyNineFullCellsEndTheGameAndTheScoreRanksBelowATie() throws Exception {
        // i from 1 to 27 fills (0, 1) to (4, 3), and these 27 blocks with the tower make 28 full
        // cells.
        for (int i = 1; i < 28; i++) {
            block(i / 6, i % 6, 0, 5);
        }
        nextRound();
        assertEquals("28 full cells play on", 2, state());
        block(4, 4, 0, 5);
        // A new score equal to stored ones goes after them, so 30 enters fourth and pushes out the
        // last 0.
        MainCanvas.scores = new int[] {50, 30, 30, 10, 0, 0};
        game.score = 30;
        nextRound();
        assertEquals(6, state());
        assertArrayEquals(new int[] {50, 30, 30, 30, 10, 0}, MainCanvas.scores);
        ByteBuffer saved = ByteBuffer.wrap(Game.record("NMTYPE2"));
        assertEquals(50, saved.getInt());
        // Scores are stored as four-byte big-endian ints, so offset 12 is the fourth score.
        saved.position(12);
        assertEquals(30, saved.getInt());
        assertEquals(10, saved.getInt());
    }
}
