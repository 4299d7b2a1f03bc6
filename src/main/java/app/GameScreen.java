/*
 * Runs one level of a top-down chase game and, after the last level, an ending menu and ending
 * text, as a state machine in the state field: 0 while loading, 1 while playing, 2 after a win, 3
 * after a loss, 4 for the ending menu and 5 for the chosen ending. The first update() call loads
 * the level from the /maps resource. Each later update() advances the hero, enemies and active
 * objects, spawns pickups, checks objectives and enemy contact, pans the camera, and builds a
 * depth-sorted draw list. handleInput() moves the hero through moveWithCollisions() and drives the
 * transitions between states. paint() draws the tile buffer, the actors, markers for enemies off
 * the edge, dialogs and framed panels, and Actor.game points every actor at this screen.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Animator;
import unnamed.FrameTable;
import unnamed.Point;
import unnamed.Rectangle;

public final class GameScreen extends Screen
{
    /**
     * Hands out consecutive sprite ids in declaration order, 0 through 30. These ids index the
     * pool that MainCanvas.loadSprites returns, so reordering the declarations changes which
     * sprite each id addresses. The numeric suffixes do not follow that order: SPRITE_OBJECT_12 is
     * declared before SPRITE_OBJECT_5, so it gets id 13 and SPRITE_OBJECT_5 gets id 14.
     */
    private static int kindCounter = 0;
    private static final int SPRITE_ENEMY_0 = kindCounter++;
    private static final int SPRITE_ENEMY_1 = kindCounter++;
    public static final int SPRITE_ENEMY_2 = kindCounter++;
    private static final int SPRITE_ENEMY_3 = kindCounter++;
    private static final int SPRITE_ENEMY_4 = kindCounter++;
    private static final int SPRITE_ENEMY_5 = kindCounter++;
    private static final int SPRITE_HERO_0 = kindCounter++;
    private static final int SPRITE_HERO_1 = kindCounter++;
    private static final int SPRITE_HERO_2 = kindCounter++;
    private static final int SPRITE_HERO_3 = kindCounter++;
    private static final int SPRITE_OBJECT_0 = kindCounter++;
    private static final int SPRITE_OBJECT_3 = kindCounter++;
    public static final int SPRITE_OBJECT_4 = kindCounter++;
    private static final int SPRITE_OBJECT_12 = kindCounter++;
    private static final int SPRITE_OBJECT_5 = kindCounter++;
    private static final int SPRITE_OBJECT_13 = kindCounter++;
    private static final int SPRITE_OBJECT_1 = kindCounter++;
    private static final int SPRITE_OBJECT_2 = kindCounter++;
    private static final int SPRITE_OBJECT_6 = kindCounter++;
    private static final int SPRITE_OBJECT_7 = kindCounter++;
    private static final int SPRITE_OBJECT_8 = kindCounter++;
    private static final int SPRITE_OBJECT_9 = kindCounter++;
    private static final int SPRITE_OBJECT_10 = kindCounter++;
    private static final int SPRITE_OBJECT_11 = kindCounter++;
    private static final int SPRITE_OBJECT_14 = kindCounter++;
    private static final int SPRITE_OBJECT_15 = kindCounter++;
    private static final int SPRITE_OBJECT_16 = kindCounter++;
    private static final int SPRITE_OBJECT_17 = kindCounter++;
    private static final int SPRITE_OBJECT_18 = kindCounter++;
    private static final int SPRITE_OBJECT_19 = kindCounter++;
    /**
     * Declared last, so it gets id 30. The constructor loads it for markerAnim, which paint()
     * draws above targetMarker.
     */
    private static final int SPRITE_MARKER = kindCounter++;

    /**
     * Enemy kind byte from the map mapped to its sprite id. The enemy*Table arrays below are
     * indexed by the same enemy kind and must have the same six entries.
     */
    private static final int[] enemySpriteIds = {SPRITE_ENEMY_0, SPRITE_ENEMY_1, SPRITE_ENEMY_2, SPRITE_ENEMY_3, SPRITE_ENEMY_4, SPRITE_ENEMY_5};

    /**
     * Per-kind values that startLevel passes to the Ball constructor in the order width, height,
     * speed, x offset, y offset. For example, enemy kind 2 gets 38, 12, 10, -8 and -69.
     */
    private static final short[] enemyWidthTable = {30, 22, 38, 20, 20, 20};
    private static final short[] enemyHeightTable = {11, 8, 12, 10, 10, 10};
    private static final short[] enemySpeedTable = {8, 9, 10, 11, 11, 12};
    private static final short[] enemyOffsetXTable = {-7, -2, -8, -2, -2, -10};
    private static final short[] enemyOffsetYTable = {-37, -54, -69, -49, -49, -58};

    /**
     * Sprites for object kinds 3 and 4, the only kinds that update() spawns at random. startLevel
     * loads them before play because createObject throws when a kind's sprite is missing from the
     * pool.
     */
    private static final int[] pickupSpriteIds = {SPRITE_OBJECT_3, SPRITE_OBJECT_4};

    /**
     * Maps an object kind byte (0..19) to its sprite id. Entry i is SPRITE_OBJECT_i, so kind
     * numbers match the name suffixes even though the ids themselves follow declaration order.
     */
    private static final int[] objectSpriteIds = {
            SPRITE_OBJECT_0,
            SPRITE_OBJECT_1,
            SPRITE_OBJECT_2,
            SPRITE_OBJECT_3,
            SPRITE_OBJECT_4,
            SPRITE_OBJECT_5,
            SPRITE_OBJECT_6,
            SPRITE_OBJECT_7,
            SPRITE_OBJECT_8,
            SPRITE_OBJECT_9,
            SPRITE_OBJECT_10,
            SPRITE_OBJECT_11,
            SPRITE_OBJECT_12,
            SPRITE_OBJECT_13,
            SPRITE_OBJECT_14,
            SPRITE_OBJECT_15,
            SPRITE_OBJECT_16,
            SPRITE_OBJECT_17,
            SPRITE_OBJECT_18,
            SPRITE_OBJECT_19};

    /**
     * Per-kind values indexed by object kind 0..19. Each table must keep 20 entries in step with
     * objectSpriteIds. createObject passes them to the Trigger constructor.
     */
    private static final byte[] objectWidthTable = {24, 24, 24, 25, 25, 31, 29, 47, 43, 29, 46, 35, 33, 47, 31, 28, 31, 20, 60, 41};
    private static final byte[] objectHeightTable = {21, 21, 21, 21, 21, 14, 11, 26, 19, 18, 10, 15, 12, 20, 15, 9, 12, 12, 17, 21};
    private static final byte[] objectOffsetXTable = {-7, -7, -7, 0, 0, 0, 0, 0, 0, -10, 0, -2, 0, -5, -13, 0, 0, 0, -50, 0};
    private static final byte[] objectOffsetYTable = {0, 0, 0, 0, 0, -77, -43, -19, -28, -59, -46, -51, -12, -43, -55, -7, -12, -11, -72, -49};
    /**
     * Passed as the second Trigger constructor argument. For example, kind 3 gets type 2 and a 25
     * by 21 size, and kind 4 gets type 1 and the same size.
     */
    private static final byte[] objectTypeTable = {3, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 5, 4, 4, 5, 5, 5, 4, 4};
    /**
     * Hero kind byte mapped to its sprite id. heroWidthTable, heroHeightTable, heroOffsetXTable and
     * heroOffsetYTable are indexed by the same kind.
     */
    private static final int[] heroKindTable = {SPRITE_HERO_0, SPRITE_HERO_1, SPRITE_HERO_2, SPRITE_HERO_3};
    /**
     * All four hero kinds share the 10 by 7 size and the x offset of -9. Only the y offset
     * differs, between -46 and -45.
     */
    private static final short[] heroWidthTable = {10, 10, 10, 10};
    private static final short[] heroHeightTable = {7, 7, 7, 7};
    private static final short[] heroOffsetXTable = {-9, -9, -9, -9};
    private static final short[] heroOffsetYTable = {-46, -45, -46, -45};

    /**
     * 0 is loading, 1 is playing, 2 is the win panel, 3 is the loss panel, 4 is the ending menu
     * and 5 is the ending text. update(), handleInput() and paint() each switch on it.
     */
    private int state;

    /**
     * A 170 by 202 window in map pixels. paint() draws its top-left map point at screen position
     * (3, 3).
     */
    private Rectangle camera;
    /**
     * The map size in pixels, 60 per tile column and 30 per tile row. centerCamera clamps the
     * camera to it.
     */
    private Rectangle mapBounds;
    /**
     * The top-left corner the camera pans toward while cameraMoving is set.
     */
    private Point cameraTarget;
    private boolean cameraMoving;
    /**
     * Holds the time of the previously processed frame, or of the last resume or level start.
     * Every actor update gets frameTime minus this value as its delta.
     */
    private long stateStartTime;
    private int loadProgress;
    public Image shadowImage;
    /**
     * Tiles are repainted into levelBuffer only while this is set: after a level starts and on
     * every camera pan step. Otherwise the buffer from earlier frames is reused.
     */
    private boolean redrawRequested;
    /**
     * Off-screen copy of the tile layer, the same size as the camera. paint() blits it at (3, 3)
     * before drawing the actors.
     */
    private Image levelBuffer = Image.createImage(170, 202);
    private Graphics levelGraphics = levelBuffer.getGraphics();
    private int levelIndex;
    /**
     * Sprite frames indexed by sprite id. Each loadSprites call receives the previous pool, and
     * createObject and startLevel throw NullPointerException when a needed entry is null.
     */
    private FrameTable[] spritePool;
    /**
     * True while the level's opening dialogs are pending. update() then freezes the world and
     * handleInput() advances the dialogs on key presses.
     */
    private boolean hasDialogs;
    private int mapWidth;
    private int mapHeight;
    /**
     * Tile codes in row-major order, mapWidth columns by mapHeight rows.
     */
    private byte[] mapTiles;
    private Image[] tileImages;
    /**
     * Bounds that moveWithCollisions clamps every move to, and the area where pickups spawn.
     */
    private Rectangle playArea;
    private Hero hero;
    private Ball[] enemies;
    /**
     * One packed edge-marker value per enemy, or -1 when no marker is drawn. update() builds it
     * and paint() unpacks it.
     */
    private int[] enemyArrows;
    /**
     * The live obstacle list. It starts as a copy of initialObjects, and appendObstacle can
     * lengthen it during play.
     */
    private Trigger[] obstacles;
    /**
     * Objects read from the level record. A restart copies them back into obstacles.
     */
    private Trigger[] initialObjects;
    /**
     * Fifteen slots for objects that are updated and drawn, with null marking a free slot.
     */
    private Trigger[] activeObjects;
    /**
     * The number of spawned pickups that still count against the limit of three. It drops only
     * when a triggered object reports isPickup().
     */
    private int spawnedCount;
    private long nextSpawnTime;
    private Objective[] objectives;
    private int objectiveIndex;
    /**
     * Sized at load for the hero, the enemies, the initial objects and the 15 active slots.
     * Obstacles added by appendObstacle are also placed here during the draw-list build.
     */
    private Actor[] drawList;
    private int drawCount;
    private Popup[] dialogs;
    private int dialogIndex;
    /**
     * When non-null, the marker animation is drawn 30 pixels above its top-left corner.
     */
    public Rectangle targetMarker;
    /**
     * Counts losses, from 0 to 5. It is reset only by a fresh load, and passed to applyDifficulty
     * on restarts when allowSlowdown is set.
     */
    private int lossCount;
    /**
     * Milliseconds of play accumulated in state 1 since the last start or restart. handleInput()
     * uses it to decide whether a loss counts.
     */
    private long playTime;
    private boolean allowSlowdown;
    /**
     * Lets the first update() call run the blocking level load instead of a normal frame.
     */
    private boolean firstFrame;
    private boolean heroCaught;
    /**
     * Static cursor animation for the state-4 menu. The constructor reassigns it each time a
     * screen is built.
     */
    private static Animator buttonAnim;
    private static Animator markerAnim;
    /**
     * The selected ending, kept between 0 and 2. It indexes endingTexts, endingImagePaths and
     * menuYOffsets.
     */
    private int menuIndex;
    private static final String[] introLines = {"Скорее, Маша, загадай", "желание!"};
    /**
     * The three ending texts, in the same order as endingImagePaths and the menu choices.
     */
    private static final String[] endingTexts = {
            "Маша с Гошей, Михеем и Борькой возвращаются из сказочной страны обратно домой. Мечты сбылись, и впереди друзей ждет еще много интересного.",
            "Маша неожиданно захотела выйти замуж за императора, разделить с ним власть и оставить старых друзей.",
            "Маша вместе с Гошей, Михеем и Борькой остаются в сказочной стране, отныне очищенной от деспотии императора и его прихвостней."};
    private static final String[] endingImagePaths = {"/176/end1.png", "/176/end2.png", "/176/end3.png"};
    /**
     * The line within menuItems where each choice starts. The blank entries space the choices out,
     * and the second choice spans two lines.
     */
    private static final int[] menuYOffsets = {0, 2, 5};
    private static final String[] menuItems = {"Вернуться домой", " ", "Выйти замуж", "за Императора", " ", "Остаться в сказке"};
    private String[] endingLines;
    private Image endingImage;
    /**
     * Scratch reference for the tile being drawn. It is cleared after each tile.
     */
    private static Image tileToDraw;

    /**
     * Sets Actor.game to this screen and loads only the menu button and target marker sprites;
     * level data waits for the first update().
     */
    public GameScreen(MainCanvas canvas, int levelIndex, boolean allowSlowdown)
    {
        super(canvas);
        this.camera = new Rectangle(170, 202);
        this.mapBounds = new Rectangle();
        this.cameraTarget = new Point();
        // Actor.game is static, so the most recently built GameScreen becomes the screen that all
        // actors see.
        Actor.game = this;
        this.shadowImage = loadImage("/shadow.png");
        loadImage("/curve.png");
        this.allowSlowdown = allowSlowdown;
        this.firstFrame = true;
        this.levelIndex = levelIndex;
        // Loads only the button and marker sprites into a pool that is not kept. spritePool stays
        // null until startLevel fills it.
        FrameTable[] sprites = MainCanvas.loadSprites("/176/sp1", null, new int[]{SPRITE_OBJECT_4, SPRITE_MARKER});
        buttonAnim = new Animator(sprites[SPRITE_OBJECT_4], 0, 0);
        markerAnim = new Animator(sprites[SPRITE_MARKER], 0, 0);
    }

    private static Image loadImage(String path)
    {
        try
        {
            // Returns null when the image cannot be read, because the IOException is caught below.
            return Image.createImage(path);
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Two modes. With skipDialogs false it loads the level from /maps and reports progress through
     * loadProgress (0..100), which paint() draws in state 0 via board.refresh(). With true it restarts
     * after a loss: the loaded data is kept, while actors, spawned objects, obstacles and
     * objectives are reset.
     */
    private final void startLevel(int levelIndex, boolean skipDialogs)
    {
        if (!skipDialogs)
        {
            // State 0 makes paint() draw the progress bar. Each board.refresh() after a progress
            // step lets the bar be redrawn during this single long call.
            state = 0;
            loadProgress = 0;
            board.refresh();
            this.levelIndex = levelIndex;
            // Reset only on a fresh load. The restart branch keeps the count, so difficulty can
            // build up across retries of one level.
            lossCount = 0;
            int remainingLevel = levelIndex;
            try
            {
                DataInputStream stream;
                int offsetCount;
                // The /maps resource starts with an int count, then that many int byte lengths,
                // followed by the level records back to back.
                int[] offsets = new int[offsetCount = (stream = new DataInputStream(Midlet.class.getResourceAsStream("/maps"))).readInt()];
                for (int i = 0; i < offsetCount; i++)
                {
                    offsets[i] = stream.readInt();
                }
                int skip = 0;
                // Skips the records of all earlier levels. For level index 2 it skips offsets[0]
                // and then offsets[1] bytes before reading.
                while (skip != remainingLevel)
                {
                    stream.skip(offsets[skip++]);
                }
                byte portretCount;
                // A count byte, then that many image id bytes, loaded under the /portret prefix.
                // Each dialog's image byte indexes the resulting array.
                byte[] portretData = new byte[portretCount = stream.readByte()];
                stream.readFully(portretData);
                Image[] portrets = MainCanvas.loadImages(portretData, "/portret");
                byte dialogCount;
                // With a count of zero no dialogs are set and hasDialogs keeps its current value.
                if ((dialogCount = stream.readByte()) > 0)
                {
                    Popup[] popups = new Popup[dialogCount];
                    for (int i = 0; i < dialogCount; i++)
                    {
                        popups[i] = readDialog(stream, portrets);
                    }
                    setDialogs(popups);
                    hasDialogs = true;
                }
                // The tile image list uses the same count-then-bytes layout. A tile code's low
                // seven bits index the result.
                byte[] tileData = new byte[stream.readByte()];
                stream.readFully(tileData);
                tileImages = MainCanvas.loadImages(tileData, "/tiles");
                // Four shorts in the order of the Rectangle constructor's arguments.
                playArea = new Rectangle(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
                mapWidth = stream.readByte();
                mapHeight = stream.readByte();
                // One byte per tile. For example, a 10 by 8 map reads 80 bytes and gives 600 by
                // 240 map pixels.
                mapTiles = new byte[mapWidth * mapHeight];
                stream.readFully(mapTiles);
                mapBounds.setSize(mapWidth * 60, mapHeight * 30);
                loadProgress = 20;
                board.refresh();
                // number of slots needed in the draw list: hero, enemies, obstacles and spawned objects
                int spriteCount;
                {
                    // The hero record: a kind byte that indexes heroKindTable and the hero tables,
                    // then two ints that are passed to setCell.
                    byte heroKind = stream.readByte();
                    int heroX = stream.readInt();
                    int heroY = stream.readInt();
                    byte enemyCount;
                    // One slot per enemy kind plus a final slot for the hero's sprite. This first
                    // enemy list only chooses which sprites to load.
                    int[] spriteIds = new int[(enemyCount = stream.readByte()) + 1];
                    byte[] enemyIds = new byte[enemyCount];
                    stream.readFully(enemyIds);
                    for (int i = 0; i < enemyCount; i++)
                    {
                        // A kind byte outside 0..5 throws ArrayIndexOutOfBoundsException here.
                        spriteIds[i] = enemySpriteIds[enemyIds[i]];
                    }
                    spriteIds[spriteIds.length - 1] = heroKindTable[heroKind];
                    spritePool = MainCanvas.loadSprites("/176/sp1", spritePool, spriteIds);
                    if (spritePool == null)
                    {
                        throw new NullPointerException("createHero()::ImageSet pool doesn't exist");
                    }
                    if (spritePool[heroKindTable[heroKind]] == null)
                    {
                        throw new NullPointerException("createHero()::Hero sprite doesn't exist");
                    }
                    // Every hero kind's sprite must already be in the pool, which the loadSprites
                    // call above ensures for the kind read.
                    hero = new Hero(spritePool[heroKindTable[heroKind]], heroWidthTable[heroKind], heroHeightTable[heroKind], heroOffsetXTable[heroKind], heroOffsetYTable[heroKind]);
                    hero.setCell(heroX, heroY);
                }
                {
                    // The enemy list is read separately from the sprite kinds above. enemyKind
                    // indexes enemySpriteIds and the enemy*Table arrays, and only kind 5 passes true to
                    // Ball.
                    byte enemyCount = stream.readByte();
                    enemies = new Ball[enemyCount];
                    enemyArrows = new int[enemyCount];
                    for (int i = 0; i < enemies.length; i++)
                    {
                        byte enemyKind = stream.readByte();
                        // The placement list that follows may name only kinds whose sprites were
                        // loaded above; otherwise these checks throw.
                        if (spritePool == null)
                        {
                            throw new NullPointerException(new StringBuffer().append("createEnemy(").append(enemyKind).append(")::ImageSet pool doesn't exist").toString());
                        }
                        if (spritePool[enemySpriteIds[enemyKind]] == null)
                        {
                            throw new NullPointerException(new StringBuffer().append("createEnemy(").append(enemyKind).append(")::Enemy sprite doesn't exist").toString());
                        }
                        enemies[i] = new Ball(spritePool[enemySpriteIds[enemyKind]], enemyWidthTable[enemyKind], enemyHeightTable[enemyKind], enemySpeedTable[enemyKind], enemyOffsetXTable[enemyKind], enemyOffsetYTable[enemyKind], enemyKind == 5);
                        // The two ints after each kind byte are passed to setCell as the enemy's
                        // starting cell.
                        enemies[i].setCell(stream.readInt(), stream.readInt());
                    }
                    // Counts the hero and the enemies toward the size of drawList.
                    spriteCount = 1 + enemies.length;
                }
                loadProgress = 50;
                board.refresh();
                {
                    // The object kinds used by this level are mapped to sprite ids and loaded
                    // before createObject runs, because createObject throws on a missing sprite.
                    int[] objectIds = new int[stream.readByte()];
                    for (int i = 0; i < objectIds.length; i++)
                    {
                        objectIds[i] = objectSpriteIds[stream.readByte()];
                    }
                    spritePool = MainCanvas.loadSprites("/176/sp1", spritePool, objectIds);
                    initialObjects = new Trigger[stream.readByte()];
                    for (int i = 0; i < initialObjects.length; i++)
                    {
                        // Each placement is a kind byte followed by two ints that are passed to
                        // setCell.
                        initialObjects[i] = createObject(stream.readByte());
                        initialObjects[i].setCell(stream.readInt(), stream.readInt());
                    }
                    spriteCount += initialObjects.length;
                }
                // Copies the array, so appendObstacle during play never changes initialObjects,
                // and a restart can restore the original list.
                setObstacles(initialObjects);
                loadProgress = 70;
                board.refresh();
                {
                    // Fixed at 15 slots, so addObject fails once all 15 are occupied.
                    activeObjects = new Trigger[15];
                }
                {
                    // Loads the sprites of object kinds 3 and 4, which update() spawns at random
                    // while playing.
                    spritePool = MainCanvas.loadSprites("/176/sp1", spritePool, pickupSpriteIds);
                    spawnedCount = 0;
                    spriteCount += activeObjects.length;
                }
                loadProgress = 85;
                board.refresh();
                {
                    // Read last because readObjective may load more object sprites and create
                    // extra triggers from the stream.
                    objectives = new Objective[stream.readByte()];
                    for (int i = 0; i < objectives.length; i++)
                    {
                        objectives[i] = readObjective(stream, portrets);
                    }
                    objectiveIndex = 0;
                    // Objects from objective triggers are not counted here; they reach the draw
                    // list only after addObject puts them into activeObjects.
                    drawList = new Actor[spriteCount];
                }
                stream.close();
            }
            catch (IOException ex)
            {
            }
            // Frees temporary load buffers before play starts.
            System.gc();
            loadProgress = 100;
            board.refresh();
        }
        else
        {
            // Restart path. Enemies get the accumulated loss count as difficulty only when
            // allowSlowdown is set.
            cameraMoving = false;
            hasDialogs = false;
            // Rewinds the timers of the existing actors instead of rebuilding them from the
            // stream.
            hero.resetTimer();
            for (int i = 0; i < enemies.length; i++)
            {
                if (allowSlowdown && lossCount > 0)
                {
                    // For example, after two counted losses each enemy gets applyDifficulty(2) on
                    // this restart, and the call repeats on every later restart.
                    enemies[i].applyDifficulty(lossCount);
                }
                enemies[i].resetTimer();
            }
            // Removes every spawned pickup and any other object in the active slots, so each
            // attempt starts with an empty field.
            for (int i = 0; i < activeObjects.length; i++)
            {
                activeObjects[i] = null;
            }
            spawnedCount = 0;
            nextSpawnTime = 0L;
            // No dialogs replay on a restart, so the first objective is entered at once below.
            dialogs = null;
            dialogIndex = 0;
            setObstacles(initialObjects);
            for (int i = 0; i < objectives.length; i++)
            {
                objectives[i].reset();
            }
            objectiveIndex = 0;
            objectives[0].enter(this);
            // targetMarker is cleared here but not on a fresh load, where it keeps whatever value
            // it already had.
            targetMarker = null;
        }
        heroCaught = false;
        // An immediate snap puts the camera on the hero at once instead of panning from its old
        // position.
        centerCamera(hero.getPath(), true);
        // Forces the tile layer to be painted into levelBuffer on the next frame.
        redrawRequested = true;
        // stateStartTime is the reference for per-frame deltas. update() moves it forward every
        // frame, so actors receive the time since the previous frame.
        stateStartTime = System.currentTimeMillis();
        System.gc();
        playTime = 0L;
        state = 1;

    }

    public final void setPaused(boolean paused)
    {
        // Resuming resets the reference time, so the first frame after a pause gets a small delta
        // instead of the whole paused interval.
        if (!paused)
        {
            stateStartTime = System.currentTimeMillis();
            Screen.paused = false;
            return;
        }
        Screen.paused = true;
    }

    public final void update()
    {
        if (paused)
        {
            // While paused nothing advances, including playTime and the spawn timer.
            return;
        }
        if (this.firstFrame)
        {
            this.firstFrame = false;
            // The level loads inside update(), so state 0 and its progress bar can be shown while
            // it runs. The frame ends without advancing anything.
            startLevel(levelIndex, false);
            return;
        }
        // The same frame time is used for every delta in this pass, so all actors advance by the
        // same amount.
        long frameTime = MainCanvas.frameTime;
        switch (state)
        {
            case 1:
                // heroCaught is set when an unscored enemy touches the active hero. From then only
                // the hero is updated, until finishCaught() returns true and the loss screen (state 3)
                // starts.
                if (!heroCaught)
                {
                    // While the level's opening dialogs are pending the world is frozen; handleInput()
                    // advances them on key presses. Once they are cleared the current objective is
                    // entered.
                    if (hasDialogs)
                    {
                        // handleInput() sets dialogs to null after the last opening dialog. This
                        // frame then clears hasDialogs and enters the current objective.
                        if (dialogs == null)
                        {
                            hasDialogs = false;
                            objectives[objectiveIndex].enter(this);
                        }
                        break;
                    }
                    else
                    {
                        if (targetMarker != null)
                        {
                            markerAnim.update(frameTime);
                        }
                        // Dialogs set during play advance by elapsed time, without key presses.
                        // The next one starts when the current one reports isFinished().
                        if (dialogs != null)
                        {
                            dialogs[dialogIndex].update(frameTime - stateStartTime);
                            if (dialogs[dialogIndex].isFinished())
                            {
                                dialogIndex++;
                                if (dialogIndex == dialogs.length)
                                {
                                    dialogs = null;
                                }
                            }
                        }
                        hero.update(frameTime - stateStartTime);
                        for (int i = 0; i < enemies.length; i++)
                        {
                            // Scored enemies are neither updated nor drawn, and they cannot catch
                            // the hero.
                            if (!enemies[i].hasScored())
                            {
                                enemies[i].update(frameTime - stateStartTime);
                            }
                        }
                        long now = frameTime;
                        for (int i = 0; i < activeObjects.length; i++)
                        {
                            if (activeObjects[i] != null)
                            {
                                activeObjects[i].update(now - stateStartTime);
                                if (activeObjects[i].isTriggered())
                                {
                                    // Only triggered objects that report isPickup() give back a
                                    // slot in the three-spawn limit.
                                    if (activeObjects[i].isPickup())
                                    {
                                        spawnedCount--;
                                    }
                                    activeObjects[i] = null;
                                }
                            }
                        }
                        // spawn a random object at a free place inside the play area
                        if (spawnedCount < 3 && now > nextSpawnTime)
                        {
                            Trigger spawn;
                            Rectangle spawnBounds;
                            // An even nextInt() spawns kind 3; any other value spawns kind 4.
                            int spawnW = (spawnBounds = (spawn = Midlet.nextInt() % 2 == 0 ? createObject(3) : createObject(4)).getPosition()).getWidth();
                            int spawnH = spawnBounds.getHeight();
                            // Positions are offset into the play area by nextInt() modulo these
                            // ranges. For example, a play area 150 wide and a spawn 25 wide give
                            // rangeX 125. The play area must be wider and taller than the spawn,
                            // or the modulo divides by zero.
                            int rangeX = playArea.getWidth() - spawnW;
                            int rangeY = playArea.getHeight() - spawnH;
                            boolean free;
                            // Retries random positions until one misses every obstacle. Only
                            // obstacles are checked, not actors or other active objects, and the
                            // loop exits only after a free spot is found.
                            do
                            {
                                free = true;
                                int x = playArea.getX() + Midlet.nextInt() % rangeX;
                                int y = playArea.getY() + Midlet.nextInt() % rangeY;
                                for (int k = 0; k < obstacles.length; k++)
                                {
                                    if (obstacles[k].getPosition().intersects(x, y, spawnW, spawnH))
                                    {
                                        free = false;
                                        break;
                                    }
                                }
                                if (free)
                                {
                                    spawn.moveBy(x, y);
                                    // When all 15 slots are full, neither the count nor the timer
                                    // changes, so the spawn is attempted again on the next frame.
                                    if (addObject(spawn))
                                    {
                                        nextSpawnTime = now + 10000L;
                                        spawnedCount++;
                                    }
                                    break;
                                }
                            }
                            while (true);
                        }
                        boolean completed;
                        // tick() returns true when the current objective is met. The next
                        // objective is entered on the same frame, and finishing the last one
                        // completes the level.
                        if (objectives[objectiveIndex].tick(this))
                        {
                            objectiveIndex++;
                            if (objectiveIndex == objectives.length)
                            {
                                completed =  true;
                            }
                            else
                            {
                                objectives[objectiveIndex].enter(this);
                                completed = false;
                            }
                        }
                        else
                        {
                            completed = false;
                        }
                        if (completed)
                        {
                            levelIndex++;
                            state = 2;
                            // Raises the saved level count to one past the new level index, capped
                            // at 10. For example, finishing index 3 makes levelIndex 4, and a
                            // count of 4 or lower becomes 5.
                            if (MainCanvas.levelCount <= levelIndex)
                            {
                                MainCanvas.levelCount = levelIndex + 1 >= 10 ? 10 : levelIndex + 1;
                                MainCanvas.saveDifficulty();
                            }
                            // Returning here skips the camera and draw-list work, so the last
                            // frame's list stays on screen under the win panel.
                            return;
                        }
                        boolean collide;
                        loop:
                        {
                            // Contact is tested only while hero.isActive() is true. The first
                            // unscored enemy whose position overlaps the hero's counts.
                            if (hero.isActive())
                            {
                                Rectangle heroBounds = hero.getPosition();
                                for (int i = 0; i < enemies.length; i++)
                                {
                                    if (!enemies[i].hasScored() && heroBounds.intersects(enemies[i].getPosition()))
                                    {
                                        collide = true;
                                        break loop;
                                    }
                                }
                            }
                            collide = false;
                        }
                        if (collide)
                        {
                            heroCaught = true;
                            // From the next frame only the hero's update runs, until
                            // finishCaught() returns true.
                            hero.playCaught();
                            return;
                        }
                    }
                    break;
                }
                hero.update(frameTime - stateStartTime);
                if (hero.finishCaught())
                {
                    // State 3 shows the loss panel; handleInput() then restarts the level.
                    state = 3;
                    break;
                }
                break;
            case 4:
                buttonAnim.update(frameTime);
                // The menu state advances only the cursor animation and skips all world
                // processing.
                return;
            default:
                // States 0, 2, 3 and 5 change nothing here, so playTime and stateStartTime stay
                // frozen.
                return;
        }
        if (cameraMoving)
        {
            cameraMoving = false;
            redrawRequested = true;
            int dx = cameraTarget.getX() - camera.getX();
            int dy = cameraTarget.getY() - camera.getY();
            // The camera moves at most 16 pixels per axis per frame. For example, a target 40
            // pixels to the right is reached in steps of 16, 16 and 8, with a tile repaint on each
            // step.
            int stepX = dx < -16 ? -16 : dx > 16 ? 16 : dx;
            int stepY = dy < -16 ? -16 : dy > 16 ? 16 : dy;
            camera.translate(stepX, stepY);
            if (!cameraTarget.isSamePosition(camera.getTopLeft()))
            {
                cameraMoving = true;
            }
        }
        drawCount = 0;
        // The hero always takes the first slot, followed by visible active objects, visible
        // unscored enemies and visible obstacles.
        drawList[drawCount++] = hero;
        for (int i = 0; i < activeObjects.length; i++)
        {
            if (activeObjects[i] != null && activeObjects[i].getBounds().intersects(camera))
            {
                drawList[drawCount++] = activeObjects[i];
            }
        }
        int centerX = camera.getCenter().getX();
        int centerY = camera.getCenter().getY();
        int offset = 0;
        for (int i = 0; i < enemies.length; i++)
        {
            Ball enemy;
            if (!(enemy = enemies[i]).hasScored() && enemy.getBounds().intersects(camera))
            {
                drawList[drawCount++] = enemy;
            }
            else if (!enemy.hasScored())
            {
                // For an unscored enemy outside the view, dx and dy run from the enemy's path
                // point to the view centre. Side 0 is chosen when the enemy lies mostly toward
                // negative x, 2 toward positive x, 1 toward negative y and 3 toward positive y.
                Point path = enemy.getPath();
                int dx = centerX - path.getX();
                int dy = centerY - path.getY();
                int horizontal = Math.abs(dx) > Math.abs(dy) ? 1 : 0;
                int side;
                switch (side = dx > 0
                                 ? dy > 0
                                   ? horizontal != 0 ? 0 : 1
                                   : horizontal != 0 ? 0 : 3
                                 : dy > 0
                                   ? horizontal != 0 ? 2 : 1
                                   : horizontal != 0 ? 2 : 3)
                {
                    case 0:
                    case 2:
                        // Sides 0 and 2 are chosen only when |dx| > |dy|, so dx is already
                        // non-zero. The guard matters only for an enemy exactly at the centre.
                        if (dx == 0)
                        {
                            dx = 1;
                        }
                        int half;
                        // Offset along a vertical edge, with half = 101. For example, dx 200 and
                        // dy 50 give 101 - 5050/200 = 101 - 25 = 76. With dx -200 the same dy
                        // gives 126, which paint() mirrors.
                        offset = (half = camera.getHeight() >> 1) - dy * half / dx;
                        break;
                    case 1:
                    case 3:
                    {
                        if (dy == 0)
                        {
                            dy = 1;
                        }
                        // Offset along a horizontal edge, with half = 85. For example, dx 30 and
                        // dy 200 give 85 - 2550/200 = 85 - 12 = 73. Because |dx| <= |dy| here, the
                        // offset stays between 0 and 170.
                        offset = (half = camera.getWidth() >> 1) - dx * half / dy;
                        break;
                    }
                    default:
                        break;
                }
                // screen side in bits 17 and up, offset along it in the low 16 bits, bit 16 flags a controlled enemy
                enemyArrows[i] = side << 17 | offset | (enemy.isControlled() ? 65536 : 0);
                continue;
            }
            // -1 means no marker: the enemy is either visible or already scored.
            enemyArrows[i] = -1;
        }
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i].getBounds().intersects(camera))
            {
                drawList[drawCount++] = obstacles[i];
            }
        }
        // Clears the slots past drawCount, so no actor from an earlier frame stays referenced in
        // the unused tail.
        for (int i = drawCount; i < drawList.length; i++)
        {
            drawList[i] = null;
        }
        // Swap sort over the list. Solid actors move to the front and are drawn first. Non-solid
        // actors follow in ascending top y, so those lower on screen are drawn later, over the
        // ones behind. Solid actors are not ordered among themselves.
        for (int i = 0; i < drawCount; i++)
        {
            for (int j = i + 1; j < drawCount; j++)
            {
                if (drawList[j].solid && !drawList[i].solid || !drawList[i].solid && !drawList[j].solid && drawList[i].getPosition().getY() > drawList[j].getPosition().getY())
                {
                    Actor temp = drawList[i];
                    drawList[i] = drawList[j];
                    drawList[j] = temp;
                }
            }
        }
        if (redrawRequested)
        {
            redrawRequested = false;
            int camX = camera.getX();
            int camY = camera.getY();
            // Only tiles that overlap the camera are painted. They land at camera-relative
            // positions, so with the camera at x 100 the tile in column 1 (x 60) is drawn at
            // screen x -40.
            for (int row = 0; row < mapHeight; row++)
            {
                for (int col = 0; col < mapWidth; col++)
                {
                    int tileIndex = row * mapWidth + col;
                    int tileX = col * 60;
                    int tileY = row * 30;
                    if (camera.intersects(tileX, tileY, 60, 30))
                    {
                        byte tileCode = mapTiles[tileIndex];
                        Graphics g = levelGraphics;
                        int screenX = tileX - camX;
                        int screenY = tileY - camY;
                        // Low 7 bits select the tile image; the high bit draws it mirrored
                        // horizontally.
                        int imageIndex = tileCode & 0x7f;
                        // A code whose low seven bits exceed the tile list's length throws
                        // ArrayIndexOutOfBoundsException.
                        tileToDraw = tileImages[imageIndex];
                        if ((tileCode & 0x80) != 0)
                        {
                            g.drawRegion(tileToDraw, 0, 0, tileToDraw.getWidth(), tileToDraw.getHeight(), Sprite.TRANS_MIRROR, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawImage(tileToDraw, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        }
                        tileToDraw = null;
                    }
                }
            }
        }
        // Play time grows only on state-1 frames that reach this point; the loss check in handleInput()
        // reads it.
        playTime += frameTime - stateStartTime;
        // The next frame's delta is measured from this frame.
        stateStartTime = frameTime;
    }

    public final void handleInput()
    {
        // key is compared as a single value, while keys is tested as a set of bits.
        int key = MainCanvas.keyAction;
        int keys = MainCanvas.keyState;
        switch (state)
        {
            case 1:
                if (!heroCaught)
                {
                    if (hasDialogs)
                    {
                        // Only keys 64 and 8192 advance an opening dialog. After the last one,
                        // dialogs becomes null and update() finishes the hand-over.
                        if (key != 64 && key != 8192)
                        {
                            break;
                        }
                        dialogIndex++;
                        if (dialogIndex == dialogs.length)
                        {
                            dialogs = null;
                            return;
                        }
                        break;
                    }
                    // The hero keeps its current facing unless a horizontal key changes it.
                    boolean mirrored = hero.isMirrored();
                    if (keys != 0)
                    {
                        // Input is ignored until frameTime reaches MainCanvas.startTime. Holding
                        // keys that give no direction pushes that gate 100 ms ahead.
                        if (MainCanvas.frameTime >= MainCanvas.startTime)
                        {
                            int dxDir = 0;
                            int dyDir = 0;
                            // Bits 8 or 4096 move toward negative x and 2 or 16384 toward positive
                            // x. Bits 1 or 1024 move toward negative y and 4 or 65536 toward
                            // positive y. When both keys of an axis are held, the first test wins.
                            if ((keys & 8) != 0 || (keys & 4096) != 0)
                            {
                                mirrored = false;
                                dxDir = -1;
                            }
                            else if ((keys & 2) != 0 || (keys & 16384) != 0)
                            {
                                mirrored = true;
                                dxDir = 1;
                            }
                            if ((keys & 1) != 0 || (keys & 1024) != 0)
                            {
                                dyDir = -1;
                            }
                            else if ((keys & 4) != 0 || (keys & 65536) != 0)
                            {
                                dyDir = 1;
                            }
                            // A straight move steps by getStep(); a diagonal move steps by
                            // getDiagonalStep() on each axis.
                            int step = dxDir == 0 && dyDir == 0
                                       ? 0
                                       : dxDir == 0 || dyDir == 0
                                         ? hero.getStep()
                                         : hero.getDiagonalStep();
                            if (step != 0)
                            {
                                // Bit 0x40 of the result means the hero actually moved. Only then
                                // do the walking state and the camera pan start. A fully blocked
                                // move leaves the hero's state unchanged.
                                if ((moveWithCollisions(hero, dxDir * step, dyDir * step) & 0x40) != 0)
                                {
                                    hero.setState(1, mirrored, true);
                                    centerCamera(hero.getPath(), false);
                                    break;
                                }
                            }
                            else
                            {
                                MainCanvas.startTime = MainCanvas.frameTime + 100L;
                            }
                            return;
                        }
                    }
                    else
                    {
                        // With no keys held, setState(0, ...) is called with the hero's current
                        // facing.
                        hero.setState(0, mirrored, false);
                        break;
                    }
                }
                break;
            case 2:
                if (key == 64)
                {
                    // Drops all level data, so the garbage collector can reclaim it before the
                    // next level loads.
                    spritePool = null;
                    mapTiles = null;
                    tileImages = null;
                    playArea = null;
                    hero = null;
                    enemies = null;
                    enemyArrows = null;
                    obstacles = null;
                    initialObjects = null;
                    activeObjects = null;
                    objectives = null;
                    dialogs = null;
                    mapBounds.setSize(0, 0);
                    camera.setPosition(0, 0);
                    cameraTarget.setPosition(0, 0);
                    cameraMoving = false;
                    redrawRequested = false;
                    hasDialogs = false;
                    drawList = null;
                    objectiveIndex = 0;
                    System.gc();
                    // Levels are indexed 0 through 9. Winning the tenth switches to the ending
                    // menu and saves hardMode as true.
                    if (levelIndex < 10)
                    {
                        startLevel(levelIndex, false);
                        break;
                    }
                    else
                    {
                        state = 4;
                        menuIndex = 0;
                        MainCanvas.hardMode = true;
                        MainCanvas.saveDifficulty();
                        break;
                    }
                }
                break;
            case 3:
                if (key != 64 && key != 8192)
                {
                    break;
                }
                // A loss adds to lossCount only if the attempt lasted over 7.5 s, and never
                // beyond 5.
                if (allowSlowdown && playTime > 7500L && lossCount < 5)
                {
                    lossCount++;
                }
                // A restart keeps the loaded map and sprites and rebuilds only the play state.
                startLevel(levelIndex, true);
                break;
            case 4:
                switch (key)
                {
                    // Keys 1 and 4 move the selection, which stays between 0 and 2.
                    case 1:
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = 0;
                            break;
                        }
                        break;
                    case 4:
                        menuIndex++;
                        if (menuIndex > 2)
                        {
                            menuIndex = 2;
                            break;
                        }
                        break;
                    case 64:
                        state = 5;
                        // Wraps the chosen ending text to a width of 166 and loads the matching
                        // picture. Both are indexed by menuIndex.
                        endingLines = TextRenderer.wrapText(endingTexts[menuIndex], 166, 101);
                        endingImage = loadImage(endingImagePaths[menuIndex]);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (key != 64 && key != 8192)
                {
                    break;
                }
                endingLines = null;
                endingImage = null;
                // markerAnim is static, so it stays null until another GameScreen is constructed.
                markerAnim = null;
                shadowImage = null;
                levelBuffer = null;
                levelGraphics = null;
                camera = null;
                mapBounds = null;
                cameraTarget = null;
                // Sets Screen.finished to true after the last screen state.
                Screen.finished = true;
                break;
            default:
                return;
        }
    }

    public final long getElapsed()
    {
        // Wall-clock milliseconds since the last processed frame, resume or level start.
        return System.currentTimeMillis() - stateStartTime;
    }

    public final void paint(Graphics graphics)
    {
        switch (state)
        {
            case 0:
                // Shows the value that startLevel last stored, from 0 up to 100.
                board.drawProgress(loadProgress);
                break;
            case 1:
            case 2:
            case 3:
                // Origin that maps map coordinates to the screen. For example, a camera at (100,
                // 40) gives the origin (97, 37), so an actor at map x 150 is drawn at screen x 53.
                int originX = camera.getX() - 3;
                int originY = camera.getY() - 3;
                graphics.drawImage(levelBuffer, 3, 3, Graphics.TOP | Graphics.LEFT);
                if (targetMarker != null)
                {
                    markerAnim.draw(graphics, targetMarker.getX() - originX, (targetMarker.getY() - originY) - 30, false);
                }
                for (int i = 0; i < drawCount; i++)
                {
                    // Actors are drawn in sorted list order, so later entries are painted over
                    // earlier ones.
                    drawList[i].paint(originX, originY, graphics);
                }
                for (int i = 0; i < enemyArrows.length; i++)
                {
                    if (enemyArrows[i] != -1)
                    {
                        // Unpacks the value built in update(): side from bit 17 up, offset from the
                        // low 16 bits, colour from bit 16. For sides 2 and 3 dx or dy is negative,
                        // so the offset comes out mirrored and is measured from the far end of the
                        // edge. Example: side 2 with offset 151 lands at y = 49.
                        int side = enemyArrows[i] >> 17;
                        int offset = enemyArrows[i] & 0xffff;
                        // The controlled flag in bit 16 picks one of two colours for the 5 by 5
                        // dot.
                        graphics.setColor((enemyArrows[i] & 0x10000) != 0 ? 16711680 : 16760832);
                        switch (side)
                        {
                            case 0:
                                graphics.fillArc(3, offset + 3, 5, 5, 0, 360);
                                break;
                            case 1:
                                graphics.fillArc(offset + 3, 3, 5, 5, 0, 360);
                                break;
                            case 2:
                                graphics.fillArc(168, 203 - offset - 3, 5, 5, 0, 360);
                                break;
                            case 3:
                                // For example, an offset of 73 on side 3 puts the dot at x = 176 -
                                // 73 - 8 = 95 on the bottom edge.
                                graphics.fillArc(176 - offset - 5 - 3, 200, 5, 5, 0, 360);
                                break;
                        }
                    }
                }
                // Dialogs and the objective display are drawn over the actors and markers.
                if (dialogs != null)
                {
                    dialogs[dialogIndex].paint(graphics);
                }
                if (objectiveIndex < objectives.length)
                {
                    objectives[objectiveIndex].draw(graphics);
                }
                // The loss panel leaves the switch early, so the win panel below applies only in
                // state 2.
                if (state == 3)
                {
                    drawFrame(20, 50, 136, 70, false, graphics);
                    TextRenderer.drawText(graphics, "Вы проиграли!", 93, 60, Graphics.HCENTER | Graphics.VCENTER);
                    TextRenderer.drawText(graphics, "Нажмите [5] для", 93, 85, Graphics.HCENTER | Graphics.VCENTER);
                    TextRenderer.drawText(graphics, "продолжения.", 93, 100, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (state == 2)
                {
                    drawFrame(20, 50, 141, 60, false, graphics);
                    TextRenderer.drawText(graphics, "Победа!", 93, 60, Graphics.HCENTER | Graphics.VCENTER);
                    TextRenderer.drawText(graphics, "Нажмите [5] для", 93, 85, Graphics.HCENTER | Graphics.VCENTER);
                    TextRenderer.drawText(graphics, "продолжения.", 93, 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 4:
                MainCanvas.drawBackdrop(graphics);
                int lineHeight = TextRenderer.getMetric(101);
                for (int i = 0; i < introLines.length; i++)
                {
                    TextRenderer.drawText(graphics, introLines[i], 88, 58 + lineHeight * i + 5, Graphics.HCENTER | Graphics.VCENTER);
                }
                for (int i = 0; i < menuItems.length; i++)
                {
                    TextRenderer.drawText(graphics, menuItems[i], 37, 108 + lineHeight * i + 5, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor sits on the first line of the selected choice. For example, menuIndex
                // 1 uses menuYOffsets[1] = 2, giving y = 108 + 2 * lineHeight.
                buttonAnim.draw(graphics, 7, 108 + lineHeight * menuYOffsets[menuIndex], true);
                break;
            case 5:
                MainCanvas.drawBackdrop(graphics);
                graphics.drawImage(endingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int height = endingImage.getHeight();
                lineHeight = TextRenderer.getMetric(101);
                // The text starts one line height below the bottom of the ending image.
                int y0 = height + lineHeight;
                for (int i = 0; i < endingLines.length; i++)
                {
                    TextRenderer.drawText(graphics, endingLines[i], 88, y0 + i * lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }
        // Every state except the ending text gets the hollow border frame around the full 176 by
        // 208 screen.
        if (state != 5)
        {
            drawFrame(0, 0, 176, 208, true, graphics);
        }
    }

    public static final void drawFrame(int x, int y, int w, int h, boolean hollow, Graphics graphics)
    {
        // Filled panels get a background first. The three outlines below are each inset by one
        // more pixel.
        if (!hollow)
        {
            graphics.setColor(8388863);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setColor(14071040);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(16766976);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        graphics.setColor(9404416);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        graphics.drawImage(MainCanvas.curveImage, x, y, Graphics.TOP | Graphics.LEFT);
        // The curve image is drawn at the top-left corner, and its 13 by 11 region is drawn
        // mirrored and anchored at the right edge.
        graphics.drawRegion(MainCanvas.curveImage, 0, 0, 13, 11, Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP | Graphics.RIGHT);
    }

    public final void setDialogs(Popup[] dialogs)
    {
        // Restarts from the first dialog. During play, update() advances them by time; while
        // hasDialogs is set, key presses advance them.
        this.dialogs = dialogs;
        this.dialogIndex = 0;
    }

    public final boolean addObject(Trigger object)
    {
        // Fills the first free slot. The same object can be added twice, because duplicates are
        // not checked.
        for (int i = 0; i < activeObjects.length; i++)
        {
            if (activeObjects[i] == null)
            {
                activeObjects[i] = object;
                return true;
            }
        }
        return false;
    }

    public final boolean removeObject(Trigger object)
    {
        for (int i = 0; i < activeObjects.length; i++)
        {
            // Matches by identity and clears only the first matching slot.
            if (activeObjects[i] == object)
            {
                activeObjects[i] = null;
                return true;
            }
        }
        return false;
    }

    public final Hero getHero()
    {
        return hero;
    }

    /**
     * Clamps a move to playArea and then resolves it against the first overlapping obstacle. The
     * low bits of the result are 0 for a free move, 2 for an x clamp, 1 for a y clamp (which
     * replaces 2), 3 for a slide with y blocked and 4 for a slide with x blocked. Bit 64 is added
     * when a non-zero move was applied.
     */
    public final int moveWithCollisions(Actor actor, int dx, int dy)
    {
        Rectangle bounds = actor.getPosition();
        int result = 0;
        if (dx != 0)
        {
            int minX = playArea.getX();
            int left;
            if ((left = bounds.getX()) + dx < minX)
            {
                // For example, a left edge at 25 moving -8 against a play-area x of 20 is cut to
                // -5.
                dx = minX - left;
                result = 2;
            }
            else
            {
                int maxX = playArea.getRight();
                int right;
                if ((right = bounds.getRight()) + dx > maxX)
                {
                    dx = maxX - right;
                    result = 2;
                }
            }
        }
        if (dy != 0)
        {
            int minY = playArea.getY();
            int top;
            if ((top = bounds.getY()) + dy < minY)
            {
                dy = minY - top;
                result = 1;
            }
            else
            {
                int maxY = playArea.getBottom();
                int bottom;
                if ((bottom = bounds.getBottom()) + dy > maxY)
                {
                    dy = maxY - bottom;
                    result = 1;
                }
            }
        }
        if (dx != 0 || dy != 0)
        {
            Rectangle moved;
            (moved = new Rectangle(bounds)).translate(dx, dy);
            int k = 0;
            while (k < obstacles.length)
            {
                Rectangle obstacleBounds = obstacles[k].getPosition();
                Rectangle overlap;
                if ((overlap = moved.intersection(obstacleBounds)) == null)
                {
                    k++;
                    continue;
                }
                // Tests the x-only move, then the y-only move, to find which axis causes the
                // overlap.
                moved.translate(0, -dy);
                boolean blockedX = moved.intersects(obstacleBounds);
                moved.translate(-dx, dy);
                boolean blockedY;
                if (!(blockedY = moved.intersects(obstacleBounds)) && !blockedX)
                {
                    // When neither single-axis move overlaps, the corner is settled by the shape
                    // of the overlap: one at least twice as wide as it is tall blocks y, otherwise
                    // x.
                    if (overlap.getWidth() >= overlap.getHeight() << 1)
                    {
                        blockedY = true;
                    }
                    else
                    {
                        blockedX = true;
                    }
                }
                int slide;
                if (blockedY && !blockedX)
                {
                    // For example, a bottom at 100 moving dy 6 and dx 4 toward an obstacle top at
                    // 103 gives slide 3 and abs |4*3/6| = 2, so the move becomes (2, 3).
                    slide = dy > 0 ? obstacleBounds.getY() - bounds.getBottom() : obstacleBounds.getBottom() - bounds.getY();
                    int abs = Math.abs(dx * slide / dy);
                    dx = dx > 0 ? dx - abs : dx + abs;
                    dy = slide;
                    result = 3;
                }
                else
                {
                    // The same reduction, with the axes swapped, is used when x is blocked.
                    slide = dx > 0 ? obstacleBounds.getX() - bounds.getRight() : obstacleBounds.getRight() - bounds.getX();
                    int abs = Math.abs(dy * slide / dx);
                    dy = dy > 0 ? dy - abs : dy + abs;
                    dx = slide;
                    result = 4;
                }
                // Only the first overlapping obstacle in array order is resolved, and the loop
                // then ends.
                break;
            }
            if (dx != 0 || dy != 0)
            {
                actor.moveBy(dx, dy);
                // Every active object whose position overlaps bounds gets collide(actor) after the
                // move.
                for (int i = 0; i < activeObjects.length; i++)
                {
                    if (activeObjects[i] != null && bounds.intersects(activeObjects[i].getPosition()))
                    {
                        activeObjects[i].collide(actor);
                    }
                }
            }
        }
        return result | (dx == 0 && dy == 0 ? 0 : 64);
    }

    private final void setObstacles(Trigger[] list)
    {
        // Copies the list, so later changes to obstacles leave the source array untouched.
        obstacles = new Trigger[list.length];
        System.arraycopy(list, 0, obstacles, 0, list.length);
    }

    public final void appendObstacle(Trigger object)
    {
        int length;
        // Each call builds a new array one longer than the old one, so the length grows by one per
        // appended obstacle.
        Trigger[] list = new Trigger[(length = obstacles.length) + 1];
        System.arraycopy(obstacles, 0, list, 0, length);
        list[length] = object;
        obstacles = list;
    }

    private static Popup readDialog(DataInputStream stream, Image[] images)
            throws IOException
    {
        // The record is an image index byte, UTF text, an int time and a boolean. The index
        // selects from the level's portrait array.
        byte imageIndex = stream.readByte();
        String text = stream.readUTF();
        int time = stream.readInt();
        return new Popup(text, images[imageIndex], time, stream.readBoolean());
    }

    private final Objective readObjective(DataInputStream stream, Image[] images)
            throws IOException
    {
        Popup popup = readDialog(stream, images);
        byte type;
        // Each objective record starts with its popup. Type 0 reads one int, type 1 a rectangle of
        // four ints, and types 2 and 3 a sprite list followed by placed triggers.
        switch (type = stream.readByte())
        {
            case 0:
                return new Objective(stream.readInt(), popup);
            case 1:
                return new Objective(new Rectangle(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt()), popup);
            case 2:
            case 3:
                int[] spriteIds = new int[stream.readByte()];
                for (int i = 0; i < spriteIds.length; i++)
                {
                    spriteIds[i] = objectSpriteIds[stream.readByte()];
                }
                // These sprites are loaded before createObject below, because createObject throws
                // when a sprite is missing.
                spritePool = MainCanvas.loadSprites("/176/sp1", spritePool, spriteIds);
                byte count;
                Trigger[] triggers = new Trigger[count = stream.readByte()];
                for (int i = 0; i < count; i++)
                {
                    triggers[i] = createObject(stream.readByte());
                    triggers[i].setCell(stream.readInt(), stream.readInt());
                }
                return new Objective(type, triggers, popup);
            default:
                // This is not an IOException, so it passes through startLevel's catch and ends the
                // load.
                throw new IllegalArgumentException("objective");
        }
    }

    private final Trigger createObject(int kind)
    {
        // Every kind's sprite must already be loaded into the pool before this call.
        if (spritePool == null)
        {
            throw new NullPointerException("createObject()::ImageSet pool doesn't exist");
        }
        if (spritePool[objectSpriteIds[kind]] == null)
        {
            throw new NullPointerException("createObject()::Object sprite doesn't exist");
        }
        // Builds a new Trigger on each call. Kinds 0, 1 and 2, the ones with type 3 in
        // objectTypeTable, pass true as the final argument.
        return new Trigger(spritePool[objectSpriteIds[kind]], objectTypeTable[kind], objectWidthTable[kind], objectHeightTable[kind], objectOffsetXTable[kind], objectOffsetYTable[kind], kind == 0 || kind == 1 || kind == 2);

    }

    /**
     * Top-left that centers target, clamped to the map. Example: map 600 wide, view 170, target x
     * 580 gives 495, clamped to 430. Immediate snaps the camera; otherwise update() pans toward
     * cameraTarget.
     */
    private final void centerCamera(Point target, boolean immediate)
    {
        int mapW = mapBounds.getWidth();
        int mapH = mapBounds.getHeight();
        int viewW = camera.getWidth();
        int viewH = camera.getHeight();
        int left = target.getX() - (viewW >> 1);
        int top = target.getY() - (viewH >> 1);
        // The left and top edges are checked first, so a map smaller than the view ends up with a
        // negative far-side clamp.
        int clampedX = left < 0 ? 0 : left + viewW > mapW ? mapW - viewW : left;
        int clampedY = top < 0 ? 0 : top + viewH > mapH ? mapH - viewH : top;
        // When the camera already sits at the clamped spot, nothing changes, including
        // cameraTarget.
        if (camera.getX() != clampedX || camera.getY() != clampedY)
        {
            if (immediate)
            {
                camera.setPosition(clampedX, clampedY);
                cameraMoving = false;
            }
            else
            {
                // update() then pans toward the target by up to 16 pixels per axis each frame.
                cameraMoving = true;
            }
            cameraTarget.setPosition(clampedX, clampedY);
        }
    }
}
