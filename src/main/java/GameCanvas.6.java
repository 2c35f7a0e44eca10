import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    int screenWidth = getWidth();
    static int[] counters;
    static long lastTime;
    static int state;
    static String[][] texts;
    Image backgroundImage;
    Image[] images;
    static boolean loaded = false;
    static short[][] frameData;
    boolean running;
    boolean started;
    boolean inGame;
    static int objectBase;
    static int[] directionOffsets;
    int frameCount;
    static int[][] levelData;
    static int score;
    static int lives;
    Font font;
    static int gameMode;
    static int slotCount;
    static int gravity;
    static int speed;
    static int targetSpeed;
    static int musicSound;
    static int targetAngle;
    static int targetUnit;
    static int playerUnit;
    static boolean floorEnabled;
    static byte[][] wallMap;
    static byte[][] doorMap;
    static int[][] objects;
    static byte[][] floorHeights;
    static int[][] unitStats;
    static byte[][] kindA;
    static byte[][] highTiles;
    static boolean soundLock;
    static short[][] animData;
    private Random random;
    static short[][] slotTable;
    boolean resumePending;
    static boolean shown;
    static int viewHeight;
    static int viewWidth;
    boolean commandUsed;
    static int[] frameBuffer;
    static int skyOffset;
    static int skyWidth;
    static int[][] palettes;
    static int skyScale;
    static int mapWidth;
    static int mapHeight;

    private void resetToStart() {
        applyPendingMode();
        commandUsed = false;
        byte[] data = Settings.data;
        Settings.progress = 1;
        // Byte 8 stores progress and byte 9 stores volume in the saved data.
        data[8] = (byte) Settings.progress;
        data[9] = (byte) Settings.volume;
        Settings.data = data;
        Settings.save();
    } // resetToStart()

    private void resetToWalk() {
        applyPendingMode();
        commandUsed = false;
        Settings.save();
    } // resetToWalk()

    // tints every second pixel of every second row, filling 2x2 blocks
    private static final void blendArea(int startU, int startV, int w, int h, int rgb, int factor) {
        int[] dst = frameBuffer;
        // Clips the rectangle to the view before any buffer index is computed.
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
        // Steps two rows at a time and two pixels per step. Each source pixel is written into its
        // 2x2 block, including the row below and the pixel to the right.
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
        // Every row is visited; only the pixel to the right is written as a copy.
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

    private static final void markOccupiedTiles(int index, byte[][] array) {
        if (unitStats[0][index] == 0) {
            return;
        }
        int d = 30;
        int type;
        if ((type = unitStats[0][index]) < 0) {
            type = -type;
        }
        int half;
        // The reach around the unit is 30, or half of animData column 1 when that is larger.
        if (--type >= 0 && type < animData.length && animData[type][1] > 0 && (half = animData[type][1] >> 1) > 30) {
            d = half;
        }
        int x = unitStats[1][index];
        int y = unitStats[2][index];
        int tileX = x >> 6;
        int tileY = y >> 6;
        // Stores index + 1 so that 0 stays free. The centre tile is overwritten only if empty, or
        // for types 1..31 other than 9.
        if (array[tileX][tileY] == 0 || unitStats[0][index] > 0 && unitStats[0][index] < 32 && unitStats[0][index] != 9) {
            array[tileX][tileY] = (byte) (index + 1);
        }
        for (int k = 0; k < directionOffsets.length; k += 2) {
            int dx = d * directionOffsets[k];
            int dy = d * directionOffsets[k + 1];
            int px = x + dx;
            int py = y + dy;
            if (px != x || py != y) {
                int tx = px >> 6;
                int ty = py >> 6;
                // Marks only the eight neighbours of the unit's own 64-unit tile, and only ones
                // still empty.
                if ((tx != tileX || ty != tileY) && tx >= 0 && tx <= mapWidth && ty >= 0 && ty <= mapHeight
                        && Math.abs(tx - tileX) <= 1 && Math.abs(ty - tileY) <= 1 && array[tx][ty] == 0) {
                    array[tx][ty] = (byte) (index + 1);
                }
            }
        }
    } // markOccupiedTiles()

    private static final void markBlockedTiles(int index) {
        if (unitStats[0][index] == 0) {
            return;
        }
        int d = 30;
        int type;
        if ((type = unitStats[0][index]) < 0) {
            type = -type;
        }
        int half;
        if (--type >= 0 && type < animData.length && animData[type][1] > 0 && (half = animData[type][1] >> 1) > 30) {
            d = half;
        }
        int x = unitStats[1][index];
        int y = unitStats[2][index];
        int tileX = x >> 6;
        int tileY = y >> 6;
        if (kindA[tileX][tileY] == 0 || unitStats[0][index] > 0 && unitStats[0][index] < 32 && unitStats[0][index] != 9) {
            kindA[tileX][tileY] = (byte) (index + 1);
        }
        for (int k = 0; k < directionOffsets.length; k += 2) {
            int dx = d * directionOffsets[k];
            int dy = d * directionOffsets[k + 1];
            int px = x + dx;
            int py = y + dy;
            if (px != x || py != y) {
                int tx = px >> 6;
                int ty = py >> 6;
                // Unlike markOccupiedTiles, types 1..31 (9 included) may overwrite a neighbour
                // that already holds another unit.
                if ((tx != tileX || ty != tileY) && tx >= 0 && tx <= mapWidth && ty >= 0 && ty <= mapHeight
                        && Math.abs(tx - tileX) <= 1 && Math.abs(ty - tileY) <= 1
                        && (kindA[tx][ty] == 0 || unitStats[0][index] > 0 && unitStats[0][index] < 32)) {
                    kindA[tx][ty] = (byte) (index + 1);
                }
            }
        }
    } // markBlockedTiles()

    private static final void markMapTiles(int index) {
        if (highTiles != null) {
            markOccupiedTiles(index, highTiles);
        }
    } // markMapTiles()

    public final void showNotify() {
        super.showNotify();
        shown = true;
        if (inGame) {
            resumePending = true;
        }
        // Failures while starting the loop are swallowed, so showing the screen never throws.
        try {
            startLoop();
            return;
        } catch (Exception e) {
            return;
        }
    } // showNotify()

    // sounds from musicSound on are music and only start when looped
    public static final void playSound(int sound, boolean loop) {
        // Effects below musicSound are muted at volume 0. A non-looped request for music is
        // dropped.
        if (Settings.volume < 1 && sound < musicSound) {
            return;
        }
        if (!loop && sound >= musicSound) {
            return;
        }
        if (Settings.soundEnabled) {
            if (SoundManager.players == null) {
                // soundLock is lifted only while prepareAudio runs, then restored.
                boolean lock = soundLock;
                soundLock = false;
                GameMidlet.canvas.prepareAudio();
                soundLock = lock;
                SoundManager.init(GameMidlet.canvas);
            }
            if (loop) {
                // Any looped request plays musicSound, whatever number was passed.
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

    static void resetSpeed() {
        speed = 3;
        targetSpeed = speed;
    } // resetSpeed()

    private static final boolean moveSideways(int unit, int distance) {
        return tryMove(unit, distance, unitStats[9][unit] - 90);
    } // moveSideways()

    // shifts the palette's channels by the given percentages
    private static final void tintPalette(int index, int redPercent, int greenPercent, int bluePercent) {
        byte red = (byte) redPercent;
        byte green = (byte) greenPercent;
        byte blue = (byte) bluePercent;
        // Percentages pass through a byte, so they should lie within -128..127. For example, 50
        // gives a shift of 127. Each channel is clamped to 0..255, and alpha is kept.
        int redShift = red * 255 / 100;
        int greenShift = green * 255 / 100;
        int blueShift = blue * 255 / 100;
        int length = palettes[index].length;
        for (int n = 0; n < length; n++) {
            int color;
            int alpha = (color = palettes[index][n]) & ~0xffffff;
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
            palettes[index][n] = alpha + (newR << 16) + (newG << 8) + newB;
        }
    } // tintPalette()

    private static final boolean hasFreeSlot(int index) {
        if (index >= objectBase) {
            // Object indices from objectBase up share slotTable rows with the indices below, after
            // subtracting objectBase.
            index -= objectBase;
        }
        for (int n = 0; n < slotCount; n++) {
            if (slotTable[index][n] == 0) {
                return true;
            }
        }
        return false;
    } // hasFreeSlot()

    private final void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 20 is TOP | LEFT. The image is bottom-aligned, with its left half off screen.
            graphics.drawImage(backgroundImage, -(backgroundImage.getWidth() >> 1),
                    screenHeight - backgroundImage.getHeight(), 20);
        }
    } // drawBackground()

    // turns a unit; turning the player also scrolls the sky
    static final void rotateUnit(int unit, int delta) {
        int oldAngle = unitStats[9][unit];
        unitStats[9][unit] += delta;
        if (unitStats[9][unit] < 0) {
            unitStats[9][unit] += 360;
        }
        if (unitStats[9][unit] >= 360) {
            unitStats[9][unit] -= 360;
        }
        // Only unit 0 scrolls the sky: 8 pixels per degree divided by skyScale. For example, 10
        // degrees with skyScale 4 gives 20 pixels. The offset is wrapped into 0..skyWidth-1.
        if (unit == 0 && unitStats[9][unit] != oldAngle && skyWidth > 0) {
            int shift = ((unitStats[9][unit] - oldAngle) << 3) / skyScale;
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
        if (unit >= 0 && unit < 30 && unitStats[0][unit] > 0) {
            int type = unitStats[0][unit] - 1;
            if (animData != null && type >= 0 && type < animData.length && animData[type][22] > 0
                    && unitStats[0][unit] < 32) {
                // leave a corpse centred on its tile
                if (unitStats[5][unit] < animData[type][21]) {
                    // Removes the unit's old tile marks before it is snapped to the tile centre.
                    clearBlockedTiles(unit);
                    // Snaps to the middle of the 64-unit tile. For example, 100 becomes 64 + 32 =
                    // 96. Tiles are cleared before the move and marked after it, so the marks
                    // follow the position.
                    unitStats[1][unit] = (unitStats[1][unit] >> 6 << 6) + 32;
                    unitStats[2][unit] = (unitStats[2][unit] >> 6 << 6) + 32;
                    markBlockedTiles(unit);
                    unitStats[5][unit] = animData[type][21];
                    unitStats[15][unit] = 0;
                    if (unit == playerUnit) {
                        GameMidlet.canvas.playerEffectEnd = System.currentTimeMillis() + 900L;
                    }
                }
                return;
            }
            if (unit == playerUnit) {
                GameMidlet.canvas.playerEffectEnd = System.currentTimeMillis() + 900L;
            }
            clearBlockedTiles(unit);
            detachUnit(unit);
            unitStats[0][unit] = 0;
        }
    } // killUnit()

    private static final int spawnUnit(int type, int x, int y, int angle, int height) {
        int first = 0;
        // Slot 0 is never handed to types above 1.
        if (type > 1) {
            first = 1;
        }
        if (type == 9) {
            playEffect(5);
        }
        short speed = 32;
        short power = 100;
        if (type != 1) {
            speed = 16;
        }
        // Default hit points are (type - 1) * 14 + 55, for example 83 for type 3. Any animData row
        // replaces this and the other defaults.
        int hitPoints = (type - 1) * 14 + 55;
        int row = type - 1;
        short flags = 255;
        if (type >= 32) {
            power = 33;
            hitPoints = 34;
            speed = 160;
        } else if (floorEnabled && floorHeights != null && type < 8) {
            height = floorHeights[x >> 6][y >> 6];
        }
        if (animData != null && row < animData.length) {
            power = animData[row][5];
            hitPoints = animData[row][0];
            speed = animData[row][3];
            flags = animData[row][26];
        }
        for (int unit = first; unit < 30; unit++) {
            if (unitStats[0][unit] == 0) {
                // Every stat row is cleared first, so nothing carries over from the slot's
                // previous unit.
                for (int n = 0; n < unitStats.length; n++) {
                    unitStats[n][unit] = 0;
                }
                unitStats[0][unit] = type;
                unitStats[1][unit] = x;
                unitStats[2][unit] = y;
                unitStats[6][unit] = hitPoints;
                unitStats[8][unit] = height;
                unitStats[9][unit] = angle;
                unitStats[10][unit] = 0;
                unitStats[11][unit] = 0;
                unitStats[12][unit] = power;
                unitStats[13][unit] = speed;
                unitStats[14][unit] = 5;
                unitStats[26][unit] = flags;
                int tileX = x >> 6;
                int tileY = y >> 6;
                // A unit never starts below the floor of its tile.
                if (floorHeights != null && unitStats[8][unit] < floorHeights[tileX][tileY]) {
                    unitStats[8][unit] = floorHeights[tileX][tileY];
                }
                markBlockedTiles(unit);
                if (type >= 32 || type == 9) {
                    markMapTiles(unit);
                }
                return unit;
            }
        }
        // All 30 slots are taken.
        return -1;
    } // spawnUnit()

    // lets ground units fall to the floor height of their tile
    private static final void applyGravity() {
        for (int unit = 0; unit < 30; unit++) {
            // The first two tests pass every nonzero type below 8, negative types included.
            if (unitStats[0][unit] != 0 && unitStats[0][unit] < 32 && unitStats[0][unit] < 8) {
                byte floor;
                if (floorEnabled && floorHeights != null) {
                    floor = floorHeights[unitStats[1][unit] >> 6][unitStats[2][unit] >> 6];
                } else {
                    floor = 0;
                }
                if (unitStats[8][unit] < floor) {
                    unitStats[8][unit] = floor;
                }
                // Row 4 is vertical velocity and grows by gravity each tick. For example, with
                // gravity 2, a height of 10 goes to 8, then 4, then -2, which is clamped to 0.
                // Velocity is cleared on landing.
                if (unitStats[8][unit] > floor) {
                    if (unitStats[8][unit] - floor <= gravity) {
                        unitStats[8][unit] = floor;
                    } else {
                        unitStats[4][unit] -= gravity;
                        unitStats[8][unit] += unitStats[4][unit];
                        if (unitStats[8][unit] < floor) {
                            unitStats[8][unit] = floor;
                        }
                    }
                }
                if (unitStats[8][unit] == floor) {
                    unitStats[4][unit] = 0;
                }
            }
        }
    } // applyGravity()

    private static final boolean canEnter(int unit, int tileX, int tileY, int height) {
        boolean free = true;
        // Tile coordinates beyond mapWidth or mapHeight, or negative, are never enterable.
        if (tileX >= 0 && tileX <= mapWidth && tileY >= 0 && tileY <= mapHeight) {
            // A ground unit may step up to gravity units above its current height. Anything higher
            // blocks it.
            if (floorEnabled && unitStats[0][unit] < 32 && height + gravity < floorHeights[tileX][tileY]) {
                free = false;
            }
            // Short-circuit order matters: walls, then doors, then units. isTileFree and
            // isUnitTileFree change state, so later checks run only when earlier ones pass.
            if (free && (!isTileFree(wallMap, tileX, tileY) || !isTileFree(doorMap, tileX, tileY)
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
        // Map bytes are read as unsigned 0..255. Values from objectBase up refer to objects rather
        // than walls.
        if ((value = map[tileX][tileY]) < 0) {
            value += 256;
        }
        if (value > 0) {
            free = false;
            if (value >= objectBase) {
                int[] found;
                // A matching object with its second field at 48 or more lets the unit pass. The
                // found object is still marked with 8 in its row 6 whether or not it blocks.
                if ((found = findObjectAt(tileX, tileY))[0] >= 0 && found[1] >= 48) {
                    free = true;
                }
                if (found[0] >= 0) {
                    objects[found[0]][6] = 8;
                }
            }
        }
        return free;
    } // isTileFree()

    private static final boolean isUnitTileFree(int unit, int tileX, int tileY) {
        // kindA holds unit index + 1, so 0 means no unit there.
        if (kindA[tileX][tileY] != 0) {
            int value;
            if ((value = kindA[tileX][tileY]) < 0) {
                value += 256;
            }
            int other;
            if ((other = value - 1) >= 0 && other < 30) {
                // Entries left by removed (0) or negative-type units are cleared here. A
                // negative-type entry is first copied to highTiles if that tile is empty there.
                if (unitStats[0][other] <= 0) {
                    if (unitStats[0][other] < 0 && highTiles != null && highTiles[tileX][tileY] == 0) {
                        highTiles[tileX][tileY] = kindA[tileX][tileY];
                    }
                    kindA[tileX][tileY] = 0;
                    return true;
                }
                // Units of type 32 and up pass through each other and through the unit named in
                // their row 23, in both directions.
                if (unitStats[0][other] >= 32 && unitStats[0][unit] >= 32) {
                    return true;
                }
                if (unitStats[0][unit] >= 32 && unitStats[23][unit] == other) {
                    return true;
                }
                if (unitStats[0][other] >= 32 && unitStats[23][other] == unit) {
                    return true;
                }
                if (unitStats[0][unit] >= 32) {
                    int x1 = unitStats[1][unit];
                    int y1 = unitStats[2][unit];
                    int x2 = unitStats[1][other];
                    int y2 = unitStats[2][other];
                    int squared;
                    if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < 0) {
                        squared = -squared;
                    }
                    // integer square root, one bit at a time
                    int root = 0;
                    // Integer square root built from bit 32768 downward. For example, squared 1100
                    // gives root 33, which is more than 32, so the units are far enough apart to
                    // pass.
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
            } else if ((value == 36 || value == 37) && unit == playerUnit) {
                hurtUnit(unit, 4);
            }
            return false;
        }
        return true;
    } // isUnitTileFree()

    private final boolean updateEnemy(int unit, int range) {
        int[] target;
        if ((target = directionTo(unit, playerUnit))[0] < 0) {
            return false;
        }
        // Directions come in eighths of a degree, so shifting by 3 gives degrees 0..359.
        // markTarget uses the same scale, where 2880 is a full turn.
        int aim = target[0] >> 3;
        int facing = unitStats[9][unit];
        // Moves one side across the 0/360 seam so that 350 and 10 compare as 20 apart rather than
        // 340.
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
        // Folds the gap into 0..180 and flips the sign so that side still points the shorter way
        // round.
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
        if ((type = unitStats[0][unit]) < 0) {
            type = -type;
        }
        type--;
        // pick the frame for front, back, left or right view
        short frame;
        if (diff <= 45) {
            frame = animData[type][9];
        } else if (diff >= 135) {
            frame = animData[type][11];
        } else if (side < 0) {
            frame = animData[type][13];
        } else {
            frame = animData[type][15];
        }
        unitStats[5][unit] = frame + unitStats[16][unit];
        int distance;
        // Units facing within 63 units of the target angle give diff >> 6 == 0, so the product is
        // 0 and they always engage regardless of range. For example, distance 640 and diff 128
        // give 640 * 2 >> 6 = 20 to compare with range.
        if ((distance = target[1]) * (diff >> 6) >> 6 > range && unitStats[29][unit] <= 0) {
            return false;
        }
        unitStats[17][unit] = 10;
        unitStats[9][unit] = aim;
        int keepDistance = 1;
        // Units with flag bit 1 and no row-23 link hold back 4 tiles instead of 1.
        if ((unitStats[26][unit] & 1) != 0 && unitStats[23][unit] <= 0) {
            keepDistance = 4;
        }
        if (distance >> 6 > keepDistance && unitStats[29][unit] <= 0) {
            int blocked = 1;
            int step = unitStats[13][unit] >> 1;
            if (unitStats[24][unit] <= 0) {
                // A blocked path is ignored 85% of the time. Only the remaining cases start a
                // six-tick detour, set in row 24.
                if ((blocked = !pathClear(unit, unitStats[13][unit]) ? 1 : 0) != 0 && randomPercent() < 85) {
                    blocked = 0;
                }
                if (blocked != 0) {
                    unitStats[24][unit] = 6;
                    return true;
                }
            }
            if (unitStats[24][unit] > 0) {
                unitStats[24][unit]--;
            }
            if (blocked != 0) {
                int dx = unitStats[1][playerUnit] - unitStats[1][unit];
                int dy = unitStats[2][playerUnit] - unitStats[2][unit];
                int firstDir;
                int secondDir;
                // Detour directions are worked out on the first tick after the detour is set, when
                // 6 has counted down to 5, and stored in rows 25 and 27. Later ticks replay those
                // stored directions.
                if (unitStats[24][unit] >= 5) {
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
                    firstDir = unitStats[25][unit];
                    secondDir = unitStats[27][unit];
                }
                int oldX = unitStats[1][unit];
                int oldY = unitStats[2][unit];
                // Each failed tryMove puts the position back by hand, so a refused step leaves the
                // unit where it was. The opposite direction is tried before giving up.
                if (!tryMove(unit, step, firstDir)) {
                    unitStats[1][unit] = oldX;
                    unitStats[2][unit] = oldY;
                    int backDir;
                    if ((backDir = firstDir + 180) >= 360) {
                        backDir -= 360;
                    }
                    if (!tryMove(unit, step, backDir)) {
                        unitStats[1][unit] = oldX;
                        unitStats[2][unit] = oldY;
                    } else {
                        if (unitStats[24][unit] >= 5) {
                            unitStats[25][unit] = backDir;
                            unitStats[27][unit] = secondDir;
                        }
                        tryMove(unit, step, secondDir);
                    }
                } else {
                    if (unitStats[24][unit] >= 5) {
                        unitStats[25][unit] = firstDir;
                        unitStats[27][unit] = secondDir;
                    }
                    tryMove(unit, step, secondDir);
                }
            }
        } else {
            stopUnit(unit);
            if (unitStats[22][unit] > 0) {
                unitStats[22][unit] = 0;
            }
            if (unitStats[23][unit] > 0) {
                unitStats[23][unit]--;
            }
            unitStats[29][unit]++;
            int burst = 2;
            if (unitStats[16][unit] <= 0) {
                // Gives a burst length of 7 - |type| + 0..9 ticks. The absolute value is needed
                // because nextInt() % 10 ranges over -9..9.
                burst = 7 - Math.abs(unitStats[0][unit]) + Math.abs(random.nextInt() % 10);
            }
            if (unitStats[29][unit] >= burst) {
                unitStats[15][unit] = 0;
                unitStats[29][unit] = 0;
                // Row 16 toggles between 0 and 1 and is added to the frame index. A shot is fired
                // only on the tick it becomes 1.
                unitStats[16][unit]++;
                if (unitStats[16][unit] > 1) {
                    unitStats[16][unit] = 0;
                }
            }
            if (unitStats[29][unit] == 0) {
                unitStats[5][unit] = animData[type][17] + unitStats[16][unit];
            }
            if (unitStats[16][unit] > 0 && unitStats[29][unit] == 0) {
                fireAt(unit, playerUnit);
            }
        }
        return true;
    } // updateEnemy()

    private static void resumeSounds() {
        if (Settings.musicOn) {
            try {
                SoundManager.resume();
                return;
            } catch (Exception e) {
                return;
            }
        }
    } // resumeSounds()

    private static final void markTarget(int unit, int direction, int offset) {
        if (unitStats[0][unit] > 0 && unitStats[0][unit] < 32 && unitStats[0][unit] != 9) {
            if (offset < 360 && offset < Math.abs(targetAngle)) {
                targetAngle = offset;
                targetUnit = unit;
            }
            // Offsets above 2520 lie within 360 below a full turn of 2880, so they are folded to
            // their distance from 0. For example, 2800 becomes 80. The nearest marked unit wins.
            if (offset > 2520 && Math.abs(offset - 2880) < Math.abs(targetAngle)) {
                targetAngle = Math.abs(offset - 2880);
                targetUnit = unit;
            }
            unitStats[28][unit] = 7;
            if ((unitStats[26][unit] & 8) != 0) {
                // Units with flag 8 turn to face back along the incoming direction, plus 180
                // degrees kept in 0..359.
                unitStats[9][unit] = (direction >> 3) + 180;
                if (unitStats[9][unit] >= 360) {
                    unitStats[9][unit] -= 360;
                }
                unitStats[22][unit] = 7;
            }
            unitStats[26][unit] = unitStats[26][unit] | 0x20;
        }
    } // markTarget()
}
