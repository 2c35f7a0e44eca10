import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    int screenHeight;
    int centerY;
    int fireKey;
    int screenWidth = getWidth();
    int centerX;
    static int[] valueTable;
    static long distanceBias;
    static int tickCount;
    static String[][] messages;
    Image backBuffer;
    static short[][] tileData;
    boolean started;
    boolean running;
    int menuCount;
    long frameTime;
    int menuIndex;
    boolean finished;
    boolean ready;
    static short[][] itemTable;
    int cursorX;
    int cursorY;
    static byte[][] levelTiles;
    static byte episodeChoice;
    static byte maxItem;
    static int doorOffset;
    long lastUpdateTime;
    static int[] directionOffsets;
    Image backImage;
    boolean inGame;
    boolean introDone;
    boolean gameOver;
    boolean overlayShown;
    int bannerSize;
    int bannerY;
    static int[][] buildingData;
    static int animTimer;
    static int backgroundColor;
    boolean animating;
    boolean endgameMode;
    static boolean bonusActive;
    static boolean cheatEnabled;
    static boolean altRender;
    static int altScore;
    static int renderMode;
    static int lastSpeed;
    boolean keyHeld;
    boolean keyRepeat;
    static boolean firstRun;
    static boolean hasFullCanvas;
    static boolean debugInfo;
    static boolean advanced;
    static int fogLevel;
    int blinkFrame;
    int fadeStep;
    static long frameStartTime;
    boolean keyConsumed;
    boolean debugOverlay;
    static int hitLayer;
    static int enemyCount;
    boolean hitFlag;
    static int playerIndex;
    long lastActionTime;
    static boolean shadingEnabled;
    static byte[][] wallsX;
    static byte[][] wallsY;
    static int[][] doorTable;
    static byte[][] wallShades;
    static int[][] unitStats;
    static byte[][] occupantMap;
    static byte[][] itemMap;
    static int[][] scoreTable;
    static boolean inDialog;
    GameEngine controller;
    static short[][] unitTypes;
    static int currentState;
    static boolean hasSaveSlots;
    boolean drawPending;
    boolean drawDone;
    static boolean frameReady;
    static int viewHeight;
    static int viewWidth;
    boolean commandUsed;
    Thread gameThread;
    static long deadline;
    long introEndTime;
    static boolean cheatArmed;
    boolean altTheme;
    boolean confirmAction;
    static int mapWidth;
    int topOffset;
    static int mapHeight;

    // Resolves the wall texture and texture column at a ray hit, sliding door cells by their open offset.
    private static final int[] traceWall(boolean vertical, int hitX, int spanX, int spanY, int hitY, int cellX,
            int cellY, int dirY, int dirX, long distance, int[] result, int depth, int scaledDepth, int deltaX,
            int deltaY, int cosValue, int sinValue) {
        // Cells are 64 units wide, so cell << 6 is the cell's origin and offset is a texture
        // column 0..63. The result is {texture, offset, shade, depth, scaledDepth}; depth and
        // scaledDepth come back unchanged when no wall is drawn.
        byte shade = 0;
        int texture;
        int offset;
        if (!vertical) {
            texture = wallsX[cellX][cellY];
            offset = hitX - (cellX << 6);
            if (dirX > 0) {
                // Mirrors the column for rays in this direction; e.g. offset 10 becomes 53.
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
        // Wall codes are stored in bytes, so values above 127 read negative; adding 256 restores
        // 0..255.
        if (texture < 0) {
            texture += 256;
        }
        boolean isDoor = false;
        // Codes at or above doorOffset mark a door cell, and the remainder is its texture.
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
            // The door's orientation comes from whether the next cell along the hit axis has a
            // wallsX code of zero, so cellX + 1 or cellY + 1 must lie inside wallsX.
            boolean doorVertical = vertical ^ wallsX[cellX + nextX][cellY + nextY] == 0;
            // A cell missing from doorTable yields slide 0, so its column is not shifted.
            int[] door = findDoor(cellX, cellY);
            int slide = door[1];
            // The slide sign flips with the ray direction, and flips again when the preceding cell
            // is also a door.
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
                if (cellY < mapHeight && toUnsigned(wallsX[cellX][cellY + 1]) >= doorOffset) {
                    slide = -slide;
                }
            }
            int overshoot = slide;
            if (vertical == doorVertical) {
                // Shifts the column by the open amount; a column pushed below 0 means no door face
                // is hit.
                if ((offset -= slide) < 0) {
                    offset = 0;
                    texture = 0;
                    boolean turn = false;
                    if (!vertical) {
                        int magnitude = cosValue;
                        if (cosValue < 0) {
                            magnitude = -magnitude;
                        }
                        // Unless this component is exactly 32768 in magnitude, the hit moves to
                        // the perpendicular face.
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    } else {
                        int magnitude = sinValue;
                        if (sinValue < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    }
                    if (turn) {
                        vertical = !vertical;
                    }
                    // Overshoot becomes how far past the door edge the ray lands; e.g. slide 30
                    // with startOffset 10 gives 20, measured from column 63 of the other face.
                    overshoot = slide - startOffset;
                    startOffset = 63;
                }
                if (offset >= 64) {
                    // Same case on the far edge; offset 70 gives overshoot 7, and the other face
                    // is measured from column 0.
                    overshoot = offset - 64 + 1;
                    offset = 63;
                    boolean turn = false;
                    if (!vertical) {
                        int magnitude = cosValue;
                        if (cosValue < 0) {
                            magnitude = -magnitude;
                        }
                        if (magnitude != 32768) {
                            turn = true;
                        }
                    } else {
                        int magnitude = sinValue;
                        if (sinValue < 0) {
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
            // The face was swapped, so the texture comes from the other wall array and the column
            // is the overshoot projected along the ray.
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
                    // Dividing by 2^31 through the negated value truncates toward zero for both
                    // signs; e.g. a product of -1 gives 0, where -1 >> 31 would give -1.
                    if ((product = (travel = (long) overshoot * deltaX) * sinValue) > 0L) {
                        shift = (int) (0L + (product >> 31));
                    } else {
                        shift = (int) (0L - (-product >> 31));
                    }
                    // Travel is kept as a magnitude and added to the ray distance when depth is
                    // computed.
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
                    if ((product = (travel = (long) overshoot * deltaY) * cosValue) > 0L) {
                        shift = (int) (0L + (product >> 31));
                    } else {
                        shift = (int) (0L - (-product >> 31));
                    }
                    if (travel < 0L) {
                        travel = -travel;
                    }
                    if (overshoot < 0) {
                        shift = -shift;
                    }
                    offset = base - shift;
                }
                // A projected column outside 0..63 leaves nothing to draw.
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
        // Texture 0 means no wall here; only a drawn wall sets result[0] and recomputes depth.
        if (texture != 0) {
            if (shadingEnabled) {
                shade = wallShades[cellX][cellY];
            }
            result[0] = Integer.MAX_VALUE;
            // Depth is the summed distance >> 13 and scaledDepth rounds depth/8 to nearest; e.g.
            // depth 20 gives (20 + 4) >> 3 = 3.
            scaledDepth = (depth = (int) (distance + travel + distanceBias >> 13)) + 4 >> 3;
        }
        return new int[]{texture, offset, shade, depth, scaledDepth};
    }

    // Returns the door index at the given cell (or -1) with its open offset and speed.
    private static final int[] findDoor(int cellX, int cellY) {
        // doorTable is scanned in order and ends at the first null row. Each door owns two cells,
        // at columns 1-2 and 3-4, with its open amount at 5 and speed at 6. A miss gives {-1, 0,
        // 0}.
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
        // Positions are in map units, so >> 6 gives the player's cell.
        int playerCellX = unitStats[1][playerIndex] >> 6;
        int playerCellY = unitStats[2][playerIndex] >> 6;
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
            // A negative first coordinate means the door has no cell there. The item map is read
            // only when no occupant is present.
            if (firstX >= 0 && (first = occupantMap[firstX][firstY]) == 0 && itemMap != null) {
                first = itemMap[firstX][firstY];
            }
            byte second = 0;
            if (secondX >= 0 && (second = occupantMap[secondX][secondY]) == 0 && itemMap != null) {
                second = itemMap[secondX][secondY];
            }
            int distance;
            // Chebyshev distance, measured only to the door's first cell.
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
            // A door picks a direction only when idle, so once moving it runs to an end before the
            // player's distance is checked again.
            if (doors[index][6] == 0) {
                if (distance <= 2) {
                    doors[index][6] = 8;
                } else {
                    doors[index][6] = -8;
                }
            }
            // A positive code in either cell forces the door open, even while closing; byte codes
            // above 127 read negative and do not count.
            if (first > 0 || second > 0) {
                doors[index][6] = 8;
            }
            // The open amount moves 8 per tick and is clamped to 0..63; e.g. from 0 it reaches 63
            // on the eighth tick, where the speed resets to 0.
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
        graphics.setClip(0, topOffset, screenWidth, height);
        try {
            if (backImage == null) {
                try {
                    String name = "/ill.png";
                    if (altTheme) {
                        name = "/ilw.png";
                    }
                    // A failed load leaves a 1x1 image, so loading is not retried every frame, and
                    // the width check below treats that image as absent.
                    backImage = Image.createImage(name);
                } catch (Exception ignored) {
                    backImage = Image.createImage(1, 1);
                }
                bannerY = topOffset + 3;
                bannerSize = 0;
            }
            int middle = screenWidth >> 1;
            if (!introDone) {
                graphics.setColor(0);
                int limit = GameEngine.font.getHeight() + 5 >> 1;
                // The bar grows 2 pixels per frame on each side until bannerSize passes half of
                // the font height plus 5.
                bannerSize += 2;
                if (bannerSize > limit) {
                    introEndTime = System.currentTimeMillis();
                    introDone = true;
                    drawDone = true;
                }
            }
            int messageIndex = 0;
            if (altTheme) {
                messageIndex = 1;
                if (animating) {
                    messageIndex++;
                }
            }
            String text = messages[3][messageIndex];
            int textHeight = GameEngine.font.getHeight() - GameEngine.font.descent;
            int minBarHeight = GameEngine.font.getHeight() + 2;
            int textX = middle - (4 + GameEngine.font.stringWidth(text) >> 1);
            int half = bannerSize;
            int barHeight = bannerSize << 1;
            bannerY = (screenHeight >> 1) - half;
            if (backImage != null && backImage.getWidth() > 4) {
                // Anchor 3 is HCENTER|VCENTER; the 20 used for the text is TOP|LEFT.
                graphics.drawImage(backImage, centerX, centerY, 3);
            } else if (introDone) {
                if (!altTheme) {
                    graphics.setColor(backgroundColor);
                } else {
                    graphics.setColor(65280);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(0, bannerY, screenWidth, barHeight);
            if (altTheme) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawLine(0, bannerY, screenWidth, bannerY);
            graphics.drawLine(0, bannerY + barHeight - 1, screenWidth, bannerY + barHeight - 1);
            graphics.setColor(0);
            graphics.setFont(GameEngine.systemFont);
            // Text appears only once the bar is at least the font height plus 2 tall.
            if (barHeight >= minBarHeight) {
                GameEngine.font.drawString(graphics, text, textX + 2, bannerY + (barHeight - textHeight >> 1), 20);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Uses blendStrip in altRender mode and drawStrip otherwise, over the whole view.
     */
    private static final void drawView(int offsetX, int offsetY) {
        if (altRender) {
            blendStrip(0, 0, viewWidth, viewHeight, offsetX, offsetY);
            return;
        }
        drawStrip(0, 0, viewWidth, viewHeight, offsetX, offsetY);
    }

    static void closeDialog() {
        inDialog = false;
    }

    /**
     * Thread.start may be called only once, so show must run at most once per instance.
     */
    final void show() {
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    // Picks up items in the player's cell and in the neighbouring cells within the player's reach.
    private static final void collectNearbyItems() {
        // Runs only while the player's type code and row-12 value are both positive.
        if (unitStats[0][playerIndex] > 0 && unitStats[12][playerIndex] > 0) {
            int player = playerIndex;
            int reach = 30;
            int type;
            // The type is stored signed; its magnitude minus one indexes unitTypes.
            if ((type = unitStats[0][player]) < 0) {
                type = -type;
            }
            int halfSize;
            // Reach is 30 units unless half the type's size is larger.
            if (--type >= 0 && type < unitTypes.length && unitTypes[type][1] > 0 && (halfSize = unitTypes[type][1] >> 1) > 30) {
                reach = halfSize;
            }
            int posX = unitStats[1][player];
            int posY = unitStats[2][player];
            int cellX = posX >> 6;
            int cellY = posY >> 6;
            pickUpItem(cellX, cellY);
            // directionOffsets holds (dx, dy) pairs, and each probe point lies reach units away.
            for (int k = 0; k < directionOffsets.length; k += 2) {
                int dx = reach * directionOffsets[k];
                int dy = reach * directionOffsets[k + 1];
                int x = posX + dx;
                int y = posY + dy;
                if (x != posX || y != posY) {
                    int nearX = x >> 6;
                    int nearY = y >> 6;
                    // Only cells next to the player's own cell, within bounds that include
                    // mapWidth and mapHeight, are checked. A large reach therefore never collects
                    // from two cells away.
                    if ((nearX != cellX || nearY != cellY) && nearX >= 0 && nearX <= mapWidth && nearY >= 0 && nearY <= mapHeight
                            && Math.abs(nearX - cellX) <= 1 && Math.abs(nearY - cellY) <= 1) {
                        pickUpItem(nearX, nearY);
                    }
                }
            }
        }
    }

    /**
     * Returning early leaves the item on the map, so a full stock does not use up a pickup.
     */
    private static final void pickUpItem(int cellX, int cellY) {
        int player = playerIndex;
        if (itemMap != null && itemMap[cellX][cellY] != 0) {
            int item;
            if ((item = itemMap[cellX][cellY]) < 0) {
                item += 256;
            }
            // Item codes 8..63 index itemTable rows 0..55, and only entries with flag 0x20 are
            // collected.
            if (item >= 8 && item < 64 && (itemTable[item - 8][8] & 0x20) != 0) {
                int sound = -1;
                int kind;
                switch (kind = item - 8) {
                    case 45:
                    case 46:
                        {
                            // Kinds 45 and 46 refill weapons 2 and 1 by 10, capped at 50.
                            int weapon = 47 - kind;
                            if (scoreTable[weapon][1] >= 50) {
                                return;
                            }
                            scoreTable[weapon][1] += 10;
                            if (scoreTable[weapon][1] > 50) {
                                scoreTable[weapon][1] = 50;
                            }
                            // Switches to the refilled weapon only if it is owned and ranks above
                            // the current one.
                            if (weapon > currentState && scoreTable[weapon][0] > 0) {
                                currentState = weapon;
                            }
                            sound = 2;
                            break;
                        }
                    case 47:
                        // Kinds 47 and 48 add 25 and 50 to row 12, capped at 100.
                        if (unitStats[12][player] >= 100) {
                            return;
                        }
                        unitStats[12][player] += 25;
                        if (unitStats[12][player] > 100) {
                            unitStats[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 48:
                        if (unitStats[12][player] >= 100) {
                            return;
                        }
                        unitStats[12][player] += 50;
                        if (unitStats[12][player] > 100) {
                            unitStats[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 52:
                    case 53:
                    case 54:
                        {
                            // Kinds 52..54 give weapons 2..0, marking them owned and adding 10
                            // rounds.
                            int weapon = 54 - kind;
                            if (scoreTable[weapon][0] > 0 && scoreTable[weapon][1] >= 50) {
                                return;
                            }
                            scoreTable[weapon][0] = 1;
                            scoreTable[weapon][1] += 10;
                            if (scoreTable[weapon][1] > 50) {
                                scoreTable[weapon][1] = 50;
                            }
                            if (weapon > currentState) {
                                currentState = weapon;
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
                    startWave(sound);
                }
                // Any accepted pickup clears the cell, lowers enemyCount by one and sets the
                // deadline 989 ms ahead.
                itemMap[cellX][cellY] = 0;
                enemyCount--;
                animTimer = 0;
                deadline = 989L + System.currentTimeMillis();
            }
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Maps 0..255 to the signed byte with the same bits; e.g. 200 becomes -56.
     */
    private static byte toSignedByte(int value) {
        int signed = value;
        if (value > 127) {
            signed = value - 256;
        }
        return (byte) signed;
    }

    /**
     * Scales size by fogLevel/16 and adds 12; e.g. size 64 with fogLevel 8 gives 44. Without
     * advanced, the result is always 32.
     */
    private static final int scaledSize(int size) {
        int result = (size * fogLevel >> 4) + 12;
        if (!advanced) {
            result = 32;
        }
        return result;
    }

    /**
     * Normalises raw key codes. Soft keys become 21 or 22, and other non-keypad keys become their
     * Canvas game action (1 up, 2 left, 5 right, 6 down, with fire 8 mapped to 20).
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
        if (firstRun) {
            // Cleared first so the probes run only once, even when one of them fails.
            firstRun = false;

            try {
                // Each probe only tests whether the named class loads; a missing class throws and
                // leaves the flag unchanged.
                Class.forName("com.siemens.mp.media.control.VolumeControl");
                debugInfo = true;
            } catch (Exception ignored) {
            }

            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                hasFullCanvas = true;
            } catch (Exception ignored) {
            }

            try {
                Class.forName("com.samsung.util.AudioClip");
                hasFullCanvas = true;
            } catch (Exception ignored) {
            }
        }

        if (debugInfo) {
            if (raw == -1) {
                return 21;
            }

            if (raw == -4) {
                return 22;
            }
        }

        if (hasFullCanvas) {
            if (raw == -6) {
                return 21;
            }

            if (raw == -7) {
                return 22;
            }
        }

        // '*', '#' and digits 48..57 keep their keypad codes; game actions are looked up on the
        // raw code.
        if ((key != 42) & (key != 35)) {
            if (key < 48 || key > 57) {
                switch (AppMidlet.canvas.getGameAction(raw)) {
                    case 1:
                        key = 1;
                        break;

                    case 2:
                        key = 2;
                        break;

                    case 5:
                        key = 5;
                        break;

                    case 6:
                        key = 6;
                        break;

                    case 8:
                        key = 20;
                        break;
                }
            }
        }

        return key;
    }

    /**
     * Inside a dialog, keys go to the controller. Otherwise directions become keypad digits (2, 8,
     * 4, 6), select becomes '5' and 22 becomes fireKey, so game logic sees only digit codes.
     */
    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        if (inDialog) {
            controller.keyPressed(mapped);
        } else {
            if (mapped == 1) {
                mapped = 50;
            }

            if (mapped == 6) {
                mapped = 56;
            }

            if (mapped == 2) {
                mapped = 52;
            }

            if (mapped == 5) {
                mapped = 54;
            }

            if (mapped == 21 || mapped == 20) {
                mapped = 53;
            }

            if (mapped == 22) {
                mapped = fireKey;
            }

            // '*', fire, '0' and every key while the menu is open are marked held rather than
            // repeating.
            if (mapped == 42 || mapped == fireKey || mapped == 48 || finished) {
                keyHeld = true;
                keyRepeat = false;
            } else {
                keyRepeat = true;
                keyHeld = false;
            }

            // The press time feeds the hold acceleration in handleGameInput, and blinkFrame holds
            // the key until a tick consumes it.
            frameStartTime = System.currentTimeMillis();
            keyConsumed = false;
            blinkFrame = mapped;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (inDialog) {
            controller.keyReleased();
        } else {
            fadeStep = 0;
            // If a tick already handled the key, it is cleared now. Otherwise the flag lets the
            // next tick handle it once and then clear it, so a quick tap is not lost.
            if (keyConsumed) {
                blinkFrame = 0;
            } else {
                debugOverlay = true;
            }
        }
    }

    /**
     * Drops the current key so later ticks do not process it again.
     */
    private final void resetInput() {
        blinkFrame = 0;
        keyConsumed = true;
        debugOverlay = false;
    }

    /**
     * Acts on the pending key: '2' and '8' move the cursor, while '4', '5' and '6' activate the
     * entry.
     */
    private final void handleMenu() {
        endgameMode = false;
        switch (blinkFrame) {
            case 50:
                menuIndex--;
                // Index 2 is skipped when hasSaveSlots, and index 3 when maxItem < 1. Checking 3
                // before 2 going up, and 2 before 3 going down, lets both be skipped in one move.
                if (menuIndex == 3 && maxItem < 1) {
                    --menuIndex;
                }

                if (menuIndex == 2 && hasSaveSlots) {
                    --menuIndex;
                }

                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
                break;

            case 52:
            case 53:
            case 54:
                commandUsed = true;
                switch (menuIndex) {
                    case 0:
                        finished = false;
                        break;

                    case 1:
                        Resources.soundEnabled = !Resources.soundEnabled;
                        if (!Resources.soundEnabled) {
                            resumeSounds();
                        }

                        throttleRepaint();
                        break;

                    case 2:
                        Resources.vibraEnabled = !Resources.vibraEnabled;
                        throttleRepaint();
                        break;

                    case 3:
                        ++episodeChoice;
                        // '4' steps the other way: +1 then -2 is a net -1.
                        if (blinkFrame == 52) {
                            episodeChoice -= 2;
                        }

                        // episodeChoice wraps within 0..maxItem.
                        if (episodeChoice > maxItem) {
                            episodeChoice = 0;
                        }

                        if (episodeChoice < 0) {
                            episodeChoice = maxItem;
                        }

                        throttleRepaint();
                        updateMode();
                        updateTileAttributes();
                        break;

                    case 4:
                        --renderMode;
                        if (blinkFrame == 52) {
                            renderMode += 2;
                        }

                        // renderMode cycles through 1..3.
                        if (renderMode > 3) {
                            renderMode = 1;
                        }

                        if (renderMode < 1) {
                            renderMode = 3;
                        }

                        lastSpeed = renderMode;
                        throttleRepaint();
                        break;

                    case 5:
                        pauseFrame();
                        Resources.savedState = 0;
                        throttleRepaint();
                        refreshHud();
                        finished = false;
                        break;

                    case 6:
                        pauseFrame();
                        resetToStart();
                        drawPending = false;
                        finished = false;
                        endgameMode = true;
                        restoreScreen();
                        break;

                    case 7:
                        // Quitting returns before drawDone and frameReady are set.
                        resetToStart();
                        running = false;
                        return;
                }

                drawDone = true;
                break;

            case 56:
                ++menuIndex;
                if (menuIndex == 2 && hasSaveSlots) {
                    ++menuIndex;
                }

                if (menuIndex == 3 && maxItem < 1) {
                    ++menuIndex;
                }

                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                }
        }

        frameReady = true;
    }

    private final void handleGameInput() {
        // Marks the key as handled, so keyReleased clears it at once.
        keyConsumed = true;
        boolean wasFinished = finished;
        if (inGame) {
            if (gameOver && (blinkFrame == 53 || blinkFrame == fireKey)) {
                if (altTheme) {
                    if (!drawPending) {
                        restoreScreen();
                        GameEngine.extraMode = animating;
                        return;
                    }

                    refreshHud();
                } else {
                    refreshHud();
                }
            }

        } else {
            // '*' arms a toggle; while it is armed, the next '5' or fire press only disarms it and
            // is otherwise ignored.
            if (blinkFrame == 42) {
                cheatArmed = !cheatArmed;
            }

            if (blinkFrame == 53 && cheatArmed) {
                cheatArmed = false;
                return;
            }

            // Outside play, fire opens or closes the menu.
            if (blinkFrame == fireKey) {
                if (cheatArmed) {
                    cheatArmed = false;
                    return;
                }

                finished = !finished;
                if (finished) {
                    applyPendingMode();
                }
            }

            if (wasFinished && !finished) {
                frameReady = true;
            }

            if (finished) {
                handleMenu();
            } else {
                drawDone = true;
                int turnLeft = 0;
                int turnRight = 0;
                int moveFwd = 0;
                int moveBack = 0;
                int fireFlag = 0;
                switch (blinkFrame) {
                    case 50:
                        moveFwd = 1;
                        break;
                    case 52:
                        turnLeft = 1;
                        break;
                    case 53:
                        fireFlag = 1;
                        break;
                    case 54:
                        turnRight = 1;
                        break;
                    case 56:
                        moveBack = 1;
                }

                if (unitStats[0][playerIndex] > 0 && unitStats[12][playerIndex] > 0) {
                    long now = System.currentTimeMillis();
                    // The turn step comes from row 14 and the move step is half of row 13.
                    int turnStep = unitStats[14][playerIndex];
                    int moveStep = unitStats[13][playerIndex] >> 1;
                    // Holding a key speeds up turning and moving
                    if (now - frameStartTime > 230L && fadeStep >= 2) {
                        turnStep *= 3;
                        moveStep *= 3;
                    } else if (now - frameStartTime > 130L && fadeStep >= 1) {
                        turnStep *= 2;
                        moveStep *= 2;
                    }

                    if (turnLeft != 0) {
                        turnUnit(playerIndex, turnStep);
                    }

                    if (turnRight != 0) {
                        turnUnit(playerIndex, -turnStep);
                    }

                    if (!cheatEnabled) {
                        if (blinkFrame == 49) {
                            turnUnit(playerIndex, 2);
                        }

                        if (blinkFrame == 51) {
                            turnUnit(playerIndex, -2);
                        }
                    } else {
                        if (blinkFrame == 51) {
                            altScore += 2;
                        }

                        if (blinkFrame == 49) {
                            altScore -= 2;
                        }
                    }

                    if (moveFwd != 0) {
                        tryStep(playerIndex, moveStep);
                    }

                    if (moveBack != 0) {
                        tryStep(playerIndex, -moveStep);
                    }

                    int step = unitStats[13][playerIndex];
                    if (blinkFrame == 55) {
                        isFacing(playerIndex, -step);
                    }

                    if (blinkFrame == 57) {
                        isFacing(playerIndex, step);
                    }

                    if (fireFlag != 0) {
                        // Fall back to a weapon that is owned and has ammo
                        while (currentState > 0 && (scoreTable[currentState][1] <= 0 || scoreTable[currentState][0] <= 0)) {
                            --currentState;
                        }

                        long nowFire = System.currentTimeMillis();
                        // Cooldown in ms: 800 for weapon 0, 450 for weapon 2, 220 otherwise.
                        int cooldown = 220;
                        if (currentState == 0) {
                            cooldown = 800;
                        }

                        if (currentState == 2) {
                            cooldown = 450;
                        }

                        if (nowFire - lastActionTime >= cooldown && scoreTable[currentState][1] > 0) {
                            // Ammo is spent only when spawnObject returns true; weapon 2 also
                            // calls tryStep with -4.
                            if (spawnObject(playerIndex, -1)) {
                                --scoreTable[currentState][1];
                                if (currentState == 2) {
                                    tryStep(playerIndex, -4);
                                }

                                confirmAction = !confirmAction;
                                lastActionTime = nowFire;
                                hitFlag = true;
                                if (hitLayer >= 0 && hitLayer != playerIndex) {
                                    animTimer = 3;
                                    deadline = 555L + nowFire;
                                }
                            }
                        }

                        // With weapon 0 the key is dropped, so holding fire does not repeat.
                        if (currentState <= 0) {
                            resetInput();
                        }
                    }

                    if (blinkFrame == 48) {
                        // Cycle to the next usable weapon
                        do {
                            ++currentState;
                            // Row 0 ends the loop, so it always terminates. With allWeapons, each
                            // visited row is filled to 100 before the check, so the next row is
                            // always taken.
                            if (currentState >= scoreTable.length) {
                                currentState = 0;
                            }

                            if (GameEngine.allWeapons) {
                                scoreTable[currentState][0] = 100;
                                scoreTable[currentState][1] = 100;
                            }
                        } while (currentState != 0 && (scoreTable[currentState][0] <= 0 || scoreTable[currentState][1] <= 0));
                    }
                }

                if (blinkFrame == 42 && bonusActive) {
                    cheatEnabled = !cheatEnabled;
                }
            }
        }
    }

    /**
     * Processes the pending key once per tick. fadeStep counts the ticks a key has been held, and
     * a release seen before this pass clears the key afterwards.
     */
    private final void tick() {
        handleGameInput();
        if (debugOverlay) {
            blinkFrame = 0;
            debugOverlay = false;
            fadeStep = 0;
        } else {
            ++fadeStep;
        }
    }
}
