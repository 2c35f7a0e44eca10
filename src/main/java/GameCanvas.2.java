import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int menuCount;
    int screenWidth = getWidth();
    static int[] cosTable;
    static String[][] messages;
    Image backImage;
    Image[] tileImages;
    static boolean loaded = false;
    static short[][] scaleRows;
    boolean layoutDirty;
    boolean running;
    boolean paused;
    static int[] textureSteps;
    long frameStartDelay;
    static short[][] spriteInfo;
    static short[][] enemyTypes;
    boolean blinkOn;
    int blinkTick;
    long lastBlinkTime;
    static short[][] itemTable2;
    static byte episodeChoice;
    static byte maxItem;
    static int brightnessThreshold;
    Font font;
    static boolean bonusActive;
    static int[][] zoneTable;
    static int colCount;
    static int baseColumn;
    static int distanceShift;
    Image buttonImage;
    static boolean advanced;
    static int stepSpan;
    static int eyeHeight;
    static int pieceCount;
    static int cellCount;
    int fadeAlpha;
    int itemCount;
    int barHeight;
    static short[] distanceTable;
    static short[] shiftedDistanceTable;
    static int enemyCount;
    static int playerIndex;
    static boolean hasExtra;
    static byte[][] decorTiles;
    static byte[][] blockMap;
    static byte[][] cellB;
    static byte[][] extraB;
    static int[][] linkedCells;
    static byte[][] extraC;
    static int[][] unitStats;
    static byte[][] elevation;
    static byte[][] kindA;
    static byte[][] highTiles;
    static short[][] animData;
    static short[][] columnTable;
    private static Image[] cachedImages;
    static int defaultTile;
    static int baseIndex;
    static int viewWidth;
    static int lastViewWidth;
    static int viewHeight;
    static int[] frameBuffer;
    static int[] sinTable;
    static boolean quietMode;
    static byte difficulty;
    static boolean quiet = true;
    static boolean[] tileUsed;
    boolean initialized;
    static int[][] cellImages;
    static int[] columnDepth;
    static int rowStep;
    static boolean[] spriteNeeded;
    static int[][] cellFrames;
    static boolean autoSave;
    int barWidth;
    int barFill;
    int arrowY;
    static int mapWidth;
    int barX;
    static int mapHeight;

    /**
     * Runs once. If the "ci" entry is missing or empty, enemyTypes stays null and the next call
     * tries again.
     */
    private static final void loadEnemyTypes() {
        if (enemyTypes != null) {
            return;
        }
        byte[] data;
        if ((data = Resources.pack.readBytes("ci", -1)) != null && data.length > 0) {
            // Seven bytes per row, and trailing bytes short of a full row are ignored.
            enemyTypes = new short[data.length / 7][7];
            int pos = 0;
            for (int row = 0; row < enemyTypes.length; row++) {
                for (int col = 0; col < 7; col++) {
                    enemyTypes[row][col] = (short) data[pos];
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
     * Transform 2 mirrors horizontally and 1 vertically, and any other value leaves the pixels as
     * they are.
     */
    private static int[] makeTranslateSprite(Image image, int x, int y, int width, int height, int transform) {
        int w = width;
        int h = height;
        Image onBlack = Image.createImage(w, h);
        Image onWhite = Image.createImage(w, h);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, w, h);
        // Anchor 20 is TOP|LEFT, and drawing at (-x, -y) brings the source region at (x, y) to the
        // origin.
        blackGraphics.drawImage(image, -x, -y, 20);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, w, h);
        whiteGraphics.drawImage(image, -x, -y, 20);
        int[] pixels = new int[w * h];
        onBlack.getRGB(pixels, 0, w, 0, 0, w, h);
        int[] whitePixels = new int[w * h];
        onWhite.getRGB(whitePixels, 0, w, 0, 0, w, h);
        // a pixel that stays dark on black and bright on white is see-through
        for (int i = 0; i < pixels.length; i++) {
            // The thresholds 0x202020 and 0xDFDFDF are compared against the packed RGB value
            // rather than per channel, so the red byte dominates the test.
            if ((pixels[i] & 0xffffff) <= 2105376 && (whitePixels[i] & 0xffffff) >= 14671839) {
                pixels[i] = 0;
            } else {
                // Kept pixels are forced fully opaque, and removed ones become fully transparent
                // zero.
                pixels[i] |= 0xff000000;
            }
        }
        int[] source = pixels;
        if (transform == 2) {
            // mirror horizontally
            int[] result = new int[source.length];
            int targetRow = 0;
            for (int row = 0; row < height; row++) {
                int targetCol = width - 1;
                for (int col = 0; col < width; col++) {
                    result[targetRow * width + targetCol] = source[row * width + col];
                    targetCol--;
                }
                targetRow++;
            }
            return result;
        }
        if (transform == 1) {
            // mirror vertically
            int[] result = new int[source.length];
            int targetRow = height - 1;
            for (int row = 0; row < height; row++) {
                int targetCol = 0;
                for (int col = 0; col < width; col++) {
                    result[targetRow * width + targetCol] = source[row * width + col];
                    targetCol++;
                }
                targetRow--;
            }
            return result;
        }
        return source;
    }

    private static final void setupViewTables() {
        // Both view sides are rounded down to even, e.g. 177 becomes 176, so halving stays exact.
        viewHeight = viewHeight >> 1 << 1;
        viewWidth = viewWidth >> 1 << 1;
        // The tables depend only on width, so a height-only change rebuilds neither them nor
        // frameBuffer.
        if (viewWidth == lastViewWidth) {
            return;
        }
        // Centres the view, since subtraction binds tighter than the shift.
        AppMidlet.Random2.viewLeft = AppMidlet.Random2.canvasWidth - viewWidth >> 1;
        lastViewWidth = viewWidth;
        int halfWidth = viewWidth >> 1;
        rowStep = 3;
        // This is roughly 480 / viewHeight rounded. Height 160 gives 558 / 160 = 3, height 240
        // gives 598 / 240 = 2, and the result is never below 1.
        rowStep = (480 + viewHeight / 2 - 2) / viewHeight;
        if (rowStep < 1) {
            rowStep = 1;
        }
        stepSpan = rowStep * 3;
        // With rowStep 3 this is 64 * 150 = 9600.
        int scaleBase = 64 * (450 / rowStep);
        int tableSize;
        distanceTable = new short[tableSize = 64 * zoneTable.length];
        shiftedDistanceTable = new short[tableSize];
        int span;
        if ((span = viewWidth) < viewHeight) {
            span = viewHeight;
        }
        int limit;
        if ((limit = span * 2) < 256) {
            limit = 256;
        }
        // This is twice the larger view side with a floor of 256, plus 2. A span of 176 gives 354.
        limit += 2;
        int maxDistance = 32767;
        if (32767 > limit) {
            maxDistance = limit;
        }
        for (int i = 1; i < distanceTable.length; i++) {
            int value;
            // Entry i is scaleBase / i rounded to nearest and capped at maxDistance, e.g. 9600 /
            // 100 = 96.
            if ((value = (scaleBase + (i >> 1)) / i) > maxDistance) {
                value = maxDistance;
            }
            distanceTable[i] = (short) value;
            int shifted;
            if ((shifted = ((scaleBase << distanceShift) + (i >> 1)) / i) > 32767) {
                shifted = 32767;
            }
            shiftedDistanceTable[i] = (short) shifted;
        }
        // Index 0 would divide by zero, so it holds the largest short. shiftedDistanceTable[0]
        // stays 0.
        distanceTable[0] = 32767;
        scaleRows = new short[limit + 1][];
        for (int row = 0; row < scaleRows.length; row++) {
            scaleRows[row] = new short[row + 3];
            for (int col = 0; col < scaleRows[row].length; col++) {
                if (row != 0 && col < scaleRows[row].length) {
                    // Division happens before the second multiply, so row 7, column 1 gives 20 / 7
                    // * 20 = 40. Row 0 stays all zero.
                    scaleRows[row][col] = (short) (col * 20 / row * 20);
                }
            }
        }
        columnDepth = new int[span + 32];
        int right = halfWidth;
        int left = halfWidth;
        for (int i = 0; i < viewWidth; i++) {
            // This value marks columns that no distance entry reaches.
            columnDepth[i] = 1073741823;
        }
        for (int i = distanceTable.length - 1; i >= 0; i--) {
            int edge = halfWidth + distanceTable[i];
            while (right <= edge) {
                if (right < columnDepth.length) {
                    columnDepth[right] = i;
                }
                if (left >= 0) {
                    columnDepth[left] = i;
                }
                edge = right - colCount * distanceTable[i];
                right++;
                left--;
            }
        }
        textureSteps = new int[64];
        for (int i = 0; i < textureSteps.length; i++) {
            // Maps 0..63 onto 0..19, e.g. 63 * 20 >> 6 = 19.
            textureSteps[i] = i * 20 >> 6;
        }
        try {
            // The old buffer is dropped before the pause and the new allocation. If the sleep is
            // interrupted, frameBuffer stays null.
            frameBuffer = null;
            Thread.sleep(33L);
            frameBuffer = new int[viewHeight * viewWidth];
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final void loadTiles() {
        if (spriteInfo != null) {
            return;
        }
        byte[] data;
        // Ten bytes per cell, stored field-major as spriteInfo[field][cell] with two spare cells.
        // Fields 0 to 3 and 7 are unsigned and the rest are signed.
        cellCount = (data = Resources.pack.readBytes("cc3", -1)).length / 10;
        int count = cellCount;
        spriteInfo = new short[10][count + 2];
        int pos = 0;
        for (int cell = 0; cell < count; cell++) {
            for (int col = 0; col < 10; col++) {
                spriteInfo[col][cell] = (short) data[pos];
                pos++;
            }
            if (spriteInfo[0][cell] < 0) {
                spriteInfo[0][cell] += 256;
            }
            if (spriteInfo[1][cell] < 0) {
                spriteInfo[1][cell] += 256;
            }
            if (spriteInfo[2][cell] < 0) {
                spriteInfo[2][cell] += 256;
            }
            if (spriteInfo[3][cell] < 0) {
                spriteInfo[3][cell] += 256;
            }
            if (spriteInfo[7][cell] < 0) {
                spriteInfo[7][cell] += 256;
            }
        }
    }

    private static final void loadUnitTypes() {
        if (itemTable2 != null) {
            return;
        }
        byte[] data;
        int count;
        itemTable2 = new short[count = (data = Resources.pack.readBytes("cu3", -1)).length / 10][10];
        pieceCount = itemTable2.length;
        int pos = 0;
        int counter = 0;
        for (int row = 0; row < count; row++) {
            int nonEmpty = 0;
            for (int col = 0; col < 10; col++) {
                itemTable2[row][col] = (short) data[pos];
                if (data[pos] != 0) {
                    nonEmpty = 1;
                }
                pos++;
            }
            for (int col = 0; col < 6; col++) {
                if (itemTable2[row][col] < 0) {
                    itemTable2[row][col] += 256;
                }
            }
            if (itemTable2[row][8] < 0) {
                itemTable2[row][8] += 256;
            }
            // An all-zero record becomes a null row, so every reader of itemTable2 must
            // null-check. pieceCount still counts that row.
            if (nonEmpty == 0) {
                itemTable2[row] = null;
            }
        }
    }

    private static final void setupGenerators() {
        if (columnTable != null) {
            return;
        }
        byte[] data = Resources.pack.readBytes("cw3", -1);
        // Records are baseColumn + 2 bytes wide while output rows have colCount + 2 entries, so
        // the copies below stay in bounds only while baseColumn <= colCount <= baseColumn + 2.
        int columns = baseColumn + 2;
        int rows = data.length / columns;
        short[][] raw = new short[columns][rows + 2];
        int pos = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                raw[col][row] = (short) data[pos];
                pos++;
            }
        }
        columnTable = new short[256][colCount + 2];
        for (int row = 0; row < columnTable.length; row++) {
            // Rows past the end of the data keep all zeros, and at most 256 records are used.
            if (row >= rows) {
                return;
            }
            for (int col = colCount; col < columns; col++) {
                columnTable[row][col] = raw[col][row];
            }
            // the first colCount entries are stored in reverse order
            for (int col = 0; col < colCount; col++) {
                columnTable[row][colCount - 1 - col] = raw[col][row];
            }
            if (columnTable[row][colCount + 1] < 0) {
                columnTable[row][colCount + 1] += 256;
            }
        }
    }

    private static final void loadObjectImages() {
        loadEnemyTypes();
        if (cachedImages != null) {
            return;
        }
        cachedImages = new Image[4];
        for (int i = 0; i < cachedImages.length; i++) {
            try {
                // A sheet that fails to load leaves its slot null without notice.
                Image image = Resources.loadImage(new StringBuffer().append("/o").append(i).append(".png").toString());
                if (i == 0) {
                    cachedImages[i] = image;
                } else {
                    // Sheets after the first are flattened onto opaque black, losing their
                    // transparency.
                    cachedImages[i] = Image.createImage(image.getWidth(), image.getHeight());
                    Graphics graphics;
                    (graphics = cachedImages[i].getGraphics()).setColor(0);
                    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                    graphics.drawImage(image, 0, 0, 20);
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
        // With a button image, the bar is re-centred to the same barX: a button 40 wide on a 240
        // screen gives barX 30 and barWidth 180. Without one, the earlier barWidth is kept.
        barX = (screenWidth - barWidth) / 2;
        arrowY = -10;
        barFill = 0;
        fadeAlpha = 0;
        fadeAlpha = 0;
        // One progress step per HUD cell and per object piece still to be built; sections already
        // built add none.
        int total = 0;
        if (cellImages == null) {
            total = 0 + cellCount;
        }
        if (cellFrames == null) {
            total += pieceCount;
        }
        itemCount = total;
        initialized = true;
    }

    private static final void clearGroups() {
        for (int i = 0; i < linkedCells.length; i++) {
            linkedCells[i] = null;
        }
        // Bounds are inclusive, so the map arrays need mapWidth + 1 columns and mapHeight + 1
        // rows.
        for (int y = 0; y <= mapHeight; y++) {
            for (int x = 0; x <= mapWidth; x++) {
                int block;
                if ((block = blockMap[x][y]) < 0) {
                    block += 256;
                }
                int cell;
                if ((cell = cellB[x][y]) < 0) {
                    cell += 256;
                }
                if ((block >= brightnessThreshold || cell >= brightnessThreshold) && findPathNode(x, y)[0] < 0) {
                    int slot = -1;
                    for (int i = 0; i < linkedCells.length; i++) {
                        if (linkedCells[i] == null) {
                            slot = i;
                            break;
                        }
                    }
                    // When every slot is taken, the cell is skipped silently.
                    if (slot >= 0) {
                        linkedCells[slot] = new int[8];
                        int neighbourX = -1;
                        int neighbourY = -1;
                        // look for a matching cell among the four direct neighbours
                        for (int ny = y - 1; ny <= y + 1; ny++) {
                            for (int nx = x - 1; nx <= x + 1; nx++) {
                                // The scan order is up, left, right, down, and the first match
                                // wins.
                                if ((nx != x || ny != y) && (nx == x || ny == y) && nx >= 0 && nx <= mapWidth && ny >= 0
                                        && ny <= mapHeight) {
                                    int nBlock;
                                    if ((nBlock = blockMap[nx][ny]) < 0) {
                                        nBlock += 256;
                                    }
                                    int nCell;
                                    if ((nCell = cellB[nx][ny]) < 0) {
                                        nCell += 256;
                                    }
                                    if ((nBlock >= brightnessThreshold || nCell >= brightnessThreshold)
                                            && findPathNode(nx, ny)[0] < 0) {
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
                        // Entries 1 to 4 hold the cell and its neighbour, with -1 when none
                        // matched. Entries 0 and 5 to 7 stay zero.
                        linkedCells[slot][1] = x;
                        linkedCells[slot][2] = y;
                        linkedCells[slot][3] = neighbourX;
                        linkedCells[slot][4] = neighbourY;
                    }
                }
            }
        }
    }

    private static final void loadObjectRules() {
        if (animData != null) {
            return;
        }
        byte[] data;
        if ((data = Resources.pack.readBytes("mua", -1)) != null && data.length > 0) {
            int count;
            animData = new short[count = data.length / 28][28];
            int pos = 0;
            for (int row = 0; row < count; row++) {
                for (int col = 0; col < 28; col++) {
                    animData[row][col] = (short) data[pos];
                    pos++;
                }
                if (animData[row][0] < 0) {
                    animData[row][0] += 256;
                }
                if (animData[row][26] < 0) {
                    animData[row][26] += 256;
                }
            }
            // Without itemTable2 the fallback is skipped, so loadUnitTypes must run first for it
            // to apply.
            if (itemTable2 == null) {
                return;
            }
            // entries whose sprite sheet is missing borrow the first available one
            int available = -1;
            // Row 8 is never a donor and never replaced. Column 0 indexes itemTable2, so it must
            // be below its length.
            for (int row = 0; row < count; row++) {
                if (animData[row][0] > 0 && itemTable2[animData[row][0]] != null
                        && Resources.pack.sizeOf(new StringBuffer().append("u").append(itemTable2[animData[row][0]][9]).toString()) > 0 && row != 8) {
                    available = row;
                    break;
                }
            }
            if (available >= 0) {
                for (int row = 0; row < count; row++) {
                    if (animData[row][0] > 0 && itemTable2[animData[row][0]] != null
                            && Resources.pack.sizeOf(new StringBuffer().append("u").append(itemTable2[animData[row][0]][9]).toString()) <= 0 && row != 8) {
                        // Only column 0 and columns 7 to 24 come from the donor.
                        animData[row][0] = animData[available][0];
                        for (int col = 7; col < 25; col++) {
                            animData[row][col] = animData[available][col];
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    private static final void setupHudCells() {
        loadTiles();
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
            // If the PNG is missing or the pause is interrupted, the JPEG of the same sheet is
            // tried. A sheet with neither leaves its cells null.
            if (image == null) {
                try {
                    image = Resources.loadImage(new StringBuffer().append("/l").append(sheet).append(".jpg").toString());
                } catch (Exception e) {}
            }
            for (int cell = 0; cell < cellCount; cell++) {
                if (spriteInfo[2][cell] != 0 && spriteInfo[3][cell] != 0 && (tileUsed == null || tileUsed[cell])) {
                    if (image != null && spriteInfo[9][cell] == sheet) {
                        int shared = -1;
                        if (quiet) {
                            // reuse pixels of an earlier cell cut from the same place
                            for (int other = 0; other < cell; other++) {
                                if (spriteInfo[0][other] == spriteInfo[0][cell] && spriteInfo[1][other] == spriteInfo[1][cell]
                                        && spriteInfo[9][other] == spriteInfo[9][cell] && cellImages[other] != null) {
                                    shared = other;
                                    break;
                                }
                            }
                        }
                        if (shared >= 0) {
                            // Shared cells point at the same pixel array, so a later change to one
                            // changes all of them. The tint below runs only on the first cut.
                            cellImages[cell] = cellImages[shared];
                        } else {
                            int size = 0;
                            // loadTiles made fields 2 and 3 non-negative and the test above
                            // excludes zero, so every cut here is 20 by 20 whatever the stored
                            // size.
                            if (spriteInfo[2][cell] > 0 && spriteInfo[3][cell] > 0) {
                                size = 20;
                            }
                            cellImages[cell] = makeTranslateSprite(image, spriteInfo[0][cell], spriteInfo[1][cell], size, size, 0);
                            tintColors(cell, spriteInfo[5][cell], spriteInfo[6][cell], spriteInfo[7][cell]);
                        }
                    }
                } else {
                    cellImages[cell] = null;
                }
                // Progress advances once per cell on this sheet whether or not its pixels were
                // built.
                if (spriteInfo[9][cell] == sheet) {
                    AppMidlet.Random2.advanceProgress();
                }
            }
        }
    }

    private static final void buildOrthoTables() {
        if (quietMode) {
            return;
        }
        // The flag is set before loading, so the tables are built at most once even if this call
        // throws partway.
        quietMode = true;
        byte[] data = Resources.pack.readBytes("sin", -1);
        int[] quarter = new int[721];
        int pos = 0;
        for (int i = 0; i < 720; i++) {
            // Each entry is a big-endian unsigned 16-bit value, so the "sin" entry must hold at
            // least 1440 bytes.
            quarter[i] = 256 * toUnsigned(data[pos]) + toUnsigned(data[pos + 1]);
            pos += 2;
        }
        // The peak at index 720 is not read from the data and is set here.
        quarter[720] = 65536;
        int low = 0;
        int high = 0;
        for (int i = 0; i < quarter.length; i++) {
            // Values are halved with rounding away from zero, so 65536 becomes 32768 and 3 becomes
            // 2. The table therefore spans -32768 to 32768.
            if (quarter[i] >= 0) {
                quarter[i]++;
            } else {
                quarter[i]--;
            }
            quarter[i] >>= 1;
        }
        sinTable = new int[2880];
        cosTable = new int[2880];
        // build the full period from the stored quarter wave
        int src = 0;
        for (int i = 0; i < 720; i++) {
            sinTable[i] = quarter[src];
            src++;
        }
        int maxValue = Integer.MAX_VALUE;
        for (int i = 720; i < 1440; i++) {
            sinTable[i] = quarter[src];
            src--;
        }
        for (int i = 1440; i < 2160; i++) {
            sinTable[i] = -quarter[src];
            src++;
        }
        for (int i = 2160; i < 2880; i++) {
            sinTable[i] = -quarter[src];
            src--;
        }
        for (int i = 0; i < sinTable.length; i++) {
            long value;
            if (sinTable[i] == 0) {
                // A zero sine has no reciprocal, so it gets the fixed value 524288 instead.
                value = 524288L;
            } else {
                // Despite its name, cosTable holds the rounded reciprocal 2^31 / sinTable[i]. A
                // sine of 32768 gives 65536, and a sine of 1 gives 2147483648, which is clamped to
                // Integer.MAX_VALUE.
                value = (2147483648L + (Math.abs(sinTable[i]) >> 1)) / sinTable[i];
            }
            if (value > maxValue) {
                value = maxValue;
            }
            if (value < -maxValue) {
                value = -maxValue;
            }
            cosTable[i] = (int) value;
        }
    }

    private static final void computeVisibilityFlags() {
        tileUsed = null;
        // A null tileUsed makes setupHudCells build every cell. Flags are computed only when
        // nothing is loaded yet and both column and map data exist.
        if (!loaded && columnTable != null && blockMap != null) {
            tileUsed = new boolean[cellCount];
            for (int y = 0; y <= mapHeight; y++) {
                for (int x = 0; x <= mapWidth; x++) {
                    for (int layer = 0; layer < 2; layer++) {
                        int value;
                        if (layer == 0) {
                            value = toUnsigned(blockMap[x][y]);
                        } else {
                            value = toUnsigned(cellB[x][y]);
                        }
                        // Values at or above the threshold map to the same columnTable row as the
                        // value minus the threshold.
                        if (value >= brightnessThreshold) {
                            value -= brightnessThreshold;
                        }
                        if (value != 0) {
                            for (int i = 0; i < colCount; i++) {
                                tileUsed[columnTable[value][i]] = true;
                            }
                        }
                    }
                    if (decorTiles != null) {
                        tileUsed[toUnsigned(decorTiles[x][y])] = true;
                        // Each used cell also marks the cell linked in spriteInfo field 8.
                        tileUsed[spriteInfo[8][toUnsigned(decorTiles[x][y])]] = true;
                    }
                    if (extraB != null) {
                        tileUsed[toUnsigned(extraB[x][y])] = true;
                        tileUsed[spriteInfo[8][toUnsigned(extraB[x][y])]] = true;
                    }
                    // Values of 64 and above name a columnTable row offset by 64. kindA is read
                    // without a null check.
                    if (toUnsigned(kindA[x][y]) >= 64) {
                        for (int i = 0; i < colCount; i++) {
                            tileUsed[columnTable[toUnsigned(kindA[x][y]) - 64][i]] = true;
                            tileUsed[spriteInfo[8][columnTable[toUnsigned(kindA[x][y]) - 64][i]]] = true;
                        }
                    }
                    if (highTiles != null && toUnsigned(highTiles[x][y]) >= 64) {
                        for (int i = 0; i < colCount; i++) {
                            tileUsed[columnTable[toUnsigned(highTiles[x][y]) - 64][i]] = true;
                            tileUsed[spriteInfo[8][columnTable[toUnsigned(highTiles[x][y]) - 64][i]]] = true;
                        }
                    }
                }
            }
            tileUsed[defaultTile] = true;
            tileUsed[spriteInfo[8][defaultTile]] = true;
            tileUsed[baseIndex] = true;
            tileUsed[spriteInfo[8][baseIndex]] = true;
            return;
        }
    }

    private static final void loadObjectSprites() {
        loadUnitTypes();
        pieceCount = itemTable2.length;
        if (cellFrames != null) {
            return;
        }
        Object placeholder = null;
        cellFrames = new int[pieceCount][];
        for (int sheet = 0; sheet < eyeHeight; sheet++) {
            Image image = null;
            // A null spriteNeeded loads every sheet, and a skipped sheet leaves its pieces null.
            if (spriteNeeded == null || spriteNeeded[sheet]) {
                try {
                    Thread.sleep(33L);
                    image = Resources.loadImage(new StringBuffer().append("/u").append(sheet).append(".png").toString());
                } catch (Exception e) {}
            }
            for (int piece = 0; piece < pieceCount; piece++) {
                try {
                    if (itemTable2[piece] != null && itemTable2[piece][2] != 0 && itemTable2[piece][3] != 0) {
                        if (image != null && itemTable2[piece][9] == sheet) {
                            int transform = 0;
                            // Bit 0 asks for a horizontal mirror and bit 7 for a vertical one.
                            // When both are set, the vertical mirror wins.
                            if ((itemTable2[piece][8] & 1) != 0) {
                                transform = 2;
                            }
                            if ((itemTable2[piece][8] & 0x80) != 0) {
                                transform = 1;
                            }
                            cellFrames[piece] = makeTranslateSprite(image, itemTable2[piece][0], itemTable2[piece][1],
                                    itemTable2[piece][2], itemTable2[piece][3], transform);
                        }
                    } else {
                        cellFrames[piece] = null;
                    }
                } catch (Exception e) {
                    cellFrames[piece] = null;
                }
                // Progress moves once per non-null piece on this sheet, even if its frame failed.
                if (itemTable2[piece] != null && itemTable2[piece][9] == sheet) {
                    AppMidlet.Random2.advanceProgress();
                }
            }
        }
    }

    private static final void markNeededSprites() {
        spriteNeeded = null;
        if (!loaded && itemTable2 != null && unitStats != null) {
            spriteNeeded = new boolean[eyeHeight];
            // Sheets 8 and up are always loaded. Lower ones load only when a non-player unit among
            // the first 30 uses them.
            for (int i = 8; i < spriteNeeded.length; i++) {
                spriteNeeded[i] = true;
            }
            for (int i = 0; i < 30; i++) {
                try {
                    if (unitStats[0][i] != 0 && i != playerIndex) {
                        short sheet = itemTable2[unitStats[6][i]][9];
                        spriteNeeded[sheet] = true;
                    }
                } catch (Exception e) {}
            }
            return;
        }
    }

    private static final void applyDamage(int unit, int damage) {
        if (unit == playerIndex) {
            // The player takes half damage at difficulty 0, 5/4 at difficulty 2 and full damage
            // otherwise. Other units take 3/2 except at difficulty 2.
            if (difficulty == 0) {
                damage >>= 1;
            }
            if (difficulty == 2) {
                damage = 5 * damage >> 2;
            }
        } else if (difficulty != 2) {
            damage = 3 * damage >> 1;
        }
        // Every hit does at least 1, e.g. 1 halved to 0 becomes 1.
        if (damage < 1) {
            damage = 1;
        }
        // This comes after the floor, so an active bonus fully blocks the player's hit and
        // increments enemyCount instead.
        if (unit == playerIndex && bonusActive) {
            damage = 0;
            enemyCount++;
        }
        // Tested after scaling, so the difficulty decides which hits reach 8.
        if (unit == playerIndex && damage >= 8) {
            playEffect();
        }
        unitStats[12][unit] -= damage;
    }

    private static final void updateMode() {
        // Wraps episodeChoice around 0..maxItem in both directions.
        if (episodeChoice < 0) {
            episodeChoice = maxItem;
        }
        if (episodeChoice > maxItem) {
            episodeChoice = 0;
        }
        autoSave = baseIndex == 0;
        hasExtra = episodeChoice >= 2 && extraC != null && elevation != null;
        advanced = episodeChoice >= 2;
    }
}
