/*
 * Runs one play screen of a board game on a 6 by 6 grid of Cell objects, driven by a state value
 * that update(), paint() and handleInput() all switch on. update() loads images and sprites once,
 * spawns projectiles and advances them until they settle, then hands control to handleInput(),
 * which marks a straight run of cells for the tower. update() then slides the tower along that
 * run, applies what it collects, and starts a new round. When 29 or more cells are occupied after
 * a round, the score goes into MainCanvas.scores and the board is cleared in a spiral. A side
 * sprite slides in and out between rounds, and setPaused() parks the state at 7 and later restores
 * it.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Animator;
import unnamed.FrameTable;

/**
 * Cells reach this instance through the static Cell.game set in the constructor. state and
 * previousState are static too, so they are shared by every instance; the constructor resets state
 * to 1 but leaves previousState as it was.
 */
public final class GameScreen2 extends Screen {

    /**
     * Built from frames[31] in state 1, updated every frame outside states 1 and 7, and drawn at
     * (14, 0).
     */
    private Animator indicator;
    /**
     * Indexed as grid[cell[0]][cell[1]] by the tower code and as grid[y][x] by spawnTargets.
     * Several loops bound the inner index by grid.length as well, so the grid must stay square.
     */
    private Cell[][] grid;
    /**
     * Starts on cell (0, 0). At rest its pixel position is 42 + 26 * cell[0] and 10 + 26 *
     * cell[1].
     */
    private Tower player;
    /**
     * One animator built from frames[33]. The once-a-second pick in update() hands this same
     * object to a child, so every child that has received it shares one animation state.
     */
    private Animator flag;
    /**
     * Filled by MainCanvas.loadSprites in state 1. The entries read here are 6, 7, 8, 9, 31, 32
     * and 33, the same numbers as spriteIds.
     */
    public FrameTable frames[];
    /**
     * Three animators built from frames[7] to frames[9]. Only sprites[index] is updated and drawn.
     */
    private Animator sprites[];
    public int score;
    /**
     * Values used: 1 loading, 2 aiming by input, 3 tower moving or blast running, 4 waiting to
     * start a round, 5 projectiles advancing, 6 game over, 7 paused. previousState is written on
     * many transitions but is read only by setPaused() when resuming.
     */
    private static int state, previousState;
    /**
     * Time at which a child last received flag. A new pick happens once frameTime is at least 1000
     * ms past it.
     */
    private long lastTick;
    /**
     * X of the side sprite. It rests at 150, moves right 5 px per frame in phase 2 until it
     * reaches 176 or more, then moves back in phase 3.
     */
    private int sliderX;
    /**
     * Slider phase: 0 idle, 1 waiting for sequence 3 to finish a loop, 2 sliding out, 3 sliding
     * back. State 4 starts a round only when this is 0.
     */
    private int phase;
    private int index;
    /**
     * Work left in state 5. It is set to the number of projectiles spawned, then each update adds
     * every occupied cell's advance() result; state 5 ends when the total is 0.
     */
    private int pending;
    /**
     * Start of the current idle wait. Together with delay, it decides when the resting sprite
     * resumes animating in phase 0.
     */
    private long lastSpawn;
    /**
     * Computed as 3000 plus Midlet.nextInt() % 3000, so it lies between 3000 and 5999 ms when
     * nextInt() is non-negative.
     */
    private int delay;
    /**
     * True once a cell has been marked in the current aim. Confirming does nothing while it is
     * false.
     */
    private boolean chaining;
    /**
     * Step added to player.cell to reach the next cell. Each component is -1, 0 or 1.
     */
    private int dir[];
    /**
     * Holds dir as it was before the latest key press. It is used to detect a reversal and to
     * restore the aim when a press is rejected.
     */
    private int lastDir[];
    /**
     * Marks still allowed in this aim. It starts at 3 + player.extraSteps and drops by one per
     * mark.
     */
    private int steps;
    public int rounds;
    /**
     * Number of projectiles spawned by state 4 each round; the opening spawn in state 1 uses 10
     * instead.
     */
    private int spawnCount;
    public static Image images[];
    /**
     * Image ids 0 to 12 are loaded in state 1; paint() uses images[0] to images[3].
     */
    private static byte imgIds[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static int spriteIds[] = {6, 7, 8, 9, 31, 32, 33};
    /**
     * Shared counter. In state 3 it is the ring distance of the cross blast, and 0 when no blast
     * runs; in state 6 it is the number of spiral steps left, starting at 36.
     */
    public int countdown;
    /**
     * Spiral walk for state 6. spiralPhase picks the leg direction, step counts moves on the
     * current leg, and stepLimit is the leg length, which grows by one every two legs.
     */
    private int spiralPhase, step, stepLimit;
    /**
     * Current spiral cell, starting at the board centre.
     */
    private int cx, cy;
    /**
     * Drawn by board.drawProgress while state is 1; this code only resets it to 0.
     */
    public static int loadProgress;

    /**
     * Builds the grid and puts the tower on cell (0, 0) but loads no assets. With state at 1, the
     * first update() loads them, so until then paint() shows only progress.
     */
    public GameScreen2(final MainCanvas app) {
        super(app);
        finished = false;
        paused = false;
        pending = 0;
        steps = 0;
        spawnCount = 3;
        rounds = 0;
        Cell.game = this;
        state = 1;
        grid = new Cell[6][6];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new Cell(i, j);
            }
        }
        player = new Tower(0, 0);
        grid[0][0].attach(player);
        lastDir = new int[2];
        dir = new int[2];
        score = 0;
        sliderX = 150;
        phase = 0;
        index = 0;
        loadProgress = 0;
    }

    /**
     * Each call first does the per-frame work shared by the active states, then the work of the
     * current state. All timing comes from MainCanvas.frameTime.
     */
    public final void update() {
        // Skipped while loading, when indicator and sprites have not been built yet, and while
        // paused, which freezes the slider, the cells and the flag timer.
        if (state != 1 && state != 7) {
            indicator.update(MainCanvas.frameTime);
            // Slider trace from rest: phase 2 moves 150 to 180 in six frames. Phase 3 then steps
            // 180 down to 155 and snaps to 150 once one more step would reach 150 or less. The
            // next sprite in sprites, wrapping after the last, is the one that slides back.
            switch (phase) {
                case 1:
                    if (sprites[index].getLoopCount() > 0) {
                        phase = 2;
                        sprites[index].setSequence(1, true);
                    }
                    break;
                case 2:
                    sliderX += 5;
                    if (sliderX >= 176) {
                        phase = 3;
                        index++;
                        if (index >= sprites.length) {
                            index = 0;
                        }
                        sprites[index].setSequence(1, true);
                    }
                    break;
                case 3:
                    if (sliderX - 5 <= 150) {
                        sliderX = 150;
                        phase = 0;
                        sprites[index].setSequence(0, true);
                        // Returning to rest restarts the idle timer, so the next idle play starts
                        // at least delay ms later.
                        lastSpawn = MainCanvas.frameTime;
                        delay = 3000 + (Midlet.nextInt() % 3000);
                    } else {
                        sliderX -= 5;
                    }
                    break;
            }
            // At rest the sprite stays still until delay has passed, then animates. Once it has
            // completed a loop, the timer and sequence 0 restart, which leaves a pause between
            // plays.
            if (phase == 0) {
                if (lastSpawn + delay < MainCanvas.frameTime) {
                    if (sprites[index].getLoopCount() > 0) {
                        lastSpawn = MainCanvas.frameTime;
                        delay = 3000 + (Midlet.nextInt() % 3000);
                        sprites[index].setSequence(0, true);
                    } else {
                        sprites[index].update(MainCanvas.frameTime);
                    }
                }
            } else {
                sprites[index].update(MainCanvas.frameTime);
            }
            // Every cell updates each frame in all active states, not only while something moves.
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid.length; j++) {
                    grid[i][j].update();
                }
            }
            // Once a second, a random cell whose getStatus(0) is neither 3 nor -1 gets the flag
            // animation. lastTick moves only when a cell is picked, so with no such cell the check
            // runs again every frame.
            if (MainCanvas.frameTime - lastTick >= 1000) {
                int count = 0;
                for (int i = 0; i < grid.length; i++) {
                    for (int j = 0; j < grid.length; j++) {
                        if (grid[i][j].getStatus(0) != 3 && grid[i][j].getStatus(0) != -1) {
                            count++;
                        }
                    }
                }
                if (count != 0) {
                    // rand selects an eligible cell by its order in the scan. With count 4 and
                    // rand 2, two eligible cells are skipped and the third is chosen.
                    int rand = Midlet.nextInt() % count;
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid.length; j++) {
                            if (grid[i][j].getStatus(0) != 3 && grid[i][j].getStatus(0) != -1) {
                                if (rand == 0) {
                                    grid[i][j].child.anim = flag;
                                    grid[i][j].child.anim.setSequence(0, true);
                                    lastTick = MainCanvas.frameTime;
                                    // Setting i to grid.length together with the break leaves both
                                    // loops after the first pick.
                                    i = grid.length;
                                    break;
                                }
                                rand--;
                            }
                        }
                    }
                }
            }
        }
        switch (state) {
            case 1:
                // Loads everything the other states use, gives the tower its animation, starts the
                // slider on sequence 3 and spawns the opening 10 projectiles with firstShot true,
                // then moves to state 5. This case runs once per load because state leaves 1 at
                // its end.
                images = MainCanvas.loadImages(imgIds, "/176" + "/1");
                frames = MainCanvas.loadSprites("/176" + "/sp1", null, spriteIds);
                indicator = new Animator(frames[31], 0, 0);
                sprites = new Animator[3];
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = new Animator(frames[i + 7], 0, 0);
                }
                lastSpawn = MainCanvas.frameTime;
                delay = 3000 + (Midlet.nextInt() % 3000);
                player.anim = new Animator(frames[6], 0, 0);
                flag = new Animator(frames[33], 0, 0);
                lastTick = MainCanvas.frameTime;
                previousState = state;
                index = 0;
                phase = 1;
                sprites[index].setSequence(3, true);
                pending = 10;
                spawnTargets(pending, true);
                state = 5;
                break;
            case 3:
                // countdown is non-zero only while a cross blast runs, and the tower stays still
                // until the blast finishes.
                if (countdown == 0) {
                    // slide the tower towards the pixel position of its cell
                    boolean animationDone;
                    // Each axis moves 4 px toward its target and snaps when it is less than one
                    // step away. For example, from 68 toward 94 it goes 72, 76 and so on up to 92,
                    // then snaps to 94.
                    if (player.pixel[0] != 42 + player.cell[0] * 26 || player.pixel[1] != 10 + player.cell[1] * 26) {
                        if (Midlet.abs(player.pixel[0] - (42 + player.cell[0] * 26)) < Midlet.abs(4 * dir[0])) {
                            player.pixel[0] = 42 + player.cell[0] * 26;
                        } else {
                            player.pixel[0] += 4 * dir[0];
                        }
                        if (Midlet.abs(player.pixel[1] - (10 + player.cell[1] * 26)) < Midlet.abs(4 * dir[1])) {
                            player.pixel[1] = 10 + player.cell[1] * 26;
                        } else {
                            player.pixel[1] += 4 * dir[1];
                        }
                        animationDone = player.pixel[0] == 42 + player.cell[0] * 26
                                && player.pixel[1] == 10 + player.cell[1] * 26;
                    } else {
                        animationDone = true;
                    }
                    if (animationDone) {
                        // The cell the tower came from is emptied only once the tower has arrived.
                        grid[player.previousCell[0]][player.previousCell[1]].child = null;
                        // player.child is the block picked up on the new cell. It is cleared after
                        // use, so a later pass through this branch does not score it again.
                        if (player.child != null) {
                            grid[player.cell[0]][player.cell[1]].anim = new Animator(frames[32], 0, 0);
                            // apply the effect of the collected block
                            switch (player.child.getStatus(0)) {
                                case 0:
                                    Tower.game.score += player.child.getPoints();
                                    break;
                                case 1:
                                    Tower.game.score += player.child.getPoints();
                                    // Setting countdown to 1 starts the cross blast and also skips
                                    // the move-on check below for this frame. When the blast ends,
                                    // the tower is still at its target, so the next frame reaches
                                    // that check.
                                    player.playSequence(0);
                                    Tower.game.countdown = 1;
                                    break;
                                case 2:
                                    Tower.game.score += player.child.getPoints();
                                    player.timer = 5;
                                    // extraSteps raises the mark budget of later aims from 3 to 5.
                                    player.extraSteps = 2;
                                    break;
                            }
                            player.child = null;
                        }
                        if (countdown == 0) {
                            // The tower continues only while the next cell along dir is on the
                            // board and marked; it then unmarks that cell and attaches to it, and
                            // the slide repeats. Otherwise the aim is reset, the tower's cooldown
                            // is set, and state 4 starts the next round.
                            if ((player.cell[0] + dir[0] >= 0 && player.cell[0] + dir[0] < grid.length)
                                    && (player.cell[1] + dir[1] >= 0 && player.cell[1] + dir[1] < grid.length)) {
                                if (!grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].highlighted) {
                                    previousState = state;
                                    dir[0] = 0;
                                    dir[1] = 0;
                                    lastDir[0] = 0;
                                    lastDir[1] = 0;
                                    chaining = false;
                                    player.lastShot = MainCanvas.frameTime;
                                    player.cooldown = 3000 + (Midlet.nextInt() % 3000);
                                    player.playSequence(0);
                                    state = 4;
                                } else {
                                    player.previousCell[0] = player.cell[0];
                                    player.previousCell[1] = player.cell[1];
                                    grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].highlighted = false;
                                    grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].attach(player);
                                }
                            } else {
                                previousState = state;
                                dir[0] = 0;
                                dir[1] = 0;
                                lastDir[0] = 0;
                                lastDir[1] = 0;
                                chaining = false;
                                player.lastShot = MainCanvas.frameTime;
                                player.cooldown = 3000 + (Midlet.nextInt() % 3000);
                                player.playSequence(0);
                                state = 4;
                            }
                        }
                    }
                } else {
                    // Cross blast: each frame empties the four cells at distance countdown along
                    // the tower's row and column and gives them the burst animation. From cell (1,
                    // 4) it clears distances 1 to 4. When countdown reaches 5, all four directions
                    // are off the board, so it plays sequence 1 and ends.
                    if ((player.cell[0] + countdown < grid.length)) {
                        grid[player.cell[0] + countdown][player.cell[1]].child = null;
                        grid[player.cell[0] + countdown][player.cell[1]].anim = new Animator(frames[32], 0, 0);

                    }
                    if ((player.cell[0] - countdown >= 0)) {
                        grid[player.cell[0] - countdown][player.cell[1]].child = null;
                        grid[player.cell[0] - countdown][player.cell[1]].anim = new Animator(frames[32], 0, 0);
                    }
                    if ((player.cell[1] + countdown < grid.length)) {
                        grid[player.cell[0]][player.cell[1] + countdown].child = null;
                        grid[player.cell[0]][player.cell[1] + countdown].anim = new Animator(frames[32], 0, 0);
                    }
                    if ((player.cell[1] - countdown >= 0)) {
                        grid[player.cell[0]][player.cell[1] - countdown].child = null;
                        grid[player.cell[0]][player.cell[1] - countdown].anim = new Animator(frames[32], 0, 0);
                    }
                    countdown++;
                    if ((player.cell[0] + countdown >= grid.length)
                            && (player.cell[0] - countdown < 0)
                            && (player.cell[1] + countdown >= grid.length)
                            && (player.cell[1] - countdown < 0)) {
                        player.playSequence(1);
                        countdown = 0;
                    }
                }
                break;
            case 4:
                // A new round waits for the slider to be at rest. Every cell checks expiry first,
                // then spawnCount projectiles spawn and state 5 runs them.
                if (phase == 0) {
                    previousState = state;
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid[i].length; j++) {
                            grid[i][j].checkExpired();
                        }
                    }
                    rounds++;
                    phase = 1;
                    sprites[index].setSequence(3, true);
                    pending = spawnCount;
                    spawnTargets(pending, false);
                    state = 5;
                }
                break;
            case 5:
                for (int i = 0; i < grid.length; i++) {
                    for (int j = 0; j < grid[i].length; j++) {
                        if (grid[i][j].child != null) {
                            pending += grid[i][j].advance();
                        }
                    }
                }
                // When nothing is left to advance, the occupied cells are counted. 29 or more of
                // the 36 ends the game; otherwise aiming starts with a fresh budget.
                if (pending == 0) {
                    previousState = state;
                    int c = 0;
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid[i].length; j++) {
                            if (grid[i][j].child != null) {
                                c++;
                            }
                        }
                    }
                    if (c >= 29) {
                        // grid.length / 2 is 3 on a 6 by 6 board, so the spiral starts at (3, 3).
                        cx = grid.length / 2;
                        cy = grid.length / 2;
                        step = 0;
                        stepLimit = 1;
                        spiralPhase = 0;
                        countdown = 36;
                        state = 6;
                        // insert the score into the high score table
                        int t;
                        // The new score bubbles through the table: it takes the first slot it
                        // strictly beats and carries the displaced value down. With scores {50,
                        // 30, 10} and 40, the table becomes {50, 40, 30} and 10 drops off. A tie
                        // does not displace an entry.
                        int entry = score;
                        for (int j = 0; j < MainCanvas.scores.length; j++) {
                            if (entry > MainCanvas.scores[j]) {
                                t = MainCanvas.scores[j];
                                MainCanvas.scores[j] = entry;
                                entry = t;
                            }
                        }
                        MainCanvas.saveScores();
                    } else {
                        chaining = false;
                        // The aiming budget is 3 cells, plus player.extraSteps.
                        steps = 3 + player.extraSteps;
                        state = 2;
                    }
                }
                break;
            case 6:
                // Once countdown has counted all 36 steps down, the board stays as it is and
                // handleInput() waits for the exit key.
                if (countdown == 0) {
                    break;
                }
                // clear the board cell by cell in a spiral from the centre
                switch (spiralPhase) {
                    // Each update does one step: it clears the current cell and moves one cell
                    // along the leg, or it switches legs. From (3, 3) it clears (3, 3) then (2,
                    // 3); legs then grow to 2 with (2, 2), (3, 2), (4, 2), (4, 3), and the next
                    // legs of 3 start at (4, 4). If a leg's bound check fails, the position stays
                    // put and only step advances, so the leg still ends.
                    case 0:
                        if (step < stepLimit) {
                            if (cx >= 0 && cy < grid.length) {
                                clearCell(cx, cy);
                                countdown--;
                                cx--;
                            }
                            step++;
                        } else {
                            spiralPhase = 1;
                            step = 0;
                        }
                        break;
                    case 1:
                        if (step < stepLimit) {
                            if (cy >= 0 && cx >= 0) {
                                clearCell(cx, cy);
                                countdown--;
                                cy--;
                            }
                            step++;
                        } else {
                            spiralPhase = 2;
                            step = 0;
                            stepLimit++;
                        }
                        break;
                    case 2:
                        if (step < stepLimit) {
                            if (cx < grid.length && cy >= 0) {
                                clearCell(cx, cy);
                                countdown--;
                                cx++;
                            }
                            step++;
                        } else {
                            spiralPhase = 3;
                            step = 0;
                        }
                        break;
                    case 3:
                        if (step < stepLimit) {
                            if (cy >= 0 && cx >= 0) {
                                clearCell(cx, cy);
                                countdown--;
                                cy++;
                            }
                            step++;
                        } else {
                            spiralPhase = 0;
                            step = 0;
                            stepLimit++;
                        }
                        break;
                }
                break;
            case 7:
                break;
        }
    }

    /**
     * Places count projectiles on distinct empty cells, each chosen among those still empty, or
     * places none at all when fewer than count cells are empty. It scans the cells in row-major
     * order, wrapping to the first after the last, and counts rand down on each empty cell.
     */
    private void spawnTargets(int count, boolean firstShot) {
        int c = 0;
        int i = 0;
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid.length; x++) {
                if (grid[y][x].child == null) {
                    c++;
                }
            }
        }
        if (c < count) {
            return;
        }
        // With c 5 and rand 2, the test rand-- == 0 fails on the first two empty cells and
        // succeeds on the third. After a placement, the scan continues from the next cell with a
        // new rand drawn over the c - 1 cells left.
        int rand = Midlet.nextInt() % c;
        while (count > 0) {
            int x = i % grid.length;
            int y = i / grid.length;
            if (grid[y][x].child == null && rand-- == 0) {
                int p = 0;
                // When nextInt() % 5 is 0, a second draw makes the kind 1 or 2; otherwise the kind
                // stays 0.
                if ((Midlet.nextInt() % 5) == 0) {
                    p = (Midlet.nextInt() % 10) < 5 ? 1 : 2;
                }
                // Projectile takes the row first, matching grid[y][x].
                grid[y][x].attach(new Projectile(y, x, p, firstShot));
                count--;
                c--;
                rand = Midlet.nextInt() % c;
            }
            i++;
            if (i >= grid.length * grid.length) {
                i = 0;
            }
        }
    }

    /**
     * Used by the spiral. It empties a cell and shows the burst there, but leaves the tower's own
     * cell alone, while the caller still counts that cell as a step.
     */
    private void clearCell(int x, int y) {
        if (x != player.cell[0] || y != player.cell[1]) {
            grid[x][y].child = null;
            grid[x][y].anim = new Animator(frames[32], 0, 0);
        }
    }

    /**
     * Draws the progress bar while loading, the board and overlays in states 2 to 6, and nothing
     * while paused.
     */
    public final void paint(final Graphics g) {
        switch (state) {
            case 1:
                board.drawProgress(loadProgress);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:

                // Background, side panels and bottom strip. Each panel is drawn once normally and
                // once mirrored.
                g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], 0, 42, Graphics.TOP | Graphics.LEFT);
                // The left panel is mirrored onto the right edge.
                g.drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), Sprite.TRANS_MIRROR, 166, 42, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[2], 10, 198, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), Sprite.TRANS_MIRROR, 88, 198, Graphics.TOP | Graphics.LEFT);
                indicator.draw(g, 14, 0, false);
                // Nine 52 px tiles make a 3 by 3 backdrop. Each tile spans two 26 px cell steps,
                // so together they cover the 6 by 6 cells.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        g.drawImage(images[3], 10 + j * 52, 42 + i * 52, Graphics.TOP | Graphics.LEFT);
                    }
                }

                for (int i = 0; i < grid.length; i++) {
                    for (int j = 0; j < grid[i].length; j++) {
                        grid[i][j].paint(g);
                    }
                }
                // While projectiles advance, cells whose child is away from its rest position are
                // painted again after the full pass. The moving piece therefore ends up over cells
                // painted earlier.
                if (state == 5) {
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid[i].length; j++) {
                            if (grid[i][j].child != null) {
                                if (grid[i][j].child.pixel[0] != 42 + grid[i][j].child.cell[0] * 26
                                        || grid[i][j].child.pixel[1] != 10 + grid[i][j].child.cell[1] * 26) {
                                    grid[i][j].paint(g);
                                }
                            }
                        }
                    }
                }
                // The fourth argument to draw is true only during phase 2, while the sprite slides
                // out.
                if (phase == 2) {
                    sprites[index].draw(g, sliderX, 203, true, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    sprites[index].draw(g, sliderX, 203, false, Graphics.BOTTOM | Graphics.LEFT);
                }
                MainCanvas.drawText(g, Integer.toString(score), 5, 5, Graphics.TOP | Graphics.LEFT);
                // The result panel appears only after the spiral clear has finished. It shows the
                // score and tells the player to press [5] to go back to the menu.
                if (state == 6) {
                    if (countdown == 0) {
                        GameScreen.drawFrame(20, 50, 136, 80, false, g);
                        TextRenderer.drawText(g, "Набрано очков:", 93, 70, Graphics.HCENTER | Graphics.VCENTER);
                        TextRenderer.drawText(g, (score + "."), 93, 85, Graphics.HCENTER | Graphics.VCENTER);
                        TextRenderer.drawText(g, "Нажмите [5] для", 93, 100, Graphics.HCENTER | Graphics.VCENTER);
                        TextRenderer.drawText(g, "выхода в меню.", 93, 115, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            // Nothing is drawn while paused.
            case 7:
                break;
        }
    }

    /**
     * Reads MainCanvas.keyAction once per call. In state 2, each press may set dir and then
     * extend, undo or restart the marked run; in state 6 it only waits for the exit key.
     */
    public final void handleInput() {
        switch (state) {
            case 2:
                if (MainCanvas.keyAction != 0) {
                    // lastDir keeps the previous aim so a rejected press can put it back and a
                    // reversal can be detected.
                    lastDir[0] = dir[0];
                    lastDir[1] = dir[1];
                    // Each straight direction has two key codes and each diagonal has one. The
                    // codes 64 and 8192 confirm instead of aiming.
                    switch (MainCanvas.keyAction) {
                        case 1:
                        case 1024:
                            dir[0] = -1;
                            dir[1] = 0;
                            break;
                        case 2:
                        case 16384:
                            dir[0] = 0;
                            dir[1] = 1;
                            break;
                        case 4:
                        case 65536:
                            dir[0] = 1;
                            dir[1] = 0;
                            break;
                        case 8:
                        case 4096:
                            dir[0] = 0;
                            dir[1] = -1;
                            break;
                        case 64:
                        case 8192:
                            // Confirming moves the tower into the next cell along dir and unmarks
                            // it; state 3 then carries on while the following cells are marked.
                            if (chaining) {
                                previousState = state;
                                player.previousCell[0] = player.cell[0];
                                player.previousCell[1] = player.cell[1];
                                grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].highlighted = false;
                                grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].attach(player);
                                player.playSequence(1);
                                state = 3;
                            }
                            // Returns before the bounds check and mirroring below, whether or not
                            // a move starts.
                            return;
                        case 512:
                            dir[0] = -1;
                            dir[1] = -1;
                            break;
                        case 2048:
                            dir[0] = -1;
                            dir[1] = 1;
                            break;
                        case 32768:
                            dir[0] = 1;
                            dir[1] = -1;
                            break;
                        case 131072:
                            dir[0] = 1;
                            dir[1] = 1;
                            break;
                        default:
                            // A key with no direction leaves the aim alone.
                            return;
                    }
                    // A press is handled if its target cell is on the board or if it reverses
                    // lastDir on at least one axis; otherwise the aim reverts.
                    if ((player.cell[0] + dir[0] >= 0 && player.cell[0] + dir[0] < grid.length)
                            && (player.cell[1] + dir[1] >= 0 && player.cell[1] + dir[1] < grid.length)
                            || dir[0] + lastDir[0] == 0 || dir[1] + lastDir[1] == 0) {
                        if ((dir[0] + lastDir[0] == 0) && (dir[1] + lastDir[1] == 0)) {
                            // Reversing the last direction on both axes undoes the farthest mark.
                            // The index 3 + player.extraSteps - steps is how many cells are marked so
                            // far; with player.extraSteps 0 and steps 1, it clears the cell two away
                            // along lastDir.
                            grid[player.cell[0] + (3 + player.extraSteps - steps) * lastDir[0]][player.cell[1] + (3 + player.extraSteps - steps) * lastDir[1]].highlighted = false;
                            // A second reversal in the same trace clears the cell one away and
                            // brings steps back to the full budget, which clears lastDir and
                            // chaining, so the aim ends as (0, 0).
                            steps++;
                            if (steps == 3 + player.extraSteps) {
                                lastDir[0] = 0;
                                lastDir[1] = 0;
                                chaining = false;
                            }
                            dir[0] = lastDir[0];
                            dir[1] = lastDir[1];
                        } else if ((player.cell[0] + dir[0] < 0 || player.cell[0] + dir[0] >= grid.length)
                                || (player.cell[1] + dir[1] < 0 || player.cell[1] + dir[1] >= grid.length)) {
                            // A reversal on only one axis can still aim off the board; such an aim
                            // is taken back here.
                            dir[0] = lastDir[0];
                            dir[1] = lastDir[1];
                        } else {
                            // Turning while marks exist: if the adjacent cell in the new direction
                            // is unmarked and ready, all marks are wiped and the full budget
                            // returns, so the run restarts along the new direction.
                            if ((chaining) && (!grid[player.cell[0] + dir[0]][player.cell[1] + dir[1]].highlighted)) {

                                if ((grid[player.cell[0] + dir[0] * 1][player.cell[1] + dir[1] * 1].isReady())) {
                                    for (int i = 0; i < grid.length; i++) {
                                        for (int j = 0; j < grid[i].length; j++) {
                                            grid[i][j].highlighted = false;
                                        }
                                    }
                                    steps = 3 + player.extraSteps;
                                }
                            }
                            // Walks outward along dir past cells already marked and marks the
                            // first ready one, so each press adds at most one cell. A cell that is
                            // not ready ends the walk, and if it is the adjacent one, the aim
                            // reverts to lastDir. With steps at 0, nothing is marked.
                            int i = 1;
                            for (; (steps != 0)
                                    && ((player.cell[0] + i * dir[0] >= 0 && player.cell[0] + i * dir[0] < grid.length)
                                    && (player.cell[1] + i * dir[1] >= 0 && player.cell[1] + i * dir[1] < grid.length)); i++) {
                                if (!grid[player.cell[0] + i * dir[0]][player.cell[1] + i * dir[1]].isReady()) {
                                    if (i == 1) {
                                        dir[0] = lastDir[0];
                                        dir[1] = lastDir[1];
                                    }
                                    break;
                                }
                                if (grid[player.cell[0] + i * dir[0]][player.cell[1] + i * dir[1]].highlighted) {
                                } else {
                                    grid[player.cell[0] + i * dir[0]][player.cell[1] + i * dir[1]].highlighted = true;
                                    if (!chaining) {
                                        chaining = true;
                                    }
                                    steps--;
                                    break;
                                }
                            }
                        }
                    } else {
                        dir[0] = lastDir[0];
                        dir[1] = lastDir[1];
                    }
                    // Only the vertical part of the aim changes player.mirrored. Horizontal presses
                    // leave it as it is.
                    if (dir[1] == 1) {
                        player.mirrored = true;
                    } else if (dir[1] == -1) {
                        player.mirrored = false;
                    }
                }
                break;
            case 6:
                // The exit key is accepted only after the spiral has finished, and it sets the
                // inherited finished flag.
                if (countdown == 0) {
                    if (MainCanvas.keyAction == 64
                            || MainCanvas.keyAction == 8192) {
                        finished = true;
                    }
                }
                break;
        }
    }

    /**
     * Pausing stores the current state and switches to 7, where update() and paint() do nothing.
     * Resuming restores the stored state and leaves 7 in previousState.
     */
    public final void setPaused(boolean p) {
        paused = p;
        if (paused == true) {
            previousState = state;
            state = 7;
        } else {
            state = previousState;
            previousState = 7;
        }
    }
}
