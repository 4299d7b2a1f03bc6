package app;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class FieldGameTest {
    /** Keys and directions (row, column) of the eight aims. */
    static final int[][] AIMS = {{Game.UP, -1, 0}, {Game.DOWN, 1, 0}, {Game.LEFT, 0, -1}, {Game.RIGHT, 0, 1}, {49, -1, -1}, {51, -1, 1}, {55, 1, -1}, {57, 1, 1}};

    static Cell[][] grid(GameScreen2 game) {
        return (Cell[][]) Game.get(game, "grid");
    }

    /**
     * Aims at the nearest live block in a straight line from the tower, or at any ready cell, and
     * fires. Returns whether a block was aimed at.
     */
    static boolean moveOnce(GameScreen2 game) {
        Cell[][] grid = grid(game);
        Tower tower = (Tower) Game.get(game, "player");
        int[] best = null;
        int length = 0;
        for (int[] aim : AIMS) {
            for (int i = 1; i <= 3; i++) {
                int row = tower.cell[0] + aim[1] * i, col = tower.cell[1] + aim[2] * i;
                if (row < 0 || row > 5 || col < 0 || col > 5 || !grid[row][col].isReady()) {
                    break;
                }
                if (best == null) {
                    best = aim;
                    length = 1;
                }
                if (grid[row][col].child != null && (length == 0 || grid[tower.cell[0] + best[1] * length][tower.cell[1] + best[2] * length].child == null)) {
                    best = aim;
                    length = i;
                    break;
                }
            }
        }
        boolean block = grid[tower.cell[0] + best[1] * length][tower.cell[1] + best[2] * length].child != null;
        for (int i = 0; i < length; i++) {
            Game.press(best[0]);
        }
        Game.press(Game.FIRE);
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") >= 5, 10000);
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") != 5, 10000);
        return block;
    }

    static int full(Cell[][] grid) {
        int count = 0;
        for (Cell[] row : grid) {
            for (Cell cell : row) {
                count += cell.child != null ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void towerCollectsBlocksUntilTheFieldFillsThenTheScoreEntersTheRecords() throws Exception {
        Game.start();
        Game.choose("Приключение на поле");
        GameScreen2 game = (GameScreen2) MainCanvas.screen;
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") == 2, 15000);
        assertEquals("ten blocks and the tower", 11, full(grid(game)));

        Game.press(Game.SOFT_LEFT);
        assertEquals(7, Game.get(GameScreen2.class, "state"));
        Game.choose("Продолжить");
        assertEquals(2, Game.get(GameScreen2.class, "state"));

        for (int round = 0; round < 20 && game.score == 0; round++) {
            moveOnce(game);
        }
        assertTrue("a collected block scores", game.score > 0);
        assertEquals(2, Game.get(GameScreen2.class, "state"));

        // Fill the field up to four empty cells; the next round's three blocks end the game.
        Cell[][] grid = grid(game);
        Game.call(game, "spawnTargets", 32 - full(grid), false);
        for (Cell[] row : grid) {
            for (Cell cell : row) {
                if (cell.child instanceof Projectile) {
                    cell.child.pixel[0] = cell.pixel[0];
                    cell.child.pixel[1] = cell.pixel[1];
                }
            }
        }
        moveOnce(game);
        assertEquals(6, Game.get(GameScreen2.class, "state"));
        Game.waitFor(() -> game.countdown == 0, 10000);
        assertEquals(0, full(grid) - 1);
        assertEquals(game.score, MainCanvas.scores[0]);
        assertEquals(game.score, ByteBuffer.wrap(Game.record("NMTYPE2")).getInt());
        Game.press(53);
        Game.waitFor(Game::inMainMenu, 2000);
    }
}
