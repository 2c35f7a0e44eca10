import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    int screenWidth = getWidth();
    static int[] cosTable;
    static int currentLevel;
    static String[][] messages;
    Image backImage;
    Image[] tileImages;
    static boolean loaded = false;
    static short[][] tileData;
    boolean paused;
    boolean layoutDirty;
    boolean blinkOn2;
    static int[] levelCodes;
    long frameStartDelay;
    static short[][] spriteInfo;
    static short[][] itemTable2;
    boolean running;
    int menuCount;
    long lastBlinkTime;
    boolean finished;
    static short[][] itemTable;
    static byte[][] levelTiles; // pairs of tile codes, indexed by the level's cell bytes
    static byte episodeChoice;
    static byte maxItem;
    static int brightnessThreshold;
    long frameTime;
    static int[] directionOffsets;
    Image backBuffer;
    boolean inGame;
    boolean introDone;
    boolean gameOver;
    int cursorX;
    int cursorY;
    static int[][] triples;
    boolean animating;
    boolean endgameMode;
    static int altScore;
    static int halfTile;
    static int colCount;
    int fadeAlpha;
    int loadedLevel;
    int itemCount;
    static int lastMenuKey;
    static int shakeSpeed;
    static int cursorRow;
    static int lastTargetY;
    static int playerIndex;
    static boolean hasExtra;
    static byte[][] decorTiles;
    static byte[][] blockMap;
    static byte[][] cellB;
    static byte[][] extraB;
    static byte[][] extraC;
    static byte[][] shadeMapOverride;
    static int[][] unitStats; // [field][unit]: 1=x, 2=y, 8=height, 9=angle
    static byte[][] elevation;
    static byte[][] decalMap;
    static byte[][] kindA;
    static byte[][] highTiles;
    static int[][] scoreTable;
    static boolean inDialog;
    GameEngine controller;
    static boolean returnToMenu;
    static short[][] animData;
    static int currentState;
    static short[][] columnTable;
    private static Image[] cachedImages;
    static int bgColor;
    static int defaultTile;
    static int fgColor;
    static int baseIndex;
    boolean drawPending;
    boolean drawDone;
    boolean firstFrame;
    static boolean frameReady;
    boolean commandUsed;
    static int[] sinTable;
    static int[] pathCache;
    boolean initialized;
    static int[][] cellImages;
    long nextEventTime;
    static int[][] cellFrames;
    long deadline2;
    static boolean cheatArmed;
    boolean altTheme;
    static int mapWidth;
    static int mapDepth;
    int menuScrollY;
    static int mapHeight;
    static int mapHeight2;

    /**
     * Sets the height field (8) of each active unit (kind 1 to 31) to the extraC value of the cell
     * it stands on. It is 0 when the level has no extraC grid.
     */
    private static final void updateTileAttributes() {
        byte sqType;
        for (int ai = 0; ai < 30; ai++) {
            if (unitStats[0][ai] > 0 && unitStats[0][ai] < 32) {
                if (hasExtra && extraC != null) {
                    sqType = extraC[unitStats[1][ai] >> 6][unitStats[2][ai] >> 6];
                } else {
                    sqType = 0;
                }
                if (unitStats[8][ai] != sqType) {
                    unitStats[8][ai] = sqType;
                }
            }
        }
    }

    /**
     * Loads the level data, builds the map grids and spawns the units it places.
     */
    private static final void loadLevel() {
        byte[] levDat2;
        byte[] header;
        // If the level's own file is missing or empty, the shared "ll" data is loaded instead.
        if ((levDat2 = Resources.archive.read(new StringBuffer().append("ll").append(Resources.level).toString(), -1)) == null || levDat2.length <= 0) {
            levDat2 = Resources.archive.read("ll", -1);
        }
        header = levDat2;
        // header[0] and header[1] hold cell counts, so mapWidth and mapHeight are the last valid
        // indexes. mapDepth and mapHeight2 are the last pixel positions at 64 per cell. For
        // example, a width byte of 10 gives mapWidth 9 and mapDepth 639.
        mapWidth = header[0] - 1;
        mapHeight = header[1] - 1;
        mapDepth = (mapWidth + 1) * 64 - 1;
        mapHeight2 = (mapHeight + 1) * 64 - 1;
        blockMap = new byte[mapWidth + 1][mapHeight + 1];
        cellB = new byte[mapWidth + 1][mapHeight + 1];
        kindA = new byte[mapWidth + 1][mapHeight + 1];
        highTiles = new byte[mapWidth + 1][mapHeight + 1];
        decalMap = new byte[mapWidth + 1][mapHeight + 1];
        if (!GameEngine.skipShading) {
            shadeMapOverride = new byte[mapWidth + 1][mapHeight + 1];
        }
        // Flag bits in header[13]: 128 extraC grid, 16 decor grid, 8 elevation grid, 1 extraB
        // grid. The grids after extraC exist only when extraC was allocated.
        if (toUnsigned(header[13]) != 0 && maxItem >= 2) {
            extraC = new byte[mapWidth + 1][mapHeight + 1];
        }
        if (extraC != null) {
            elevation = new byte[mapWidth + 1][mapHeight + 1];
        }
        if (extraC != null) {
            if ((toUnsigned(header[13]) & 16) != 0) {
                decorTiles = new byte[mapWidth + 1][mapHeight + 1];
            }
        }
        if (extraC != null) {
            if ((toUnsigned(header[13]) & 1) != 0) {
                extraB = new byte[mapWidth + 1][mapHeight + 1];
            }
        }
        unitStats = new int[30][30];
        if (levelTiles == null) {
            byte[] pairData = Resources.archive.read("cy3", -1);
            levelTiles = new byte[pairData.length / 2][2];
            int pos = 0;
            for (int entry = 0; entry < levelTiles.length; entry++) {
                // Each pair is stored reversed: file bytes a, b give {b, a}. An odd trailing byte
                // is ignored.
                for (int half = levelTiles[entry].length - 1; half >= 0; half--) {
                    levelTiles[entry][half] = pairData[pos];
                    pos++;
                }
            }
        }
        brightnessThreshold = 162;

        // ---- Default fields ----
        baseIndex = toUnsigned(header[11]);
        defaultTile = toUnsigned(header[12]);
        fgColor = (toUnsigned(header[2]) << 16) + (toUnsigned(header[3]) << 8) + toUnsigned(header[4]);
        bgColor = (toUnsigned(header[5]) << 16) + (toUnsigned(header[6]) << 8) + toUnsigned(header[7]);

        // ---- Tile grid ----
        byte[][] spanOffsets;
        int ax = 15;
        // The cell bytes start at header[15], one per cell, row by row, and each one indexes
        // levelTiles.
        for (int y = 0; y <= mapHeight; y++) {
            for (int x = 0; x <= mapWidth; x++) {
                int tileType1 = levelTiles[toUnsigned(header[ax])][0];
                if (tileType1 < 0) {
                    tileType1 += 256;
                }
                blockMap[x][y] = (byte) tileType1;
                int tileType2 = levelTiles[toUnsigned(header[ax])][1];
                if (tileType2 < 0) {
                    tileType2 += 256;
                }
                cellB[x][y] = (byte) tileType2;
                ax++;
                // A pair with one zero half leaves the cell empty. A nonzero half of 16 or more
                // becomes an item code (value + 8) in kindA, or in highTiles when itemTable flag
                // 64 is set. A half below 16 spawns unit type half + 1 at the cell centre.
                if (tileType1 == 0 || tileType2 == 0) {
                    blockMap[x][y] = 0;
                    cellB[x][y] = 0;
                    if (tileType1 > 0 && tileType2 == 0) {
                        if (tileType1 >= 16) {
                            if ((itemTable[tileType1][8] & 64) == 0) {
                                kindA[x][y] = (byte) (tileType1 + 8);
                            } else if (highTiles != null) {
                                highTiles[x][y] = (byte) (tileType1 + 8);
                            }
                        } else {
                            spawnUnit(tileType1 + 1, (x * 64) + 32, (y * 64) + 32, 0, 0);
                        }
                    }
                    if (tileType2 > 0 && tileType1 == 0) {
                        if (tileType2 >= 16) {
                            if ((itemTable[tileType2][8] & 64) == 0) {
                                kindA[x][y] = (byte) (tileType2 + 8);
                            } else if (highTiles != null) {
                                highTiles[x][y] = (byte) (tileType2 + 8);
                            }
                        } else {
                            spawnUnit(tileType2 + 1, (x * 64) + 32, (y * 64) + 32, 0, 0);
                        }
                    }
                    tileType1 = 0;
                    tileType2 = 0;
                }
                if (tileType1 != 0 && hasFreeSlot(tileType1)) {
                    blockMap[x][y] = 0;
                    cellB[x][y] = 0;
                    kindA[x][y] = (byte) (64 + tileType1);
                }
                // When both halves qualify, the second half's code overwrites the first in kindA.
                if (tileType2 != 0 && hasFreeSlot(tileType2)) {
                    blockMap[x][y] = 0;
                    cellB[x][y] = 0;
                    kindA[x][y] = (byte) (64 + tileType2);
                }
                // Defaults from header[12] and header[11]. The optional grids below overwrite them
                // when present.
                if (decorTiles != null) {
                    decorTiles[x][y] = header[12];
                }
                if (extraB != null) {
                    extraB[x][y] = header[11];
                }
            }
        }

        // ---- Optional grids ----
        if ((toUnsigned(header[13]) & 128) != 0) {
            for (int y = 0; y <= mapHeight; y++) {
                for (int x = 0; x <= mapWidth; x++) {
                    if (extraC != null) {
                        extraC[x][y] = header[ax];
                    }
                    // The read position advances even when the grid was not allocated, so later
                    // sections are still read from the right offsets.
                    ax++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 16) != 0) {
            for (int y = 0; y <= mapHeight; y++) {
                for (int x = 0; x <= mapWidth; x++) {
                    if (decorTiles != null) {
                        // A zero decor byte falls back to defaultTile.
                        decorTiles[x][y] = header[ax] != 0 ? header[ax] : (byte) defaultTile;
                    }
                    ax++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 8) != 0) {
            for (int y = 0; y <= mapHeight; y++) {
                for (int x = 0; x <= mapWidth; x++) {
                    if (elevation != null) {
                        elevation[x][y] = header[ax];
                    }
                    ax++;
                }
            }
        }
        if ((toUnsigned(header[13]) & 1) != 0) {
            for (int y = 0; y <= mapHeight; y++) {
                for (int x = 0; x <= mapWidth; x++) {
                    if (extraB != null) {
                        extraB[x][y] = header[ax];
                    }
                    ax++;
                }
            }
        }

        // ---- Extras ----
        int extraEnd = ax;
        // Extras are 3-byte records that end at three zero bytes or at the end of the data.
        // triples is null when there are none.
        while (extraEnd < header.length && (header[extraEnd] != 0 || header[extraEnd + 1] != 0 || header[extraEnd + 2] != 0)) {
            extraEnd += 3;
        }
        int spawnCount = 0;
        for (int ext = ax; ext < extraEnd; ext += 3) {
            spawnCount++;
        }
        if (spawnCount > 0) {
            triples = new int[spawnCount][3];
            int idx = 0;
            for (int ext = ax; ext < extraEnd; ext += 3) {
                triples[idx][0] = toUnsigned(header[ext + 0]);
                triples[idx][1] = toUnsigned(header[ext + 1]);
                triples[idx][2] = toUnsigned(header[ext + 2]);
                idx++;
                if (idx >= spawnCount) {
                    break;
                }
            }
        } else {
            triples = null;
        }

        // ---- Post-processing ----
        if (extraC != null && elevation != null) {
            // When the file has no elevation grid, elevation is derived from extraC across open
            // gaps between blocked cells.
            if ((toUnsigned(header[13]) & 8) == 0) {
                spanOffsets = new byte[mapWidth + 1][mapHeight + 1];
                int prev;
                int prevX;
                boolean wall;
                for (int y = 0; y <= mapHeight; y++) {
                    // A prev of 1000 means no blocked cell has been seen yet in this line. Open
                    // cells only start a gap (prev < 300) after one has been seen.
                    prev = 1000;
                    prevX = 0;
                    wall = false;
                    for (int x = 0; x <= mapWidth; x++) {
                        if (blockMap[x][y] != 0) {
                            elevation[x][y] = extraC[x][y];
                            if (wall) {
                                if (extraC[x][y] == prev) {
                                    // When two blocked cells in a row share a height, they and the
                                    // open cells between them take that height. Each cell also
                                    // stores minus the span length for the column pass. For
                                    // example, blocked at x=2 and x=5 gives -3 for cells 2 to 5.
                                    for (int x2 = prevX; x2 <= x; x2++) {
                                        elevation[x2][y] = (byte) prev;
                                        spanOffsets[x2][y] = (byte) (prevX - x);
                                    }
                                } else {
                                    for (int x2 = prevX; x2 < x; x2++) {
                                        elevation[x2][y] = (byte) prev;
                                    }
                                }
                                wall = false;
                            }
                            prev = extraC[x][y];
                            prevX = x;
                        } else if (prev < 300) {
                            wall = true;
                        }
                    }
                }
                for (int x = 0; x <= mapWidth; x++) {
                    prev = 1000;
                    prevX = 0;
                    wall = false;
                    for (int y = 0; y <= mapHeight; y++) {
                        if (blockMap[x][y] != 0) {
                            elevation[x][y] = extraC[x][y];
                            if (wall) {
                                if (extraC[x][y] == prev) {
                                    for (int y2 = prevX; y2 <= y; y2++) {
                                        // A column fill only happens where the row pass left no
                                        // span, or where the row span is at least as long. Both
                                        // offsets are negative: a row gap from 2 to 5 stores -3.
                                        if (blockMap[x][y2] != 0 || spanOffsets[x][y2] == 0 || prevX - y >= spanOffsets[x][y2]) {
                                            elevation[x][y2] = (byte) prev;
                                        }
                                    }
                                }
                                wall = false;
                            }
                            prev = extraC[x][y];
                            prevX = y;
                        } else if (prev < 300) {
                            wall = true;
                        }
                    }
                }
            }
        }
        int px;
        if (extraB != null && extraC != null && elevation != null) {
            int py;
            // Three rounds of row and column passes. When a nonzero extraB cell ends a run of
            // zero-extraB cells, the whole run takes the run's highest elevation.
            for (int pass = 0; pass < 3; pass++) {
                for (py = 0; py <= mapHeight; py++) {
                    for (px = 0; px <= mapWidth; px++) {
                        if (extraB[px][py] == 0) {
                            int prev = elevation[px][py];
                            int cx = px;
                            for (int x = px + 1; x <= mapWidth; x++) {
                                if (extraB[x][py] != 0) {
                                    cx = x - 1;
                                    break;
                                }
                                if (prev < elevation[x][py]) {
                                    prev = elevation[x][py];
                                }
                            }
                            for (int x = px; x <= cx; x++) {
                                elevation[x][py] = (byte) prev;
                            }
                            // The outer index jumps to the end of the run, so the cells just
                            // written are not scanned again.
                            px = cx;
                        }
                    }
                }
                for (px = 0; px <= mapWidth; px++) {
                    for (py = 0; py <= mapHeight; py++) {
                        if (extraB[px][py] == 0) {
                            int prev = elevation[px][py];
                            int cx = py;
                            for (int y = py + 1; y <= mapHeight; y++) {
                                if (extraB[px][y] != 0) {
                                    cx = y - 1;
                                    break;
                                }
                                if (prev < elevation[px][y]) {
                                    prev = elevation[px][y];
                                }
                            }
                            for (int y = py; y <= cx; y++) {
                                elevation[px][y] = (byte) prev;
                            }
                            py = cx;
                        }
                    }
                }
            }
            for (py = 0; py <= mapHeight; py++) {
                for (px = 0; px <= mapWidth; px++) {
                    if (extraB[px][py] == 0) {
                        // Cells with zero extraB are raised by 16 and capped at 127 so the value
                        // still fits a signed byte. For example, 120 becomes 127.
                        int newH = elevation[px][py] + 16;
                        if (newH > 127) {
                            newH = 127;
                        }
                        elevation[px][py] = (byte) newH;
                    }
                }
            }
        }

        // ---- Kind codes whose column entries are all zero move to the high layer ----
        if (highTiles != null) {
            // The loop names are swapped here: px runs over rows and py over columns. A kindA code
            // of 64 or more moves to highTiles when its columnTable entries, except the last
            // column, are all zero.
            for (px = 0; px <= mapHeight; px++) {
                for (int py = 0; py <= mapWidth; py++) {
                    int mc = kindA[py][px];
                    if (mc < 0) {
                        mc += 256;
                    }
                    if (mc >= 64) {
                        boolean hasItem = true;
                        mc = 0;
                        for (int val = 0; val < colCount - 1; val++) {
                            mc = toUnsigned(kindA[py][px]);
                            if (columnTable[mc - 64][val] != 0) {
                                hasItem = false;
                            }
                        }
                        if (hasItem) {
                            highTiles[py][px] = kindA[py][px];
                            kindA[py][px] = 0;
                        }
                    }
                }
            }
        }

        // ---- Tile codes above the threshold are passed on to neighbouring cells ----
        int neighbor;
        for (px = 0; px <= mapHeight; px++) {
            for (int py = 0; py <= mapWidth; py++) {
                int tt1 = blockMap[py][px];
                if (tt1 < 0) {
                    tt1 += 256;
                }
                int tt2 = cellB[py][px];
                if (tt2 < 0) {
                    tt2 += 256;
                }
                // A code of brightnessThreshold or more is reduced by it and copied onto
                // neighbours holding a code from 1 to 161. For example 170 becomes 8. A reduced
                // code is at most 93, so it never spreads any further. The cell keeps its own
                // code.
                if (tt1 >= brightnessThreshold || tt2 >= brightnessThreshold) {
                    if (tt1 >= brightnessThreshold) {
                        tt1 -= brightnessThreshold;
                    }
                    if (tt2 >= brightnessThreshold) {
                        tt2 -= brightnessThreshold;
                    }
                    for (neighbor = px - 1; neighbor <= px + 1; neighbor++) {
                        for (int nx = py - 1; nx <= py + 1; nx++) {
                            // Only the four edge neighbours count; diagonals and the cell itself
                            // are skipped. Neighbours above and below take the reduced first code
                            // into blockMap, and neighbours left and right take the second into
                            // cellB.
                            if ((nx != py || neighbor != px) && ((nx == py || neighbor == px) && nx >= 0 && nx <= mapWidth && neighbor >= 0 && neighbor <= mapHeight)) {
                                if ((toUnsigned(blockMap[nx][neighbor]) > 0 && toUnsigned(blockMap[nx][neighbor]) < brightnessThreshold) || (toUnsigned(cellB[nx][neighbor]) > 0 && toUnsigned(cellB[nx][neighbor]) < brightnessThreshold)) {
                                    if (nx == py) {
                                        blockMap[nx][neighbor] = (byte) tt1;
                                    } else {
                                        cellB[nx][neighbor] = (byte) tt2;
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
        if (!loaded && Resources.level != loadedLevel) {
            cellImages = null;
            cellFrames = null;
            pathCache = null;
            try {
                Thread.sleep(33L);

            } catch (Exception ignored) {
            }
        }
        cheatArmed = false;
        firstFrame = true;
        frameReady = true;
        drawPending = false;
        commandUsed = true;
        inGame = false;
        introDone = false;
        gameOver = false;
        altTheme = false;
        animating = false;
        drawDone = false;
        finished = false;
        cursorX = 0;
        cursorY = 0;
        nextEventTime = 0L;
        backBuffer = null;
        currentState = 0;
        // All score slots are cleared, then slot 0 (currentState) starts at {1, 50}.
        for (slot = 0; slot < scoreTable.length; slot++) {
            scoreTable[slot][0] = 0;
            scoreTable[slot][1] = 0;
        }
        scoreTable[currentState][0] = 1;
        scoreTable[currentState][1] = 50;
        updateMode();

        // firstFrame was just set, so one repaint always happens before the loading steps.
        if (firstFrame) {
            initialized = true;
            repaint();
            serviceRepaints();
        }

        initSinTables();
        loadShapes();
        if (!inDialog || loaded) {
            loadOverlays();
        }

        layout();
        loadSpriteInfo();
        loadPieceTable();
        loadRules();
        altScore = halfTile;
        loadNeighbors();
        // These grids are cleared before loadLevel because it allocates several of them only when
        // the header asks and then tests them for null. A grid left from the previous level would
        // otherwise be reused. levelTiles is kept, since it does not depend on the level.
        blockMap = null;
        cellB = null;
        decorTiles = null;
        extraB = null;
        extraC = null;
        elevation = null;
        kindA = null;
        highTiles = null;
        decalMap = null;
        unitStats = null;
        shadeMapOverride = null;
        loadLevel();
        loadSkyImage();
        resetPosition();
        // cellImages and cellFrames are null only after a level change cleared them above, so the
        // recomputation runs once per new level.
        if (cellImages == null) {
            computeVisibility();
        }
        loadCellImages();
        if (cellFrames == null) {
            computeSpriteNeeded();
        }

        loadPieceImages3();
        computeGroups();
        updateMode();
        // This runs after loadLevel so unit heights match the new extraC grid.
        updateTileAttributes();
        if (itemCount <= 0) {
            fadeAlpha = 0;
            itemCount = screenWidth;
        }
        // This waits until fadeAlpha reaches itemCount. itemCount falls back to the screen width
        // when unset.
        while (fadeAlpha < itemCount) {
            throttleRepaint();
        }

        if (backImage == null) {
            // On failure backImage stays null and loading is tried again on the next call.
            try {
                backImage = Image.createImage("/ar.png");

            } catch (Exception ignored) {
            }
        }

        deadline2 = System.currentTimeMillis() + 999L;
        loadedLevel = Resources.level;
        frameReady = true;
        drawDone = true;
    }

    /**
     * Moves lastMenuKey back and forth between 0 and 6 while the tracked unit moves,
     * faster the further it moved since the last call.
     */
    private static final void updateScrollSpeed() {
        int dist = Math.abs(cursorRow - unitStats[1][playerIndex]);
        int distY;
        int step;
        if (dist < (distY = Math.abs(lastTargetY - unitStats[2][playerIndex]))) {
            dist = distY;
        }
        // The step grows with movement and shakeSpeed. With shakeSpeed 4, a distance of 10 gives
        // 1, and 40 gives 7, clamped to 6.
        if ((step = Math.abs(shakeSpeed) * 3 * dist >> 6) < 1) {
            step = 1;
        }
        if (step > 6) {
            step = 6;
        }
        if (shakeSpeed < 0) {
            step = -step;
        }
        // Movements of 4 or less do not change lastMenuKey. Reaching 0 or 6 flips the sign of
        // shakeSpeed so the value bounces.
        if (dist > 4) {
            lastMenuKey += step;
            if (lastMenuKey < 0) {
                lastMenuKey = 0;
                shakeSpeed = Math.abs(shakeSpeed);
            }
            if (lastMenuKey > 6) {
                lastMenuKey = 6;
                shakeSpeed = -Math.abs(shakeSpeed);
            }
        }
        // The position is stored so the next call measures movement since this one.
        cursorRow = unitStats[1][playerIndex];
        lastTargetY = unitStats[2][playerIndex];
    }

    /**
     * Clears the per-level screen state and attaches the engine to this canvas.
     */
    private final void restoreScreen() {
        backBuffer = null;
        finished = false;
        menuScrollY = 0;
        if (!loaded) {
            cachedImages = null;
        }
        if (commandUsed) {
            resetState();
        }
        // Unless fastPath is set, returning to the menu restarts from level 0.
        if (!GameEngine.fastPath && returnToMenu) {
            endgameMode = false;
            Resources.level = 0;
        }

        // The engine is created once, and later calls reattach it to this canvas.
        if (controller == null) {
            controller = new GameEngine(this);
        } else {
            GameEngine.attach(this);
        }
        inDialog = true;
    }

    private static final void wobbleAngle(int unit) {
        // Units with a larger kind wobble less. The step is never below 1, so the % is safe. For
        // example, kind 3 gives step 5 and a change of -4 to 4, applied 75% of the time.
        int step = 8 - Math.abs(unitStats[0][unit]);
        if (step < 1) {
            step = 1;
        }
        if (tr.shared.nextPercent() < 75) {
            unitStats[9][unit] += tr.shared.random.nextInt() % step;
        }
        if (unitStats[9][unit] < 0) {
            unitStats[9][unit] = unitStats[9][unit] + 360;
        }
        if (unitStats[9][unit] >= 360) {
            unitStats[9][unit] = unitStats[9][unit] - 360;
        }
        return;
    }

    private static final boolean moveWithCollision(int unit, int distance, int angle) {
        // Units with kind 0 or less do not move. Kinds of 32 or more skip the collision walk and
        // use moveUnit.
        if (unitStats[0][unit] <= 0) {
            return false;
        }
        if (unitStats[0][unit] >= 32) {
            return moveUnit(unit, distance, angle);
        }
        // The unit's marks are cleared before the collision checks and set again by
        // markBlockedTiles once the new position is stored.
        clearMonsterMarks(unit);
        clearPathMarks(unit);
        int heading = angle;
        boolean result = true;
        if (heading < 0) {
            heading += 360;
        }
        if (heading >= 360) {
            heading -= 360;
        }
        int radius = 30;
        int kind = unitStats[0][unit];
        if (kind < 0) {
            kind = -kind;
        }
        int halfSize;
        // The probe radius is 30, or half the unit's animData size when that is larger. kind is
        // first turned into a zero-based index.
        if (--kind >= 0 && kind < animData.length && animData[kind][1] > 0 && (halfSize = animData[kind][1] >> 1) > 30) {
            radius = halfSize;
        }
        int probeX = radius;
        int probeY = radius;
        int stepSize = 2;
        if (distance < 1) {
            stepSize = -2;
        }
        int baseX = unitStats[1][unit];
        int baseY = unitStats[2][unit];
        int height = unitStats[8][unit];
        // sinTable has 8 entries per degree and is scaled by 2^15. x uses the entry 90 degrees
        // ahead and y is subtracted, so with heading 0 a distance of 64 moves +64 in x.
        int posY = baseY - (distance * sinTable[heading << 3] >> 15);
        int sideAngle = heading + 90;
        if (sideAngle >= 360) {
            sideAngle -= 360;
        }
        int posX = baseX + (distance * sinTable[sideAngle << 3] >> 15);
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
            posX = baseX + (offset * sinTable[sideAngle << 3] >> 15);
            posY = baseY - (offset * sinTable[heading << 3] >> 15);
            if (limitX >= 0) {
                posX = limitX;
            }
            if (limitY >= 0) {
                posY = limitY;
            }
            if (extraC != null) {
                height = extraC[posX >> 6][posY >> 6];
            }
            if (!canMoveTo(unit, posX + probeX >> 6, posY >> 6, height)) {
                limitX = baseX;
                if (dx == 0) {
                    limitY = baseY;
                }
                firstCheckFailed = true;
            }
            // On a straight move along one axis, both sides are probed, and a block on either side
            // pins the unit completely.
            if (dx == 0 && !canMoveTo(unit, posX - probeX >> 6, posY >> 6, height)) {
                limitX = baseX;
                limitY = baseY;
            }
            if (!canMoveTo(unit, posX >> 6, posY + probeY >> 6, height)) {
                limitY = baseY;
                if (dy == 0) {
                    limitX = baseX;
                }
                secondCheckFailed = true;
            }
            if (dy == 0 && !canMoveTo(unit, posX >> 6, posY - probeY >> 6, height)) {
                limitY = baseY;
                limitX = baseX;
            }
            // The diagonal corner is probed only when neither axis is already blocked.
            if (dx != 0 && dy != 0 && !firstCheckFailed && !secondCheckFailed
                    && !canMoveTo(unit, posX + probeX >> 6, posY + probeY >> 6, height)) {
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
            if ((testX != posX || testY != posY) && !canMoveTo(unit, testX >> 6, testY >> 6, height)) {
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
        unitStats[1][unit] = posX;
        unitStats[2][unit] = posY;
        clampActorToTile(unit);
        if (unit == 0 && decalMap != null) {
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
                decalMap[oldCellX][oldCellY] = (byte) (code + 1);
            }
        }

        markBlockedTiles(unit);
        // Returns true only when no axis was pinned and no radius clamp moved the unit.
        return result;
    }
}
