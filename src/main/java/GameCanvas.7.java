import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    // --- core engine ---
    int screenHeight;
    static int[] cosTable;
    static long frameTime2;
    static int currentLevel;
    Image backImage;
    Image[] tileImages;
    static boolean loaded      = false;
    static short[][] itemTable;
    static int brightnessThreshold;
    static int fadeTimer;
    boolean endgameMode;
    static int colCount;
    static int baseColumn;
    static int cameraDistance;
    static int renderMode;
    static int musicVolume;
    static int clipBottom;
    static int clipTop;
    static int hitLayer;

    // --- game entities ---
    static int cursorColumn;
    static int playerIndex;
    static byte[][] blockMap;
    static byte[][] shadeMapOverride;
    static int[][] unitStats;
    static short[][] animData;
    static int currentState;
    static short[][] columnTable;

    // --- display ---
    static int bgColor;
    static int fgColor;
    static int viewHeight;
    static int viewWidth;
    static int[] frameBuffer;
    static int[] sinTable;
    static int[][] cellFrames;
    static boolean cheatArmed;
    static boolean blinkOn;
    static int mapWidth;
    static int mapHeight;

    /* === spawning === */

    private final boolean spawnObject(int unit, int target) {
        // The unit's own marks are cleared here and restored by the last line on every path.
        clearMonsterMarks(unit);
        int radius = unitStats[8][unit] + 64;
        if (unit == playerIndex) {
            radius = unitStats[8][unit] + 64 + 16;
        }
        // A negative slot means nothing was spawned. The marks are still restored and false is
        // returned.
        int slot = spawnUnit(64, unitStats[1][unit], unitStats[2][unit],
                unitStats[9][unit], radius);
        boolean found = false;
        if (slot >= 0) {
            found = true;
            unitStats[23][slot] = unit;
            int kind;
            // The type in field 0 is 1-based. Types outside animData keep whatever field 12 and
            // field 6 already held.
            if ((kind = unitStats[0][unit] - 1) >= 0 && kind < animData.length) {
                unitStats[12][slot] = animData[kind][6];
                unitStats[6][slot] = animData[kind][4];
                if (unit == playerIndex) {
                    switch (currentState) {
                        case 2:
                            unitStats[6][slot] = 58;
                            unitStats[12][slot] *= 3;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Later rules override earlier ones, so a unit of type 5 always gets step 64, whatever
            // its state or field 6.
            if (unitStats[6][slot] == 59) {
                unitStats[13][slot] = 96;
            }
            if (unit == playerIndex && currentState == 0) {
                unitStats[13][slot] = 256;
            }
            if (unit == playerIndex && currentState == 2) {
                unitStats[13][slot] = 96;
            }
            if (unitStats[0][unit] == 5) {
                unitStats[13][slot] = 64;
            }
            // Saved before stepping, because tryStep can set field 0 to zero.
            int oldHp = unitStats[0][slot];
            tryStep(slot, unitStats[13][slot]);
            unitStats[21][slot] = cursorColumn;
            // With bit 0 clear, an object that survives its first step gets one more. If it is
            // still alive after that it is removed at once.
            if ((unitStats[26][unit] & 1) == 0 && unitStats[0][slot] > 0) {
                tryStep(slot, unitStats[13][slot]);
                if (unitStats[0][slot] > 0) {
                    clearMonsterMarks(slot);
                    clearPathMarks(slot);
                    unitStats[0][slot] = 0;
                }
            } else if (unitStats[0][slot] == 0) {
                // Stored as negative so later code can tell this object from a live one while it
                // is being resolved.
                unitStats[0][slot] = -Math.abs(oldHp);
                if (unit != playerIndex) {
                    markBlockedTiles(unit);
                }
                markBlockedTiles(slot);
                markMapTiles(slot);
                // tick2 runs musicVolume times, and the endgame flag it may change is put back
                // afterwards.
                boolean savedEndgame = endgameMode;
                for (int step = 0; step < musicVolume; step++) {
                    tick2();
                }
                endgameMode = savedEndgame;
                clearMonsterMarks(slot);
                clearPathMarks(slot);
                unitStats[0][slot] = 0;
            } else {
                // With no explicit target, the player uses hitLayer when that is non-negative.
                if (unit == playerIndex && target < 0 && hitLayer >= 0) {
                    target = hitLayer;
                }
                int[] path;
                if (target >= 0 && (path = headingBetween(slot, target))[0] >= 0) {
                    try {
                        // If path[1] is smaller than the step size the inner quotient is zero. The
                        // ArithmeticException is caught and field 22 keeps its old value.
                        unitStats[22][slot] = (unitStats[8][target]
                                - unitStats[8][unit])
                                / (path[1] / unitStats[13][slot]);
                    } catch (Exception e) {
                    }
                }
            }
        }
        markBlockedTiles(unit);
        return found;
    }

    // Fades the map overlay in or out and draws it over the frame buffer, with the player's marker and heading.
    private static final void drawFadeOverlay() {
        try {
            if (cheatArmed) {
                if (currentLevel < 154) {
                    currentLevel += 320;
                }
                if (currentLevel < 32) {
                    currentLevel = 32;
                }
            } else {
                if (currentLevel > 0) {
                    currentLevel -= 320;
                }
                if (currentLevel <= 0) {
                    return;
                }
            }
            int cellW = (viewWidth - (viewWidth >> 4)) / (mapWidth + 1);
            int cellH = (viewHeight - (viewHeight >> 4)) / (mapHeight + 1);
            if (cellW > cellH) {
                cellW = cellH;
            }
            int cell;
            // Rounded down to an even size of at least 2, because every pass below writes a 2x2
            // block of pixels.
            if ((cell = cellW >> 1 << 1) < 2) {
                cell = 2;
            }
            int mapPixW = cell * (mapWidth + 1);
            int mapPixH = cell * (mapHeight + 1);
            // Shift binds looser than minus, so this centres the map: (viewWidth - mapPixW) / 2.
            int originX = viewWidth - mapPixW >> 1;
            int originY = viewHeight - mapPixH >> 1;
            int level;
            // The blend strength stays within 0..154 out of 256. At 154 a black pixel blended
            // toward 255 becomes 255 * 154 >> 8 = 153, about 60% of the way.
            if ((level = currentLevel) < 0) {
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
            // The map is indexed [column][row], and cells run 0..mapWidth by 0..mapHeight
            // inclusive.
            byte[][] map = shadeMapOverride != null ? shadeMapOverride : blockMap;
            for (; rowStart < rowsEnd; rowStart += rowStep) {
                int colCounter = 0;
                int mapCol = 0;
                int cellValue;
                boolean filled = (cellValue = map[0][mapRow]) != 0;
                // Bytes are signed, so adding 256 reads them as 0..255 before the threshold test.
                if (cellValue < 0) {
                    cellValue += 256;
                }
                boolean blocked = cellValue >= brightnessThreshold;
                int rowEnd = rowStart + mapPixW;
                for (int pos = rowStart; pos < rowEnd; pos += 2) {
                    int pixel;
                    int red = (pixel = pixels[pos]) >> 16 & 0xff;
                    int green = pixel >> 8 & 0xff;
                    int blue = pixel & 0xff;
                    int newR;
                    int newG;
                    int newB;
                    // Cells at or above the threshold blend toward red, other non-zero cells
                    // toward white, and empty cells toward (0, 70, 97).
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
                        // Pinned to the last column so that rounding in the cell size cannot index
                        // past the map.
                        if (mapCol > mapWidth) {
                            mapCol = mapWidth;
                        }
                        int next;
                        filled = (next = map[mapCol][mapRow]) != 0;
                        if (next < 0) {
                            next += 256;
                        }
                        blocked = next >= brightnessThreshold;
                    }
                }
                if ((rowCounter += 2) >= cell) {
                    rowCounter = 0;
                    mapRow++;
                    if (mapRow > mapHeight) {
                        mapRow = mapHeight;
                    }
                }
            }
            // The marker and heading line appear only from half strength (77 of 154) upward.
            if (level < 77) {
                return;
            }
            int marker;
            if ((marker = cell >> 1) < 2) {
                marker = 2;
            }
            // Unit positions use 64 units per cell. With cell 4 and x = 160 the marker sits 4 *
            // 160 >> 6 = 10 pixels from the origin.
            int playerX = originX + (cell * unitStats[1][playerIndex] >> 6);
            int playerY = originY + (cell * unitStats[2][playerIndex] >> 6);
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
            // Only one wrap is applied, so headings must already lie within -360..719.
            if ((angle = unitStats[9][playerIndex]) < 0) {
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
                // sinTable holds 8 entries per degree with 1.0 = 32768. Adding 90 degrees gives
                // the cosine. y is subtracted because screen rows grow downward.
                int x = centerX + (step * sinTable[cosAngle << 3] >> 15);
                pixels[(centerY - (step * sinTable[angle << 3] >> 15)) * viewWidth + x] = color;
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
        int clr = fgColor;
        // Starts one row above so that the pre-increment in the loop lands on the first row.
        int i = column - viewWidth;
        while ((i += width) < end) {
            fb[i] = clr;
        }
        int width2 = viewWidth;
        if (floorRow < 0) {
            floorRow = 0;
        }
        int start = floorRow * width2 + column;
        int clr2 = bgColor;
        int j = start - width2;
        while ((j += width2) < limit) {
            fb[j] = clr2;
        }
    }

    /**
     * The same fill for double-width mode. It also writes column + 1, so column must be at most
     * viewWidth - 2.
     */
    private static final void fillBackgroundDouble(int[] fb, int ceilingEnd, int column, int floorRow) {
        int end = ceilingEnd + viewWidth;
        int limit = viewHeight * viewWidth;
        if (end > limit) {
            end = limit;
        }
        int width = viewWidth;
        int clr = fgColor;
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
        int clr2 = bgColor;
        int j = start - width2;
        while ((j += width2) < limit) {
            fb[j] = clr2;
            fb[j + 1] = clr2;
        }
    }

    /* === raycasting / sprite rendering === */

    private static final void drawColumnSprite(int[] fb, int cellIndex, int horizonY, int offset, int distance,
            int scale, int maxIndex, int column, boolean clip, int endLimit, int startLimit) {
        boolean doubleWidth = renderMode > 2;
        int width = viewWidth;
        // A zero entry means this cell has no sprite. A negative entry marks an animated sprite
        // whose id is its absolute value.
        if (columnTable[cellIndex][colCount] != 0) {
            int sprite;
            if ((sprite = columnTable[cellIndex][colCount]) < 0) {
                sprite = -sprite;
                if (blinkOn) {
                    // While blinkOn, flag 4 shows the next sprite id and flag 0x10 the previous
                    // one.
                    if ((itemTable[sprite][8] & 4) != 0) {
                        sprite++;
                    } else if ((itemTable[sprite][8] & 0x10) != 0) {
                        sprite--;
                    }
                }
            }
            int horizon = horizonY;
            if (cellFrames[sprite] == null) {
                return;
            }
            // The shift is by 16 + cameraDistance, since + binds tighter than >>. 1365 / 65536 is
            // about 1/48.
            int top = horizon - (int) ((columnTable[cellIndex][colCount + 1] + (colCount - baseColumn) * 20)
                    * distance * 1365L >> 16 + cameraDistance);
            // offset 0..63 maps to 0..19 and is centred by -10, then moved by half the sprite
            // width and its anchor in field 6.
            int texX = (offset * 20 >> 6) - 10 + (itemTable[sprite][2] >> 1) - itemTable[sprite][6];
            if (top < viewHeight && texX >= 0 && texX < itemTable[sprite][2]) {
                int skipped = 0;
                int height = (int) (itemTable[sprite][3] * scale * 3276 + frameTime2 >> 16);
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
                // In mode 2 only odd columns are clipped. In every other mode all columns are
                // clipped when clip is set.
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
                short texWidth = itemTable[sprite][2];
                int[] texels = cellFrames[sprite];
                int fog = fogLevel(distance >> cameraDistance);
                // Checked before the division that follows.
                if (scale <= 0) {
                    return;
                }
                // 16.16 step, so the texture row is texRow * 20 / scale. For scale 40, screen row
                // 10 reads texture row 5.
                int step = 65536 / scale;
                int p = pos;
                while ((p += width) < end) {
                    texRow++;
                    int texel;
                    // A texel value of 0 is transparent and is skipped.
                    if ((texel = texels[(texRow * 20 * step >> 16) * texWidth + texX]) != 0) {
                        if (fog < 32) {
                            texel = dimColor(texel, fog);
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

    // Shading below scales each colour channel by ml / 32.
    private static final void drawStrip(int[] fb, int[] texture, short[] uu, int yi0, int yl, int dadri, int der,
            int ml) {
        int istep = viewWidth;
        // Modes above 2 draw two pixels per column, so i + 1 must stay inside the row.
        if (renderMode > 2) {
            if (ml < 32) {
                int i = yi0;
                // Writing starts one row below yi0 and stops before yl. dadri is pre-incremented,
                // so the first texel read is uu[dadri + 1].
                while ((i += istep) < yl) {
                    dadri++;
                    int texel = texture[uu[dadri] + der];
                    int shaded = ((texel & 0xff0000) * ml >> 5 & 0xff0000)
                            + ((texel & 0xff00) * ml >> 5 & 0xff00) + ((texel & 0xff) * ml >> 5 & 0xff);
                    fb[i] = shaded;
                    fb[i + 1] = shaded;
                }
                return;
            }
            int i = yi0;
            while ((i += istep) < yl) {
                dadri++;
                fb[i] = texture[uu[dadri] + der];
                fb[i + 1] = fb[i];
            }
            return;
        }
        if (ml < 32) {
            int i = yi0;
            while ((i += istep) < yl) {
                dadri++;
                int texel = texture[uu[dadri] + der];
                fb[i] = ((texel & 0xff0000) * ml >> 5 & 0xff0000)
                        + ((texel & 0xff00) * ml >> 5 & 0xff00) + ((texel & 0xff) * ml >> 5 & 0xff);
            }
            return;
        }
        int i = yi0;
        while ((i += istep) < yl) {
            dadri++;
            fb[i] = texture[uu[dadri] + der];
        }
    }

    /**
     * Walks upward from yi0 toward yl, one row per step, with yl above yi0.
     */
    private static final void drawStripReverse(int[] fb, int[] texture, short[] uu, int yi0, int yl, int dadri,
            int der, int ml) {
        int istep = viewWidth;
        if (renderMode > 2) {
            if (ml < 32) {
                int i = yi0;
                while ((i -= istep) > yl) {
                    dadri++;
                    int texel = texture[uu[dadri] + der];
                    int shaded = ((texel & 0xff0000) * ml >> 5 & 0xff0000)
                            + ((texel & 0xff00) * ml >> 5 & 0xff00) + ((texel & 0xff) * ml >> 5 & 0xff);
                    fb[i] = shaded;
                    fb[i + 1] = shaded;
                }
                return;
            }
            int i = yi0;
            while ((i -= istep) > yl) {
                dadri--;
                fb[i] = texture[uu[dadri] + der];
                fb[i + 1] = fb[i];
            }
            return;
        }
        if (ml < 32) {
            int i = yi0;
            while ((i -= istep) > yl) {
                dadri++;
                int texel = texture[uu[dadri] + der];
                fb[i] = ((texel & 0xff0000) * ml >> 5 & 0xff0000)
                        + ((texel & 0xff00) * ml >> 5 & 0xff00) + ((texel & 0xff) * ml >> 5 & 0xff);
            }
            return;
        }
        int i = yi0;
        while ((i -= istep) > yl) {
            dadri--;
            fb[i] = texture[uu[dadri] + der];
        }
    }

    /**
     * Draws rows below start and before end, skipping zero texels. The texture row is row * scale
     * / height.
     */
    private static final void drawScaledColumn(int[] fb, int[] texture, int start, int end, int row, int texX,
            int texWidth, int light, int height, int scale) {
        int width = viewWidth;
        try {
            // Returning here avoids dividing by zero. An out-of-range index ends this column
            // without drawing the rest of it.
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

    /**
     * Mirror of drawScaledColumn walking upward, so end must be above start. On an exception it
     * prints the current row and indices.
     */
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
}
