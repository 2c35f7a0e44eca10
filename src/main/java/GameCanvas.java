/*
 * Runs a grid-based first-person shooter on a MIDP canvas. A game thread alternates between a
 * dialog owned by GameEngine and frames of play. Each frame reads the pending key, moves the
 * player and the AI units held in the static actors table, updates doors, then casts one ray per
 * view column into the static frameBuffer, which paint blits together with the weapon and the
 * status line. Level loading reads the map grids, the unit, sprite, cell and model tables and the
 * image sheets from Resources.pack, and it must finish before castRays runs, because rendering,
 * collision and AI all share those static grids. Keys arrive on the UI thread and only set
 * pendingKey and a few flags, which tick consumes on the game thread.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;


public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Canvas height in pixels, read once in the constructor. The view band, the menu box, the
     * banner and the loading bar are all placed against it.
     */
    int screenHeight;
    /**
     * Half the screen height. The loading bar and the banner picture are positioned relative to
     * this row.
     */
    int centerY;
    /**
     * The key that opens and closes the in-game menu and dismisses the end banner. keyPressed also
     * maps soft key 22 onto it, so either key does the same thing.
     */
    int fireKey;
    /**
     * Field initialisers run before the constructor body, so the width is already known when the
     * constructor derives centerX, barWidth and viewWidth from it.
     */
    int screenWidth = getWidth();
    int centerX;
    /**
     * Rounded 2^31 divided by sineTable[i] for each of the 2880 angles, clamped to the int range,
     * with 524288 where the sine is zero. Multiplying by an entry and shifting right by 31 divides
     * by that sine.
     */
    static int[] reciprocalSineTable;
    /**
     * Added before a right shift so the shift rounds to nearest. In drawColumnSprite the shift is
     * 16 bits, so this is exactly one half; traceWall adds it before a 13-bit shift instead.
     */
    static long roundingBias;
    /**
     * How strongly the automap is blended, stepped by 32 per frame in drawAutomap. The stored
     * value can reach 160 and drawAutomap caps the blend at 154. runFrame keeps calling
     * drawAutomap while it is at least 32, so the map can fade out after it is closed.
     */
    static int mapFadeLevel;
    /**
     * Localised strings by group. Group 1 index 5 is the wait message, group 2 holds the menu
     * labels, group 3 the end-of-level messages, and group 11 the two footer strings of the menu.
     */
    static String[][] texts;
    /**
     * Loaded from /ar.png at the end of startLevel and drawn by drawBackground while the end
     * banner waits for a key.
     */
    Image backgroundImage;
    Image[] tileImages;
    /**
     * When set, per-level caches (cell pictures, sprite frames, sky, overlays) survive level
     * changes, and every cell and sprite sheet is built instead of only those the level uses.
     */
    static boolean loadAllAssets = false;
    /**
     * scaleRows[r][c] is the start index of the texture row that pixel c of an r-pixel strip
     * shows, in a 20-wide texture. Built by setupViewTables.
     */
    static short[][] scaleRows;
    boolean plusOutline;
    boolean outlinedText;
    boolean insetHighlight;
    /**
     * Maps a position 0..63 inside a cell to a column 0..19 of a 20-pixel texture as i * 20 >> 6,
     * so 32 gives 10 and 63 gives 19.
     */
    static int[] textureSteps;
    /**
     * Milliseconds the last frame spent on input, logic and rendering before the repaint started.
     */
    long updateDuration;
    /**
     * Cell records from "cc3", stored field-major as cellInfo[field][cell]: 0 and 1 the source
     * position, 2 and 3 the stored size, 5 to 7 tint percentages, 8 a linked cell, 9 the sheet
     * number.
     */
    static short[][] cellInfo;
    /**
     * Seven-column records from the "ci" pack entry, the first four columns unsigned.
     */
    static short[][] enemyTypes;
    /**
     * Game loop flag. The quit command clears it, which ends run and destroys the MIDlet.
     */
    boolean running;
    /**
     * Number of menu rows, including the two that may be hidden.
     */
    int menuCount;
    /**
     * Time of the last flip of insetHighlight, which toggleBlink limits to one per 133 ms.
     */
    long lastBlinkTime;
    /**
     * Selected menu row, 0..menuCount-1. Navigation skips the hidden rows 2 and 3.
     */
    int menuIndex;
    /**
     * True while the pause menu is open. While it is set, every key acts once per press and
     * gameplay stops.
     */
    boolean menuShown;
    /**
     * Enables the outline pass in drawMenu, which clears it after drawing.
     */
    boolean menuDirty;
    /**
     * Sprite records from "cu3", ten per row. An all-zero record is stored as a null row, so every
     * reader checks for null.
     */
    static short[][] spriteDefs;
    /**
     * Width of the menu box contents: the widest label, widened to fit the footer line when
     * needed.
     */
    int menuWidth;
    /**
     * The first measured label width, kept once set.
     */
    int menuWidthBase;
    static byte[][] tilePairs; // pairs of tile codes, indexed by the level's cell bytes
    /**
     * Current quality, wrapping within 0..maxQualityLevel. Level 2 and up turns on distance
     * shading, and detailed rendering when the level has both height grids.
     */
    static byte qualityLevel;
    /**
     * Upper bound for qualityLevel. Below 1 the quality row of the menu is hidden, and loadLevel
     * allocates height grids only at 2 or more.
     */
    static byte maxQualityLevel;
    /**
     * Wall codes at or above this value are doors. It is 128 by default and loadLevel sets 162.
     */
    static int doorOffset;
    long frameTime;
    /**
     * Twelve (dx, dy) pairs of -1, 0 or 1, multiplied by a reach to probe points around a unit.
     * They cover all eight neighbouring directions, four of them twice.
     */
    static int[] directionOffsets;
    Image bannerImage;
    /**
     * While set, paint draws nothing past the dialog and one-shot checks.
     */
    boolean paintSuspended;
    /**
     * Set when the level has ended, won or lost; drawBanner then runs every paint and gameplay
     * input is ignored.
     */
    boolean bannerActive;
    /**
     * Set once the banner's black bar has finished growing.
     */
    boolean bannerOpened;
    /**
     * Set 500 ms after the bar opened; from then on 5 or fireKey leaves the banner.
     */
    boolean bannerAwaitingKey;
    /**
     * Cleared by clearOverlay once the banner has opened.
     */
    boolean overlayShown;
    /**
     * Half the height of the banner's black bar, grown by 2 pixels per paint until the bar opens.
     */
    int bannerSize;
    /**
     * Top row of the banner bar, recomputed on every banner paint.
     */
    int bannerY;
    /**
     * Level records of three bytes (x, y, kind) read after the grids. checkLevelEnd ends the level
     * when the player stands on the cell of any record.
     */
    static int[][] levelExtras;
    /**
     * Timer state: -1 after nextSpawnTime passes, 1 when a check found fewer than 10 items on the
     * map, 0 after a pickup and 3 after a shot aimed at an enemy.
     */
    static int spawnState;
    static int waveIndex;
    Font font;
    /**
     * While positive, runFrame tints the whole view with effectType at this strength out of 256.
     * restoreRenderMode clears it.
     */
    static int effectTimer;
    /**
     * RGB colour of the view tint; it also fills the screen behind the lost banner when no banner
     * picture is shown.
     */
    static int effectType;
    /**
     * Set when the won level has no successor in the pack, so the banner shows the final message.
     */
    boolean gameCompleted;
    /**
     * Gameplay runs in runFrame only while set. While the dialog is up and this is set, paint
     * draws the dialog over the scene instead of alone.
     */
    boolean playing;
    /**
     * In debug mode the player takes no damage and star also toggles cheat mode.
     */
    static boolean debugMode;
    /**
     * Cheat mode freezes all units, projectiles included, and turns keys 1 and 3 into eye-height
     * controls.
     */
    static boolean cheatEnabled;
    /**
     * Chooses blendStrip (every row) over blendArea (every second row) for the view tint.
     */
    static boolean tintByStrips;
    /**
     * Camera height above the player's floor, added to actors[8] of the player in every
     * projection. It sinks to 16 when the player dies.
     */
    static int eyeHeight;
    /**
     * Per-column span rows of nine ints. traceWall writes a marker into row 0, and drawObjects
     * reads the clip bounds from columns 7 and 8. The row count also sizes distanceScale.
     */
    static int[][] clipSpans;
    static int clipSpanCount;
    /**
     * 96 with three layers: half the height of a stack of three 64-unit blocks.
     */
    static int defaultEyeHeight;
    /**
     * Blocks stacked in every wall column, each 64 world units high. renderWallColumn draws this
     * many blocks.
     */
    static int layerCount;
    /**
     * Layers per record in the "cw3" data. loadModelLayers copies them into rows of layerCount + 2
     * entries.
     */
    static int storedLayerCount;
    /**
     * Fall acceleration per tick for applyGravity, and the largest step up that canEnter lets a
     * unit climb.
     */
    static int gravity;
    /**
     * shiftedDistanceScale holds this many more bits than distanceScale, so a scale shifted right
     * by it gives a block height in pixels.
     */
    static int projectionShift;
    /**
     * When set, setupProgressBar sizes the loading bar from this picture.
     */
    Image buttonImage;
    /**
     * Render mode 1..3. Mode 1 casts and draws every column. Mode 2 casts every column but odd
     * ones draw only inside the wall span of their even neighbour. Mode 3 casts every second
     * column and writes each pixel twice.
     */
    static int renderMode;
    /**
     * The render mode chosen in the menu; restoreRenderMode puts it back when a tint effect ends.
     */
    static int savedRenderMode;
    /**
     * Marks the pending key as one-shot: tick clears it after one pass, even while the key is
     * still held.
     */
    boolean keyHeld;
    /**
     * Marks the pending key as repeating every tick until it is released.
     */
    boolean keyRepeat;
    /**
     * True until the first key press, when mapKey probes the handset once.
     */
    static boolean vendorProbePending;
    /**
     * Set by the handset probe in mapKey. When set, raw codes -6 and -7 are returned as 21 and 22
     * before any other mapping.
     */
    static boolean nokiaSoftKeys;
    /**
     * Set by the handset probe in mapKey. When set, raw codes -1 and -4 are returned as 21 and 22
     * directly, so they skip the game-action lookup.
     */
    static boolean siemensSoftKeys;
    /**
     * When set, shadeForSize scales the shade with size and the surfaces of models are fogged per
     * row.
     */
    static boolean distanceShading;
    /**
     * Multiplier for the shade: shade = size * shadeScale / 16 + 12, below 32 means darker.
     * setupViewTables sets it to three times angleStep.
     */
    static int shadeScale;
    /**
     * The mapped key waiting for the game thread, 0 when none. A repeating key stays here until
     * released.
     */
    int pendingKey;
    /**
     * Ticks the current repeating key has been handled; two or more enable faster turning and
     * walking.
     */
    int keyHoldTicks;
    /**
     * Time of the last key press; handleGameInput compares it with the clock for hold
     * acceleration.
     */
    static long keyPressTime;
    /**
     * Sprite sheets /u0.png to /u11.png scanned by loadSpriteFrames.
     */
    static int spriteSheetCount;
    /**
     * Frames shown by fireProjectile when a shot hits on its first step.
     */
    static int impactFrames;
    /**
     * True once a tick has seen the pending key; keyReleased then clears the key at once instead
     * of deferring.
     */
    boolean keyConsumed;
    /**
     * Set when a key is released before a tick saw it; the next tick handles the key once and then
     * clears it.
     */
    boolean releasePending;
    /**
     * Number of spriteDefs rows, null rows included.
     */
    static int spriteDefCount;
    /**
     * Number of cell records; 2 until "cc3" is read.
     */
    static int cellCount;
    static int bobSpeed;
    /**
     * Loading steps done so far; the bar fills to progressStep / progressTotal of its width.
     */
    int progressStep;
    static int viewDistance;
    static int viewOffset;
    /**
     * Sounds with this index or higher are music: they play only when looped, and every looped
     * request plays exactly this index.
     */
    static int musicSound;
    /**
     * The level whose data is loaded, -1 before the first load. run starts a level whenever
     * Resources.level differs from it.
     */
    int loadedLevel;
    /**
     * Loading steps expected, counted by setupProgressBar from the cells and sprites still to
     * build.
     */
    int progressTotal;
    /**
     * Height of the loading bar in pixels.
     */
    int barHeight;
    /**
     * distanceScale[d] is the screen height in pixels of one 64-unit block at straight-ahead
     * distance d, scaleBase / d rounded and clamped. Index 0 holds 32767.
     */
    static short[] distanceScale;
    /**
     * The same projection with projectionShift more bits of precision, capped at 32767; index 0
     * stays 0.
     */
    static short[] shiftedDistanceScale;
    /**
     * Pixel index just below the wall drawn in the current column, shifted one column right, so
     * the next odd column in mode 2 can clip to it.
     */
    static int clipBottom;
    /**
     * Pixel index just above the current column's wall, with the same one-column shift as
     * clipBottom.
     */
    static int clipTop;
    /**
     * Angle from the view centre, in eighths of a degree, of the nearest-to-centre enemy seen this
     * frame.
     */
    static int targetAngle;
    /**
     * Enemy chosen as the aim target during the last render, or -1. A player shot without an
     * explicit target heads for it.
     */
    static int targetUnit;
    /**
     * Lowered by one for each pickup and raised by one for each hit the player blocks in debug
     * mode.
     */
    static int cameraZ;
    boolean shotFired;
    /**
     * Weapon sway in pixels, 0..6, added to the weapon picture's y.
     */
    static int bobOffset;
    /**
     * Direction and speed factor of the sway; its sign flips at either end of the range.
     */
    static int bobStep;
    /**
     * Player x at the previous updateWeaponBob, to measure how far the player moved.
     */
    static int lastPlayerX;
    static int lastPlayerY;
    /**
     * Counts updateUnits passes. Projectiles store it when they move, so each moves at most once
     * per pass.
     */
    static int tickStamp;
    /**
     * Slot of the player in actors. spawnUnit searches slot 0 only for types 0 and 1, so it stays
     * the player's.
     */
    static int playerIndex;
    /**
     * Time of the player's last shot, for the weapon cooldowns.
     */
    long lastShotTime;
    /**
     * Enables the height grids in rendering, collision and spawning. applyQualityLevel sets it at
     * quality 2 and up when both height grids exist.
     */
    static boolean detailedRendering;
    /**
     * Floor cell index for each map cell; loaded from the decor grid or filled with the default
     * floor cell.
     */
    static byte[][] floorMap;
    /**
     * Wall code met where a ray crosses a horizontal grid line in each cell; also the first half
     * of each tile pair. 0 is open and codes from doorOffset up are doors. Collision tests both
     * wall grids.
     */
    static byte[][] wallsX;
    /**
     * Wall code met where a ray crosses a vertical grid line; the second half of each tile pair.
     */
    static byte[][] wallsY;
    /**
     * Ceiling cell index for each map cell, allocated only with height grids and the ceiling flag.
     * Zero entries mark open runs that loadLevel raises.
     */
    static byte[][] ceilingMap;
    /**
     * Up to 16 door entries of eight ints: 1 and 2 the door cell, 3 and 4 a paired neighbouring
     * door cell (-1 when none), 5 the open offset 0..63 and 6 the speed (8 opening, -8 closing, 0
     * still).
     */
    static int[][] doorTable;
    /**
     * Floor height of each cell, when the level has height grids.
     */
    static byte[][] floorHeights;
    /**
     * Automap memory: the wallsX value of each cell whose wall a ray has reached. Null under
     * GameEngine.revealMap, and the automap then shows wallsX.
     */
    static byte[][] seenWalls;
    /**
     * Other fields used here: 0 kind (0 free, negative while a finished unit stays on the map, 32
     * and up a projectile), 4 fall speed, 5 frame, 6 sprite base, 12 health or projectile damage,
     * 13 speed, 14 turn step, 21 tick stamp, 23 shooter, 26 behaviour flags.
     */
    static int[][] actors; // [field][unit]: 1=x, 2=y, 8=height, 9=angle
    /**
     * Height of the upper surface of each cell, read from the level or derived from floorHeights.
     */
    static byte[][] upperHeights;
    /**
     * Direction the player left each cell in, stored as degrees / 4 + 1; units with flag 2 turn to
     * follow it.
     */
    static byte[][] trailMap;
    /**
     * Per cell: unit index + 1 for a unit in or next to the cell, an object code (kind + 8), or a
     * model code (64 + wall code). Rays queue every nonzero entry for drawObjects.
     */
    static byte[][] actorMap;
    /**
     * Second occupancy layer holding items, models moved out of actorMap, and marks of projectiles
     * and kind-9 units.
     */
    static byte[][] itemMap;
    /**
     * Per weapon: [0] owned flag and [1] ammo. Pickups raise ammo by 10 up to 50.
     */
    static int[][] weaponStock;
    /**
     * True while the dialog owns input and painting; run then only repaints.
     */
    static boolean inDialog;
    /**
     * The dialog engine, created on the first openDialog and reattached afterwards.
     */
    GameEngine controller;
    /**
     * When set (and GameEngine.fastPath is not), openDialog pauses play and resets Resources.level
     * to 0.
     */
    static boolean returnToMenu;
    /**
     * Unit type records from "mua", 28 columns each; row type - 1 describes units of that type.
     */
    static short[][] unitTypes;
    private Random random;
    /**
     * Weapon in use, 0..2, indexing weaponStock and the weapon strip.
     */
    static int currentWeapon;
    static String title;
    static boolean soundSupported;
    /**
     * Hides the vibration row of the menu and skips it in navigation.
     */
    static boolean noVibration;
    /**
     * Time of the last blinkState flip in runFrame.
     */
    long lastBlinkToggle;
    /**
     * One row per wall or model code: layerCount cell indexes from the bottom block up, then a
     * sprite id (negative for a blinking sprite) and that sprite's height.
     */
    static short[][] modelLayers;
    /**
     * Overlay pictures /o0.png to /o3.png; o0 is the weapon strip and the others are copied onto
     * black.
     */
    private static Image[] overlayImages;
    /**
     * Milliseconds the last repaint took.
     */
    long paintDuration;
    /**
     * Asks the next paint to show the wait message once, in place of everything else.
     */
    boolean waitMessagePending;
    static int frameSkip;
    /**
     * Floor RGB for rows below the walls, from header bytes 5 to 7.
     */
    static int floorColor;
    /**
     * Default floor cell from header byte 12; it fills floorMap and zero decor bytes.
     */
    static int defaultFloorTile;
    /**
     * Ceiling RGB for rows above the walls, from header bytes 2 to 4.
     */
    static int ceilingColor;
    /**
     * Ceiling cell from header byte 11; 0 means the level shows sky.
     */
    static int ceilingTexture;
    int cachedHealth;
    int cachedGold;
    int cachedStage;
    /**
     * When set, winning restarts the level directly instead of opening the dialog.
     */
    boolean drawPending;
    /**
     * While set, runFrame renders the view and paint draws the scene.
     */
    boolean sceneActive;
    /**
     * While the loading bar is not full, paint shows only the bar.
     */
    boolean progressShown;
    /**
     * Set at each level start so the screen is cleared before loading.
     */
    boolean firstFrame;
    static boolean musicEnabled;
    /**
     * Height of the rendered band, kept even; the constructor sets it to half the screen, rounded
     * up.
     */
    static int viewHeight;
    /**
     * View height the tables were last built for; setupViewTables skips the rebuild when it
     * matches.
     */
    static int lastViewHeight;
    /**
     * Width of the rendered band, kept even; the constructor sets it to the screen width.
     */
    static int viewWidth;
    /**
     * Set by menu commands; openDialog then saves the settings.
     */
    boolean commandUsed;
    /**
     * The view as viewWidth by viewHeight RGB pixels, row by row. castRays writes it and
     * paintScene blits it at bandTop.
     */
    static int[] frameBuffer;
    /**
     * Sine in eighths of a degree, 2880 entries per turn, scaled so 1.0 is 32768.
     */
    static int[] sineTable;
    static boolean sineTablesBuilt;
    /**
     * 0 easy, 1 normal, 2 hard; applyDamage scales damage by it.
     */
    static byte difficulty;
    /**
     * Sky picture as RGB pixels, loaded once per level when needed.
     */
    static int[] skyPixels;
    static int skyHeight;
    static int skyPixelCount;
    /**
     * Horizontal scroll of the sky, moved when the player turns and wrapped into 0..skyWidth-1.
     */
    static int skyOffset;
    static int skyWidth;
    /**
     * Number in the sky file name, "/sky" followed by this value.
     */
    static int skyIndex;
    /**
     * Lets loadCellImages reuse the pixels of an earlier cell cut from the same place on the same
     * sheet.
     */
    static boolean shareCellPixels = true;
    /**
     * Cells the current level can show; loadCellImages skips the rest. Null means build every
     * cell.
     */
    static boolean[] cellUsed;
    int shakeX;
    int shakeY;
    int shakeTime;
    static boolean gamePaused;
    /**
     * paint draws nothing while this is set, until run starts.
     */
    boolean showIntro;
    /**
     * Asks the next paint to clear the screen once.
     */
    boolean clearPending;
    static boolean menuOpen;
    /**
     * 20 by 20 RGB pixels per cell index; identical cuts share one array, and unused cells are
     * null.
     */
    static int[][] cellImages;
    /**
     * For each screen row, the distanceScale index of a floor or ceiling point 64 units from the
     * eye, used to texture model surfaces.
     */
    static int[] rowDistance;
    /**
     * Runs run(); created by the constructor and started by show.
     */
    Thread gameThread;
    /**
     * Time at which spawnState next drops to -1.
     */
    static long nextSpawnTime;
    /**
     * When the banner bar opened; bannerAwaitingKey follows 500 ms later.
     */
    long bannerOpenTime;
    /**
     * Eighths of a degree between neighbouring screen columns.
     */
    static int angleStep;
    /**
     * Per-ray queue of see-through hits: distance, crossing x and y, axis, position in the tile
     * and map code.
     */
    static int[][] visibleObjects;
    /**
     * Capacity of the per-ray queue.
     */
    static int maxVisibleObjects;
    /**
     * Sprite sheets the level needs; loadSpriteFrames skips the others. Null means load every
     * sheet.
     */
    static boolean[] sheetNeeded;
    /**
     * Cut sprite pixels per spriteDefs row, null where the piece was not built.
     */
    static int[][] spriteFrames;
    /**
     * Time after which a dead player's banner may appear.
     */
    long deathAnimEnd;
    /**
     * True while the automap is toggled on.
     */
    static boolean mapShown;
    /**
     * True when the level shows sky instead of a ceiling texture.
     */
    static boolean skyVisible;
    /**
     * Flips every 155 ms; sprites flagged 4 or 0x10 show a neighbouring sprite id while it is set.
     */
    static boolean blinkState;
    /**
     * Width of the loading bar in pixels.
     */
    int barWidth;
    /**
     * Filled width of the loading bar in pixels.
     */
    int barFill;
    /**
     * Vertical offset of the loading bar from the screen middle.
     */
    int arrowY;
    /**
     * Set when the player reached an exit; selects the won banner and opening the dialog.
     */
    boolean levelWon;
    boolean keyBlocked;
    /**
     * Last cell column of the map, width minus 1.
     */
    static int mapMaxX;
    /**
     * Last x position in world units, 64 per cell.
     */
    static int mapMaxPosX;
    /**
     * Left edge of the loading bar.
     */
    int barX;
    /**
     * Vertical scroll applied to the menu and banner clip.
     */
    int menuScrollY;
    static int mapMaxY;
    static int mapMaxPosY;
    int bandTop;

    static {
        returnToMenu = true;
        maxQualityLevel = 0;
        qualityLevel = maxQualityLevel;
        difficulty = 1;
        skyVisible = true;
        detailedRendering = true;
        frameSkip = 0;
        viewDistance = 32;
        title = "DOOM";
        viewWidth = 176;
        viewHeight = 208;
        ceilingTexture = 32;
        defaultFloorTile = 30;
        gamePaused = false;
        menuOpen = false;
        noVibration = true;
        soundSupported = true;
        bobSpeed = 6;
        debugMode = false;
        cheatEnabled = false;
        musicSound = 10;
        inDialog = false;
        musicEnabled = true;
        weaponStock = new int[3][2];
        bobStep = 2;
        spawnState = 0;
        directionOffsets = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        gravity = 16;
        viewOffset = 0;
        cellCount = 2;
        ceilingColor = 255;
        floorColor = 65280;
        doorOffset = 128;
        storedLayerCount = 3;
        playerIndex = 0;
        layerCount = 3;
        defaultEyeHeight = 64 * layerCount / 2;
        eyeHeight = defaultEyeHeight;
        angleStep = 3;
        projectionShift = 3;
        skyIndex = 0;
        spriteSheetCount = 12;
        impactFrames = 1;
        doorTable = new int[16][];
        clipSpans = new int[72][9];
        maxVisibleObjects = 16;
        visibleObjects = new int[maxVisibleObjects][6];
        distanceShading = true;
        shadeScale = 2;
        effectTimer = 0;
        savedRenderMode = 2;
        tintByStrips = true;
        mapShown = false;
        mapFadeLevel = 0;
        renderMode = 1;
        roundingBias = 32768L;
        sineTablesBuilt = false;
        vendorProbePending = true;
        nokiaSoftKeys = false;
        siemensSoftKeys = false;
    }

    public GameCanvas() {
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        bannerActive = false;
        bannerOpened = false;
        bannerAwaitingKey = false;
        levelWon = false;
        gameCompleted = false;
        paintSuspended = false;
        menuShown = false;
        outlinedText = false;
        plusOutline = true;
        random = new Random();
        drawPending = false;
        commandUsed = true;
        menuIndex = 0;
        menuCount = 8;
        menuWidth = 0;
        menuWidthBase = 0;
        menuDirty = true;
        bannerOpenTime = 0L;
        bannerSize = 0;
        bannerY = 0;
        overlayShown = true;
        menuScrollY = 0;
        showIntro = true;
        clearPending = false;
        progressShown = false;
        sceneActive = false;
        waitMessagePending = false;
        bandTop = 0;
        cachedStage = -1;
        cachedGold = -1;
        running = true;
        tileImages = new Image[3];
        playing = false;
        frameTime = 0L;
        insetHighlight = false;
        lastBlinkTime = 0L;
        deathAnimEnd = 0L;
        firstFrame = true;
        loadedLevel = -1;
        fireKey = KEY_POUND;
        keyRepeat = false;
        keyHeld = false;
        pendingKey = 0;
        keyConsumed = true;
        releasePending = false;
        barHeight = 10;
        progressTotal = 1000;
        barX = 5;
        barWidth = screenWidth - 2 * barX;
        barFill = 0;
        arrowY = 0;
        progressStep = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight - screenHeight / 2;
        GameEngine.width = screenWidth;
        GameEngine.height = screenHeight;
        gameThread = new Thread(this);
    }

    /**
     * The game thread: the dialog until it closes, then one frame at a time. A level that the
     * dialog asks for (Resources.level while loadedLevel differs) is started here, so loading
     * never runs beside a frame. Exit in either menu clears running and ends the MIDlet.
     */
    public void run() {
        showIntro = false;
        openDialog();
        while (running) {
            if (inDialog) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(64L);
                } catch (Exception ignored) {}
            } else {
                if (loadedLevel != Resources.level) {
                    startLevel();
                }
                toggleBlink();
                runFrame();
            }
        }
        AppMidlet.instance.destroyApp(true);
    }

    final void runFrame() {
        long frameStart;
        if ((frameStart = System.currentTimeMillis()) - lastBlinkToggle > 155L) {
            blinkState = !blinkState;
            lastBlinkToggle = frameStart;
        }
        try {
            tick();
            if (playing) {
                if (floorHeights != null) {
                    tryStep(playerIndex, 0);
                }
                collectNearbyItems();
                if (floorHeights != null) {
                    applyGravity();
                }
                // a dead player sinks to the floor
                if (actors[0][playerIndex] <= 0 || actors[12][playerIndex] <= 0) {
                    eyeHeight -= 8;
                    if (eyeHeight < 16) {
                        eyeHeight = 16;
                    } else {
                        deathAnimEnd = frameStart + 777L;
                    }
                }
                if (frameStart >= nextSpawnTime) {
                    spawnState = -1;
                }
                if (spawnState < 0 && frameStart >= nextSpawnTime + 2000L) {
                    if (countItems() < 10) {
                        spawnState = 1;
                    }
                    nextSpawnTime = frameStart + 1500L;
                }
                updateUnits();
                checkLevelEnd();
                updateDoors();
                updateWeaponBob();
            }
            if (sceneActive) {
                castRays();
                if (mapShown || mapFadeLevel >= 32) {
                    drawAutomap();
                }
                if (effectTimer > 0) {
                    tintView(effectType, effectTimer);
                }
            }
        } catch (Exception ignored) {}
        long paintStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long paintEnd = System.currentTimeMillis();
        paintDuration = paintEnd - paintStart;
        updateDuration = paintStart - frameStart;
        long elapsed = paintEnd - frameStart;
        long frameBudget = 64L;
        if (elapsed < frameBudget) {
            try {
                Thread.sleep(frameBudget - elapsed);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Ends the level with a banner: once a dead player's eye has sunk, or when the player stands on
     * an exit, a cell named by one of the level's extras (x, y, kind). Half a second after the
     * banner's bar has opened it takes a key.
     */
    private final void checkLevelEnd() {
        long now = System.currentTimeMillis();
        if (bannerActive) {
            if (bannerOpened && now >= bannerOpenTime + 500L) {
                bannerAwaitingKey = true;
            }
            return;
        }
        if (actors[0][playerIndex] <= 0 || actors[12][playerIndex] <= 0) {
            bannerActive = eyeHeight <= 16 && now >= deathAnimEnd;
            return;
        }
        for (int i = 0; levelExtras != null && i < levelExtras.length; i++) {
            if (levelExtras[i][0] == actors[1][playerIndex] >> 6 && levelExtras[i][1] == actors[2][playerIndex] >> 6) {
                bannerActive = true;
                levelWon = true;
                gameCompleted = Resources.pack.sizeOf(new StringBuffer().append("ll").append(Resources.level + 1).toString()) <= 0;
                // progress is the next level counted from 1, and 1 again after the last
                Resources.progress = gameCompleted ? 1 : Resources.level + 2;
                return;
            }
        }
    }

    /**
     * The number of items (codes 31 to 63) lying on the item map.
     */
    private final int countItems() {
        int count = 0;
        for (int x = 0; itemMap != null && x <= mapMaxX; x++) {
            for (int y = 0; y <= mapMaxY; y++) {
                int code = itemMap[x][y] & 0xff;
                if (code > 30 && code < 64) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A random percent, 0 to 99.
     */
    final int nextRandomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * One step of the loading bar, progressStep of progressTotal. The bar shows while it is not full, and
     * the screen is repainted only when the bar grows by a pixel, or fills.
     */
    final void advanceProgress() {
        progressStep++;
        int fill = barWidth * progressStep / progressTotal;
        progressShown = progressStep < progressTotal;
        if (fill != barFill || !progressShown) {
            barFill = fill;
            repaint();
            serviceRepaints();
        }
    }

    private final void dropLoot(int actor) {
        try {
            if (actor != playerIndex && countItems() <= 30) {
                int cellX = actors[1][actor] >> 6;
                int cellY = actors[2][actor] >> 6;
                int itemType;
                if ((itemType = Math.abs(random.nextInt() % 4)) > 3) {
                    itemType = 3;
                }
                if (itemType == 2) {
                    itemType = 9;
                }
                itemType += 45;
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    for (int x = cellX - 1; x <= cellX + 1; x++) {
                        if ((x != cellX || y != cellY) && x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY && wallsX[x][y] == 0
                                && wallsY[x][y] == 0 && actorMap[x][y] == 0 && itemMap != null && itemMap[x][y] == 0) {
                            itemMap[x][y] = (byte) (itemType + 8);
                            return;
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    private static final void drawObjects(int column, int maxDepth, int objectCount, int viewAngle, int offsetAngle,
            int dirY, int dirX, int offsetCosine, int rayScale, int spanIndex, boolean inclusive) {
        int[][] objects = visibleObjects;
        int[][] spans = clipSpans;
        int playerX = actors[1][playerIndex];
        int playerY = actors[2][playerIndex];
        int lastType = -1;
        int lastX = -1;
        int lastY = -1;
        if (objectCount > 0) {
            while (--objectCount >= 0) {
                int index = objectCount;
                int objectDepth = objects[index][0];
                if (index >= 0 && objectDepth <= maxDepth) {
                    int cellX = objects[index][1] >> 6;
                    int cellY = objects[index][2] >> 6;
                    int lowElevation = 0;
                    int highElevation = 0;
                    if (detailedRendering) {
                        highElevation = lowElevation = floorHeights[cellX][cellY];
                        if (upperHeights != null) {
                            highElevation = upperHeights[cellX][cellY];
                        }
                    }
                    int clipEnd = viewWidth * viewHeight + column;
                    int clipStart = -viewWidth + column;
                    if (detailedRendering) {
                        int spanDepth = objectDepth + 4 << 4;
                        for (; spanIndex >= 0 && spans[spanIndex][0] > spanDepth; spanIndex--) {}
                        if (spanIndex >= 0) {
                            clipEnd = spans[spanIndex][7];
                            clipStart = spans[spanIndex][8];
                            if (!inclusive) {
                                clipEnd++;
                                clipStart++;
                            }
                        }
                    }
                    int type;
                    if ((type = objects[index][5]) < 0) {
                        type += 256;
                    }
                    int objectX;
                    int objectY;
                    if (type >= 1 && type <= 30) {
                        // types 1..30 are actors
                        type--;
                        if (type == playerIndex) {
                            continue;
                        }
                        if (actors[0][type] == 0) {
                            if (actorMap[cellX][cellY] == type + 1) {
                                actorMap[cellX][cellY] = 0;
                            }
                            if (itemMap != null && itemMap[cellX][cellY] == type + 1) {
                                itemMap[cellX][cellY] = 0;
                            }
                            continue;
                        }
                        markTarget(type, viewAngle, offsetAngle);
                        objectX = actors[1][type];
                        objectY = actors[2][type];
                        highElevation = lowElevation = actors[8][type];
                        actors[18][type]++;
                        type = actors[5][type] + actors[6][type];
                    } else {
                        if (type >= 64) {
                            // types from 64 on are layered models
                            int textureX = objects[index][4];
                            int dx = objects[index][1] - playerX;
                            int dy = objects[index][2] - playerY;
                            long distanceSquared = ((long) dx * dx << 6) + ((long) dy * dy << 6);
                            // integer square root
                            int distance = 0;
                            int bit = 16777216;
                            while ((bit >>= 1) > 0) {
                                if ((long) (distance + bit) * (distance + bit) <= distanceSquared) {
                                    distance += bit;
                                }
                            }
                            int depth = (int) ((long) distance * offsetCosine + 131072L >> 18);
                            short scale = 0;
                            short shiftedScale = 0;
                            if (depth >= 0 && depth < distanceScale.length) {
                                scale = distanceScale[depth];
                                shiftedScale = shiftedDistanceScale[depth];
                            }
                            type -= 64;
                            if (modelLayers[type][0] != 0) {
                                renderUpperColumn(column, lowElevation, scale, shiftedScale, type, cellX, cellY, textureX, dirX, dirY, rayScale, clipEnd, clipStart);
                            }
                            if (modelLayers[type][layerCount - 1] != 0) {
                                renderLowerColumn(column, highElevation, scale, shiftedScale, type, cellX, cellY, textureX, dirX, dirY, rayScale, clipEnd, clipStart);
                            }
                            continue;
                        }
                        objectX = (cellX << 6) + 32;
                        objectY = (cellY << 6) + 32;
                        type -= 8;
                    }
                    if (spriteDefs[type] != null && spriteFrames[type] != null && (type != lastType || objectX != lastX || objectY != lastY)) {
                        lastType = type;
                        lastX = objectX;
                        lastY = objectY;
                        int distanceSquared;
                        if ((distanceSquared = (objectX - playerX) * (objectX - playerX) + (objectY - playerY) * (objectY - playerY)) < 0) {
                            distanceSquared = -distanceSquared;
                        }
                        // integer square root
                        int root = 0;
                        int bit = 65536;
                        while ((bit >>= 1) > 0) {
                            if ((root + bit) * (root + bit) <= distanceSquared) {
                                root += bit;
                            }
                        }
                        if (root != 0 && root <= maxDepth + 1) {
                            int distance = root;
                            int angle;
                            // binary search of the angle in the sine table
                            if (Math.abs(objectX - playerX) < Math.abs(objectY - playerY)) {
                                int delta;
                                if ((delta = objectX - playerX) < 0) {
                                    delta = -delta;
                                }
                                int ratio = (delta << 15) / root;
                                angle = 0;
                                int step = 1024;
                                int[] sines = sineTable;
                                while ((step >>= 1) > 0) {
                                    int probe;
                                    if ((probe = angle + step) > 720) {
                                        probe = 720;
                                    }
                                    if (sines[probe + 720] >= ratio) {
                                        angle += step;
                                    }
                                    if (angle > 720) {
                                        angle = 720;
                                    }
                                }
                            } else {
                                int delta;
                                if ((delta = objectY - playerY) < 0) {
                                    delta = -delta;
                                }
                                int ratio = (delta << 15) / root;
                                angle = 0;
                                int step = 1024;
                                int[] sines = sineTable;
                                while ((step >>= 1) > 0) {
                                    int probe;
                                    if ((probe = angle + step) > 720) {
                                        probe = 720;
                                    }
                                    if (sines[probe] <= ratio) {
                                        angle += step;
                                    }
                                    if (angle > 720) {
                                        angle = 720;
                                    }
                                }
                            }
                            if (objectY - playerY >= 0 && objectX - playerX >= 0) {
                                angle = 2880 - angle;
                            } else if (objectY - playerY >= 0 && objectX - playerX <= 0) {
                                angle = 1440 + angle;
                            } else if (objectY - playerY <= 0 && objectX - playerX <= 0) {
                                angle = 1440 - angle;
                            }
                            int relativeAngle;
                            if ((relativeAngle = angle - viewAngle) < 0) {
                                relativeAngle += 2880;
                            }
                            if (relativeAngle >= 2880) {
                                relativeAngle -= 2880;
                            }
                            int sine = sineTable[relativeAngle];
                            int shiftedAngle;
                            if ((shiftedAngle = relativeAngle + 720) >= 2880) {
                                shiftedAngle -= 2880;
                            }
                            int projected;
                            int screenX = (projected = (int) ((long) sine * reciprocalSineTable[shiftedAngle] >> 16)) * distance >> 15;
                            int cosineIndex;
                            if ((cosineIndex = offsetAngle + 720) >= 2880) {
                                cosineIndex -= 2880;
                            }
                            int depth = (offsetCosine = sineTable[cosineIndex]) * distance >> 15;
                            short scale = 0;
                            short shiftedScale = 0;
                            if (depth >= 0 && depth < distanceScale.length) {
                                scale = distanceScale[depth];
                                shiftedScale = shiftedDistanceScale[depth];
                            }
                            if ((spriteDefs[type][8] & 0x80) == 0) {
                                renderUpperSprite(column, lowElevation, scale, shiftedScale, screenX, type, clipEnd, clipStart);
                                continue;
                            }
                            renderLowerSprite(column, highElevation, scale, shiftedScale, screenX, type, clipEnd, clipStart);
                        }
                    }
                }
            }
            return;
        }
    }

    private static final void clearOccupant(int actor, byte[][] grid) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int cellX = dx + (actors[1][actor] >> 6);
                int cellY = dy + (actors[2][actor] >> 6);
                if (cellX >= 0 && cellX <= mapMaxX && cellY >= 0 && cellY <= mapMaxY && grid[cellX][cellY] == actor + 1) {
                    grid[cellX][cellY] = 0;
                }
            }
        }
    }

    private static final void clearFromActorMap(int actor) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int cellX = dx + (actors[1][actor] >> 6);
                int cellY = dy + (actors[2][actor] >> 6);
                if (cellX >= 0 && cellX <= mapMaxX && cellY >= 0 && cellY <= mapMaxY && actorMap[cellX][cellY] == actor + 1) {
                    actorMap[cellX][cellY] = 0;
                }
            }
        }
    }

    private static final void clearFromItemMap(int actor) {
        if (itemMap != null) {
            clearOccupant(actor, itemMap);
        }
    }

    private final void drawMenu(Graphics graphics) {
        int labelCount = texts[2].length;
        if (menuWidth <= 0) {
            for (int index = 0; index < labelCount; index++) {
                int width;
                if ((width = GameEngine.bitmapFont.stringWidth(texts[2][index])) > menuWidth) {
                    menuWidth = width;
                }
            }
        }
        if (menuWidthBase == 0) {
            menuWidthBase = menuWidth;
        }
        int footerWidth;
        if ((footerWidth = GameEngine.bitmapFont.stringWidth(new StringBuffer().append(texts[11][0]).append(texts[11][1]).append("  ").toString())) > menuWidth) {
            menuWidth = footerWidth;
        }
        int rowHeight = GameEngine.bitmapFont.getHeight() + 2;
        int visibleRows = menuCount;
        if (maxQualityLevel < 1) {
            visibleRows--;
        }
        if (noVibration) {
            visibleRows--;
        }
        int listHeight = rowHeight * visibleRows;
        int boxWidth = menuWidth;
        int boxX = (screenWidth - boxWidth) / 2;
        if (listHeight >= screenHeight) {
            listHeight = (rowHeight = GameEngine.bitmapFont.getHeight() + 2) * visibleRows;
        }
        int footerHeight = GameEngine.bitmapFont.getHeight() + 2;
        int listBottom = listHeight;
        int boxHeight = listHeight + footerHeight;
        int rowY = menuScrollY + (screenHeight - boxHeight) / 2;
        graphics.setFont(GameEngine.systemFont);
        graphics.setClip(0, menuScrollY, screenWidth, screenHeight);
        int savedColor = graphics.getColor();
        graphics.setColor(57, 0, 0);
        graphics.fillRect(boxX - 7, rowY - 7, boxWidth + 7 + 7, boxHeight + 7 + 7);
        graphics.setColor(241, 0, 0);
        int footerY = rowY + listBottom + 7 - 1;
        graphics.drawRect(boxX - 7, rowY - 7, boxWidth + 7 + 7 - 1, boxHeight + 7 + 7 - 1);
        if (footerHeight > 0) {
            graphics.drawRect(boxX - 7, footerY, boxWidth + 7 + 7 - 1, footerHeight);
        }
        graphics.setColor(0);
        graphics.drawRect(boxX - 7 - 1, rowY - 7 - 1, boxWidth + 7 + 7 - 1 + 2, boxHeight + 7 + 7 - 1 + 2);
        graphics.setColor(GameEngine.textColor);
        if (footerHeight > 0) {
            footerY += 2;
            GameEngine.bitmapFont.drawString(graphics, texts[11][0], boxX - 7 + 3, footerY, Graphics.TOP | Graphics.LEFT);
            GameEngine.bitmapFont.drawString(graphics, texts[11][1], boxX - 7 + boxWidth + 7 + 7 - 3 - GameEngine.bitmapFont.stringWidth(texts[11][1]), footerY, Graphics.TOP | Graphics.LEFT);
        }
        int inset = 2;
        if (insetHighlight) {
            inset += 2;
        }
        int controlLabel = 3 - renderMode;
        for (int row = 0; row < menuCount; row++) {
            if ((row != 3 || maxQualityLevel >= 1) && (row != 2 || !noVibration)) {
                int labelIndex = row;
                String suffix = "";
                if (row == 1 && !Resources.soundEnabled) {
                    labelIndex = labelCount - 1 - 4;
                }
                if (row == 2 && !Resources.vibrationEnabled) {
                    labelIndex = labelCount - 2 - 4;
                }
                graphics.setColor(0);
                String label = new StringBuffer().append(texts[2][labelIndex]).append(suffix).toString();
                if (row == 3 && qualityLevel > 0) {
                    label = texts[2][labelCount - 1 - 2 + qualityLevel];
                }
                if (row == 4 && controlLabel > 0) {
                    label = texts[2][labelCount - 1 - 4 + controlLabel];
                }
                if (menuDirty && outlinedText) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if ((dx != 0 || dy != 0) && (!plusOutline || dx == 0 || dy == 0)) {
                                GameEngine.bitmapFont.drawString(graphics, label, centerX - (GameEngine.bitmapFont.stringWidth(label) >> 1) + dx, rowY + dy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (row == menuIndex) {
                    graphics.setColor(113, 0, 0);
                    graphics.fillRect(boxX - 7 + inset, rowY - 1, boxWidth + 7 + 7 - inset - inset, rowHeight - 1);
                    graphics.setColor(241, 0, 0);
                    graphics.drawRect(boxX - 7 + inset, rowY - 2, boxWidth + 7 + 7 - 1 - inset - inset, rowHeight);
                }
                graphics.setColor(GameEngine.textColor);
                GameEngine.bitmapFont.drawString(graphics, label, centerX - (GameEngine.bitmapFont.stringWidth(label) >> 1), rowY, Graphics.TOP | Graphics.LEFT);
                rowY += rowHeight;
            }
        }
        graphics.setColor(savedColor);
        menuDirty = false;
    }

    private static final void clampToCell(int actor) {
        int x = actors[1][actor];
        int y = actors[2][actor];
        int cellX = x >> 6;
        int cellY = y >> 6;
        int offsetX = x - (cellX << 6);
        int offsetY = y - (cellY << 6);
        if (offsetX < 2) {
            offsetX = 2;
        }
        if (offsetY < 2) {
            offsetY = 2;
        }
        if (offsetX > 61) {
            offsetX = 61;
        }
        if (offsetY > 61) {
            offsetY = 61;
        }
        actors[1][actor] = (cellX << 6) + offsetX;
        actors[2][actor] = (cellY << 6) + offsetY;
    }

    private static final void loadSky() {
        if (skyPixels != null) {
            return;
        }
        if (loadAllAssets || ceilingTexture == 0 || ceilingMap != null) {
            try {
                Image image = null;
                String name = new StringBuffer().append("sky").append(skyIndex).toString();
                try {
                    image = Resources.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
                } catch (Exception ignored) {}
                if (image == null) {
                    image = Resources.loadImage(new StringBuffer().append("/").append(name).append(".jpg").toString());
                }
                skyWidth = image.getWidth();
                skyHeight = image.getHeight();
                skyPixelCount = skyWidth * skyHeight;
                skyPixels = new int[skyPixelCount];
                image.getRGB(skyPixels, 0, skyWidth, 0, 0, skyWidth, skyHeight);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static final void loadEnemyTypes() {
        if (enemyTypes != null) {
            return;
        }
        byte[] data;
        if ((data = Resources.pack.readBytes("ci", -1)) != null && data.length > 0) {
            enemyTypes = new short[data.length / 7][7];
            int pos = 0;
            for (int row = 0; row < enemyTypes.length; row++) {
                for (int col = 0; col < 7; col++) {
                    enemyTypes[row][col] = data[pos];
                    // the first four columns are unsigned bytes
                    if (col < 4 && enemyTypes[row][col] < 0) {
                        enemyTypes[row][col] += 256;
                    }
                    pos++;
                }
            }
            return;
        }
    }

    /**
     * Cuts the width by height region at (x, y) as ARGB pixels with the background removed.
     * Sprite.TRANS_MIRROR mirrors horizontally and TRANS_MIRROR_ROT180 vertically, and any other
     * value leaves the pixels as they are.
     */
    private static int[] cutSprite(Image image, int x, int y, int width, int height, int transform) {
        Image onBlack = Image.createImage(width, height);
        Image onWhite = Image.createImage(width, height);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, width, height);
        // Drawing at (-x, -y) brings the source region at (x, y) to the origin.
        blackGraphics.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, width, height);
        whiteGraphics.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[width * height];
        onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] whitePixels = new int[width * height];
        onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
        // a pixel that stays dark on black and bright on white is see-through
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) <= 2105376 && (whitePixels[i] & 0xffffff) >= 14671839) {
                pixels[i] = 0;
            } else {
                pixels[i] |= 0xff000000;
            }
        }
        if (transform == Sprite.TRANS_MIRROR) {
            // mirror horizontally
            int[] result = new int[pixels.length];
            int targetRow = 0;
            for (int row = 0; row < height; row++) {
                int targetCol = width - 1;
                for (int col = 0; col < width; col++) {
                    result[targetRow * width + targetCol] = pixels[row * width + col];
                    targetCol--;
                }
                targetRow++;
            }
            return result;
        }
        if (transform == Sprite.TRANS_MIRROR_ROT180) {
            // mirror vertically
            int[] result = new int[pixels.length];
            int targetRow = height - 1;
            for (int row = 0; row < height; row++) {
                int targetCol = 0;
                for (int col = 0; col < width; col++) {
                    result[targetRow * width + targetCol] = pixels[row * width + col];
                    targetCol++;
                }
                targetRow--;
            }
            return result;
        }
        return pixels;
    }

    private static final void setupViewTables() {
        viewWidth = viewWidth >> 1 << 1;
        viewHeight = viewHeight >> 1 << 1;
        // Only a change of height rebuilds the tables and frameBuffer; a width-only change
        // rebuilds neither.
        if (viewHeight == lastViewHeight) {
            return;
        }
        // Centres the view vertically, since subtraction binds tighter than the shift.
        AppMidlet.canvas.bandTop = AppMidlet.canvas.screenHeight - viewHeight >> 1;
        lastViewHeight = viewHeight;
        int halfWidth = viewHeight >> 1;
        angleStep = 3;
        // This is roughly 480 / viewWidth rounded. Width 160 gives 558 / 160 = 3, width 240
        // gives 598 / 240 = 2, and the result is never below 1.
        angleStep = (480 + viewWidth / 2 - 2) / viewWidth;
        if (angleStep < 1) {
            angleStep = 1;
        }
        shadeScale = angleStep * 3;
        // With angleStep 3 this is 64 * 150 = 9600.
        int scaleBase = 64 * (450 / angleStep);
        int tableSize;
        distanceScale = new short[tableSize = 64 * clipSpans.length];
        shiftedDistanceScale = new short[tableSize];
        int span;
        if ((span = viewHeight) < viewWidth) {
            span = viewWidth;
        }
        int limit;
        if ((limit = span * 2) < 256) {
            limit = 256;
        }
        limit += 2;
        int maxDistance = 32767;
        if (32767 > limit) {
            maxDistance = limit;
        }
        for (int i = 1; i < distanceScale.length; i++) {
            int value;
            if ((value = (scaleBase + (i >> 1)) / i) > maxDistance) {
                value = maxDistance;
            }
            distanceScale[i] = (short) value;
            int shifted;
            if ((shifted = ((scaleBase << projectionShift) + (i >> 1)) / i) > 32767) {
                shifted = 32767;
            }
            shiftedDistanceScale[i] = (short) shifted;
        }
        // Index 0 would divide by zero, so it holds the largest short. shiftedDistanceScale[0]
        // stays 0.
        distanceScale[0] = 32767;
        scaleRows = new short[limit + 1][];
        for (int row = 0; row < scaleRows.length; row++) {
            scaleRows[row] = new short[row + 3];
            for (int col = 0; col < scaleRows[row].length; col++) {
                if (row != 0 && col < scaleRows[row].length) {
                    scaleRows[row][col] = (short) (col * 20 / row * 20);
                }
            }
        }
        rowDistance = new int[span + 32];
        int right = halfWidth;
        int left = halfWidth;
        for (int i = 0; i < viewHeight; i++) {
            rowDistance[i] = 1073741823;
        }
        for (int i = distanceScale.length - 1; i >= 0; i--) {
            int edge = halfWidth + distanceScale[i];
            while (right <= edge) {
                if (right < rowDistance.length) {
                    rowDistance[right] = i;
                }
                if (left >= 0) {
                    rowDistance[left] = i;
                }
                edge = right - layerCount * distanceScale[i];
                right++;
                left--;
            }
        }
        textureSteps = new int[64];
        for (int i = 0; i < textureSteps.length; i++) {
            textureSteps[i] = i * 20 >> 6;
        }
        try {
            frameBuffer = null;
            Thread.sleep(33L);
            frameBuffer = new int[viewWidth * viewHeight];
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final void loadCellInfo() {
        if (cellInfo != null) {
            return;
        }
        byte[] data;
        // Ten bytes per cell, stored field-major as cellInfo[field][cell] with two spare cells.
        // Fields 0 to 3 and 7 are unsigned and the rest are signed.
        cellCount = (data = Resources.pack.readBytes("cc3", -1)).length / 10;
        int count = cellCount;
        cellInfo = new short[10][count + 2];
        int pos = 0;
        for (int cell = 0; cell < count; cell++) {
            for (int col = 0; col < 10; col++) {
                cellInfo[col][cell] = data[pos];
                pos++;
            }
            if (cellInfo[0][cell] < 0) {
                cellInfo[0][cell] += 256;
            }
            if (cellInfo[1][cell] < 0) {
                cellInfo[1][cell] += 256;
            }
            if (cellInfo[2][cell] < 0) {
                cellInfo[2][cell] += 256;
            }
            if (cellInfo[3][cell] < 0) {
                cellInfo[3][cell] += 256;
            }
            if (cellInfo[7][cell] < 0) {
                cellInfo[7][cell] += 256;
            }
        }
    }

    private static final void loadSpriteDefs() {
        if (spriteDefs != null) {
            return;
        }
        byte[] data;
        int count;
        spriteDefs = new short[count = (data = Resources.pack.readBytes("cu3", -1)).length / 10][10];
        spriteDefCount = spriteDefs.length;
        int pos = 0;
        for (int row = 0; row < count; row++) {
            int nonEmpty = 0;
            for (int col = 0; col < 10; col++) {
                spriteDefs[row][col] = data[pos];
                if (data[pos] != 0) {
                    nonEmpty = 1;
                }
                pos++;
            }
            for (int col = 0; col < 6; col++) {
                if (spriteDefs[row][col] < 0) {
                    spriteDefs[row][col] += 256;
                }
            }
            if (spriteDefs[row][8] < 0) {
                spriteDefs[row][8] += 256;
            }
            // An all-zero record becomes a null row, so every reader of spriteDefs must
            // null-check. spriteDefCount still counts that row.
            if (nonEmpty == 0) {
                spriteDefs[row] = null;
            }
        }
    }

    private static final void loadModelLayers() {
        if (modelLayers != null) {
            return;
        }
        byte[] data = Resources.pack.readBytes("cw3", -1);
        // Records are storedLayerCount + 2 bytes wide while output rows have layerCount + 2 entries, so
        // the copies below stay in bounds only while storedLayerCount <= layerCount <= storedLayerCount + 2.
        int columns = storedLayerCount + 2;
        int rows = data.length / columns;
        short[][] raw = new short[columns][rows + 2];
        int pos = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                raw[col][row] = data[pos];
                pos++;
            }
        }
        modelLayers = new short[256][layerCount + 2];
        for (int row = 0; row < modelLayers.length; row++) {
            if (row >= rows) {
                return;
            }
            for (int col = layerCount; col < columns; col++) {
                modelLayers[row][col] = raw[col][row];
            }
            // the first layerCount entries are stored in reverse order
            for (int col = 0; col < layerCount; col++) {
                modelLayers[row][layerCount - 1 - col] = raw[col][row];
            }
            if (modelLayers[row][layerCount + 1] < 0) {
                modelLayers[row][layerCount + 1] += 256;
            }
        }
    }

    private static final void loadOverlayImages() {
        loadEnemyTypes();
        if (overlayImages != null) {
            return;
        }
        overlayImages = new Image[4];
        for (int i = 0; i < overlayImages.length; i++) {
            try {
                Image image = Resources.loadImage(new StringBuffer().append("/o").append(i).append(".png").toString());
                if (i == 0) {
                    overlayImages[i] = image;
                } else {
                    overlayImages[i] = Image.createImage(image.getWidth(), image.getHeight());
                    Graphics graphics;
                    (graphics = overlayImages[i].getGraphics()).setColor(0);
                    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                    graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {}
        }
    }

    private final void setupProgressBar() {
        if (buttonImage != null) {
            int half = buttonImage.getWidth() >> 1;
            barHeight = buttonImage.getHeight() - 4;
            barX = half + (half >> 1);
            barWidth = screenWidth - 2 * barX;
        }
        barX = (screenWidth - barWidth) / 2;
        arrowY = -10;
        barFill = 0;
        progressStep = 0;
        // One progress step per cell image and per sprite piece still to be built; sections already
        // built add none.
        int total = 0;
        if (cellImages == null) {
            total = cellCount;
        }
        if (spriteFrames == null) {
            total += spriteDefCount;
        }
        progressTotal = total;
        clearPending = true;
    }

    private static final void buildDoorTable() {
        for (int i = 0; i < doorTable.length; i++) {
            doorTable[i] = null;
        }
        // Bounds are inclusive, so the map arrays need mapMaxX + 1 columns and mapMaxY + 1
        // rows.
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                int block;
                if ((block = wallsX[x][y]) < 0) {
                    block += 256;
                }
                int cell;
                if ((cell = wallsY[x][y]) < 0) {
                    cell += 256;
                }
                if ((block >= doorOffset || cell >= doorOffset) && findDoor(x, y)[0] < 0) {
                    int slot = -1;
                    for (int i = 0; i < doorTable.length; i++) {
                        if (doorTable[i] == null) {
                            slot = i;
                            break;
                        }
                    }
                    if (slot >= 0) {
                        doorTable[slot] = new int[8];
                        int neighbourX = -1;
                        int neighbourY = -1;
                        // look for a matching cell among the four direct neighbours
                        for (int ny = y - 1; ny <= y + 1; ny++) {
                            for (int nx = x - 1; nx <= x + 1; nx++) {
                                if ((nx != x || ny != y) && (nx == x || ny == y) && nx >= 0 && nx <= mapMaxX && ny >= 0
                                        && ny <= mapMaxY) {
                                    int nBlock;
                                    if ((nBlock = wallsX[nx][ny]) < 0) {
                                        nBlock += 256;
                                    }
                                    int nCell;
                                    if ((nCell = wallsY[nx][ny]) < 0) {
                                        nCell += 256;
                                    }
                                    if ((nBlock >= doorOffset || nCell >= doorOffset)
                                            && findDoor(nx, ny)[0] < 0) {
                                        neighbourX = nx;
                                        neighbourY = ny;
                                        break;
                                    }
                                }
                            }
                            if (neighbourX >= 0) {
                                break;
                            }
                        }
                        doorTable[slot][1] = x;
                        doorTable[slot][2] = y;
                        doorTable[slot][3] = neighbourX;
                        doorTable[slot][4] = neighbourY;
                    }
                }
            }
        }
    }

    private static final void loadUnitTypes() {
        if (unitTypes != null) {
            return;
        }
        byte[] data;
        if ((data = Resources.pack.readBytes("mua", -1)) != null && data.length > 0) {
            int count;
            unitTypes = new short[count = data.length / 28][28];
            int pos = 0;
            for (int row = 0; row < count; row++) {
                for (int col = 0; col < 28; col++) {
                    unitTypes[row][col] = data[pos];
                    pos++;
                }
                if (unitTypes[row][0] < 0) {
                    unitTypes[row][0] += 256;
                }
                if (unitTypes[row][26] < 0) {
                    unitTypes[row][26] += 256;
                }
            }
            // Without spriteDefs the fallback is skipped, so loadSpriteDefs must run first for it
            // to apply.
            if (spriteDefs == null) {
                return;
            }
            // entries whose sprite sheet is missing borrow the first available one
            int available = -1;
            // Row 8 is never a donor and never replaced. Column 0 indexes spriteDefs, so it must
            // be below its length.
            for (int row = 0; row < count; row++) {
                if (unitTypes[row][0] > 0 && spriteDefs[unitTypes[row][0]] != null
                        && Resources.pack.sizeOf(new StringBuffer().append("u").append(spriteDefs[unitTypes[row][0]][9]).toString()) > 0 && row != 8) {
                    available = row;
                    break;
                }
            }
            if (available >= 0) {
                for (int row = 0; row < count; row++) {
                    if (unitTypes[row][0] > 0 && spriteDefs[unitTypes[row][0]] != null
                            && Resources.pack.sizeOf(new StringBuffer().append("u").append(spriteDefs[unitTypes[row][0]][9]).toString()) <= 0 && row != 8) {
                        unitTypes[row][0] = unitTypes[available][0];
                        for (int col = 7; col < 25; col++) {
                            unitTypes[row][col] = unitTypes[available][col];
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    private static final void loadCellImages() {
        loadCellInfo();
        if (cellImages != null) {
            return;
        }
        cellImages = new int[cellCount][];
        Image image = null;
        for (int sheet = 0; sheet < 10; sheet++) {
            try {
                image = null;
                Thread.sleep(33L);
                image = Resources.loadImage(new StringBuffer().append("/l").append(sheet).append(".png").toString());
            } catch (Exception e) {}
            if (image == null) {
                try {
                    image = Resources.loadImage(new StringBuffer().append("/l").append(sheet).append(".jpg").toString());
                } catch (Exception e) {}
            }
            for (int cell = 0; cell < cellCount; cell++) {
                if (cellInfo[2][cell] != 0 && cellInfo[3][cell] != 0 && (cellUsed == null || cellUsed[cell])) {
                    if (image != null && cellInfo[9][cell] == sheet) {
                        int shared = -1;
                        if (shareCellPixels) {
                            // reuse pixels of an earlier cell cut from the same place
                            for (int other = 0; other < cell; other++) {
                                if (cellInfo[0][other] == cellInfo[0][cell] && cellInfo[1][other] == cellInfo[1][cell]
                                        && cellInfo[9][other] == cellInfo[9][cell] && cellImages[other] != null) {
                                    shared = other;
                                    break;
                                }
                            }
                        }
                        if (shared >= 0) {
                            cellImages[cell] = cellImages[shared];
                        } else {
                            int size = 0;
                            // loadCellInfo made fields 2 and 3 non-negative and the test above
                            // excludes zero, so every cut here is 20 by 20 whatever the stored
                            // size.
                            if (cellInfo[2][cell] > 0 && cellInfo[3][cell] > 0) {
                                size = 20;
                            }
                            cellImages[cell] = cutSprite(image, cellInfo[0][cell], cellInfo[1][cell], size, size, 0);
                            tintPalette(cell, cellInfo[5][cell], cellInfo[6][cell], cellInfo[7][cell]);
                        }
                    }
                } else {
                    cellImages[cell] = null;
                }
                if (cellInfo[9][cell] == sheet) {
                    AppMidlet.canvas.advanceProgress();
                }
            }
        }
    }

    private static final void buildSineTables() {
        if (sineTablesBuilt) {
            return;
        }
        sineTablesBuilt = true;
        byte[] data = Resources.pack.readBytes("sin", -1);
        int[] quarter = new int[721];
        int pos = 0;
        for (int i = 0; i < 720; i++) {
            quarter[i] = 256 * toUnsigned(data[pos]) + toUnsigned(data[pos + 1]);
            pos += 2;
        }
        quarter[720] = 65536;
        for (int i = 0; i < quarter.length; i++) {
            if (quarter[i] >= 0) {
                quarter[i]++;
            } else {
                quarter[i]--;
            }
            quarter[i] >>= 1;
        }
        sineTable = new int[2880];
        reciprocalSineTable = new int[2880];
        // build the full period from the stored quarter wave
        int src = 0;
        for (int i = 0; i < 720; i++) {
            sineTable[i] = quarter[src];
            src++;
        }
        int maxValue = Integer.MAX_VALUE;
        for (int i = 720; i < 1440; i++) {
            sineTable[i] = quarter[src];
            src--;
        }
        for (int i = 1440; i < 2160; i++) {
            sineTable[i] = -quarter[src];
            src++;
        }
        for (int i = 2160; i < 2880; i++) {
            sineTable[i] = -quarter[src];
            src--;
        }
        for (int i = 0; i < sineTable.length; i++) {
            long value;
            if (sineTable[i] == 0) {
                value = 524288L;
            } else {
                // reciprocalSineTable holds the rounded reciprocal 2^31 / sineTable[i]. A
                // sine of 32768 gives 65536, and a sine of 1 gives 2147483648, which is clamped to
                // Integer.MAX_VALUE.
                value = (2147483648L + (Math.abs(sineTable[i]) >> 1)) / sineTable[i];
            }
            if (value > maxValue) {
                value = maxValue;
            }
            if (value < -maxValue) {
                value = -maxValue;
            }
            reciprocalSineTable[i] = (int) value;
        }
    }

    private static final void markUsedCells() {
        cellUsed = null;
        // A null cellUsed makes loadCellImages build every cell. Flags are computed only when
        // nothing is loaded yet and both column and map data exist.
        if (!loadAllAssets && modelLayers != null && wallsX != null) {
            cellUsed = new boolean[cellCount];
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX; x++) {
                    for (int layer = 0; layer < 2; layer++) {
                        int value;
                        if (layer == 0) {
                            value = toUnsigned(wallsX[x][y]);
                        } else {
                            value = toUnsigned(wallsY[x][y]);
                        }
                        // Values at or above the threshold map to the same modelLayers row as the
                        // value minus the threshold.
                        if (value >= doorOffset) {
                            value -= doorOffset;
                        }
                        if (value != 0) {
                            for (int i = 0; i < layerCount; i++) {
                                cellUsed[modelLayers[value][i]] = true;
                            }
                        }
                    }
                    if (floorMap != null) {
                        cellUsed[toUnsigned(floorMap[x][y])] = true;
                        // Each used cell also marks the cell linked in cellInfo field 8.
                        cellUsed[cellInfo[8][toUnsigned(floorMap[x][y])]] = true;
                    }
                    if (ceilingMap != null) {
                        cellUsed[toUnsigned(ceilingMap[x][y])] = true;
                        cellUsed[cellInfo[8][toUnsigned(ceilingMap[x][y])]] = true;
                    }
                    // Values of 64 and above name a modelLayers row offset by 64. actorMap is read
                    // without a null check.
                    if (toUnsigned(actorMap[x][y]) >= 64) {
                        for (int i = 0; i < layerCount; i++) {
                            cellUsed[modelLayers[toUnsigned(actorMap[x][y]) - 64][i]] = true;
                            cellUsed[cellInfo[8][modelLayers[toUnsigned(actorMap[x][y]) - 64][i]]] = true;
                        }
                    }
                    if (itemMap != null && toUnsigned(itemMap[x][y]) >= 64) {
                        for (int i = 0; i < layerCount; i++) {
                            cellUsed[modelLayers[toUnsigned(itemMap[x][y]) - 64][i]] = true;
                            cellUsed[cellInfo[8][modelLayers[toUnsigned(itemMap[x][y]) - 64][i]]] = true;
                        }
                    }
                }
            }
            cellUsed[defaultFloorTile] = true;
            cellUsed[cellInfo[8][defaultFloorTile]] = true;
            cellUsed[ceilingTexture] = true;
            cellUsed[cellInfo[8][ceilingTexture]] = true;
            return;
        }
    }

    private static final void loadSpriteFrames() {
        loadSpriteDefs();
        spriteDefCount = spriteDefs.length;
        if (spriteFrames != null) {
            return;
        }
        spriteFrames = new int[spriteDefCount][];
        for (int sheet = 0; sheet < spriteSheetCount; sheet++) {
            Image image = null;
            // A null sheetNeeded loads every sheet, and a skipped sheet leaves its pieces null.
            if (sheetNeeded == null || sheetNeeded[sheet]) {
                try {
                    Thread.sleep(33L);
                    image = Resources.loadImage(new StringBuffer().append("/u").append(sheet).append(".png").toString());
                } catch (Exception e) {}
            }
            for (int piece = 0; piece < spriteDefCount; piece++) {
                try {
                    if (spriteDefs[piece] != null && spriteDefs[piece][2] != 0 && spriteDefs[piece][3] != 0) {
                        if (image != null && spriteDefs[piece][9] == sheet) {
                            int transform = 0;
                            if ((spriteDefs[piece][8] & 1) != 0) {
                                transform = Sprite.TRANS_MIRROR;
                            }
                            if ((spriteDefs[piece][8] & 0x80) != 0) {
                                transform = Sprite.TRANS_MIRROR_ROT180;
                            }
                            spriteFrames[piece] = cutSprite(image, spriteDefs[piece][0], spriteDefs[piece][1],
                                    spriteDefs[piece][2], spriteDefs[piece][3], transform);
                        }
                    } else {
                        spriteFrames[piece] = null;
                    }
                } catch (Exception e) {
                    spriteFrames[piece] = null;
                }
                if (spriteDefs[piece] != null && spriteDefs[piece][9] == sheet) {
                    AppMidlet.canvas.advanceProgress();
                }
            }
        }
    }

    private static final void markNeededSprites() {
        sheetNeeded = null;
        if (!loadAllAssets && spriteDefs != null && actors != null) {
            sheetNeeded = new boolean[spriteSheetCount];
            for (int i = 8; i < sheetNeeded.length; i++) {
                sheetNeeded[i] = true;
            }
            for (int i = 0; i < 30; i++) {
                try {
                    if (actors[0][i] != 0 && i != playerIndex) {
                        short sheet = spriteDefs[actors[6][i]][9];
                        sheetNeeded[sheet] = true;
                    }
                } catch (Exception e) {}
            }
            return;
        }
    }

    private static final void applyDamage(int unit, int damage) {
        if (unit == playerIndex) {
            if (difficulty == 0) {
                damage >>= 1;
            }
            if (difficulty == 2) {
                damage = 5 * damage >> 2;
            }
        } else if (difficulty != 2) {
            damage = 3 * damage >> 1;
        }
        if (damage < 1) {
            damage = 1;
        }
        // This comes after the floor, so debugMode fully blocks the player's hit and
        // increments cameraZ instead.
        if (unit == playerIndex && debugMode) {
            damage = 0;
            cameraZ++;
        }
        if (unit == playerIndex && damage >= 8) {
            vibrate();
        }
        actors[12][unit] -= damage;
    }

    /**
     * A heavy hit on the player shakes the handset while vibration is switched on.
     */
    private static void vibrate() {
        if (Resources.vibrationEnabled) {
            Display.getDisplay(AppMidlet.instance).vibrate(200);
        }
    }

    private static final void applyQualityLevel() {
        // Wraps qualityLevel around 0..maxQualityLevel in both directions.
        if (qualityLevel < 0) {
            qualityLevel = maxQualityLevel;
        }
        if (qualityLevel > maxQualityLevel) {
            qualityLevel = 0;
        }
        skyVisible = ceilingTexture == 0;
        detailedRendering = qualityLevel >= 2 && floorHeights != null && upperHeights != null;
        distanceShading = qualityLevel >= 2;
    }

    // Resolves the wall texture and texture column at a ray hit, sliding door cells by their open offset.
    private static final int[] traceWall(boolean vertical, int hitX, int spanX, int spanY, int hitY, int cellX,
            int cellY, int dirY, int dirX, long distance, int[] result, int depth, int scaledDepth, int inverseSine,
            int inverseCosine, int sine, int cosine) {
        byte shade = 0;
        int texture;
        int offset;
        if (!vertical) {
            texture = wallsX[cellX][cellY];
            offset = hitX - (cellX << 6);
            if (dirX > 0) {
                offset = 64 - offset - 1;
            }
        } else {
            texture = wallsY[cellX][cellY];
            offset = hitY - (cellY << 6);
            if (dirY < 0) {
                offset = 64 - offset - 1;
            }
        }
        int startOffset = offset;
        if (texture < 0) {
            texture += 256;
        }
        boolean isDoor = false;
        if (texture >= doorOffset) {
            texture -= doorOffset;
            isDoor = true;
        }
        long travel = 0L;
        if (isDoor) {
            int nextX = 0;
            int nextY = 0;
            if (!vertical) {
                nextX++;
            } else {
                nextY++;
            }
            boolean doorVertical = vertical ^ wallsX[cellX + nextX][cellY + nextY] == 0;
            int[] door = findDoor(cellX, cellY);
            int slide = door[1];
            if (!vertical) {
                if (dirX < 0) {
                    slide = -slide;
                }
                if (cellX > 0 && toUnsigned(wallsX[cellX - 1][cellY]) >= doorOffset) {
                    slide = -slide;
                }
            } else {
                if (dirY < 0) {
                    slide = -slide;
                }
                if (cellY < mapMaxY && toUnsigned(wallsX[cellX][cellY + 1]) >= doorOffset) {
                    slide = -slide;
                }
            }
            int overshoot = slide;
            if (vertical == doorVertical) {
                if ((offset -= slide) < 0) {
                    offset = 0;
                    texture = 0;
                    boolean turn = false;
                    if (!vertical) {
                        int magnitude = sine;
                        if (sine < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    } else {
                        int magnitude = cosine;
                        if (cosine < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    }
                    if (turn) {
                        vertical = !vertical;
                    }
                    overshoot = slide - startOffset;
                    startOffset = 63;
                }
                if (offset >= 64) {
                    overshoot = offset - 64 + 1;
                    offset = 63;
                    boolean turn = false;
                    if (!vertical) {
                        int magnitude = sine;
                        if (sine < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    } else {
                        int magnitude = cosine;
                        if (cosine < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    }
                    if (turn) {
                        vertical = !vertical;
                    }
                    startOffset = 0;
                    texture = 0;
                }
            }
            if (vertical != doorVertical) {
                if (!vertical) {
                    texture = wallsX[cellX][cellY];
                } else {
                    texture = wallsY[cellX][cellY];
                }
                if (texture < 0) {
                    texture += 256;
                }
                if (texture >= doorOffset) {
                    texture -= doorOffset;
                }
                int base = startOffset;
                if (!vertical) {
                    long product;
                    int shift;
                    if ((product = (travel = (long) overshoot * inverseSine) * cosine) > 0L) {
                        shift = (int) (product >> 31);
                    } else {
                        shift = (int) -(-product >> 31);
                    }
                    if (travel < 0L) {
                        travel = -travel;
                    }
                    if (overshoot < 0) {
                        shift = -shift;
                    }
                    offset = base + shift;
                } else {
                    long product;
                    int shift;
                    if ((product = (travel = (long) overshoot * inverseCosine) * sine) > 0L) {
                        shift = (int) (product >> 31);
                    } else {
                        shift = (int) -(-product >> 31);
                    }
                    if (travel < 0L) {
                        travel = -travel;
                    }
                    if (overshoot < 0) {
                        shift = -shift;
                    }
                    offset = base - shift;
                }
                if (offset < 0) {
                    offset = 0;
                    texture = 0;
                }
                if (offset > 63) {
                    offset = 63;
                    texture = 0;
                }
            }
        }
        if (texture != 0) {
            if (detailedRendering) {
                shade = floorHeights[cellX][cellY];
            }
            result[0] = Integer.MAX_VALUE;
            scaledDepth = (depth = (int) (distance + travel + roundingBias >> 13)) + 4 >> 3;
        }
        return new int[]{texture, offset, shade, depth, scaledDepth};
    }

    // Returns the door index at the given cell (or -1) with its open offset and speed.
    private static final int[] findDoor(int cellX, int cellY) {
        int found = -1;
        int[][] doors = doorTable;
        int index = -1;
        while (true) {
            index++;
            if (index >= doors.length || doors[index] == null) {
                break;
            }
            if (doors[index][1] == cellX && doors[index][2] == cellY) {
                found = index;
                break;
            }
            if (doors[index][3] == cellX && doors[index][4] == cellY) {
                found = index;
                break;
            }
        }
        int slide = 0;
        int speed = 0;
        if (found >= 0) {
            slide = doors[found][5];
            speed = doors[found][6];
        }
        return new int[]{found, slide, speed};
    }

    // Opens doors near the player or blocked by something, closes the others.
    private static final void updateDoors() {
        int[][] doors = doorTable;
        int playerCellX = actors[1][playerIndex] >> 6;
        int playerCellY = actors[2][playerIndex] >> 6;
        int index = -1;
        while (true) {
            index++;
            if (index >= doors.length) {
                return;
            }
            if (doors[index] == null) {
                return;
            }
            int firstX = doors[index][1];
            int firstY = doors[index][2];
            int secondX = doors[index][3];
            int secondY = doors[index][4];
            byte first = 0;
            if (firstX >= 0 && (first = actorMap[firstX][firstY]) == 0 && itemMap != null) {
                first = itemMap[firstX][firstY];
            }
            byte second = 0;
            if (secondX >= 0 && (second = actorMap[secondX][secondY]) == 0 && itemMap != null) {
                second = itemMap[secondX][secondY];
            }
            int distance;
            if ((distance = firstX - playerCellX) < 0) {
                distance = -distance;
            }
            int distanceY;
            if ((distanceY = firstY - playerCellY) < 0) {
                distanceY = -distanceY;
            }
            if (distance < distanceY) {
                distance = distanceY;
            }
            if (doors[index][6] == 0) {
                if (distance <= 2) {
                    doors[index][6] = 8;
                } else {
                    doors[index][6] = -8;
                }
            }
            if (first > 0 || second > 0) {
                doors[index][6] = 8;
            }
            doors[index][5] += doors[index][6];
            if (doors[index][5] < 0) {
                doors[index][5] = 0;
                doors[index][6] = 0;
            }
            if (doors[index][5] > 63) {
                doors[index][5] = 63;
                doors[index][6] = 0;
            }
        }
    }

    private final void clearOverlay() {
        if (overlayShown) {
            overlayShown = false;
        }
    }

    private final void drawBanner(Graphics graphics) {
        int height = screenHeight;
        graphics.setClip(0, menuScrollY, screenWidth, height);
        try {
            if (bannerImage == null) {
                try {
                    String name = "/ill.png";
                    if (levelWon) {
                        name = "/ilw.png";
                    }
                    bannerImage = Image.createImage(name);
                } catch (Exception ignored) {
                    bannerImage = Image.createImage(1, 1);
                }
                bannerY = menuScrollY + 3;
                bannerSize = 0;
            }
            int middle = screenWidth >> 1;
            if (!bannerOpened) {
                graphics.setColor(0);
                int limit = GameEngine.bitmapFont.getHeight() + 5 >> 1;
                bannerSize += 2;
                if (bannerSize > limit) {
                    bannerOpenTime = System.currentTimeMillis();
                    bannerOpened = true;
                    sceneActive = true;
                }
            }
            int messageIndex = 0;
            if (levelWon) {
                messageIndex = 1;
                if (gameCompleted) {
                    messageIndex++;
                }
            }
            String text = texts[3][messageIndex];
            int textHeight = GameEngine.bitmapFont.getHeight() - GameEngine.bitmapFont.descent;
            int minBarHeight = GameEngine.bitmapFont.getHeight() + 2;
            int textX = middle - (4 + GameEngine.bitmapFont.stringWidth(text) >> 1);
            int half = bannerSize;
            int barHeight = bannerSize << 1;
            bannerY = (screenHeight >> 1) - half;
            if (bannerImage != null && bannerImage.getWidth() > 4) {
                graphics.drawImage(bannerImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (bannerOpened) {
                if (!levelWon) {
                    graphics.setColor(effectType);
                } else {
                    graphics.setColor(65280);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(0, bannerY, screenWidth, barHeight);
            if (levelWon) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawLine(0, bannerY, screenWidth, bannerY);
            graphics.drawLine(0, bannerY + barHeight - 1, screenWidth, bannerY + barHeight - 1);
            graphics.setColor(0);
            graphics.setFont(GameEngine.systemFont);
            if (barHeight >= minBarHeight) {
                GameEngine.bitmapFont.drawString(graphics, text, textX + 2, bannerY + (barHeight - textHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Uses blendStrip in tintByStrips mode and blendArea otherwise, over the whole view.
     */
    private static final void tintView(int color, int strength) {
        if (tintByStrips) {
            blendStrip(0, 0, viewWidth, viewHeight, color, strength);
            return;
        }
        blendArea(0, 0, viewWidth, viewHeight, color, strength);
    }

    static void closeDialog() {
        inDialog = false;
    }

    final void show() {
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    // Picks up items in the player's cell and in the neighbouring cells within the player's reach.
    private static final void collectNearbyItems() {
        if (actors[0][playerIndex] > 0 && actors[12][playerIndex] > 0) {
            int player = playerIndex;
            int reach = 30;
            int type;
            if ((type = actors[0][player]) < 0) {
                type = -type;
            }
            int halfSize;
            if (--type >= 0 && type < unitTypes.length && unitTypes[type][1] > 0 && (halfSize = unitTypes[type][1] >> 1) > 30) {
                reach = halfSize;
            }
            int posX = actors[1][player];
            int posY = actors[2][player];
            int cellX = posX >> 6;
            int cellY = posY >> 6;
            pickUpItem(cellX, cellY);
            for (int k = 0; k < directionOffsets.length; k += 2) {
                int dx = reach * directionOffsets[k];
                int dy = reach * directionOffsets[k + 1];
                int x = posX + dx;
                int y = posY + dy;
                if (x != posX || y != posY) {
                    int nearX = x >> 6;
                    int nearY = y >> 6;
                    // Only cells next to the player's own cell, within bounds that include
                    // mapMaxX and mapMaxY, are checked. A large reach therefore never collects
                    // from two cells away.
                    if ((nearX != cellX || nearY != cellY) && nearX >= 0 && nearX <= mapMaxX && nearY >= 0 && nearY <= mapMaxY
                            && Math.abs(nearX - cellX) <= 1 && Math.abs(nearY - cellY) <= 1) {
                        pickUpItem(nearX, nearY);
                    }
                }
            }
        }
    }

    private static final void pickUpItem(int cellX, int cellY) {
        int player = playerIndex;
        if (itemMap != null && itemMap[cellX][cellY] != 0) {
            int item;
            if ((item = itemMap[cellX][cellY]) < 0) {
                item += 256;
            }
            // Item codes 8..63 index spriteDefs rows 0..55, and only entries with flag 0x20 are
            // collected.
            if (item >= 8 && item < 64 && (spriteDefs[item - 8][8] & 0x20) != 0) {
                int sound = -1;
                int kind;
                switch (kind = item - 8) {
                    case 45:
                    case 46:
                        {
                            int weapon = 47 - kind;
                            if (weaponStock[weapon][1] >= 50) {
                                return;
                            }
                            weaponStock[weapon][1] += 10;
                            if (weaponStock[weapon][1] > 50) {
                                weaponStock[weapon][1] = 50;
                            }
                            if (weapon > currentWeapon && weaponStock[weapon][0] > 0) {
                                currentWeapon = weapon;
                            }
                            sound = 2;
                            break;
                        }
                    case 47:
                        if (actors[12][player] >= 100) {
                            return;
                        }
                        actors[12][player] += 25;
                        if (actors[12][player] > 100) {
                            actors[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 48:
                        if (actors[12][player] >= 100) {
                            return;
                        }
                        actors[12][player] += 50;
                        if (actors[12][player] > 100) {
                            actors[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 52:
                    case 53:
                    case 54:
                        {
                            int weapon = 54 - kind;
                            if (weaponStock[weapon][0] > 0 && weaponStock[weapon][1] >= 50) {
                                return;
                            }
                            weaponStock[weapon][0] = 1;
                            weaponStock[weapon][1] += 10;
                            if (weaponStock[weapon][1] > 50) {
                                weaponStock[weapon][1] = 50;
                            }
                            if (weapon > currentWeapon) {
                                currentWeapon = weapon;
                            }
                            sound = 2;
                            break;
                        }
                    default:
                        break;
                }
                if (sound < 0) {
                    sound = 1;
                }
                if (sound >= 0) {
                    playEffect(sound);
                }
                // Any accepted pickup clears the cell, lowers cameraZ by one and sets the
                // nextSpawnTime 989 ms ahead.
                itemMap[cellX][cellY] = 0;
                cameraZ--;
                spawnState = 0;
                nextSpawnTime = 989L + System.currentTimeMillis();
            }
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private static byte toSignedByte(int value) {
        int signed = value;
        if (value > 127) {
            signed = value - 256;
        }
        return (byte) signed;
    }

    /**
     * Scales size by shadeScale/16 and adds 12; e.g. size 64 with shadeScale 8 gives 44. Without
     * distanceShading, the result is always 32.
     */
    private static final int shadeForSize(int size) {
        int result = (size * shadeScale >> 4) + 12;
        if (!distanceShading) {
            result = 32;
        }
        return result;
    }

    /**
     * Normalises raw key codes. Soft keys become 21 or 22, and other non-keypad keys become their
     * Canvas game action (UP, LEFT, RIGHT, DOWN, with FIRE mapped to 20).
     */
    private static int mapKey(int key) {
        int raw = key;
        switch (key) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                key = 22;
                break;

            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                key = 21;
                break;
        }
        // Detect the handset vendor once to map its soft keys
        if (vendorProbePending) {
            vendorProbePending = false;

            try {
                Class.forName("com.siemens.mp.media.control.VolumeControl");
                siemensSoftKeys = true;
            } catch (Exception ignored) {
            }

            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                nokiaSoftKeys = true;
            } catch (Exception ignored) {
            }

            try {
                Class.forName("com.samsung.util.AudioClip");
                nokiaSoftKeys = true;
            } catch (Exception ignored) {
            }
        }

        if (siemensSoftKeys) {
            if (raw == -1) {
                return 21;
            }

            if (raw == -4) {
                return 22;
            }
        }

        if (nokiaSoftKeys) {
            if (raw == -6) {
                return 21;
            }

            if (raw == -7) {
                return 22;
            }
        }

        if ((key != KEY_STAR) & (key != KEY_POUND)) {
            if (key < KEY_NUM0 || key > KEY_NUM9) {
                switch (AppMidlet.canvas.getGameAction(raw)) {
                    case UP:
                        key = UP;
                        break;

                    case LEFT:
                        key = LEFT;
                        break;

                    case RIGHT:
                        key = RIGHT;
                        break;

                    case DOWN:
                        key = DOWN;
                        break;

                    case FIRE:
                        key = 20;
                        break;
                }
            }
        }

        return key;
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        if (inDialog) {
            controller.keyPressed(mapped);
        } else {
            if (mapped == UP) {
                mapped = KEY_NUM2;
            }

            if (mapped == DOWN) {
                mapped = KEY_NUM8;
            }

            if (mapped == LEFT) {
                mapped = KEY_NUM4;
            }

            if (mapped == RIGHT) {
                mapped = KEY_NUM6;
            }

            if (mapped == 21 || mapped == 20) {
                mapped = KEY_NUM5;
            }

            if (mapped == 22) {
                mapped = fireKey;
            }

            if (mapped == KEY_STAR || mapped == fireKey || mapped == KEY_NUM0 || menuShown) {
                keyHeld = true;
                keyRepeat = false;
            } else {
                keyRepeat = true;
                keyHeld = false;
            }

            // The press time feeds the hold acceleration in handleGameInput, and pendingKey holds
            // the key until a tick consumes it.
            keyPressTime = System.currentTimeMillis();
            keyConsumed = false;
            pendingKey = mapped;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (inDialog) {
            controller.keyReleased();
        } else {
            keyHoldTicks = 0;
            if (keyConsumed) {
                pendingKey = 0;
            } else {
                releasePending = true;
            }
        }
    }

    private final void resetInput() {
        pendingKey = 0;
        keyConsumed = true;
        releasePending = false;
    }

    private final void handleMenu() {
        playing = false;
        switch (pendingKey) {
            case KEY_NUM2:
                menuIndex--;
                // Index 2 is skipped when noVibration, and index 3 when maxQualityLevel < 1. Checking 3
                // before 2 going up, and 2 before 3 going down, lets both be skipped in one move.
                if (menuIndex == 3 && maxQualityLevel < 1) {
                    --menuIndex;
                }

                if (menuIndex == 2 && noVibration) {
                    --menuIndex;
                }

                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
                break;

            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
                commandUsed = true;
                switch (menuIndex) {
                    case 0:
                        menuShown = false;
                        break;

                    case 1:
                        Resources.soundEnabled = !Resources.soundEnabled;
                        if (!Resources.soundEnabled) {
                            stopSounds();
                        }

                        advanceProgress();
                        break;

                    case 2:
                        Resources.vibrationEnabled = !Resources.vibrationEnabled;
                        advanceProgress();
                        break;

                    case 3:
                        ++qualityLevel;
                        if (pendingKey == KEY_NUM4) {
                            qualityLevel -= 2;
                        }

                        // qualityLevel wraps within 0..maxQualityLevel.
                        if (qualityLevel > maxQualityLevel) {
                            qualityLevel = 0;
                        }

                        if (qualityLevel < 0) {
                            qualityLevel = maxQualityLevel;
                        }

                        advanceProgress();
                        applyQualityLevel();
                        placeUnitsOnFloor();
                        break;

                    case 4:
                        --renderMode;
                        if (pendingKey == KEY_NUM4) {
                            renderMode += 2;
                        }

                        if (renderMode > 3) {
                            renderMode = 1;
                        }

                        if (renderMode < 1) {
                            renderMode = 3;
                        }

                        savedRenderMode = renderMode;
                        advanceProgress();
                        break;

                    case 5:
                        showWaitMessage();
                        Resources.savedState = 0;
                        advanceProgress();
                        startLevel();
                        menuShown = false;
                        break;

                    case 6:
                        showWaitMessage();
                        resetProgress();
                        drawPending = false;
                        menuShown = false;
                        playing = true;
                        openDialog();
                        break;

                    case 7:
                        // Quitting returns before sceneActive and musicEnabled are set.
                        resetProgress();
                        running = false;
                        return;
                }

                sceneActive = true;
                break;

            case KEY_NUM8:
                ++menuIndex;
                if (menuIndex == 2 && noVibration) {
                    ++menuIndex;
                }

                if (menuIndex == 3 && maxQualityLevel < 1) {
                    ++menuIndex;
                }

                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                }
        }

        musicEnabled = true;
    }

    private final void handleGameInput() {
        keyConsumed = true;
        boolean wasFinished = menuShown;
        if (bannerActive) {
            if (bannerAwaitingKey && (pendingKey == KEY_NUM5 || pendingKey == fireKey)) {
                // the key is taken here; its release may reach the dialog instead
                resetInput();
                if (levelWon) {
                    if (!drawPending) {
                        openDialog();
                        GameEngine.gameCompleted = gameCompleted;
                        return;
                    }

                    startLevel();
                } else {
                    startLevel();
                }
            }

        } else {
            if (pendingKey == KEY_STAR) {
                mapShown = !mapShown;
            }

            if (pendingKey == KEY_NUM5 && mapShown) {
                mapShown = false;
                return;
            }

            if (pendingKey == fireKey) {
                if (mapShown) {
                    mapShown = false;
                    return;
                }

                menuShown = !menuShown;
                if (menuShown) {
                    restoreRenderMode();
                }
            }

            if (wasFinished && !menuShown) {
                musicEnabled = true;
            }

            if (menuShown) {
                handleMenu();
            } else {
                sceneActive = true;
                playing = true;
                int turnLeft = 0;
                int turnRight = 0;
                int moveFwd = 0;
                int moveBack = 0;
                int fireFlag = 0;
                switch (pendingKey) {
                    case KEY_NUM2:
                        moveFwd = 1;
                        break;
                    case KEY_NUM4:
                        turnLeft = 1;
                        break;
                    case KEY_NUM5:
                        fireFlag = 1;
                        break;
                    case KEY_NUM6:
                        turnRight = 1;
                        break;
                    case KEY_NUM8:
                        moveBack = 1;
                }

                if (actors[0][playerIndex] > 0 && actors[12][playerIndex] > 0) {
                    long now = System.currentTimeMillis();
                    int turnStep = actors[14][playerIndex];
                    int moveStep = actors[13][playerIndex] >> 1;
                    // Holding a key speeds up turning and moving
                    if (now - keyPressTime > 230L && keyHoldTicks >= 2) {
                        turnStep *= 3;
                        moveStep *= 3;
                    } else if (now - keyPressTime > 130L && keyHoldTicks >= 1) {
                        turnStep *= 2;
                        moveStep *= 2;
                    }

                    if (turnLeft != 0) {
                        rotateUnit(playerIndex, turnStep);
                    }

                    if (turnRight != 0) {
                        rotateUnit(playerIndex, -turnStep);
                    }

                    if (!cheatEnabled) {
                        if (pendingKey == KEY_NUM1) {
                            rotateUnit(playerIndex, 2);
                        }

                        if (pendingKey == KEY_NUM3) {
                            rotateUnit(playerIndex, -2);
                        }
                    } else {
                        if (pendingKey == KEY_NUM3) {
                            eyeHeight += 2;
                        }

                        if (pendingKey == KEY_NUM1) {
                            eyeHeight -= 2;
                        }
                    }

                    if (moveFwd != 0) {
                        tryStep(playerIndex, moveStep);
                    }

                    if (moveBack != 0) {
                        tryStep(playerIndex, -moveStep);
                    }

                    int step = actors[13][playerIndex];
                    if (pendingKey == KEY_NUM7) {
                        moveSideways(playerIndex, -step);
                    }

                    if (pendingKey == KEY_NUM9) {
                        moveSideways(playerIndex, step);
                    }

                    if (fireFlag != 0) {
                        // Fall back to a weapon that is owned and has ammo
                        while (currentWeapon > 0 && (weaponStock[currentWeapon][1] <= 0 || weaponStock[currentWeapon][0] <= 0)) {
                            --currentWeapon;
                        }

                        long nowFire = System.currentTimeMillis();
                        int cooldown = 220;
                        if (currentWeapon == 0) {
                            cooldown = 800;
                        }

                        if (currentWeapon == 2) {
                            cooldown = 450;
                        }

                        if (nowFire - lastShotTime >= cooldown && weaponStock[currentWeapon][1] > 0) {
                            // Ammo is spent only when fireProjectile returns true; weapon 2 also
                            // calls tryStep with -4.
                            if (fireProjectile(playerIndex, -1)) {
                                --weaponStock[currentWeapon][1];
                                if (currentWeapon == 2) {
                                    tryStep(playerIndex, -4);
                                }

                                keyBlocked = !keyBlocked;
                                lastShotTime = nowFire;
                                shotFired = true;
                                if (targetUnit >= 0 && targetUnit != playerIndex) {
                                    spawnState = 3;
                                    nextSpawnTime = 555L + nowFire;
                                }
                            }
                        }

                        if (currentWeapon <= 0) {
                            resetInput();
                        }
                    }

                    if (pendingKey == KEY_NUM0) {
                        // Cycle to the next usable weapon
                        do {
                            ++currentWeapon;
                            if (currentWeapon >= weaponStock.length) {
                                currentWeapon = 0;
                            }

                            if (GameEngine.allWeapons) {
                                weaponStock[currentWeapon][0] = 100;
                                weaponStock[currentWeapon][1] = 100;
                            }
                        } while (currentWeapon != 0 && (weaponStock[currentWeapon][0] <= 0 || weaponStock[currentWeapon][1] <= 0));
                    }
                }

                if (pendingKey == KEY_STAR && debugMode) {
                    cheatEnabled = !cheatEnabled;
                }
            }
        }
    }

    /**
     * Processes the pending key once per tick. keyHoldTicks counts the ticks a key has been held, and
     * a release seen before this pass, or a key marked held in keyPressed, clears the key afterwards.
     */
    private final void tick() {
        handleGameInput();
        if (releasePending || keyHeld) {
            pendingKey = 0;
            releasePending = false;
            keyHoldTicks = 0;
        } else {
            ++keyHoldTicks;
        }
    }

    /**
     * Sets the height field (8) of each active unit (kind 1 to 31) to the floorHeights value of the cell
     * it stands on. It is 0 when the level has no floorHeights grid.
     */
    private static final void placeUnitsOnFloor() {
        byte floor;
        for (int unit = 0; unit < 30; unit++) {
            if (actors[0][unit] > 0 && actors[0][unit] < 32) {
                if (detailedRendering && floorHeights != null) {
                    floor = floorHeights[actors[1][unit] >> 6][actors[2][unit] >> 6];
                } else {
                    floor = 0;
                }
                if (actors[8][unit] != floor) {
                    actors[8][unit] = floor;
                }
            }
        }
    }

    /**
     * Loads the level data, builds the map grids and spawns the units it places.
     */
    private static final void loadLevel() {
        byte[] header;
        if ((header = Resources.pack.readBytes(new StringBuffer().append("ll").append(Resources.level).toString(), -1)) == null || header.length <= 0) {
            header = Resources.pack.readBytes("ll", -1);
        }
        // header[0] and header[1] hold cell counts, so mapMaxX and mapMaxY are the last valid
        // indexes. mapMaxPosX and mapMaxPosY are the last pixel positions at 64 per cell. For
        // example, a width byte of 10 gives mapMaxX 9 and mapMaxPosX 639.
        mapMaxX = header[0] - 1;
        mapMaxY = header[1] - 1;
        mapMaxPosX = (mapMaxX + 1) * 64 - 1;
        mapMaxPosY = (mapMaxY + 1) * 64 - 1;
        wallsX = new byte[mapMaxX + 1][mapMaxY + 1];
        wallsY = new byte[mapMaxX + 1][mapMaxY + 1];
        actorMap = new byte[mapMaxX + 1][mapMaxY + 1];
        itemMap = new byte[mapMaxX + 1][mapMaxY + 1];
        trailMap = new byte[mapMaxX + 1][mapMaxY + 1];
        if (!GameEngine.revealMap) {
            seenWalls = new byte[mapMaxX + 1][mapMaxY + 1];
        }
        // Flag bits in header[13]: 128 floorHeights grid, 16 decor grid, 8 upperHeights grid, 1 ceilingMap
        // grid. The grids after floorHeights exist only when floorHeights was allocated.
        if (toUnsigned(header[13]) != 0 && maxQualityLevel >= 2) {
            floorHeights = new byte[mapMaxX + 1][mapMaxY + 1];
        }
        if (floorHeights != null) {
            upperHeights = new byte[mapMaxX + 1][mapMaxY + 1];
        }
        if (floorHeights != null) {
            if ((toUnsigned(header[13]) & 16) != 0) {
                floorMap = new byte[mapMaxX + 1][mapMaxY + 1];
            }
        }
        if (floorHeights != null) {
            if ((toUnsigned(header[13]) & 1) != 0) {
                ceilingMap = new byte[mapMaxX + 1][mapMaxY + 1];
            }
        }
        actors = new int[30][30];
        if (tilePairs == null) {
            byte[] pairData = Resources.pack.readBytes("cy3", -1);
            tilePairs = new byte[pairData.length / 2][2];
            int pos = 0;
            for (int entry = 0; entry < tilePairs.length; entry++) {
                for (int half = tilePairs[entry].length - 1; half >= 0; half--) {
                    tilePairs[entry][half] = pairData[pos];
                    pos++;
                }
            }
        }
        doorOffset = 162;

        // ---- Default fields ----
        ceilingTexture = toUnsigned(header[11]);
        defaultFloorTile = toUnsigned(header[12]);
        ceilingColor = (toUnsigned(header[2]) << 16) + (toUnsigned(header[3]) << 8) + toUnsigned(header[4]);
        floorColor = (toUnsigned(header[5]) << 16) + (toUnsigned(header[6]) << 8) + toUnsigned(header[7]);

        // ---- Tile grid ----
        byte[][] spanOffsets;
        int pos = 15;
        // The cell bytes start at header[15], one per cell, row by row, and each one indexes
        // tilePairs.
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                int tileType1 = tilePairs[toUnsigned(header[pos])][0];
                if (tileType1 < 0) {
                    tileType1 += 256;
                }
                wallsX[x][y] = (byte) tileType1;
                int tileType2 = tilePairs[toUnsigned(header[pos])][1];
                if (tileType2 < 0) {
                    tileType2 += 256;
                }
                wallsY[x][y] = (byte) tileType2;
                pos++;
                // A pair with one zero half leaves the cell empty. A nonzero half of 16 or more
                // becomes an item code (value + 8) in actorMap, or in itemMap when spriteDefs flag
                // 64 is set. A half below 16 spawns unit type half + 1 at the cell centre.
                if (tileType1 == 0 || tileType2 == 0) {
                    wallsX[x][y] = 0;
                    wallsY[x][y] = 0;
                    if (tileType1 > 0 && tileType2 == 0) {
                        if (tileType1 >= 16) {
                            if ((spriteDefs[tileType1][8] & 64) == 0) {
                                actorMap[x][y] = (byte) (tileType1 + 8);
                            } else if (itemMap != null) {
                                itemMap[x][y] = (byte) (tileType1 + 8);
                            }
                        } else {
                            spawnUnit(tileType1 + 1, (x * 64) + 32, (y * 64) + 32, 0, 0);
                        }
                    }
                    if (tileType2 > 0 && tileType1 == 0) {
                        if (tileType2 >= 16) {
                            if ((spriteDefs[tileType2][8] & 64) == 0) {
                                actorMap[x][y] = (byte) (tileType2 + 8);
                            } else if (itemMap != null) {
                                itemMap[x][y] = (byte) (tileType2 + 8);
                            }
                        } else {
                            spawnUnit(tileType2 + 1, (x * 64) + 32, (y * 64) + 32, 0, 0);
                        }
                    }
                    tileType1 = 0;
                    tileType2 = 0;
                }
                if (tileType1 != 0 && hasEmptyLayer(tileType1)) {
                    wallsX[x][y] = 0;
                    wallsY[x][y] = 0;
                    actorMap[x][y] = (byte) (64 + tileType1);
                }
                // When both halves qualify, the second half's code overwrites the first in actorMap.
                if (tileType2 != 0 && hasEmptyLayer(tileType2)) {
                    wallsX[x][y] = 0;
                    wallsY[x][y] = 0;
                    actorMap[x][y] = (byte) (64 + tileType2);
                }
                if (floorMap != null) {
                    floorMap[x][y] = header[12];
                }
                if (ceilingMap != null) {
                    ceilingMap[x][y] = header[11];
                }
            }
        }

        // ---- Optional grids ----
        if ((toUnsigned(header[13]) & 128) != 0) {
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX; x++) {
                    if (floorHeights != null) {
                        floorHeights[x][y] = header[pos];
                    }
                    pos++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 16) != 0) {
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX; x++) {
                    if (floorMap != null) {
                        // A zero decor byte falls back to defaultFloorTile.
                        floorMap[x][y] = header[pos] != 0 ? header[pos] : (byte) defaultFloorTile;
                    }
                    pos++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 8) != 0) {
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX; x++) {
                    if (upperHeights != null) {
                        upperHeights[x][y] = header[pos];
                    }
                    pos++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 1) != 0) {
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX; x++) {
                    if (ceilingMap != null) {
                        ceilingMap[x][y] = header[pos];
                    }
                    pos++;
                }
            }
        }

        // ---- Extras ----
        int extraEnd = pos;
        // Extras are 3-byte records that end at three zero bytes or at the end of the data.
        // levelExtras is null when there are none.
        while (extraEnd < header.length && (header[extraEnd] != 0 || header[extraEnd + 1] != 0 || header[extraEnd + 2] != 0)) {
            extraEnd += 3;
        }
        int spawnCount = 0;
        for (int ext = pos; ext < extraEnd; ext += 3) {
            spawnCount++;
        }
        if (spawnCount > 0) {
            levelExtras = new int[spawnCount][3];
            int idx = 0;
            for (int ext = pos; ext < extraEnd; ext += 3) {
                levelExtras[idx][0] = toUnsigned(header[ext]);
                levelExtras[idx][1] = toUnsigned(header[ext + 1]);
                levelExtras[idx][2] = toUnsigned(header[ext + 2]);
                idx++;
                if (idx >= spawnCount) {
                    break;
                }
            }
        } else {
            levelExtras = null;
        }

        // ---- Post-processing ----
        if (floorHeights != null && upperHeights != null) {
            // When the file has no upperHeights grid, upperHeights is derived from floorHeights across open
            // gaps between blocked cells.
            if ((toUnsigned(header[13]) & 8) == 0) {
                spanOffsets = new byte[mapMaxX + 1][mapMaxY + 1];
                int prev;
                int prevX;
                boolean wall;
                for (int y = 0; y <= mapMaxY; y++) {
                    prev = 1000;
                    prevX = 0;
                    wall = false;
                    for (int x = 0; x <= mapMaxX; x++) {
                        if (wallsX[x][y] != 0) {
                            upperHeights[x][y] = floorHeights[x][y];
                            if (wall) {
                                if (floorHeights[x][y] == prev) {
                                    for (int x2 = prevX; x2 <= x; x2++) {
                                        upperHeights[x2][y] = (byte) prev;
                                        spanOffsets[x2][y] = (byte) (prevX - x);
                                    }
                                } else {
                                    for (int x2 = prevX; x2 < x; x2++) {
                                        upperHeights[x2][y] = (byte) prev;
                                    }
                                }
                                wall = false;
                            }
                            prev = floorHeights[x][y];
                            prevX = x;
                        } else if (prev < 300) {
                            wall = true;
                        }
                    }
                }
                for (int x = 0; x <= mapMaxX; x++) {
                    prev = 1000;
                    prevX = 0;
                    wall = false;
                    for (int y = 0; y <= mapMaxY; y++) {
                        if (wallsX[x][y] != 0) {
                            upperHeights[x][y] = floorHeights[x][y];
                            if (wall) {
                                if (floorHeights[x][y] == prev) {
                                    for (int y2 = prevX; y2 <= y; y2++) {
                                        if (wallsX[x][y2] != 0 || spanOffsets[x][y2] == 0 || prevX - y >= spanOffsets[x][y2]) {
                                            upperHeights[x][y2] = (byte) prev;
                                        }
                                    }
                                }
                                wall = false;
                            }
                            prev = floorHeights[x][y];
                            prevX = y;
                        } else if (prev < 300) {
                            wall = true;
                        }
                    }
                }
            }
        }
        int px;
        if (ceilingMap != null && floorHeights != null && upperHeights != null) {
            int py;
            // Three rounds of row and column passes. When a nonzero ceilingMap cell ends a run of
            // zero-ceilingMap cells, the whole run takes the run's highest elevation.
            for (int pass = 0; pass < 3; pass++) {
                for (py = 0; py <= mapMaxY; py++) {
                    for (px = 0; px <= mapMaxX; px++) {
                        if (ceilingMap[px][py] == 0) {
                            int prev = upperHeights[px][py];
                            int cx = px;
                            for (int x = px + 1; x <= mapMaxX; x++) {
                                if (ceilingMap[x][py] != 0) {
                                    cx = x - 1;
                                    break;
                                }
                                if (prev < upperHeights[x][py]) {
                                    prev = upperHeights[x][py];
                                }
                            }
                            for (int x = px; x <= cx; x++) {
                                upperHeights[x][py] = (byte) prev;
                            }
                            px = cx;
                        }
                    }
                }
                for (px = 0; px <= mapMaxX; px++) {
                    for (py = 0; py <= mapMaxY; py++) {
                        if (ceilingMap[px][py] == 0) {
                            int prev = upperHeights[px][py];
                            int cx = py;
                            for (int y = py + 1; y <= mapMaxY; y++) {
                                if (ceilingMap[px][y] != 0) {
                                    cx = y - 1;
                                    break;
                                }
                                if (prev < upperHeights[px][y]) {
                                    prev = upperHeights[px][y];
                                }
                            }
                            for (int y = py; y <= cx; y++) {
                                upperHeights[px][y] = (byte) prev;
                            }
                            py = cx;
                        }
                    }
                }
            }
            for (py = 0; py <= mapMaxY; py++) {
                for (px = 0; px <= mapMaxX; px++) {
                    if (ceilingMap[px][py] == 0) {
                        // Cells with zero ceilingMap are raised by 16 and capped at 127 so the value
                        // still fits a signed byte. For example, 120 becomes 127.
                        int newH = upperHeights[px][py] + 16;
                        if (newH > 127) {
                            newH = 127;
                        }
                        upperHeights[px][py] = (byte) newH;
                    }
                }
            }
        }

        // ---- Kind codes whose column entries are all zero move to the high layer ----
        if (itemMap != null) {
            // The loop names are swapped here: px runs over rows and py over columns. A actorMap code
            // of 64 or more moves to itemMap when its modelLayers entries, except the last
            // column, are all zero.
            for (px = 0; px <= mapMaxY; px++) {
                for (int py = 0; py <= mapMaxX; py++) {
                    int code = actorMap[py][px];
                    if (code < 0) {
                        code += 256;
                    }
                    if (code >= 64) {
                        boolean hasItem = true;
                        code = 0;
                        for (int layer = 0; layer < layerCount - 1; layer++) {
                            code = toUnsigned(actorMap[py][px]);
                            if (modelLayers[code - 64][layer] != 0) {
                                hasItem = false;
                            }
                        }
                        if (hasItem) {
                            itemMap[py][px] = actorMap[py][px];
                            actorMap[py][px] = 0;
                        }
                    }
                }
            }
        }

        // ---- Tile codes above the threshold are passed on to neighbouring cells ----
        int neighbor;
        for (px = 0; px <= mapMaxY; px++) {
            for (int py = 0; py <= mapMaxX; py++) {
                int tileType1 = wallsX[py][px];
                if (tileType1 < 0) {
                    tileType1 += 256;
                }
                int tileType2 = wallsY[py][px];
                if (tileType2 < 0) {
                    tileType2 += 256;
                }
                // A code of doorOffset or more is reduced by it and copied onto
                // neighbours holding a code from 1 to 161. For example 170 becomes 8. A reduced
                // code is at most 93, so it never spreads any further. The cell keeps its own
                // code.
                if (tileType1 >= doorOffset || tileType2 >= doorOffset) {
                    if (tileType1 >= doorOffset) {
                        tileType1 -= doorOffset;
                    }
                    if (tileType2 >= doorOffset) {
                        tileType2 -= doorOffset;
                    }
                    for (neighbor = px - 1; neighbor <= px + 1; neighbor++) {
                        for (int nx = py - 1; nx <= py + 1; nx++) {
                            // Only the four edge neighbours count; diagonals and the cell itself
                            // are skipped. Neighbours above and below take the reduced first code
                            // into wallsX, and neighbours left and right take the second into
                            // wallsY.
                            if ((nx != py || neighbor != px) && ((nx == py || neighbor == px) && nx >= 0 && nx <= mapMaxX && neighbor >= 0 && neighbor <= mapMaxY)) {
                                if ((toUnsigned(wallsX[nx][neighbor]) > 0 && toUnsigned(wallsX[nx][neighbor]) < doorOffset) || (toUnsigned(wallsY[nx][neighbor]) > 0 && toUnsigned(wallsY[nx][neighbor]) < doorOffset)) {
                                    if (nx == py) {
                                        wallsX[nx][neighbor] = (byte) tileType1;
                                    } else {
                                        wallsY[nx][neighbor] = (byte) tileType2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- Starting unit ----
        spawnUnit(1, (header[8] * 64) + 32, (header[9] * 64) + 32, toUnsigned(header[10]) * 2, 0);
        return;
    }

    /**
     * Begin gameplay.
     */
    final void startLevel() {
        int slot;
        if (!loadAllAssets && Resources.level != loadedLevel) {
            cellImages = null;
            spriteFrames = null;
            skyPixels = null;
            try {
                Thread.sleep(33L);

            } catch (Exception ignored) {
            }
        }
        mapShown = false;
        firstFrame = true;
        musicEnabled = true;
        drawPending = false;
        commandUsed = true;
        bannerActive = false;
        bannerOpened = false;
        bannerAwaitingKey = false;
        levelWon = false;
        gameCompleted = false;
        sceneActive = false;
        menuShown = false;
        bannerSize = 0;
        bannerY = 0;
        bannerOpenTime = 0L;
        bannerImage = null;
        currentWeapon = 0;
        // All weapon slots are cleared, then weapon 0 (currentWeapon) starts at {1, 50}.
        for (slot = 0; slot < weaponStock.length; slot++) {
            weaponStock[slot][0] = 0;
            weaponStock[slot][1] = 0;
        }
        weaponStock[currentWeapon][0] = 1;
        weaponStock[currentWeapon][1] = 50;
        applyQualityLevel();

        if (firstFrame) {
            clearPending = true;
            repaint();
            serviceRepaints();
        }

        buildSineTables();
        loadEnemyTypes();
        if (!inDialog || loadAllAssets) {
            loadOverlayImages();
        }

        setupViewTables();
        loadCellInfo();
        loadSpriteDefs();
        loadUnitTypes();
        eyeHeight = defaultEyeHeight;
        loadModelLayers();
        // These grids are cleared before loadLevel because it allocates several of them only when
        // the header asks and then tests them for null. A grid left from the previous level would
        // otherwise be reused. tilePairs is kept, since it does not depend on the level.
        wallsX = null;
        wallsY = null;
        floorMap = null;
        ceilingMap = null;
        floorHeights = null;
        upperHeights = null;
        actorMap = null;
        itemMap = null;
        trailMap = null;
        actors = null;
        seenWalls = null;
        loadLevel();
        loadSky();
        setupProgressBar();
        // cellImages and spriteFrames are null only after a level change cleared them above, so the
        // recomputation runs once per new level.
        if (cellImages == null) {
            markUsedCells();
        }
        loadCellImages();
        if (spriteFrames == null) {
            markNeededSprites();
        }

        loadSpriteFrames();
        buildDoorTable();
        applyQualityLevel();
        // This runs after loadLevel so unit heights match the new floorHeights grid.
        placeUnitsOnFloor();
        if (progressTotal <= 0) {
            progressStep = 0;
            progressTotal = screenWidth;
        }
        // This waits until progressStep reaches progressTotal. progressTotal falls back to the screen width
        // when unset.
        while (progressStep < progressTotal) {
            advanceProgress();
        }

        if (backgroundImage == null) {
            // On failure backgroundImage stays null and loading is tried again on the next call.
            try {
                backgroundImage = Image.createImage("/ar.png");

            } catch (Exception ignored) {
            }
        }

        deathAnimEnd = System.currentTimeMillis() + 999L;
        loadedLevel = Resources.level;
        musicEnabled = true;
        sceneActive = true;
    }

    /**
     * Moves bobOffset back and forth between 0 and 6 while the tracked unit moves,
     * faster the further it moved since the last call.
     */
    private static final void updateWeaponBob() {
        int dist = Math.abs(lastPlayerX - actors[1][playerIndex]);
        int distY;
        int step;
        if (dist < (distY = Math.abs(lastPlayerY - actors[2][playerIndex]))) {
            dist = distY;
        }
        // The step grows with movement and bobStep. With bobStep 4, a distance of 10 gives
        // 1, and 40 gives 7, clamped to 6.
        if ((step = Math.abs(bobStep) * 3 * dist >> 6) < 1) {
            step = 1;
        }
        if (step > 6) {
            step = 6;
        }
        if (bobStep < 0) {
            step = -step;
        }
        // Movements of 4 or less do not change bobOffset. Reaching 0 or 6 flips the sign of
        // bobStep so the value bounces.
        if (dist > 4) {
            bobOffset += step;
            if (bobOffset < 0) {
                bobOffset = 0;
                bobStep = Math.abs(bobStep);
            }
            if (bobOffset > 6) {
                bobOffset = 6;
                bobStep = -Math.abs(bobStep);
            }
        }
        lastPlayerX = actors[1][playerIndex];
        lastPlayerY = actors[2][playerIndex];
    }

    /**
     * Clears the per-level screen state and attaches the engine to this canvas.
     */
    private final void openDialog() {
        bannerImage = null;
        menuShown = false;
        menuScrollY = 0;
        if (!loadAllAssets) {
            overlayImages = null;
        }
        if (commandUsed) {
            saveSettings();
        }
        if (!GameEngine.fastPath && returnToMenu) {
            playing = false;
            Resources.level = 0;
        }

        if (controller == null) {
            controller = new GameEngine(this);
        } else {
            GameEngine.attach(this);
        }
        inDialog = true;
    }

    private static final void wobbleAngle(int unit) {
        int step = 8 - Math.abs(actors[0][unit]);
        if (step < 1) {
            step = 1;
        }
        if (AppMidlet.canvas.nextRandomPercent() < 75) {
            actors[9][unit] += AppMidlet.canvas.random.nextInt() % step;
        }
        if (actors[9][unit] < 0) {
            actors[9][unit] = actors[9][unit] + 360;
        }
        if (actors[9][unit] >= 360) {
            actors[9][unit] = actors[9][unit] - 360;
        }
        return;
    }

    private static final boolean moveWithCollision(int unit, int distance, int angle) {
        if (actors[0][unit] <= 0) {
            return false;
        }
        if (actors[0][unit] >= 32) {
            return moveUnit(unit, distance, angle);
        }
        // The unit's marks are cleared before the collision checks and set again by
        // markInActorMap once the new position is stored.
        clearFromActorMap(unit);
        clearFromItemMap(unit);
        int heading = angle;
        boolean result = true;
        if (heading < 0) {
            heading += 360;
        }
        if (heading >= 360) {
            heading -= 360;
        }
        int radius = 30;
        int kind = actors[0][unit];
        if (kind < 0) {
            kind = -kind;
        }
        int halfSize;
        // The probe radius is 30, or half the unit's unitTypes size when that is larger. kind is
        // first turned into a zero-based index.
        if (--kind >= 0 && kind < unitTypes.length && unitTypes[kind][1] > 0 && (halfSize = unitTypes[kind][1] >> 1) > 30) {
            radius = halfSize;
        }
        int probeX = radius;
        int probeY = radius;
        int stepSize = 2;
        if (distance < 1) {
            stepSize = -2;
        }
        int baseX = actors[1][unit];
        int baseY = actors[2][unit];
        int height = actors[8][unit];
        // sineTable has 8 entries per degree and is scaled by 2^15. x uses the entry 90 degrees
        // ahead and y is subtracted, so with heading 0 a distance of 64 moves +64 in x.
        int posY = baseY - (distance * sineTable[heading << 3] >> 15);
        int sideAngle = heading + 90;
        if (sideAngle >= 360) {
            sideAngle -= 360;
        }
        int posX = baseX + (distance * sineTable[sideAngle << 3] >> 15);
        int dx = posX - baseX;
        int dy = posY - baseY;
        if (dx < 0) {
            probeX = -probeX;
        }
        if (dy < 0) {
            probeY = -probeY;
        }
        int limitX = -1;
        int limitY = -1;
        boolean firstCheckFailed = false;
        boolean secondCheckFailed = false;
        int travelled = 0;
        int offset = stepSize;
        // Walk the path in small steps, pinning an axis to its start once it is blocked
        while (travelled < Math.abs(distance)) {
            posX = baseX + (offset * sineTable[sideAngle << 3] >> 15);
            posY = baseY - (offset * sineTable[heading << 3] >> 15);
            if (limitX >= 0) {
                posX = limitX;
            }
            if (limitY >= 0) {
                posY = limitY;
            }
            if (floorHeights != null) {
                height = floorHeights[posX >> 6][posY >> 6];
            }
            if (!canEnter(unit, posX + probeX >> 6, posY >> 6, height)) {
                limitX = baseX;
                if (dx == 0) {
                    limitY = baseY;
                }
                firstCheckFailed = true;
            }
            if (dx == 0 && !canEnter(unit, posX - probeX >> 6, posY >> 6, height)) {
                limitX = baseX;
                limitY = baseY;
            }
            if (!canEnter(unit, posX >> 6, posY + probeY >> 6, height)) {
                limitY = baseY;
                if (dy == 0) {
                    limitX = baseX;
                }
                secondCheckFailed = true;
            }
            if (dy == 0 && !canEnter(unit, posX >> 6, posY - probeY >> 6, height)) {
                limitY = baseY;
                limitX = baseX;
            }
            if (dx != 0 && dy != 0 && !firstCheckFailed && !secondCheckFailed
                    && !canEnter(unit, posX + probeX >> 6, posY + probeY >> 6, height)) {
                limitX = baseX;
                limitY = baseY;
            }
            travelled += Math.abs(stepSize);
            if (offset == distance) {
                break;
            }
            offset += stepSize;
        }
        if (limitX >= 0) {
            posX = limitX;
            result = false;
        }
        if (limitY >= 0) {
            posY = limitY;
            result = false;
        }
        int cellX = posX >> 6;
        int cellY = posY >> 6;
        // Keep the unit's radius clear of blocked neighbouring cells
        for (int dir = 0; dir < directionOffsets.length; dir += 2) {
            int offX = radius * directionOffsets[dir];
            int offY = radius * directionOffsets[dir + 1];
            int testX = posX + offX;
            int testY = posY + offY;
            if ((testX != posX || testY != posY) && !canEnter(unit, testX >> 6, testY >> 6, height)) {
                if (offX < 0) {
                    int limit = (cellX << 6) + radius;
                    if (posX < limit) {
                        posX = limit;
                        result = false;
                    }
                }
                if (offY < 0) {
                    int limit = (cellY << 6) + radius;
                    if (posY < limit) {
                        posY = limit;
                        result = false;
                    }
                }
                if (offX > 0) {
                    int limit = (cellX << 6) + 64 - 1 - radius;
                    if (posX > limit) {
                        posX = limit;
                        result = false;
                    }
                }
                if (offY > 0) {
                    int limit = (cellY << 6) + 64 - 1 - radius;
                    if (posY > limit) {
                        posY = limit;
                        result = false;
                    }
                }
            }
        }
        actors[1][unit] = posX;
        actors[2][unit] = posY;
        clampToCell(unit);
        if (unit == 0 && trailMap != null) {
            int oldCellX = baseX >> 6;
            int oldCellY = baseY >> 6;
            int newCellX = posX >> 6;
            int newCellY = posY >> 6;
            // Record the direction of leaving in the cell just left
            if (newCellX != oldCellX || newCellY != oldCellY) {
                int direction = heading;
                if (distance < 0) {
                    direction += 180;
                }
                if (newCellX > oldCellX && newCellY == oldCellY) {
                    direction = 0;
                }
                if (newCellX < oldCellX && newCellY == oldCellY) {
                    direction = 180;
                }
                if (newCellX == oldCellX && newCellY > oldCellY) {
                    direction = 270;
                }
                if (newCellX == oldCellX && newCellY < oldCellY) {
                    direction = 90;
                }
                if (newCellX > oldCellX && newCellY > oldCellY) {
                    direction = -45;
                }
                if (newCellX < oldCellX && newCellY > oldCellY) {
                    direction = 225;
                }
                if (newCellX < oldCellX && newCellY < oldCellY) {
                    direction = 135;
                }
                if (newCellX > oldCellX && newCellY < oldCellY) {
                    direction = 45;
                }
                for (; direction < 0; direction += 360) {

                }
                for (; direction >= 360; direction -= 360) {

                }
                int code;
                if (direction >= 0) {
                    code = direction >> 2;
                } else {
                    code = -(-direction >> 2);
                }
                trailMap[oldCellX][oldCellY] = (byte) (code + 1);
            }
        }

        markInActorMap(unit);
        return result;
    }

    /**
     * Moves the unit by the given step along its own heading, actors[9], which holds whole
     * degrees; castRays shifts the same field by 3 to get eighths.
     */
    private static final boolean tryStep(int unit, int step) {
        return moveWithCollision(unit, step, actors[9][unit]);
    }

    // Advances the unit step by step along its heading and stops at the first blocked tile.
    private static final boolean moveUnit(int unit, int distance, int heading) {
        // Old occupancy marks are cleared first so the unit does not block its own path;
        // markInActorMap sets them again only if the unit still has a positive kind at the end.
        clearFromActorMap(unit);
        clearFromItemMap(unit);
        // Only one wrap is corrected, so heading must lie in -360..719; the result indexes
        // sineTable in eighths of a degree through << 3.
        int clampedHeading = heading;
        if (heading < 0) {
            clampedHeading += 360;
        }
        if (clampedHeading >= 360) {
            clampedHeading -= 360;
        }
        int stepSign = 2;
        if (distance < 1) {
            stepSign = -2;
        }
        int startX = actors[1][unit];
        int startY = actors[2][unit];
        int unitLayer = actors[8][unit];
        // sineTable is scaled by 2^15. x follows sin(heading + 90), the cosine, and y is
        // subtracted, so heading 90 moves toward smaller y. Example: distance 64 at heading 0
        // gives roughly startX + 64 and yy = startY.
        int yy = startY - (distance * sineTable[clampedHeading << 3] >> 15);
        int perp;
        if ((perp = clampedHeading + 90) >= 360) {
            perp -= 360;
        }
        int xx = startX + (distance * sineTable[perp << 3] >> 15);
        int travelled = 0;
        int step = stepSign;
        while (travelled < Math.abs(distance)) {
            xx = startX + (step * sineTable[perp << 3] >> 15);
            yy = startY - (step * sineTable[clampedHeading << 3] >> 15);
            if (xx != actors[1][unit] || yy != actors[2][unit]) {
                actors[1][unit] = xx;
                actors[2][unit] = yy;
                int tileX = xx >> 6;
                int tileY = yy >> 6;
                if (!canEnter(unit, tileX, tileY, unitLayer)) {
                    hitTile(unit, tileX, tileY);
                    break;
                }
                travelled += Math.abs(stepSign);
                if (step == distance) {
                    break;
                }
            }
            step += stepSign;
        }
        actors[1][unit] = xx;
        actors[2][unit] = yy;
        // actors[22] is added to the layer once per call, whether or not the walk was cut
        // short.
        actors[8][unit] += actors[22][unit];
        if (actors[0][unit] <= 0) {
            return false;
        }
        markInActorMap(unit);
        return true;
    }

    /**
     * A projectile that may not enter the tile hits the unit standing there, which dies when its
     * health runs out, and is used up.
     */
    private static final void hitTile(int projectile, int tileX, int tileY) {
        if (tileX >= 0 && tileX <= mapMaxX && tileY >= 0 && tileY <= mapMaxY) {
            int target = (actorMap[tileX][tileY] & 0xff) - 1;
            if (target >= 0 && target < 30 && actors[0][target] > 0 && actors[0][target] < 32) {
                applyDamage(target, actors[12][projectile]);
                if (actors[12][target] <= 0) {
                    killUnit(target);
                }
            }
        }
        actors[0][projectile] = 0;
    }

    /**
     * Flips insetHighlight at most once per 133 ms, however often it is called.
     */
    private final void toggleBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < lastBlinkTime + 133L) {
            return;
        }
        lastBlinkTime = now;
        insetHighlight = !insetHighlight;
    }

    /**
     * One AI tick over 30 unit slots. actors[0] picks the branch: 0 or less is skipped, 32 and
     * above move once per tick stamp, 1..31 either play their closing frame run or think and walk.
     * tickStamp grows by one per call.
     */
    private final void updateUnits() {
        if (cheatEnabled) {
            return;
        }
        int playerTileX = actors[1][playerIndex] >> 6;
        int playerTileY = actors[2][playerIndex] >> 6;
        for (int unit = 0; unit < 30; unit++) {
            if (actors[0][unit] > 0 && unit != playerIndex) {
                if (actors[0][unit] >= 32) {
                    // Such a unit moves only when actors[21] differs from the current stamp;
                    // when actors[12] has run out, its slot is freed instead.
                    if (actors[21][unit] != tickStamp) {
                        if (actors[12][unit] <= 0) {
                            clearFromActorMap(unit);
                            clearFromItemMap(unit);
                            actors[0][unit] = 0;
                            continue;
                        }
                        tryStep(unit, actors[13][unit]);
                    }
                    actors[21][unit] = tickStamp;
                } else {
                    int animIndex = actors[0][unit] - 1;
                    // The frame run starts at unitTypes[kind - 1][21] and is unitTypes[..][22]
                    // frames long; it advances every second tick through actors[15].
                    if (actors[5][unit] >= unitTypes[animIndex][21] && unitTypes[animIndex][22] > 0) {
                        actors[15][unit]++;
                        if (actors[15][unit] >= 2) {
                            actors[15][unit] = 0;
                            // At the first frame of the run, a positive actors[12] sends the
                            // frame back to 0 instead of advancing.
                            if (actors[5][unit] == unitTypes[animIndex][21] && actors[12][unit] > 0) {
                                actors[5][unit] = 0;
                            } else {
                                actors[5][unit]++;
                            }
                            // Past the end the frame is held on the last frame of the run, e.g.
                            // start 10 and count 4 hold at 13. If that frame has an spriteDefs
                            // entry with nonzero [2] and [3] and spriteFrames, the kind is negated
                            // so the slot stays but this loop skips it; otherwise the slot is
                            // freed.
                            if (actors[5][unit] >= unitTypes[animIndex][21] + unitTypes[animIndex][22]) {
                                actors[5][unit] = unitTypes[animIndex][21] + unitTypes[animIndex][22] - 1;
                                clearFromActorMap(unit);
                                clearFromItemMap(unit);
                                int absKind = Math.abs(actors[0][unit]);
                                int frameIndex = actors[5][unit] + actors[6][unit];
                                if (spriteDefs[frameIndex] != null && spriteDefs[frameIndex][2] != 0
                                        && spriteDefs[frameIndex][3] != 0 && spriteFrames[frameIndex] != null) {
                                    actors[0][unit] = -actors[0][unit];
                                    if (itemMap != null) {
                                        markOccupant(unit, itemMap);
                                    } else {
                                        markOccupant(unit, actorMap);
                                    }
                                    dropLoot(unit);
                                } else {
                                    actors[0][unit] = 0;
                                }
                                // Kind 9 calls dropLoot only when its slot was freed.
                                if (absKind == 9 && actors[0][unit] == 0) {
                                    dropLoot(unit);
                                }
                            }
                        }
                    } else {
                        int unitX = actors[1][unit];
                        int unitY = actors[2][unit];
                        int tileX = unitX >> 6;
                        int tileY = unitY >> 6;
                        int dxTiles;
                        if ((dxTiles = tileX - playerTileX) < 0) {
                            dxTiles = -dxTiles;
                        }
                        int dyTiles;
                        if ((dyTiles = tileY - playerTileY) < 0) {
                            dyTiles = -dyTiles;
                        }
                        if (dxTiles < dyTiles) {
                            dxTiles = dyTiles;
                        }
                        if ((dxTiles <= 100 || actors[18][unit] > 0)
                                && (actors[0][unit] <= 0 || actors[0][unit] >= 32
                                    || (actors[26][unit] & 0x20) != 0)) {
                            // Thinking happens within 5 tiles, or 8 with actors[28] set, unless
                            // actors[18] or actors[29] forces it.
                            int range = 5;
                            if (actors[28][unit] > 0) {
                                range = 8;
                            }
                            if (dxTiles <= range || actors[18][unit] > 0 || actors[29][unit] > 0) {
                                updateEnemy(unit, range);
                            }
                            if (trailMap != null && trailMap[tileX][tileY] > 0 && actors[17][unit] <= 0
                                    && (actors[26][unit] & 2) != 0) {
                                int dir;
                                switch (dir = trailMap[tileX][tileY] - 1 << 2) {
                                    case 0:
                                        dir = 0;
                                        break;
                                    case 44:
                                        dir = 45;
                                        break;
                                    case 88:
                                        dir = 90;
                                        break;
                                    case 132:
                                        dir = 135;
                                        break;
                                    case 180:
                                        dir = 180;
                                        break;
                                    case 224:
                                        dir = 225;
                                        break;
                                    case 268:
                                        dir = 270;
                                        break;
                                    case 312:
                                        dir = 315;
                                        break;
                                    default:
                                        break;
                                }
                                actors[9][unit] = dir;
                                actors[1][unit] = unitX;
                                actors[2][unit] = unitY;
                                // Setting actors[17] keeps the flag-4 walk below from moving
                                // the unit a second time this tick.
                                actors[17][unit] = 20;
                                tryStep(unit, actors[13][unit]);
                            }
                            boolean moved = true;
                            if (actors[17][unit] <= 0 && (actors[26][unit] & 4) != 0) {
                                moved = tryStep(unit, actors[13][unit]);
                            } else if (actors[22][unit] > 0) {
                                moved = tryStep(unit, actors[13][unit]);
                                actors[22][unit]--;
                            }
                            if (actors[1][unit] == unitX && actors[2][unit] == unitY || !moved) {
                                actors[19][unit]++;
                                if (actors[19][unit] > 10 && actors[17][unit] <= 0
                                        && (actors[26][unit] & 4) != 0) {
                                    if (nextRandomPercent() < 10) {
                                        rotateUnit(unit, random.nextInt() % 180);
                                    } else {
                                        rotateUnit(unit, 180);
                                    }
                                    actors[17][unit] = 30;
                                    tryStep(unit, actors[13][unit]);
                                }
                            } else {
                                // actors[16] toggles between 0 and 1 every second moving tick.
                                actors[15][unit]++;
                                if (actors[15][unit] >= 2) {
                                    actors[15][unit] = 0;
                                    actors[16][unit]++;
                                    if (actors[16][unit] > 1) {
                                        actors[16][unit] = 0;
                                    }
                                }
                                actors[19][unit] = 0;
                            }
                            actors[18][unit] = 0;
                            actors[17][unit] = 0;
                        }
                    }
                }
            }
        }
        tickStamp++;
    }

    public final void paint(Graphics graphics) {
        try {
            if (showIntro) {
                return;
            }
            // clearPending and waitMessagePending are one-shot requests: drawn once, then cleared. Drawing
            // exceptions are swallowed so they never leave paint.
            if (clearPending || waitMessagePending) {
                try {
                    if (clearPending) {
                        GameEngine.clearScreen(graphics);
                    }
                    if (waitMessagePending) {
                        GameEngine.showMessage(graphics, texts[1][5], false);
                    }
                } catch (Exception ex) {}
                clearPending = false;
                waitMessagePending = false;
                return;
            }
            // Outside a playing level the dialog replaces the scene; over one it is painted
            // after the scene so it ends up on top.
            if (inDialog && !playing) {
                try {
                    controller.paintDialog(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (paintSuspended) {
                return;
            }
            if (progressShown) {
                drawProgressPanel(graphics);
                return;
            }
            if (sceneActive) {
                paintScene(graphics);
            }
            if (menuShown) {
                drawMenu(graphics);
            }
            if (bannerActive) {
                drawBanner(graphics);
            }
            if (bannerOpened) {
                clearOverlay();
            }
            if (bannerAwaitingKey) {
                drawBackground(graphics);
            }
        } catch (Exception ex) {}
        if (inDialog && playing) {
            try {
                controller.paintDialog(graphics);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * The frame: the view that runFrame rendered into frameBuffer, bandTop from the top, with the
     * current weapon from the first overlay sheet (one picture per weapon, side by side) bobbing by
     * bobOffset, and the player's health and ammo below the view.
     */
    private final void paintScene(Graphics graphics) {
        GameEngine.clearScreen(graphics);
        graphics.drawRGB(frameBuffer, 0, viewWidth, 0, bandTop, viewWidth, viewHeight, false);
        if (overlayImages != null && overlayImages[0] != null) {
            Image weapons = overlayImages[0];
            int width = weapons.getWidth() / 3;
            graphics.setClip(0, bandTop, viewWidth, viewHeight);
            graphics.drawRegion(weapons, currentWeapon * width, 0, width, weapons.getHeight(), Sprite.TRANS_NONE, (viewWidth - width) / 2,
                    bandTop + viewHeight - weapons.getHeight() + bobOffset, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        String status = new StringBuffer().append('+').append(actors[12][playerIndex]).append("   ").append(weaponStock[currentWeapon][1]).toString();
        GameEngine.bitmapFont.drawString(graphics, status, (screenWidth - GameEngine.bitmapFont.stringWidth(status)) / 2,
                bandTop + viewHeight + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The loading screen: the bar, barWidth wide at barX and arrowY below the middle, filled to
     * barFill.
     */
    private final void drawProgressPanel(Graphics graphics) {
        GameEngine.clearScreen(graphics);
        graphics.setColor(GameEngine.textColor);
        graphics.drawRect(barX, centerY + arrowY, barWidth, barHeight);
        graphics.fillRect(barX, centerY + arrowY, barFill, barHeight);
    }

    // Casts one ray per screen column; angles are in eighths of a degree (2880 per turn).
    private static void castRays() {
        clipBottom = (viewHeight - 1) * viewWidth;
        clipTop = 0;
        int hitX1 = 0;
        int hitY1 = 0;
        int hitX2 = 0;
        int hitY2 = 0;
        int angle = (actors[9][playerIndex] << 3) + (viewWidth >> 1) * angleStep;
        int offsetAngle;
        targetAngle = offsetAngle = (viewWidth >> 1) * angleStep;
        targetUnit = -1;
        if (angle < 0) {
            angle += 2880;
        }
        if (angle >= 2880) {
            angle -= 2880;
        }
        int playerX = actors[1][playerIndex];
        int playerY = actors[2][playerIndex];
        // sliceLayer starts at skyOffset, moves by stride each column and wraps at skyWidth.
        int sliceLayer = skyOffset;
        int stride = 1;
        if (renderMode > 2) {
            stride = 2;
        }
        for (int col = 0; col < viewWidth; col += stride) {
            int sine = sineTable[angle];
            int inverseSine = reciprocalSineTable[angle];
            int negSine = -sine;
            int angleNext;
            // +720 eighths is +90 degrees, so cosine is the sine of angleNext; the same shift gives
            // offsetCosine for the centre-relative angle.
            if ((angleNext = angle + 720) >= 2880) {
                angleNext -= 2880;
            }
            int cosine = sineTable[angleNext];
            int inverseCosine = reciprocalSineTable[angleNext];
            int rayCosine = cosine;
            int offsetNext;
            if ((offsetNext = offsetAngle + 720) >= 2880) {
                offsetNext -= 2880;
            }
            int offsetCosine = sineTable[offsetNext];
            int offsetInverseCosine = reciprocalSineTable[offsetNext];
            long distV;
            if (negSine != 0) {
                int edgeY;
                if (negSine < 0) {
                    edgeY = (playerY >> 6 << 6) - 1;
                } else {
                    edgeY = (playerY >> 6 << 6) + 64;
                }
                hitY1 = edgeY;
                if (rayCosine > 0) {
                    hitX1 = playerX + (int) ((long) (-hitY1 + playerY) * cosine * inverseSine >> 31);
                } else {
                    hitX1 = playerX - (int) ((long) (hitY1 - playerY) * cosine * inverseSine >> 31);
                }
                if ((distV = (long) (playerY - hitY1) * inverseSine) < 0L) {
                    distV = -distV;
                }
            } else {
                distV = 1999999999L;
            }
            int negSineCopy = -sine;
            int cosineCopy = cosine;
            long distH;
            if (cosine != 0) {
                int edgeX;
                if (cosineCopy < 0) {
                    edgeX = (playerX >> 6 << 6) - 1;
                } else {
                    edgeX = (playerX >> 6 << 6) + 64;
                }
                hitX2 = edgeX;
                if (negSineCopy > 0) {
                    hitY2 = playerY + (int) ((long) (-hitX2 + playerX) * sine * inverseCosine >> 31);
                } else {
                    hitY2 = playerY - (int) ((long) (hitX2 - playerX) * sine * inverseCosine >> 31);
                }
                if ((distH = (long) (playerX - hitX2) * inverseCosine) < 0L) {
                    distH = -distH;
                }
            } else {
                distH = 1999999999L;
            }
            if (hitX1 < 0 || hitX1 > mapMaxPosX || hitY1 < 0 || hitY1 > mapMaxPosY) {
                distV = 1999999999L;
            }
            if (hitX2 < 0 || hitX2 > mapMaxPosX || hitY2 < 0 || hitY2 > mapMaxPosY) {
                distH = 1999999999L;
            }
            traceRay(distH, distV, sine, cosine, inverseSine, inverseCosine, offsetCosine, offsetInverseCosine, angle, offsetAngle, col, hitX1, hitY1,
                    sliceLayer, hitX2, hitY2);
            if ((sliceLayer += stride) >= skyWidth) {
                sliceLayer = 0;
            }
            if ((angle -= angleStep * stride) < 0) {
                angle += 2880;
            }
            if ((offsetAngle -= angleStep * stride) < 0) {
                offsetAngle += 2880;
            }
        }
    }

    // Steps the ray over grid lines, collecting see-through tiles until a wall is hit, then draws the column.
    private static final void traceRay(long distA, long distB, int sine, int cosine, int inverseSine, int inverseCosine, int offsetCosine,
            int offsetInverseCosine, int angle, int offsetAngle, int column, int rayX1, int rayY1, int sliceLayer, int rayX2,
            int rayY2) {
        int hitVert = distB <= distA && distB < 1999999999L ? 1 : 0;
        int hitHoriz = distA <= distB && distA < 1999999999L ? 1 : 0;
        int playerX = actors[1][playerIndex];
        int playerY = actors[2][playerIndex];
        int[][] laneRows = clipSpans;
        int[][] rayRows = visibleObjects;
        int found = 0;
        int textureX = 0;
        int scaledDepth = 0;
        int depth = 0;
        int savedSlice = 0;
        // stepX comes from -sine and moves the y of the first crossing; stepY comes from cosine and
        // moves the x of the second. Each is one tile, plus or minus 64, or 0 when the ray runs
        // parallel.
        int stepX = -sine;
        int stepY = cosine;
        if (stepX != 0) {
            if (stepX < 0) {
                stepX = -64;
            } else {
                stepX = 64;
            }
        }
        if (stepY != 0) {
            if (stepY < 0) {
                stepY = -64;
            } else {
                stepY = 64;
            }
        }
        int rayCount = 0;
        int lastAxis = 0;
        int[] laneRow = laneRows[0];
        int[] rayRow = rayRows[0];
        boolean extraPass = detailedRendering && (renderMode <= 1 || column >> 1 << 1 == column);
        byte[][] blocks = wallsX;
        byte[][] cells = wallsY;
        byte[][] kinds = actorMap;
        byte[][] highs = itemMap;
        for (; hitVert != 0 || hitHoriz != 0; hitVert = distB <= distA && distB < 1999999999L ? 1 : 0,
                hitHoriz = distA <= distB && distA < 1999999999L ? 1 : 0) {
            if (hitVert != 0) {
                if (hitHoriz == 0 || lastAxis == 0) {
                    int tileX = rayX1 >> 6;
                    int tileY = rayY1 >> 6;
                    // See-through tiles are queued in visibleObjects for drawObjects, at most maxVisibleObjects
                    // per column: distance >> 16, crossing point, axis (0 here, 1 below), offset
                    // in the tile and tile value.
                    if (kinds[tileX][tileY] != 0 && rayCount < maxVisibleObjects) {
                        rayRow[0] = (int) (distB >> 16);
                        rayRow[1] = rayX1;
                        rayRow[2] = rayY1;
                        rayRow[3] = 0;
                        rayRow[4] = rayX1 - (tileX << 6);
                        if (stepX > 0) {
                            rayRow[4] = 64 - rayRow[4] - 1;
                        }
                        rayRow[5] = kinds[tileX][tileY];
                        rayCount++;
                        if (rayCount < maxVisibleObjects) {
                            rayRow = rayRows[rayCount];
                        }
                    }
                    if (highs != null && highs[tileX][tileY] != 0 && rayCount < maxVisibleObjects) {
                        rayRow[0] = (int) (distB >> 16);
                        rayRow[1] = rayX1;
                        rayRow[2] = rayY1;
                        rayRow[3] = 0;
                        rayRow[4] = rayX1 - (tileX << 6);
                        if (stepX > 0) {
                            rayRow[4] = 64 - rayRow[4] - 1;
                        }
                        rayRow[5] = highs[tileX][tileY];
                        rayCount++;
                        if (rayCount < maxVisibleObjects) {
                            rayRow = rayRows[rayCount];
                        }
                    }
                    if (blocks[tileX][tileY] != 0) {
                        if (seenWalls != null) {
                            seenWalls[tileX][tileY] = blocks[tileX][tileY];
                        }
                        int[] result;
                        // traceWall returns the texture, its column, depth and scaledDepth at [0],
                        // [1], [3] and [4]; a nonzero texture ends the ray.
                        found = (result = traceWall(false, rayX1, rayY1, rayX2, rayY2, tileX, tileY, stepY, stepX,
                                distB, laneRow, depth, scaledDepth, inverseSine, inverseCosine, sine, cosine))[0];
                        textureX = result[1];
                        depth = result[3];
                        scaledDepth = result[4];
                        if (found != 0) {
                            break;
                        }
                    }
                }
                if (stepY > 0) {
                    rayX1 = playerX + (int) ((long) (-rayY1 - stepX + playerY) * cosine * inverseSine >> 31);
                } else {
                    rayX1 = playerX - (int) ((long) (rayY1 + stepX - playerY) * cosine * inverseSine >> 31);
                }
                rayY1 += stepX;
                if ((distB = (long) (playerY - rayY1) * inverseSine) < 0L) {
                    distB = -distB;
                }
                if (rayX1 < 0 || rayX1 > mapMaxPosX || rayY1 < 0 || rayY1 > mapMaxPosY) {
                    distB = 1999999999L;
                }
                lastAxis = 0;
            }
            if (hitHoriz != 0) {
                int tileX = rayX2 >> 6;
                int tileY = rayY2 >> 6;
                if (kinds[tileX][tileY] != 0 && rayCount < maxVisibleObjects) {
                    rayRow[0] = (int) (distA >> 16);
                    rayRow[1] = rayX2;
                    rayRow[2] = rayY2;
                    rayRow[3] = 1;
                    rayRow[4] = rayY2 - (tileY << 6);
                    if (stepY < 0) {
                        rayRow[4] = 64 - rayRow[4] - 1;
                    }
                    rayRow[5] = kinds[tileX][tileY];
                    rayCount++;
                    if (rayCount < maxVisibleObjects) {
                        rayRow = rayRows[rayCount];
                    }
                }
                if (highs != null && highs[tileX][tileY] != 0 && rayCount < maxVisibleObjects) {
                    rayRow[0] = (int) (distA >> 16);
                    rayRow[1] = rayX2;
                    rayRow[2] = rayY2;
                    rayRow[3] = 1;
                    rayRow[4] = rayY2 - (tileY << 6);
                    if (stepY < 0) {
                        rayRow[4] = 64 - rayRow[4] - 1;
                    }
                    rayRow[5] = highs[tileX][tileY];
                    rayCount++;
                    if (rayCount < maxVisibleObjects) {
                        rayRow = rayRows[rayCount];
                    }
                }
                if (cells[tileX][tileY] != 0) {
                    if (seenWalls != null) {
                        seenWalls[tileX][tileY] = blocks[tileX][tileY];
                    }
                    int[] result;
                    found = (result = traceWall(true, rayX1, rayY1, rayX2, rayY2, tileX, tileY, stepY, stepX, distA,
                            laneRow, depth, scaledDepth, inverseSine, inverseCosine, sine, cosine))[0];
                    textureX = result[1];
                    depth = result[3];
                    scaledDepth = result[4];
                    if (found != 0) {
                        break;
                    }
                }
                if (stepX > 0) {
                    rayY2 = playerY + (int) ((long) (-rayX2 - stepY + playerX) * sine * inverseCosine >> 31);
                } else {
                    rayY2 = playerY - (int) ((long) (rayX2 + stepY - playerX) * sine * inverseCosine >> 31);
                }
                rayX2 += stepY;
                if ((distA = (long) (playerX - rayX2) * inverseCosine) < 0L) {
                    distA = -distA;
                }
                if (rayX2 < 0 || rayX2 > mapMaxPosX || rayY2 < 0 || rayY2 > mapMaxPosY) {
                    distA = 1999999999L;
                }
                lastAxis = 1;
            }
        }
        if (found == 0) {
            laneRow[0] = Integer.MAX_VALUE;
        }
        int height = 0;
        short scale = 0;
        if (found > 0) {
            height = depth;
            int depthIndex;
            // 131072 is half of 2^18, so the shift rounds to the nearest index. Indices past the
            // table use its last entry; a negative one leaves height at depth and scale at
            // 0.
            if ((depthIndex = (int) ((long) depth * offsetCosine + 131072L >> 18)) >= distanceScale.length) {
                depthIndex = distanceScale.length - 1;
            }
            if (depthIndex >= 0 && depthIndex < distanceScale.length) {
                height = distanceScale[depthIndex];
                scale = shiftedDistanceScale[depthIndex];
            }
        }
        if (renderMode == 2 && column >> 1 << 1 == column || renderMode != 2) {
            clipBottom = viewHeight * viewWidth + column + 1;
            clipTop = column - viewWidth + 1;
        }
        renderWallColumn(column, height, scale, found, textureX, sliceLayer, cosine, sine, offsetInverseCosine);
        if (renderMode == 2 && column >> 1 << 1 == column || renderMode != 2) {
            if (clipBottom > viewHeight * viewWidth + 1) {
                clipBottom = viewHeight * viewWidth + column + 1;
            }
            if (clipTop < column - viewWidth + 1) {
                clipTop = column - viewWidth + 1;
            }
        }
        // With the extra pass clipSpanCount restarts at 0; otherwise its current value goes to
        // drawObjects.
        if (detailedRendering) {
            if (extraPass) {
                clipSpanCount = 0;
            } else {
                savedSlice = clipSpanCount;
            }
        }
        if (rayCount > 0) {
            drawObjects(column, scaledDepth, rayCount, angle, offsetAngle, sine, cosine, offsetCosine, offsetInverseCosine, savedSlice,
                    extraPass);
        }
    }

    // Returns {heading, distance} from one unit to another, or {-1, -1} when they share a spot.
    private static final int[] headingBetween(int fromUnit, int toUnit) {
        int[] sines = sineTable;
        int[] result = {-1, -1};
        int ax = actors[1][fromUnit];
        int ay = actors[2][fromUnit];
        int bx = actors[1][toUnit];
        int by = actors[2][toUnit];
        int distSq;
        if ((distSq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)) < 0) {
            distSq = -distSq;
        }
        // Integer square root, one bit at a time.
        int dist = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((dist + bit) * (dist + bit) <= distSq) {
                dist += bit;
            }
        }
        if (dist == 0) {
            return result;
        }
        result[1] = dist;
        int heading;
        // The search uses the smaller delta over dist, scaled by 2^15 like sineTable, and finds an
        // angle within 0..720 eighths, one quadrant.
        if (Math.abs(bx - ax) < Math.abs(by - ay)) {
            int absDelta;
            if ((absDelta = bx - ax) < 0) {
                absDelta = -absDelta;
            }
            int ratio = (absDelta << 15) / dist;
            heading = 0;
            int stepBit = 1024;
            while ((stepBit >>= 1) > 0) {
                int idx;
                if ((idx = heading + stepBit) > 720) {
                    idx = 720;
                }
                if (sines[idx + 720] >= ratio) {
                    heading += stepBit;
                }
                if (heading > 720) {
                    heading = 720;
                }
            }
        } else {
            int absDelta;
            if ((absDelta = by - ay) < 0) {
                absDelta = -absDelta;
            }
            int ratio = (absDelta << 15) / dist;
            heading = 0;
            int stepBit = 1024;
            while ((stepBit >>= 1) > 0) {
                int idx;
                if ((idx = heading + stepBit) > 720) {
                    idx = 720;
                }
                if (sines[idx] <= ratio) {
                    heading += stepBit;
                }
                if (heading > 720) {
                    heading = 720;
                }
            }
        }
        if (by - ay >= 0 && bx - ax >= 0) {
            heading = 2880 - heading;
        } else if (by - ay >= 0 && bx - ax <= 0) {
            heading = 1440 + heading;
        } else if (by - ay <= 0 && bx - ax <= 0) {
            heading = 1440 - heading;
        }
        int normalized;
        for (normalized = heading; normalized < 0; normalized += 2880) {}
        for (; normalized >= 2880; normalized -= 2880) {}
        result[0] = normalized;
        return result;
    }

    /**
     * Shows the wait message at once: serviceRepaints waits for paint, which draws
     * texts[1][5] and clears the flag. The 7 ms sleep then ends early on an interrupt.
     */
    private void showWaitMessage() {
        waitMessagePending = true;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(7L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void resetProgress() {
        restoreRenderMode();
        commandUsed = false;
        byte[] data = Resources.data;
        Resources.progress = 1;
        data[8] = (byte) Resources.progress;
        data[9] = (byte) Resources.volume;
        Resources.data = data;
        Resources.save();
    } // resetProgress()

    private void saveSettings() {
        restoreRenderMode();
        commandUsed = false;
        Resources.save();
    } // saveSettings()

    // tints every second pixel of every second row, filling 2x2 blocks
    private static final void blendArea(int startU, int startV, int w, int h, int rgb, int factor) {
        int[] dst = frameBuffer;
        if (startU < 0) {
            w += startU;
            startU = 0;
        }
        if (startV < 0) {
            h += startV;
            startV = 0;
        }
        if (startU + w > viewWidth) {
            w = viewWidth - startU;
        }
        if (startV + h > viewHeight) {
            h = viewHeight - startV;
        }
        int r1 = rgb >> 16 & 0xff;
        int g1 = rgb >> 8 & 0xff;
        int b1 = rgb & 0xff;
        int width;
        int inc = (width = viewWidth) * 2;
        int pDst = startV * width + startU;
        int maxV = pDst + h * width;
        for (; pDst < maxV; pDst += inc) {
            int maxU = pDst + w;
            for (int p = pDst; p < maxU; p += 2) {
                int pix;
                int r2 = (pix = dst[p]) >> 16 & 0xff;
                int g2 = pix >> 8 & 0xff;
                int b2 = pix & 0xff;
                // move each channel towards the tint by factor / 256
                int blended = (r2 + ((r1 - r2) * factor >> 8) << 16) + (g2 + ((g1 - g2) * factor >> 8) << 8)
                        + (b2 + ((b1 - b2) * factor >> 8));
                dst[p] = blended;
                dst[p + 1] = blended;
                dst[p + width] = blended;
                dst[p + width + 1] = blended;
            }
        }
    } // blendArea()

    // tints every second pixel of each row, filling 2x1 blocks
    private static final void blendStrip(int startU, int startV, int w, int h, int rgb, int factor) {
        int[] dst = frameBuffer;
        if (startU < 0) {
            w += startU;
            startU = 0;
        }
        if (startV < 0) {
            h += startV;
            startV = 0;
        }
        if (startU + w > viewWidth) {
            w = viewWidth - startU;
        }
        if (startV + h > viewHeight) {
            h = viewHeight - startV;
        }
        int r1 = rgb >> 16 & 0xff;
        int g1 = rgb >> 8 & 0xff;
        int b1 = rgb & 0xff;
        int width;
        int inc = (width = viewWidth) * 1;
        int pDst = startV * width + startU;
        int maxV = pDst + h * width;
        for (; pDst < maxV; pDst += inc) {
            int maxU = pDst + w;
            for (int p = pDst; p < maxU; p += 2) {
                int pix;
                int r2 = (pix = dst[p]) >> 16 & 0xff;
                int g2 = pix >> 8 & 0xff;
                int b2 = pix & 0xff;
                int blended = (r2 + ((r1 - r2) * factor >> 8) << 16) + (g2 + ((g1 - g2) * factor >> 8) << 8)
                        + (b2 + ((b1 - b2) * factor >> 8));
                dst[p] = blended;
                dst[p + 1] = blended;
            }
        }
    } // blendStrip()

    private static final void markOccupant(int unit, byte[][] grid) {
        if (actors[0][unit] == 0) {
            return;
        }
        int d = 30;
        int type;
        if ((type = actors[0][unit]) < 0) {
            type = -type;
        }
        int half;
        // The reach around the unit is 30, or half of unitTypes column 1 when that is larger.
        if (--type >= 0 && type < unitTypes.length && unitTypes[type][1] > 0 && (half = unitTypes[type][1] >> 1) > 30) {
            d = half;
        }
        int x = actors[1][unit];
        int y = actors[2][unit];
        int tileX = x >> 6;
        int tileY = y >> 6;
        // Stores unit + 1 so that 0 stays free. The centre tile is overwritten only if empty, or
        // for types 1..31 other than 9.
        if (grid[tileX][tileY] == 0 || actors[0][unit] > 0 && actors[0][unit] < 32 && actors[0][unit] != 9) {
            grid[tileX][tileY] = (byte) (unit + 1);
        }
        for (int k = 0; k < directionOffsets.length; k += 2) {
            int dx = d * directionOffsets[k];
            int dy = d * directionOffsets[k + 1];
            int px = x + dx;
            int py = y + dy;
            if (px != x || py != y) {
                int tx = px >> 6;
                int ty = py >> 6;
                if ((tx != tileX || ty != tileY) && tx >= 0 && tx <= mapMaxX && ty >= 0 && ty <= mapMaxY
                        && Math.abs(tx - tileX) <= 1 && Math.abs(ty - tileY) <= 1 && grid[tx][ty] == 0) {
                    grid[tx][ty] = (byte) (unit + 1);
                }
            }
        }
    } // markOccupant()

    private static final void markInActorMap(int unit) {
        if (actors[0][unit] == 0) {
            return;
        }
        int d = 30;
        int type;
        if ((type = actors[0][unit]) < 0) {
            type = -type;
        }
        int half;
        if (--type >= 0 && type < unitTypes.length && unitTypes[type][1] > 0 && (half = unitTypes[type][1] >> 1) > 30) {
            d = half;
        }
        int x = actors[1][unit];
        int y = actors[2][unit];
        int tileX = x >> 6;
        int tileY = y >> 6;
        if (actorMap[tileX][tileY] == 0 || actors[0][unit] > 0 && actors[0][unit] < 32 && actors[0][unit] != 9) {
            actorMap[tileX][tileY] = (byte) (unit + 1);
        }
        for (int k = 0; k < directionOffsets.length; k += 2) {
            int dx = d * directionOffsets[k];
            int dy = d * directionOffsets[k + 1];
            int px = x + dx;
            int py = y + dy;
            if (px != x || py != y) {
                int tx = px >> 6;
                int ty = py >> 6;
                // Unlike markOccupant, types 1..31 (9 included) may overwrite a neighbour
                // that already holds another unit.
                if ((tx != tileX || ty != tileY) && tx >= 0 && tx <= mapMaxX && ty >= 0 && ty <= mapMaxY
                        && Math.abs(tx - tileX) <= 1 && Math.abs(ty - tileY) <= 1
                        && (actorMap[tx][ty] == 0 || actors[0][unit] > 0 && actors[0][unit] < 32)) {
                    actorMap[tx][ty] = (byte) (unit + 1);
                }
            }
        }
    } // markInActorMap()

    private static final void markInItemMap(int unit) {
        if (itemMap != null) {
            markOccupant(unit, itemMap);
        }
    } // markInItemMap()

    public final void showNotify() {
        super.showNotify();
        musicEnabled = true;
        if (running) {
            waitMessagePending = true;
        }
        // Failures while resuming the looped music are swallowed, so showing the screen never throws.
        try {
            resumeSounds();
            return;
        } catch (Exception e) {
            return;
        }
    } // showNotify()

    // sounds from musicSound on are music and only start when looped
    public static final void playSound(int sound, boolean loop) {
        if (Resources.volume < 1 && sound < musicSound) {
            return;
        }
        if (!loop && sound >= musicSound) {
            return;
        }
        if (Resources.soundEnabled) {
            if (SoundManager.players == null) {
                // inDialog is lifted only while showWaitMessage runs, then restored.
                boolean lock = inDialog;
                inDialog = false;
                AppMidlet.canvas.showWaitMessage();
                inDialog = lock;
                SoundManager.init(AppMidlet.canvas);
            }
            if (loop) {
                sound = musicSound;
            }
            SoundManager.play(sound);
        }
    } // playSound()

    private static void playEffect(int sound) {
        playSound(sound, false);
    } // playEffect()

    private static void stopSounds() {
        SoundManager.stopAll();
    } // stopSounds()

    public static void pauseSounds() {
        SoundManager.pause();
    } // pauseSounds()

    static void resetRenderMode() {
        renderMode = 3;
        savedRenderMode = renderMode;
    } // resetRenderMode()

    private static final boolean moveSideways(int unit, int distance) {
        return moveWithCollision(unit, distance, actors[9][unit] - 90);
    } // moveSideways()

    // shifts the palette's channels by the given percentages
    private static final void tintPalette(int index, int redPercent, int greenPercent, int bluePercent) {
        byte red = (byte) redPercent;
        byte green = (byte) greenPercent;
        byte blue = (byte) bluePercent;
        int redShift = red * 255 / 100;
        int greenShift = green * 255 / 100;
        int blueShift = blue * 255 / 100;
        int length = cellImages[index].length;
        for (int n = 0; n < length; n++) {
            int color;
            int alpha = (color = cellImages[index][n]) & ~0xffffff;
            int r;
            if ((r = (color & 0xff0000) >> 16) < 0) {
                r += 256;
            }
            int g;
            if ((g = (color & 0xff00) >> 8) < 0) {
                g += 256;
            }
            int b;
            if ((b = color & 0xff) < 0) {
                b += 256;
            }
            int newR;
            if ((newR = r + redShift) > 255) {
                newR = 255;
            }
            if (newR < 0) {
                newR = 0;
            }
            int newG;
            if ((newG = g + greenShift) > 255) {
                newG = 255;
            }
            if (newG < 0) {
                newG = 0;
            }
            int newB;
            if ((newB = b + blueShift) > 255) {
                newB = 255;
            }
            if (newB < 0) {
                newB = 0;
            }
            cellImages[index][n] = alpha + (newR << 16) + (newG << 8) + newB;
        }
    } // tintPalette()

    private static final boolean hasEmptyLayer(int index) {
        if (index >= doorOffset) {
            // Object indices from doorOffset up share modelLayers rows with the indices below, after
            // subtracting doorOffset.
            index -= doorOffset;
        }
        for (int n = 0; n < layerCount; n++) {
            if (modelLayers[index][n] == 0) {
                return true;
            }
        }
        return false;
    } // hasEmptyLayer()

    private final void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The image is bottom-aligned, with its left half off screen.
            graphics.drawImage(backgroundImage, -(backgroundImage.getWidth() >> 1),
                    screenHeight - backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    } // drawBackground()

    // turns a unit; turning the player also scrolls the sky
    static final void rotateUnit(int unit, int delta) {
        int oldAngle = actors[9][unit];
        actors[9][unit] += delta;
        if (actors[9][unit] < 0) {
            actors[9][unit] += 360;
        }
        if (actors[9][unit] >= 360) {
            actors[9][unit] -= 360;
        }
        // Only unit 0 scrolls the sky: 8 pixels per degree divided by angleStep. For example, 10
        // degrees with angleStep 4 gives 20 pixels. The offset is wrapped into 0..skyWidth-1.
        if (unit == 0 && actors[9][unit] != oldAngle && skyWidth > 0) {
            int shift = ((actors[9][unit] - oldAngle) << 3) / angleStep;
            skyOffset -= shift;
            while (skyOffset < 0) {
                skyOffset += skyWidth;
            }
            while (skyOffset >= skyWidth) {
                skyOffset -= skyWidth;
            }
        }
    } // rotateUnit()

    private static final void killUnit(int unit) {
        if (unit >= 0 && unit < 30 && actors[0][unit] > 0) {
            int type = actors[0][unit] - 1;
            if (unitTypes != null && type >= 0 && type < unitTypes.length && unitTypes[type][22] > 0
                    && actors[0][unit] < 32) {
                // leave a corpse centred on its tile
                if (actors[5][unit] < unitTypes[type][21]) {
                    clearFromActorMap(unit);
                    actors[1][unit] = (actors[1][unit] >> 6 << 6) + 32;
                    actors[2][unit] = (actors[2][unit] >> 6 << 6) + 32;
                    markInActorMap(unit);
                    actors[5][unit] = unitTypes[type][21];
                    actors[15][unit] = 0;
                    if (unit == playerIndex) {
                        AppMidlet.canvas.deathAnimEnd = System.currentTimeMillis() + 900L;
                    }
                }
                return;
            }
            if (unit == playerIndex) {
                AppMidlet.canvas.deathAnimEnd = System.currentTimeMillis() + 900L;
            }
            clearFromActorMap(unit);
            clearFromItemMap(unit);
            actors[0][unit] = 0;
        }
    } // killUnit()

    private static final int spawnUnit(int type, int x, int y, int angle, int height) {
        int first = 0;
        if (type > 1) {
            first = 1;
        }
        if (type == 9) {
            playEffect(5);
        }
        short speed = 32;
        short health = 100;
        if (type != 1) {
            speed = 16;
        }
        // The default sprite base is (type - 1) * 14 + 55, for example 83 for type 3. Any unitTypes row
        // replaces this and the other defaults.
        int spriteBase = (type - 1) * 14 + 55;
        int row = type - 1;
        short flags = 255;
        if (type >= 32) {
            health = 33;
            spriteBase = 34;
            speed = 160;
        } else if (detailedRendering && floorHeights != null && type < 8) {
            height = floorHeights[x >> 6][y >> 6];
        }
        if (unitTypes != null && row < unitTypes.length) {
            health = unitTypes[row][5];
            spriteBase = unitTypes[row][0];
            speed = unitTypes[row][3];
            flags = unitTypes[row][26];
        }
        for (int unit = first; unit < 30; unit++) {
            if (actors[0][unit] == 0) {
                for (int n = 0; n < actors.length; n++) {
                    actors[n][unit] = 0;
                }
                actors[0][unit] = type;
                actors[1][unit] = x;
                actors[2][unit] = y;
                actors[6][unit] = spriteBase;
                actors[8][unit] = height;
                actors[9][unit] = angle;
                actors[10][unit] = 0;
                actors[11][unit] = 0;
                actors[12][unit] = health;
                actors[13][unit] = speed;
                actors[14][unit] = 5;
                actors[26][unit] = flags;
                int tileX = x >> 6;
                int tileY = y >> 6;
                if (floorHeights != null && actors[8][unit] < floorHeights[tileX][tileY]) {
                    actors[8][unit] = floorHeights[tileX][tileY];
                }
                markInActorMap(unit);
                if (type >= 32 || type == 9) {
                    markInItemMap(unit);
                }
                return unit;
            }
        }
        return -1;
    } // spawnUnit()

    // lets ground units fall to the floor height of their tile
    private static final void applyGravity() {
        for (int unit = 0; unit < 30; unit++) {
            if (actors[0][unit] != 0 && actors[0][unit] < 32 && actors[0][unit] < 8) {
                byte floor;
                if (detailedRendering && floorHeights != null) {
                    floor = floorHeights[actors[1][unit] >> 6][actors[2][unit] >> 6];
                } else {
                    floor = 0;
                }
                if (actors[8][unit] < floor) {
                    actors[8][unit] = floor;
                }
                if (actors[8][unit] > floor) {
                    if (actors[8][unit] - floor <= gravity) {
                        actors[8][unit] = floor;
                    } else {
                        actors[4][unit] -= gravity;
                        actors[8][unit] += actors[4][unit];
                        if (actors[8][unit] < floor) {
                            actors[8][unit] = floor;
                        }
                    }
                }
                if (actors[8][unit] == floor) {
                    actors[4][unit] = 0;
                }
            }
        }
    } // applyGravity()

    private static final boolean canEnter(int unit, int tileX, int tileY, int height) {
        boolean free = true;
        // Tile coordinates beyond mapMaxX or mapMaxY, or negative, are never enterable.
        if (tileX >= 0 && tileX <= mapMaxX && tileY >= 0 && tileY <= mapMaxY) {
            if (detailedRendering && actors[0][unit] < 32 && height + gravity < floorHeights[tileX][tileY]) {
                free = false;
            }
            if (free && (!isTileFree(wallsX, tileX, tileY) || !isTileFree(wallsY, tileX, tileY)
                    || !isUnitTileFree(unit, tileX, tileY))) {
                free = false;
            }
            return free;
        }
        return false;
    } // canEnter()

    private static final boolean isTileFree(byte[][] map, int tileX, int tileY) {
        boolean free = true;
        int value;
        // Map bytes are read as unsigned 0..255. Values from doorOffset up refer to objects rather
        // than walls.
        if ((value = map[tileX][tileY]) < 0) {
            value += 256;
        }
        if (value > 0) {
            free = false;
            if (value >= doorOffset) {
                int[] found;
                if ((found = findDoor(tileX, tileY))[0] >= 0 && found[1] >= 48) {
                    free = true;
                }
                if (found[0] >= 0) {
                    doorTable[found[0]][6] = 8;
                }
            }
        }
        return free;
    } // isTileFree()

    private static final boolean isUnitTileFree(int unit, int tileX, int tileY) {
        // actorMap holds unit index + 1, so 0 means no unit there.
        if (actorMap[tileX][tileY] != 0) {
            int value;
            if ((value = actorMap[tileX][tileY]) < 0) {
                value += 256;
            }
            int other;
            if ((other = value - 1) >= 0 && other < 30) {
                // Entries left by removed (0) or negative-type units are cleared here. A
                // negative-type entry is first copied to itemMap if that tile is empty there.
                if (actors[0][other] <= 0) {
                    if (actors[0][other] < 0 && itemMap != null && itemMap[tileX][tileY] == 0) {
                        itemMap[tileX][tileY] = actorMap[tileX][tileY];
                    }
                    actorMap[tileX][tileY] = 0;
                    return true;
                }
                if (actors[0][other] >= 32 && actors[0][unit] >= 32) {
                    return true;
                }
                if (actors[0][unit] >= 32 && actors[23][unit] == other) {
                    return true;
                }
                if (actors[0][other] >= 32 && actors[23][other] == unit) {
                    return true;
                }
                if (actors[0][unit] >= 32) {
                    int x1 = actors[1][unit];
                    int y1 = actors[2][unit];
                    int x2 = actors[1][other];
                    int y2 = actors[2][other];
                    int squared;
                    if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < 0) {
                        squared = -squared;
                    }
                    // integer square root, one bit at a time
                    int root = 0;
                    int bit = 65536;
                    while ((bit >>= 1) > 0) {
                        if ((root + bit) * (root + bit) <= squared) {
                            root += bit;
                        }
                    }
                    if (root > 32) {
                        return true;
                    }
                    return false;
                }
            } else if ((value == 36 || value == 37) && unit == playerIndex) {
                applyDamage(unit, 4);
            }
            return false;
        }
        return true;
    } // isUnitTileFree()

    private final boolean updateEnemy(int unit, int range) {
        int[] target;
        if ((target = headingBetween(unit, playerIndex))[0] < 0) {
            return false;
        }
        int aim = target[0] >> 3;
        int facing = actors[9][unit];
        if (aim <= 90 && facing >= 270) {
            facing -= 360;
        }
        if (facing <= 90 && aim >= 270) {
            aim -= 360;
        }
        int diff;
        int signedDiff = diff = aim - facing;
        if (diff < 0) {
            diff = -diff;
        }
        if (diff > 180) {
            diff = 180 - (diff - 180);
            signedDiff = -signedDiff;
        }
        int side;
        if (signedDiff < 0) {
            side = -diff;
        } else {
            side = diff;
        }
        int type;
        if ((type = actors[0][unit]) < 0) {
            type = -type;
        }
        type--;
        // pick the frame for front, back, left or right view
        short frame;
        if (diff <= 45) {
            frame = unitTypes[type][9];
        } else if (diff >= 135) {
            frame = unitTypes[type][11];
        } else if (side < 0) {
            frame = unitTypes[type][13];
        } else {
            frame = unitTypes[type][15];
        }
        actors[5][unit] = frame + actors[16][unit];
        int distance;
        if ((distance = target[1]) * (diff >> 6) >> 6 > range && actors[29][unit] <= 0) {
            return false;
        }
        actors[17][unit] = 10;
        actors[9][unit] = aim;
        int keepDistance = 1;
        if ((actors[26][unit] & 1) != 0 && actors[23][unit] <= 0) {
            keepDistance = 4;
        }
        if (distance >> 6 > keepDistance && actors[29][unit] <= 0) {
            int blocked = 1;
            int step = actors[13][unit] >> 1;
            if (actors[24][unit] <= 0) {
                if ((blocked = !tryStep(unit, actors[13][unit]) ? 1 : 0) != 0 && nextRandomPercent() < 85) {
                    blocked = 0;
                }
                if (blocked != 0) {
                    actors[24][unit] = 6;
                    return true;
                }
            }
            if (actors[24][unit] > 0) {
                actors[24][unit]--;
            }
            if (blocked != 0) {
                int dx = actors[1][playerIndex] - actors[1][unit];
                int dy = actors[2][playerIndex] - actors[2][unit];
                int firstDir;
                int secondDir;
                if (actors[24][unit] >= 5) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dy > 0) {
                            firstDir = 270;
                        } else {
                            firstDir = 90;
                        }
                        if (dx > 0) {
                            secondDir = 0;
                        } else {
                            secondDir = 180;
                        }
                    } else {
                        if (dx > 0) {
                            firstDir = 0;
                        } else {
                            firstDir = 180;
                        }
                        if (dy > 0) {
                            secondDir = 270;
                        } else {
                            secondDir = 90;
                        }
                    }
                } else {
                    firstDir = actors[25][unit];
                    secondDir = actors[27][unit];
                }
                int oldX = actors[1][unit];
                int oldY = actors[2][unit];
                // Each failed moveWithCollision puts the position back by hand, so a refused step leaves the
                // unit where it was. The opposite direction is tried before giving up.
                if (!moveWithCollision(unit, step, firstDir)) {
                    actors[1][unit] = oldX;
                    actors[2][unit] = oldY;
                    int backDir;
                    if ((backDir = firstDir + 180) >= 360) {
                        backDir -= 360;
                    }
                    if (!moveWithCollision(unit, step, backDir)) {
                        actors[1][unit] = oldX;
                        actors[2][unit] = oldY;
                    } else {
                        if (actors[24][unit] >= 5) {
                            actors[25][unit] = backDir;
                            actors[27][unit] = secondDir;
                        }
                        moveWithCollision(unit, step, secondDir);
                    }
                } else {
                    if (actors[24][unit] >= 5) {
                        actors[25][unit] = firstDir;
                        actors[27][unit] = secondDir;
                    }
                    moveWithCollision(unit, step, secondDir);
                }
            }
        } else {
            wobbleAngle(unit);
            if (actors[22][unit] > 0) {
                actors[22][unit] = 0;
            }
            if (actors[23][unit] > 0) {
                actors[23][unit]--;
            }
            actors[29][unit]++;
            int burst = 2;
            if (actors[16][unit] <= 0) {
                burst = 7 - Math.abs(actors[0][unit]) + Math.abs(random.nextInt() % 10);
            }
            if (actors[29][unit] >= burst) {
                actors[15][unit] = 0;
                actors[29][unit] = 0;
                actors[16][unit]++;
                if (actors[16][unit] > 1) {
                    actors[16][unit] = 0;
                }
            }
            if (actors[29][unit] == 0) {
                actors[5][unit] = unitTypes[type][17] + actors[16][unit];
            }
            if (actors[16][unit] > 0 && actors[29][unit] == 0) {
                fireProjectile(unit, playerIndex);
            }
        }
        return true;
    } // updateEnemy()

    private static void resumeSounds() {
        if (Resources.musicOn) {
            try {
                SoundManager.resume();
                return;
            } catch (Exception e) {
                return;
            }
        }
    } // resumeSounds()

    private static final void markTarget(int unit, int direction, int offset) {
        if (actors[0][unit] > 0 && actors[0][unit] < 32 && actors[0][unit] != 9) {
            if (offset < 360 && offset < Math.abs(targetAngle)) {
                targetAngle = offset;
                targetUnit = unit;
            }
            if (offset > 2520 && Math.abs(offset - 2880) < Math.abs(targetAngle)) {
                targetAngle = Math.abs(offset - 2880);
                targetUnit = unit;
            }
            actors[28][unit] = 7;
            if ((actors[26][unit] & 8) != 0) {
                actors[9][unit] = (direction >> 3) + 180;
                if (actors[9][unit] >= 360) {
                    actors[9][unit] -= 360;
                }
                actors[22][unit] = 7;
            }
            actors[26][unit] = actors[26][unit] | 0x20;
        }
    } // markTarget()

    /* === spawning === */

    private final boolean fireProjectile(int unit, int target) {
        clearFromActorMap(unit);
        int height = actors[8][unit] + 64;
        if (unit == playerIndex) {
            height = actors[8][unit] + 64 + 16;
        }
        int slot = spawnUnit(64, actors[1][unit], actors[2][unit],
                actors[9][unit], height);
        boolean fired = false;
        if (slot >= 0) {
            fired = true;
            actors[23][slot] = unit;
            int kind;
            // The type in field 0 is 1-based. Types outside unitTypes keep whatever field 12 and
            // field 6 already held.
            if ((kind = actors[0][unit] - 1) >= 0 && kind < unitTypes.length) {
                actors[12][slot] = unitTypes[kind][6];
                actors[6][slot] = unitTypes[kind][4];
                if (unit == playerIndex) {
                    switch (currentWeapon) {
                        case 2:
                            actors[6][slot] = 58;
                            actors[12][slot] *= 3;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (actors[6][slot] == 59) {
                actors[13][slot] = 96;
            }
            if (unit == playerIndex && currentWeapon == 0) {
                actors[13][slot] = 256;
            }
            if (unit == playerIndex && currentWeapon == 2) {
                actors[13][slot] = 96;
            }
            if (actors[0][unit] == 5) {
                actors[13][slot] = 64;
            }
            int oldKind = actors[0][slot];
            tryStep(slot, actors[13][slot]);
            actors[21][slot] = tickStamp;
            if ((actors[26][unit] & 1) == 0 && actors[0][slot] > 0) {
                tryStep(slot, actors[13][slot]);
                if (actors[0][slot] > 0) {
                    clearFromActorMap(slot);
                    clearFromItemMap(slot);
                    actors[0][slot] = 0;
                }
            } else if (actors[0][slot] == 0) {
                actors[0][slot] = -Math.abs(oldKind);
                if (unit != playerIndex) {
                    markInActorMap(unit);
                }
                markInActorMap(slot);
                markInItemMap(slot);
                // showImpactFrame runs impactFrames times, and the playing flag it may change is put back
                // afterwards.
                boolean savedPlaying = playing;
                for (int step = 0; step < impactFrames; step++) {
                    showImpactFrame();
                }
                playing = savedPlaying;
                clearFromActorMap(slot);
                clearFromItemMap(slot);
                actors[0][slot] = 0;
            } else {
                // With no explicit target, the player uses targetUnit when that is non-negative.
                if (unit == playerIndex && target < 0 && targetUnit >= 0) {
                    target = targetUnit;
                }
                int[] path;
                if (target >= 0 && (path = headingBetween(slot, target))[0] >= 0) {
                    try {
                        actors[22][slot] = (actors[8][target]
                                - actors[8][unit])
                                / (path[1] / actors[13][slot]);
                    } catch (Exception e) {
                    }
                }
            }
        }
        markInActorMap(unit);
        return fired;
    }

    /**
     * Shows one frame while a point-blank shot's impact is marked in the maps.
     */
    private final void showImpactFrame() {
        castRays();
        repaint();
        serviceRepaints();
    }

    // Fades the map overlay in or out and draws it over the frame buffer, with the player's marker and heading.
    private static final void drawAutomap() {
        try {
            if (mapShown) {
                if (mapFadeLevel < 154) {
                    mapFadeLevel += 32;
                }
                if (mapFadeLevel < 32) {
                    mapFadeLevel = 32;
                }
            } else {
                if (mapFadeLevel > 0) {
                    mapFadeLevel -= 32;
                }
                if (mapFadeLevel <= 0) {
                    return;
                }
            }
            int cellW = (viewWidth - (viewWidth >> 4)) / (mapMaxX + 1);
            int cellH = (viewHeight - (viewHeight >> 4)) / (mapMaxY + 1);
            if (cellW > cellH) {
                cellW = cellH;
            }
            int cell;
            if ((cell = cellW >> 1 << 1) < 2) {
                cell = 2;
            }
            int mapPixW = cell * (mapMaxX + 1);
            int mapPixH = cell * (mapMaxY + 1);
            int originX = viewWidth - mapPixW >> 1;
            int originY = viewHeight - mapPixH >> 1;
            int level;
            if ((level = mapFadeLevel) < 0) {
                level = 0;
            }
            if (level > 154) {
                level = 154;
            }
            int color = 16776960;
            int[] pixels = frameBuffer;
            if (originX < 0) {
                mapPixW += originX;
                originX = 0;
            }
            if (originY < 0) {
                mapPixH += originY;
                originY = 0;
            }
            if (originX + mapPixW > viewWidth) {
                mapPixW = viewWidth - originX;
            }
            if (originY + mapPixH > viewHeight) {
                mapPixH = viewHeight - originY;
            }
            int width;
            int rowStep = (width = viewWidth) * 2;
            int rowStart = originY * width + originX;
            int rowsEnd = rowStart + mapPixH * width;
            int rowCounter = 0;
            int mapRow = 0;
            // The map is indexed [column][row], and cells run 0..mapMaxX by 0..mapMaxY
            // inclusive.
            byte[][] map = seenWalls != null ? seenWalls : wallsX;
            for (; rowStart < rowsEnd; rowStart += rowStep) {
                int colCounter = 0;
                int mapCol = 0;
                int cellValue;
                boolean filled = (cellValue = map[0][mapRow]) != 0;
                if (cellValue < 0) {
                    cellValue += 256;
                }
                boolean blocked = cellValue >= doorOffset;
                int rowEnd = rowStart + mapPixW;
                for (int pos = rowStart; pos < rowEnd; pos += 2) {
                    int pixel;
                    int red = (pixel = pixels[pos]) >> 16 & 0xff;
                    int green = pixel >> 8 & 0xff;
                    int blue = pixel & 0xff;
                    int newR;
                    int newG;
                    int newB;
                    if (blocked) {
                        newR = red + ((255 - red) * level >> 8);
                        newG = green + ((0 - green) * level >> 8);
                        newB = blue + ((0 - blue) * level >> 8);
                    } else if (filled) {
                        newR = red + ((255 - red) * level >> 8);
                        newG = green + ((255 - green) * level >> 8);
                        newB = blue + ((255 - blue) * level >> 8);
                    } else {
                        newR = red + ((0 - red) * level >> 8);
                        newG = green + ((70 - green) * level >> 8);
                        newB = blue + ((97 - blue) * level >> 8);
                    }
                    int shaded = (newR << 16) + (newG << 8) + newB;
                    pixels[pos] = shaded;
                    pixels[pos + 1] = shaded;
                    pixels[pos + width] = shaded;
                    pixels[pos + width + 1] = shaded;
                    if ((colCounter += 2) >= cell) {
                        colCounter = 0;
                        mapCol++;
                        if (mapCol > mapMaxX) {
                            mapCol = mapMaxX;
                        }
                        int next;
                        filled = (next = map[mapCol][mapRow]) != 0;
                        if (next < 0) {
                            next += 256;
                        }
                        blocked = next >= doorOffset;
                    }
                }
                if ((rowCounter += 2) >= cell) {
                    rowCounter = 0;
                    mapRow++;
                    if (mapRow > mapMaxY) {
                        mapRow = mapMaxY;
                    }
                }
            }
            if (level < 77) {
                return;
            }
            int marker;
            if ((marker = cell >> 1) < 2) {
                marker = 2;
            }
            int playerX = originX + (cell * actors[1][playerIndex] >> 6);
            int playerY = originY + (cell * actors[2][playerIndex] >> 6);
            int markerX = playerX + (cell - marker >> 1);
            int markerY;
            for (int y = markerY = playerY + (cell - marker >> 1); y < markerY + marker; y++) {
                for (int x = markerX; x < markerX + marker; x++) {
                    pixels[y * viewWidth + x] = color;
                }
            }
            int lineLength = marker * 3;
            int centerX = markerX + (marker >> 1);
            int centerY = markerY + (marker >> 1);
            int angle;
            if ((angle = actors[9][playerIndex]) < 0) {
                angle += 360;
            }
            if (angle >= 360) {
                angle -= 360;
            }
            int cosAngle;
            if ((cosAngle = angle + 90) >= 360) {
                cosAngle -= 360;
            }
            // heading line from the marker's centre
            for (int step = 0; step < lineLength; step++) {
                // sineTable holds 8 entries per degree with 1.0 = 32768. Adding 90 degrees gives
                // the cosine. y is subtracted because screen rows grow downward.
                int x = centerX + (step * sineTable[cosAngle << 3] >> 15);
                pixels[(centerY - (step * sineTable[angle << 3] >> 15)) * viewWidth + x] = color;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /* utils */

    private static final void fillBackground(int[] fb, int ceilingEnd, int column, int floorRow) {
        int end = ceilingEnd + viewWidth;
        int limit = viewHeight * viewWidth;
        if (end > limit) {
            end = limit;
        }
        int width = viewWidth;
        int clr = ceilingColor;
        int i = column - viewWidth;
        while ((i += width) < end) {
            fb[i] = clr;
        }
        int width2 = viewWidth;
        if (floorRow < 0) {
            floorRow = 0;
        }
        int start = floorRow * width2 + column;
        int clr2 = floorColor;
        int j = start - width2;
        while ((j += width2) < limit) {
            fb[j] = clr2;
        }
    }

    private static final void fillBackgroundDouble(int[] fb, int ceilingEnd, int column, int floorRow) {
        int end = ceilingEnd + viewWidth;
        int limit = viewHeight * viewWidth;
        if (end > limit) {
            end = limit;
        }
        int width = viewWidth;
        int clr = ceilingColor;
        int i = column - viewWidth;
        while ((i += width) < end) {
            fb[i] = clr;
            fb[i + 1] = clr;
        }
        int width2 = viewWidth;
        if (floorRow < 0) {
            floorRow = 0;
        }
        int start = floorRow * width2 + column;
        int clr2 = floorColor;
        int j = start - width2;
        while ((j += width2) < limit) {
            fb[j] = clr2;
            fb[j + 1] = clr2;
        }
    }

    /* === raycasting / sprite rendering === */

    private static final void drawColumnSprite(int[] fb, int cellIndex, int horizonY, int offset, int scale,
            int blockHeight, int maxIndex, int column, boolean clip, int endLimit, int startLimit) {
        boolean doubleWidth = renderMode > 2;
        int width = viewWidth;
        if (modelLayers[cellIndex][layerCount] != 0) {
            int sprite;
            if ((sprite = modelLayers[cellIndex][layerCount]) < 0) {
                sprite = -sprite;
                if (blinkState) {
                    // While blinkState, flag 4 shows the next sprite id and flag 0x10 the previous
                    // one.
                    if ((spriteDefs[sprite][8] & 4) != 0) {
                        sprite++;
                    } else if ((spriteDefs[sprite][8] & 0x10) != 0) {
                        sprite--;
                    }
                }
            }
            int horizon = horizonY;
            if (spriteFrames[sprite] == null) {
                return;
            }
            // The shift is by 16 + projectionShift, since + binds tighter than >>. 1365 / 65536 is
            // about 1/48.
            int top = horizon - (int) ((modelLayers[cellIndex][layerCount + 1] + (layerCount - storedLayerCount) * 20)
                    * scale * 1365L >> 16 + projectionShift);
            int texX = (offset * 20 >> 6) - 10 + (spriteDefs[sprite][2] >> 1) - spriteDefs[sprite][6];
            if (top < viewHeight && texX >= 0 && texX < spriteDefs[sprite][2]) {
                int skipped = 0;
                int height = (int) (spriteDefs[sprite][3] * blockHeight * 3276 + roundingBias >> 16);
                if (top < 0) {
                    skipped = -top;
                    top = 0;
                    height -= skipped;
                }
                int pos;
                int end;
                if ((end = (pos = top * viewWidth + column) + height * viewWidth) > maxIndex) {
                    end = maxIndex;
                }
                int texRow = skipped - 1;
                if (clip && (renderMode == 2 && column >> 1 << 1 != column || renderMode != 2)) {
                    int clipStart = clipTop;
                    while (pos < clipStart) {
                        pos += width;
                        texRow++;
                    }
                    if (end > clipBottom) {
                        end = clipBottom;
                    }
                }
                int start = startLimit + width;
                while (pos < start) {
                    pos += width;
                    texRow++;
                }
                if (end > endLimit) {
                    end = endLimit;
                }
                short texWidth = spriteDefs[sprite][2];
                int[] texels = spriteFrames[sprite];
                int fog = shadeForSize(scale >> projectionShift);
                if (blockHeight <= 0) {
                    return;
                }
                // 16.16 step, so the texture row is texRow * 20 / blockHeight. For blockHeight 40, screen row
                // 10 reads texture row 5.
                int step = 65536 / blockHeight;
                int p = pos;
                while ((p += width) < end) {
                    texRow++;
                    int texel;
                    if ((texel = texels[(texRow * 20 * step >> 16) * texWidth + texX]) != 0) {
                        if (fog < 32) {
                            texel = shadeColor(texel, fog);
                        }
                        fb[p] = texel;
                        if (doubleWidth) {
                            fb[p + 1] = texel;
                        }
                    }
                }
                return;
            }
        }
    }

    // Shading below scales each colour channel by shade / 32.
    private static final void drawStrip(int[] fb, int[] texture, short[] steps, int start, int end, int stepIndex, int textureColumn,
            int shade) {
        int stride = viewWidth;
        if (renderMode > 2) {
            if (shade < 32) {
                int i = start;
                // Writing starts one row below start and stops before end. stepIndex is
                // pre-incremented, so the first texel read is steps[stepIndex + 1].
                while ((i += stride) < end) {
                    stepIndex++;
                    int texel = texture[steps[stepIndex] + textureColumn];
                    int shaded = ((texel & 0xff0000) * shade >> 5 & 0xff0000)
                            + ((texel & 0xff00) * shade >> 5 & 0xff00) + ((texel & 0xff) * shade >> 5 & 0xff);
                    fb[i] = shaded;
                    fb[i + 1] = shaded;
                }
                return;
            }
            int i = start;
            while ((i += stride) < end) {
                stepIndex++;
                fb[i] = texture[steps[stepIndex] + textureColumn];
                fb[i + 1] = fb[i];
            }
            return;
        }
        if (shade < 32) {
            int i = start;
            while ((i += stride) < end) {
                stepIndex++;
                int texel = texture[steps[stepIndex] + textureColumn];
                fb[i] = ((texel & 0xff0000) * shade >> 5 & 0xff0000)
                        + ((texel & 0xff00) * shade >> 5 & 0xff00) + ((texel & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = start;
        while ((i += stride) < end) {
            stepIndex++;
            fb[i] = texture[steps[stepIndex] + textureColumn];
        }
    }

    /**
     * Walks upward from start toward end, one row per step, with end above start.
     */
    private static final void drawStripReverse(int[] fb, int[] texture, short[] steps, int start, int end, int stepIndex,
            int textureColumn, int shade) {
        int stride = viewWidth;
        if (renderMode > 2) {
            if (shade < 32) {
                int i = start;
                while ((i -= stride) > end) {
                    stepIndex--;
                    int texel = texture[steps[stepIndex] + textureColumn];
                    int shaded = ((texel & 0xff0000) * shade >> 5 & 0xff0000)
                            + ((texel & 0xff00) * shade >> 5 & 0xff00) + ((texel & 0xff) * shade >> 5 & 0xff);
                    fb[i] = shaded;
                    fb[i + 1] = shaded;
                }
                return;
            }
            int i = start;
            while ((i -= stride) > end) {
                stepIndex--;
                fb[i] = texture[steps[stepIndex] + textureColumn];
                fb[i + 1] = fb[i];
            }
            return;
        }
        if (shade < 32) {
            int i = start;
            while ((i -= stride) > end) {
                stepIndex--;
                int texel = texture[steps[stepIndex] + textureColumn];
                fb[i] = ((texel & 0xff0000) * shade >> 5 & 0xff0000)
                        + ((texel & 0xff00) * shade >> 5 & 0xff00) + ((texel & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = start;
        while ((i -= stride) > end) {
            stepIndex--;
            fb[i] = texture[steps[stepIndex] + textureColumn];
        }
    }

    private static final void drawScaledColumn(int[] fb, int[] texture, int start, int end, int row, int texX,
            int texWidth, int light, int height, int scale) {
        int width = viewWidth;
        try {
            if (height <= 0) {
                return;
            }
            int step = 65536 / height;
            if (renderMode > 2) {
                if (light < 32) {
                    int pos = start;
                    while ((pos += width) < end) {
                        row++;
                        int texel;
                        if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                            int shaded = ((texel & 0xff0000) * light >> 5 & 0xff0000)
                                    + ((texel & 0xff00) * light >> 5 & 0xff00) + ((texel & 0xff) * light >> 5 & 0xff);
                            fb[pos] = shaded;
                            fb[pos + 1] = shaded;
                        }
                    }
                    return;
                }
                int pos = start;
                while ((pos += width) < end) {
                    row++;
                    int texel;
                    if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                        fb[pos] = texel;
                        fb[pos + 1] = texel;
                    }
                }
                return;
            }
            if (light < 32) {
                int pos = start;
                while ((pos += width) < end) {
                    row++;
                    int texel;
                    if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                        fb[pos] = ((texel & 0xff0000) * light >> 5 & 0xff0000)
                                + ((texel & 0xff00) * light >> 5 & 0xff00) + ((texel & 0xff) * light >> 5 & 0xff);
                    }
                }
                return;
            }
            int pos = start;
            while ((pos += width) < end) {
                row++;
                int texel;
                if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                    fb[pos] = texel;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static final void drawScaledColumnReverse(int[] fb, int[] texture, int start, int end, int row,
            int texX, int texWidth, int light, int height, int scale) {
        int pos = start;
        int width = viewWidth;
        try {
            if (height <= 0) {
                return;
            }
            int step = 65536 / height;
            if (renderMode > 2) {
                if (light < 32) {
                    pos = start;
                    while ((pos -= width) > end) {
                        row++;
                        int texel;
                        if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                            int shaded = ((texel & 0xff0000) * light >> 5 & 0xff0000)
                                    + ((texel & 0xff00) * light >> 5 & 0xff00) + ((texel & 0xff) * light >> 5 & 0xff);
                            fb[pos] = shaded;
                            fb[pos + 1] = shaded;
                        }
                    }
                    return;
                }
                pos = start;
                while ((pos -= width) > end) {
                    row++;
                    int texel;
                    if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                        fb[pos] = texel;
                        fb[pos + 1] = texel;
                    }
                }
                return;
            }
            if (light < 32) {
                pos = start;
                while ((pos -= width) > end) {
                    row++;
                    int texel;
                    if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                        fb[pos] = ((texel & 0xff0000) * light >> 5 & 0xff0000)
                                + ((texel & 0xff00) * light >> 5 & 0xff00) + ((texel & 0xff) * light >> 5 & 0xff);
                    }
                }
                return;
            }
            pos = start;
            while ((pos -= width) > end) {
                row++;
                int texel;
                if ((texel = texture[(row * scale * step >> 16) * texWidth + texX]) != 0) {
                    fb[pos] = texel;
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("xcf=").append(row).append(" ").append(" jf=").append(pos)
                    .append(" jfe=").append(end).append(" xcf=").append(row).append(" wfm=").toString());
            return;
        }
    }


    // Draws one screen column of a stacked wall, block by block
    private static final void renderWallColumn(int column, int height, int scale, int cellIndex, int textureX,
            int sliceLayer, int dirX, int dirY, int rayScale) {
        int shade = shadeForSize(height);
        int[] offsets = textureSteps;
        int[][] images = cellImages;
        short[][] stepTables = scaleRows;
        int horizon = actors[8][playerIndex] + eyeHeight;
        int bufferSize = viewWidth * viewHeight;
        int lastBlock = layerCount - 1;
        int remaining = layerCount * scale >> projectionShift;
        int halfHeight;
        // The shift is by (6 + projectionShift), because + binds tighter than >>. For example scale
        // 64, horizon 32 and projectionShift 1 give 64 * 32 >> 7 = 16 rows of vertical offset.
        int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + projectionShift);
        int clamped = height;
        // stepTables is indexed by segment, so any height is capped at scaleRows.length - 1.
        if (height >= scaleRows.length) {
            clamped = scaleRows.length - 1;
        }
        int blockHeight = clamped;
        int halfBlocks;
        // Height of the first (lowest) block: half the stack minus all the full blocks above the
        // middle. With an odd layerCount half a block more is taken off, so the middle block
        // straddles centerY. For example layerCount 4, scale 64 and projectionShift 0 give remaining
        // 256 and a first segment of 128 - blockHeight.
        int segment = (remaining >> 1) - ((halfBlocks = layerCount >> 1) - 1) * blockHeight;
        if (halfBlocks << 1 < layerCount) {
            segment -= blockHeight >> 1;
        }
        if (segment >= scaleRows.length) {
            segment = scaleRows.length - 1;
        }
        int visible = segment;
        int startY = centerY - visible;
        int y = startY;
        int baseY = startY + visible;
        int startPixel = 0;
        int textureColumn = offsets[textureX];
        for (int block = 0; block < layerCount; block++) {
            // The last block takes whatever is left of remaining, so the stack's total height
            // matches layerCount * scale >> projectionShift.
            if (block == lastBlock) {
                // the last block takes the height that is left
                int end = y + segment;
                segment = remaining;
                if (remaining >= scaleRows.length) {
                    segment = scaleRows.length - 1;
                }
                visible = segment;
                y = end - segment;
            }
            int skip = 0;
            if (y < 0) {
                skip = -y;
                visible -= skip;
                y = 0;
            }
            if (y + visible > viewHeight) {
                visible = viewHeight - y;
            }
            int pixel = y * viewWidth + column;
            int endPixel = visible * viewWidth + pixel;
            if (renderMode == 2 && column >> 1 << 1 != column) {
                int stride = viewWidth;
                int limit = clipTop + stride;
                while (pixel < limit) {
                    pixel += stride;
                    skip++;
                }
                if (endPixel > clipBottom) {
                    endPixel = clipBottom;
                }
            }
            while (skip >= segment) {
                skip -= segment;
            }
            skip--;
            startPixel = pixel - viewWidth;
            short cell = modelLayers[cellIndex][block];
            if (y < viewHeight) {
                drawStrip(frameBuffer, images[cell], stepTables[segment], startPixel, endPixel, skip, textureColumn, shade);
            }
            if (renderMode == 2 && column >> 1 << 1 == column) {
                if (block == 0) {
                    clipBottom = endPixel + 1;
                }
                if (block == layerCount - 1) {
                    clipTop = startPixel + 1;
                }
            }
            if (renderMode == 2 && column >> 1 << 1 != column) {
                // odd columns repeat the edge pixels up to the range of the even neighbour
                int stride = viewWidth;
                int fillPixel = endPixel;
                int source = clipBottom;
                int fillEnd = clipBottom;
                int[] buffer = frameBuffer;
                if (source >= bufferSize) {
                    source = endPixel - stride;
                }
                if (block == 0) {
                    for (; fillPixel < fillEnd; fillPixel += stride) {
                        buffer[fillPixel] = buffer[source];
                    }
                }
                int topPixel = startPixel - stride;
                int topSource = clipTop;
                int topEnd = clipTop;
                if (topSource < 0) {
                    topSource = startPixel + stride;
                }
                if (block == layerCount - 1) {
                    for (; topPixel > topEnd; topPixel -= stride) {
                        buffer[topPixel] = buffer[topSource];
                    }
                }
            }
            remaining -= segment;
            segment = blockHeight;
            y -= segment;
            visible = segment;
        }
        drawColumnSprite(frameBuffer, cellIndex, baseY, textureX, scale, segment, bufferSize, column, true,
                bufferSize + column, -viewWidth + column);
        if (renderMode > 1) {
            if (column >> 1 << 1 == column) {
                fillBackgroundDouble(frameBuffer, startPixel, column, baseY);
            }
            return;
        }
        fillBackground(frameBuffer, startPixel, column, baseY);
    }

    // Draws the blocks of a column upwards, then the textured top surface above them
    private static final void renderUpperColumn(int column, int elevation, int height, int scale, int cellIndex,
            int cellX, int cellY, int textureX, int dirX, int dirY, int rayScale, int clipEnd, int clipStart) {
        int shade = shadeForSize(height);
        int[] offsets = textureSteps;
        int[] buffer = frameBuffer;
        int[][] images = cellImages;
        short[][] stepTables = scaleRows;
        int posX = actors[1][playerIndex];
        int posY = actors[2][playerIndex];
        int horizon = actors[8][playerIndex] + eyeHeight;
        int halfHeight;
        int top;
        int centerY = (top = (halfHeight = viewHeight >> 1) - height) + (scale * horizon >> 6 + projectionShift);
        int segment = height;
        if (height >= scaleRows.length) {
            segment = scaleRows.length - 1;
        }
        int y;
        int startY = y = centerY - (scale * elevation >> 6 + projectionShift);
        int baseY = y + height;
        int textureColumn = offsets[textureX];
        short cell = 0;
        int block;
        for (block = 0; block < layerCount; block++) {
            int skip = 0;
            if ((cell = modelLayers[cellIndex][block]) == 0) {
                break;
            }
            if (y < 0) {
                skip = -y;
                height -= skip;
                y = 0;
            }
            if (y + height > viewHeight) {
                height = viewHeight - y;
            }
            int pixel = y * viewWidth + column;
            int endPixel = height * viewWidth + pixel;
            int stride = viewWidth;
            int limit = clipStart + stride;
            while (pixel < limit) {
                pixel += stride;
                skip++;
            }
            if (endPixel > clipEnd) {
                endPixel = clipEnd;
            }
            while (skip >= segment) {
                skip -= segment;
            }
            skip--;
            int startPixel = pixel - viewWidth;
            if (y < viewHeight) {
                drawStrip(frameBuffer, images[cell], stepTables[segment], startPixel, endPixel, skip, textureColumn, shade);
            }
            // The next block's top is placed at startY - ((block + 1) * scale >> projectionShift),
            // an absolute position, so rounding from each shift never adds up over a tall stack.
            if ((segment = y - startY + ((block + 1) * scale >> projectionShift)) >= stepTables.length) {
                segment = stepTables.length - 1;
            }
            y -= segment;
            height = segment;
        }
        drawColumnSprite(frameBuffer, cellIndex, baseY, textureX, scale, segment, viewWidth * viewHeight, column, false,
                clipEnd, clipStart);
        int edgeY = y + segment;
        if (block > 0) {
            cell = modelLayers[cellIndex][block - 1];
        }
        if (cell != 0 && edgeY > viewHeight >> 1) {
            int[] texture = images[cell];
            if (edgeY >= viewHeight) {
                edgeY = viewHeight - 1;
            }
            int row = edgeY;
            int pixel = edgeY * viewWidth + column;
            int stopPixel = (viewHeight >> 1) * viewWidth;
            int stride = viewWidth;
            int limit = clipEnd + stride;
            while (pixel > limit) {
                pixel -= stride;
                row++;
            }
            if (stopPixel < clipStart) {
                stopPixel = clipStart;
            }
            int heightDelta = horizon - block * 64 - elevation;
            int started = 0;
            int doubled = renderMode > 2 ? 1 : 0;
            int step = viewWidth;
            int bufferSize = viewWidth * viewHeight;
            int current = pixel + viewWidth;
            while ((current -= step) > stopPixel) {
                int distance = rowDistance[--row] * heightDelta >> 6;
                // Fog replaces the column shade only in distanceShading mode and only while the distance
                // is inside distanceScale. Shades of 32 and up are drawn unshaded.
                if (distanceShading && distance < distanceScale.length) {
                    shade = (distanceScale[distance] * shadeScale >> 4) + 12;
                }
                int rayLength = (int) ((long) distance * rayScale >> 16);
                int worldX = posX + (dirX * rayLength >> 15);
                int worldY = posY - (dirY * rayLength >> 15);
                int mapX = worldX >> 6;
                int mapY = worldY >> 6;
                if (mapX == cellX && mapY == cellY) {
                    int texU = offsets[worldX - (mapX << 6)];
                    int texV;
                    int texel = (texV = offsets[worldY - (mapY << 6)]) * 20 + texU;
                    if (started == 0) {
                        // fill the rows skipped before the surface was first hit
                        for (; pixel > current; pixel -= step) {
                            if (pixel >= 0 && pixel < bufferSize) {
                                int color = texture[texel];
                                if (shade < 32) {
                                    color = shadeColor(color, shade);
                                }
                                buffer[pixel] = color;
                                if (doubled != 0) {
                                    buffer[pixel + 1] = color;
                                }
                            }
                        }
                    }
                    started = 1;
                    if (current >= 0 && current < bufferSize) {
                        int color = texture[texel];
                        if (shade < 32) {
                            color = shadeColor(color, shade);
                        }
                        buffer[current] = color;
                        if (doubled != 0) {
                            buffer[current + 1] = color;
                        }
                    }
                    continue;
                }
                if (started != 0) {
                    return;
                }
            }
        }
    }

    // Draws the blocks of a column downwards, then the textured bottom surface below them
    private static final void renderLowerColumn(int column, int elevation, int height, int scale, int cellIndex,
            int cellX, int cellY, int textureX, int dirX, int dirY, int rayScale, int clipEnd, int clipStart) {
        int shade = shadeForSize(height);
        int[] offsets = textureSteps;
        int[] buffer = frameBuffer;
        int[][] images = cellImages;
        short[][] stepTables = scaleRows;
        int posX = actors[1][playerIndex];
        int posY = actors[2][playerIndex];
        int horizon = actors[8][playerIndex] + eyeHeight;
        int halfHeight;
        int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + projectionShift);
        int stackHeight = scale * layerCount >> projectionShift;
        int segment = height;
        if (height >= scaleRows.length) {
            segment = scaleRows.length - 1;
        }
        int topY = centerY - (scale * elevation >> 6 + projectionShift);
        int textureColumn = offsets[textureX];
        int startY;
        int y = (startY = topY - stackHeight) + height;
        int lastRow = viewHeight - 1;
        short cell = 0;
        int block;
        for (block = layerCount - 1; block >= 0; block--) {
            int skip = 0;
            if ((cell = modelLayers[cellIndex][block]) == 0) {
                break;
            }
            if (y > lastRow) {
                skip = y - lastRow;
                height -= skip;
                y = lastRow;
            }
            if (y - height < -1) {
                height = y + 1;
            }
            int pixel = y * viewWidth + column;
            int endPixel = -height * viewWidth + pixel;
            int stride = viewWidth;
            int limit = clipEnd + stride;
            while (pixel > limit) {
                pixel -= stride;
                skip++;
            }
            if (endPixel < clipStart) {
                endPixel = clipStart;
            }
            while (skip >= segment) {
                skip -= segment;
            }
            int phase = segment - skip;
            int startPixel = pixel + viewWidth;
            if (y >= 0) {
                drawStripReverse(frameBuffer, images[cell], stepTables[segment], startPixel, endPixel, phase,
                        textureColumn, shade);
            }
            // Mirror of the upper case: each block's position comes from topY and its index,
            // not from adding up earlier segments.
            if ((segment = topY - ((block - 1) * scale >> projectionShift) - y) >= stepTables.length) {
                segment = stepTables.length - 1;
            }
            y += segment;
            height = segment;
        }
        int edgeY = y - segment;
        if (block < layerCount - 1) {
            cell = modelLayers[cellIndex][++block];
        }
        if (cell != 0 && edgeY < viewHeight >> 1) {
            int[] texture = images[cell];
            if (edgeY < 0) {
                edgeY = 0;
            }
            // Equals viewHeight - edgeY, which mirrors the row so the same rowDistance table serves
            // the lower half.
            int row = (viewHeight >> 1) - edgeY + (viewHeight >> 1);
            int pixel = edgeY * viewWidth + column;
            int stopPixel = (viewHeight >> 1) * viewWidth;
            int stride = viewWidth;
            int limit = clipStart + stride;
            while (pixel < limit) {
                pixel += stride;
                row++;
            }
            if (stopPixel > clipEnd) {
                stopPixel = clipEnd;
            }
            int heightDelta = 64 * block + elevation - horizon;
            int started = 0;
            int doubled = renderMode > 2 ? 1 : 0;
            int step = viewWidth;
            int bufferSize = viewWidth * viewHeight;
            int current = pixel - viewWidth;
            while ((current += step) < stopPixel) {
                int distance = rowDistance[--row] * heightDelta >> 6;
                if (distanceShading && distance < distanceScale.length) {
                    shade = (distanceScale[distance] * shadeScale >> 4) + 12;
                }
                int rayLength = (int) ((long) distance * rayScale >> 16);
                int worldX = posX + (dirX * rayLength >> 15);
                int worldY = posY - (dirY * rayLength >> 15);
                int mapX = worldX >> 6;
                int mapY = worldY >> 6;
                if (mapX == cellX && mapY == cellY) {
                    int texU = offsets[worldX - (mapX << 6)];
                    int texV;
                    int texel = (texV = offsets[worldY - (mapY << 6)]) * 20 + texU;
                    if (started == 0) {
                        // fill the rows skipped before the surface was first hit
                        for (; pixel < current; pixel += step) {
                            if (pixel >= 0 && pixel < bufferSize) {
                                int color = texture[texel];
                                if (shade < 32) {
                                    color = shadeColor(color, shade);
                                }
                                buffer[pixel] = color;
                                if (doubled != 0) {
                                    buffer[pixel + 1] = color;
                                }
                            }
                        }
                    }
                    started = 1;
                    if (current >= 0 && current < bufferSize) {
                        int color = texture[texel];
                        if (shade < 32) {
                            color = shadeColor(color, shade);
                        }
                        buffer[current] = color;
                        if (doubled != 0) {
                            buffer[current + 1] = color;
                        }
                    }
                    continue;
                }
                if (started != 0) {
                    return;
                }
            }
        }
    }

    // Draws one column of a sprite standing on the upper half of the view
    private static final void renderUpperSprite(int column, int elevation, int height, int scale, int offsetX,
            int sprite, int clipEnd, int clipStart) {
        int shade = shadeForSize(height);
        int[][] frames = spriteFrames;
        int horizon = actors[8][playerIndex] + eyeHeight;
        if (spriteDefs[sprite] != null && frames[sprite] != null) {
            // While blinkState is set, flag 4 picks the next entry and flag 0x10 picks the previous
            // one.
            if (blinkState) {
                if ((spriteDefs[sprite][8] & 4) != 0) {
                    sprite++;
                } else if ((spriteDefs[sprite][8] & 0x10) != 0) {
                    sprite--;
                }
            }
            int textureIndex;
            // Maps offsetX onto the frame's columns, rounded, then shifted by half the frame width
            // so offset 0 lands in the middle. Width 16, spriteDefs[sprite][4] 32 and offsetX -8
            // give (-128 + 16) / 32 = -3 (Java truncates toward zero), plus 8 = column 5. Columns
            // outside 0..width-1 are not drawn.
            if ((textureIndex = (offsetX * spriteDefs[sprite][2] + (spriteDefs[sprite][4] >> 1)) / spriteDefs[sprite][4]
                    + (spriteDefs[sprite][2] >> 1)) >= 0 && textureIndex < spriteDefs[sprite][2]) {
                short frameWidth = spriteDefs[sprite][2];
                int halfHeight;
                int top;
                int centerY = (top = (halfHeight = viewHeight >> 1) - height) + (scale * horizon >> 6 + projectionShift);
                int spriteY = centerY - (scale * elevation >> 6 + projectionShift);
                int textureColumn = textureIndex;
                int skip = 0;
                // Sprite height is spriteDefs[sprite][5] / 64 of the block height, so a value of 64
                // fills the whole block.
                int spriteHeight = height * spriteDefs[sprite][5] >> 6;
                int y = spriteY + (height - spriteHeight);
                int visible = spriteHeight;
                if (y + visible > viewHeight) {
                    visible = viewHeight - y;
                }
                if (y < 0) {
                    skip = -y;
                    visible -= skip;
                    y = 0;
                }
                int pixel = y * viewWidth + column;
                int endPixel = visible * viewWidth + pixel;
                int stride = viewWidth;
                int limit = clipStart + stride;
                while (pixel < limit) {
                    pixel += stride;
                    skip++;
                }
                if (endPixel > clipEnd) {
                    endPixel = clipEnd;
                }
                skip--;
                int startPixel = pixel - viewWidth;
                if (y < viewHeight) {
                    drawScaledColumn(frameBuffer, frames[sprite], startPixel, endPixel, skip, textureColumn, frameWidth,
                            shade, spriteHeight, spriteDefs[sprite][3]);
                }
            }
        }
    }

    // Draws one column of a sprite hanging on the lower half of the view
    private static final void renderLowerSprite(int column, int elevation, int height, int scale, int offsetX,
            int sprite, int clipEnd, int clipStart) {
        int shade = shadeForSize(height);
        int[][] frames = spriteFrames;
        int horizon = actors[8][playerIndex] + eyeHeight;
        int lastRow = viewHeight - 1;
        if (spriteDefs[sprite] != null && frames[sprite] != null) {
            if (blinkState) {
                if ((spriteDefs[sprite][8] & 4) != 0) {
                    sprite++;
                } else if ((spriteDefs[sprite][8] & 0x10) != 0) {
                    sprite--;
                }
            }
            int textureIndex;
            if ((textureIndex = (offsetX * spriteDefs[sprite][2] + (spriteDefs[sprite][4] >> 1)) / spriteDefs[sprite][4]
                    + (spriteDefs[sprite][2] >> 1)) >= 0 && textureIndex < spriteDefs[sprite][2]) {
                short frameWidth = spriteDefs[sprite][2];
                int halfHeight;
                int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + projectionShift);
                int bottomY = centerY - (scale * elevation >> 6 + projectionShift) - (scale * layerCount >> projectionShift)
                        + height;
                int textureColumn = textureIndex;
                int skip = 0;
                int spriteHeight = height * spriteDefs[sprite][5] >> 6;
                int y = bottomY - (height - spriteHeight);
                int visible = spriteHeight;
                if (y > lastRow) {
                    skip = y - lastRow;
                    visible -= skip;
                    y = lastRow;
                }
                if (y - visible < -1) {
                    visible = y + 1;
                }
                int pixel = y * viewWidth + column;
                int endPixel = -visible * viewWidth + pixel;
                int stride = viewWidth;
                int limit = clipEnd + stride;
                while (pixel > limit) {
                    pixel -= stride;
                    skip++;
                }
                if (endPixel < clipStart) {
                    endPixel = clipStart;
                }
                skip--;
                int startPixel = pixel + viewWidth;
                drawScaledColumnReverse(frameBuffer, frames[sprite], startPixel, endPixel, skip, textureColumn,
                        frameWidth, shade, spriteHeight, spriteDefs[sprite][3]);
            }
        }
    }

    /**
     * Only does anything while effectTimer is positive. It then puts back renderMode from savedRenderMode
     * and clears the timer.
     */
    private static final void restoreRenderMode() {
        if (effectTimer > 0) {
            renderMode = savedRenderMode;
            effectTimer = 0;
        }
    }

    // Scales each colour channel by level / 32
    private static final int shadeColor(int color, int level) {
        int withRed = color & 0xffff | (color & 0xff0000) * level >> 5 & 0xff0000;
        int withGreen = withRed & 0xff00ff | (withRed & 0xff00) * level >> 5 & 0xff00;
        return withGreen & 0xffff00 | (withGreen & 0xff) * level >> 5 & 0xff;
    }
}
