/*
 * Plays the field game through real key presses until a collected block scores. It then packs the
 * field so that the next round ends the game, and checks that the final score reaches the
 * high-score table and the NMTYPE2 record. AIMS and moveOnce give the key sequence for one round,
 * while grid and full read the board by reflection.
 */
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

    /** Aims at the first live block in a straight line from the tower, or else at any ready cell, and fires. */
    static void moveOnce(GameScreen2 game) {
        Cell[][] grid = grid(game);
        Tower tower = (Tower) Game.get(game, "player");
        int[] best = null;
        int length = 0;
        search:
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
                if (grid[row][col].child != null) {
                    best = aim;
                    length = i;
                    break search;
                }
            }
        }
        // Each press of the aim key adds one mark, so length presses reach the chosen cell. With
        // no ready cell at all, length stays 0 and only FIRE is pressed.
        for (int i = 0; i < length; i++) {
            Game.press(best[0]);
        }
        Game.press(Game.FIRE);
        // The first wait sees the move finish; the second lets state move past 5 before the next
        // call reads the board.
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") >= 5, 10000);
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") != 5, 10000);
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

        // At most 20 rounds, ending as soon as any block has scored.
        for (int round = 0; round < 20 && game.score == 0; round++) {
            moveOnce(game);
        }
        assertTrue("a collected block scores", game.score > 0);
        assertEquals(2, Game.get(GameScreen2.class, "state"));

        // Fill the field with live blocks up to four empty cells, and keep the
        // old blocks from vanishing: the next round's three blocks end the game.
        Cell[][] grid = grid(game);
        Tower tower = (Tower) Game.get(game, "player");
        // By the rule FieldRulesTest checks, blocks vanish at -2 less rounds over seven, so 70
        // rounds push that to -12 and the placed blocks stay.
        game.rounds = 70;
        for (int empty = 36 - full(grid), i = 0; empty > 4; i++) {
            // Cells are taken from the board corner on the tower's side, so the four cells left
            // empty lie toward the opposite corner.
            Cell cell = grid[tower.cell[0] < 3 ? i / 6 : 5 - i / 6][tower.cell[1] < 3 ? i % 6 : 5 - i % 6];
            if (cell.child == null) {
                Projectile block = new Projectile(cell.cell[0], cell.cell[1], 0, false);
                block.pixel[0] = cell.pixel[0];
                block.pixel[1] = cell.pixel[1];
                cell.attach(block);
                empty--;
            }
        }
        // Then a step onto a neighbour that is empty or a plain live block.
        for (int[] aim : AIMS) {
            int row = tower.cell[0] + aim[1], col = tower.cell[1] + aim[2];
            if (row >= 0 && row < 6 && col >= 0 && col < 6 && grid[row][col].isReady() && grid[row][col].getStatus(0) <= 0) {
                Game.press(aim[0]);
                break;
            }
        }
        Game.press(Game.FIRE);
        Game.waitFor(() -> (Integer) Game.get(GameScreen2.class, "state") == 6, 10000);
        Game.waitFor(() -> game.countdown == 0, 10000);
        // Minus one for the tower, which leaves no block on the field once the countdown runs out.
        assertEquals(0, full(grid) - 1);
        assertEquals(game.score, MainCanvas.scores[0]);
        assertEquals(game.score, ByteBuffer.wrap(Game.record("NMTYPE2")).getInt());
        Game.press(53);
        Game.waitFor(Game::inMainMenu, 2000);
    }
}
