import javax.microedition.lcdui.Image;

/**
 * Column renderer that writes into frameBuffer, a row-major viewWidth * viewHeight int array in
 * which pixel (x, y) is y * viewWidth + x.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    int frameCounter;
    static int[] cosTable;
    static long frameTime2;
    Image[] tileImages;
    static short[][] tileData;
    static int[] levelCodes;
    static short[][] ruleTable;
    static int fadeTimer;
    static int cycleIndex;
    static int altScore;
    static int colCount;
    static int cameraDistance;
    static int renderMode;
    static int lastSpeed;
    static boolean advanced;
    static int fogLevel;
    static short[] fogTable;
    static int clipBottom;
    static int clipTop;
    static int playerIndex;
    static int[][] unitStats;
    static short[][] columnTable;
    static int viewHeight;
    static int viewWidth;
    static int[] frameBuffer;
    static int[][] cellImages;
    static int[] laneIndex;
    static int[][] cellFrames;
    static boolean blinkOn;

    // Draws one screen column of a stacked wall, block by block
    private static final void renderWallColumn(int column, int height, int scale, int cellIndex, int textureX,
            int cellX, int cellY, int dirX, int dirY) {
        int shade = scaledSize(height);
        int[] offsets = levelCodes;
        int[][] images = cellImages;
        short[][] stepTables = tileData;
        int horizon = unitStats[8][playerIndex] + altScore;
        int bufferSize = viewWidth * viewHeight;
        int lastBlock = colCount - 1;
        int remaining = colCount * scale >> cameraDistance;
        int halfHeight;
        // The shift is by (6 + cameraDistance), because + binds tighter than >>. For example scale
        // 64, horizon 32 and cameraDistance 1 give 64 * 32 >> 7 = 16 rows of vertical offset.
        int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + cameraDistance);
        int clamped = height;
        // stepTables is indexed by segment, so any height is capped at tileData.length - 1.
        if (height >= tileData.length) {
            clamped = tileData.length - 1;
        }
        int blockHeight = clamped;
        int halfBlocks;
        // Height of the first (lowest) block: half the stack minus all the full blocks above the
        // middle. With an odd colCount half a block more is taken off, so the middle block
        // straddles centerY. For example colCount 4, scale 64 and cameraDistance 0 give remaining
        // 256 and a first segment of 128 - blockHeight.
        int segment = (remaining >> 1) - ((halfBlocks = colCount >> 1) - 1) * blockHeight;
        if (halfBlocks << 1 < colCount) {
            segment -= blockHeight >> 1;
        }
        if (segment >= tileData.length) {
            segment = tileData.length - 1;
        }
        int visible = segment;
        int startY = centerY - visible;
        int firstY = startY;
        int y = startY;
        int baseY = startY + visible;
        int startPixel = 0;
        int textureColumn = offsets[textureX];
        // Blocks are drawn from the bottom up, with y moving up by one segment per block.
        for (int block = 0; block < colCount; block++) {
            // The last block takes whatever is left of remaining, so the stack's total height
            // matches colCount * scale >> cameraDistance.
            if (block == lastBlock) {
                // the last block takes the height that is left
                int end = y + segment;
                segment = remaining;
                if (remaining >= tileData.length) {
                    segment = tileData.length - 1;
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
            // column >> 1 << 1 != column holds only for odd columns. In mode 2 an odd column takes
            // the clip rows that the last even column stored in clipTop and clipBottom, so that
            // even column must be drawn first.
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
            // Brings skip back inside one block so the texture phase restarts in each block.
            while (skip >= segment) {
                skip -= segment;
            }
            // skip and the start pixel are both moved back one step together, so the two stay in
            // step for drawStrip.
            skip--;
            startPixel = pixel - viewWidth;
            short cell = columnTable[cellIndex][block];
            if (y < viewHeight) {
                drawStrip(frameBuffer, images[cell], stepTables[segment], startPixel, endPixel, skip, textureColumn, shade);
            }
            // Even columns record where their first and last blocks end, for the odd column that
            // follows.
            if (renderMode == 2 && column >> 1 << 1 == column) {
                if (block == 0) {
                    clipBottom = endPixel + 1;
                }
                if (block == colCount - 1) {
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
                // If the stored bottom clip is past the end of the buffer, the row just above
                // endPixel is copied instead.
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
                if (block == colCount - 1) {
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
        // In modes above 1 only even columns fill the background, at low resolution. The
        // full-resolution fill is skipped.
        if (renderMode > 1) {
            if (column >> 1 << 1 == column) {
                fillBackgroundLowRes(frameBuffer, startPixel, column, baseY);
            }
            return;
        }
        fillBackground(frameBuffer, startPixel, column, baseY);
    }

    // Draws the blocks of a column upwards, then the textured top surface above them
    private static final void renderUpperColumn(int column, int elevation, int height, int scale, int cellIndex,
            int cellX, int cellY, int textureX, int dirX, int dirY, int rayScale, int clipEnd, int clipStart) {
        int shade = scaledSize(height);
        int[] offsets = levelCodes;
        int[] buffer = frameBuffer;
        int[][] images = cellImages;
        short[][] stepTables = tileData;
        int posX = unitStats[1][playerIndex];
        int posY = unitStats[2][playerIndex];
        int horizon = unitStats[8][playerIndex] + altScore;
        int halfHeight;
        int top;
        int centerY = (top = (halfHeight = viewHeight >> 1) - height) + (scale * horizon >> 6 + cameraDistance);
        int segment = height;
        if (height >= tileData.length) {
            segment = tileData.length - 1;
        }
        int anchorY = centerY;
        int y;
        int startY = y = centerY - (scale * elevation >> 6 + cameraDistance);
        int baseY = y + height;
        int lastPixel = 0;
        int textureColumn = offsets[textureX];
        short cell = 0;
        int block;
        for (block = 0; block < colCount; block++) {
            int skip = 0;
            // A zero cell ends the stack, and no block above it is drawn.
            if ((cell = columnTable[cellIndex][block]) == 0) {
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
            // The next block's top is placed at startY - ((block + 1) * scale >> cameraDistance),
            // an absolute position, so rounding from each shift never adds up over a tall stack.
            if ((segment = y - startY + ((block + 1) * scale >> cameraDistance)) >= stepTables.length) {
                segment = stepTables.length - 1;
            }
            y -= segment;
            height = segment;
        }
        drawColumnSprite(frameBuffer, cellIndex, baseY, textureX, scale, segment, viewWidth * viewHeight, column, false,
                clipEnd, clipStart);
        // edgeY is the top row of the last block drawn. Its top face is textured only when that
        // row lies below the screen middle.
        int edgeY = y + segment;
        if (block > 0) {
            cell = columnTable[cellIndex][block - 1];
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
            // Vertical gap between the eye and the top of the stack, which is 64 units per block
            // above the given elevation.
            int heightDelta = horizon - block * 64 - elevation;
            int started = 0;
            // In modes above 2 each texel is also written one pixel to the right.
            int doubled = renderMode > 2 ? 1 : 0;
            int step = viewWidth;
            int bufferSize = viewWidth * viewHeight;
            int current = pixel + viewWidth;
            while ((current -= step) > stopPixel) {
                int distance = laneIndex[--row] * heightDelta >> 6;
                // Fog replaces the column shade only in advanced mode and only while the distance
                // is inside fogTable. Shades of 32 and up are drawn unshaded.
                if (advanced && distance < fogTable.length) {
                    shade = (fogTable[distance] * fogLevel >> 4) + 12;
                }
                // Widened to long so distance * rayScale cannot overflow int before the >> 16.
                int rayLength = (int) ((long) distance * rayScale >> 16);
                int worldX = posX + (dirX * rayLength >> 15);
                int worldY = posY - (dirY * rayLength >> 15);
                int mapX = worldX >> 6;
                int mapY = worldY >> 6;
                // A floor or ceiling row is drawn only while its ray lands in this column's own
                // 64-unit cell. Once a hit run has started, the first miss ends the method, since
                // the surface shows as one unbroken run.
                if (mapX == cellX && mapY == cellY) {
                    int texU = offsets[worldX - (mapX << 6)];
                    int texV;
                    // Texture rows are 20 texels wide, and offsets maps the 0..63 position inside
                    // a cell to a texel coordinate.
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
        int shade = scaledSize(height);
        int[] offsets = levelCodes;
        int[] buffer = frameBuffer;
        int[][] images = cellImages;
        short[][] stepTables = tileData;
        int posX = unitStats[1][playerIndex];
        int posY = unitStats[2][playerIndex];
        int horizon = unitStats[8][playerIndex] + altScore;
        int halfHeight;
        int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + cameraDistance);
        int stackHeight = scale * colCount >> cameraDistance;
        int segment = height;
        if (height >= tileData.length) {
            segment = tileData.length - 1;
        }
        int anchorY = centerY;
        int topY = centerY - (scale * elevation >> 6 + cameraDistance);
        int lastPixel = 0;
        int textureColumn = offsets[textureX];
        int startY;
        int y = (startY = topY - stackHeight) + height;
        int lastRow = viewHeight - 1;
        short cell = 0;
        int block;
        for (block = colCount - 1; block >= 0; block--) {
            int skip = 0;
            // Blocks are walked from the top index down, and a zero cell ends the stack.
            if ((cell = columnTable[cellIndex][block]) == 0) {
                break;
            }
            if (y > lastRow) {
                skip = y - lastRow;
                height -= skip;
                y = lastRow;
            }
            // Keeps the strip from running above row 0. Drawing runs upward from y for height
            // rows.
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
            // Drawn in reverse, so the texture phase counts back from the block's end.
            int phase = segment - skip;
            int startPixel = pixel + viewWidth;
            if (y >= 0) {
                drawStripReverse(frameBuffer, images[cell], stepTables[segment], startPixel, endPixel, phase,
                        textureColumn, shade);
            }
            // Mirror of the upper case: each block's position comes from centerY and its index,
            // not from adding up earlier segments.
            if ((segment = centerY - ((block - 1) * scale >> cameraDistance) - y) >= stepTables.length) {
                segment = stepTables.length - 1;
            }
            y += segment;
            height = segment;
        }
        int edgeY = y - segment;
        if (block < colCount - 1) {
            // block is moved back to the last non-empty block drawn, the one whose underside is
            // textured.
            cell = columnTable[cellIndex][++block];
        }
        if (cell != 0 && edgeY < viewHeight >> 1) {
            int[] texture = images[cell];
            if (edgeY < 0) {
                edgeY = 0;
            }
            // Equals viewHeight - edgeY, which mirrors the row so the same laneIndex table serves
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
            // Gap from the eye up to the underside of the stack, the reverse sign of the upper
            // case.
            int heightDelta = 64 * block + elevation - horizon;
            int started = 0;
            int doubled = renderMode > 2 ? 1 : 0;
            int step = viewWidth;
            int bufferSize = viewWidth * viewHeight;
            int current = pixel - viewWidth;
            while ((current += step) < stopPixel) {
                int distance = laneIndex[--row] * heightDelta >> 6;
                if (advanced && distance < fogTable.length) {
                    shade = (fogTable[distance] * fogLevel >> 4) + 12;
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
        int shade = scaledSize(height);
        int[][] frames = cellFrames;
        int horizon = unitStats[8][playerIndex] + altScore;
        int initialSkip = 0;
        if (ruleTable[sprite] != null && frames[sprite] != null) {
            // While blinkOn is set, flag 4 picks the next entry and flag 0x10 picks the previous
            // one.
            if (blinkOn) {
                if ((ruleTable[sprite][8] & 4) != 0) {
                    sprite++;
                } else if ((ruleTable[sprite][8] & 0x10) != 0) {
                    sprite--;
                }
            }
            int textureIndex;
            // Maps offsetX onto the frame's columns, rounded, then shifted by half the frame width
            // so offset 0 lands in the middle. Width 16, ruleTable[sprite][4] 32 and offsetX -8
            // give (-128 + 16) / 32 = -3 (Java truncates toward zero), plus 8 = column 5. Columns
            // outside 0..width-1 are not drawn.
            if ((textureIndex = (offsetX * ruleTable[sprite][2] + (ruleTable[sprite][4] >> 1)) / ruleTable[sprite][4]
                    + (ruleTable[sprite][2] >> 1)) >= 0 && textureIndex < ruleTable[sprite][2]) {
                short frameWidth = ruleTable[sprite][2];
                int halfHeight;
                int top;
                int centerY = (top = (halfHeight = viewHeight >> 1) - height) + (scale * horizon >> 6 + cameraDistance);
                int anchorY = centerY;
                int baseY = centerY;
                int spriteY = centerY - (scale * elevation >> 6 + cameraDistance);
                int pixelOffset = 0;
                int textureColumn = textureIndex;
                int skip = 0;
                // Sprite height is ruleTable[sprite][5] / 64 of the block height, so a value of 64
                // fills the whole block.
                int spriteHeight = height * ruleTable[sprite][5] >> 6;
                // The sprite is aligned to the bottom of the block.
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
                            shade, spriteHeight, ruleTable[sprite][3]);
                }
            }
        }
    }

    // Draws one column of a sprite hanging on the lower half of the view
    private static final void renderLowerSprite(int column, int elevation, int height, int scale, int offsetX,
            int sprite, int clipEnd, int clipStart) {
        int shade = scaledSize(height);
        int[][] frames = cellFrames;
        int horizon = unitStats[8][playerIndex] + altScore;
        int lastRow = viewHeight - 1;
        int initialSkip = 0;
        if (ruleTable[sprite] != null && frames[sprite] != null) {
            if (blinkOn) {
                if ((ruleTable[sprite][8] & 4) != 0) {
                    sprite++;
                } else if ((ruleTable[sprite][8] & 0x10) != 0) {
                    sprite--;
                }
            }
            int textureIndex;
            if ((textureIndex = (offsetX * ruleTable[sprite][2] + (ruleTable[sprite][4] >> 1)) / ruleTable[sprite][4]
                    + (ruleTable[sprite][2] >> 1)) >= 0 && textureIndex < ruleTable[sprite][2]) {
                short frameWidth = ruleTable[sprite][2];
                int halfHeight;
                int centerY = (halfHeight = viewHeight >> 1) + (scale * horizon >> 6 + cameraDistance);
                int anchorY = centerY;
                int baseY = centerY;
                int bottomY = centerY - (scale * elevation >> 6 + cameraDistance) - (scale * colCount >> cameraDistance)
                        + height;
                int pixelOffset = 0;
                int textureColumn = textureIndex;
                int skip = 0;
                int spriteHeight = height * ruleTable[sprite][5] >> 6;
                // Here the sprite hangs from the top of the block, mirroring the upper case.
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
                        frameWidth, shade, spriteHeight, ruleTable[sprite][3]);
            }
        }
    }

    /**
     * Only does anything while fadeTimer is positive. It then puts back renderMode from lastSpeed
     * and clears the timer.
     */
    private static final void restoreRenderMode() {
        if (fadeTimer > 0) {
            renderMode = lastSpeed;
            fadeTimer = 0;
        }
    }

    // Scales each colour channel by level / 32
    private static final int shadeColor(int color, int level) {
        // Java binds * before >>, >> before & and & before |, so each channel is (channel * level)
        // >> 5, masked back into place. Level 32 leaves a channel unchanged and 16 halves it:
        // 0xff0000 * 16 >> 5 & 0xff0000 gives 0x7f0000. The top byte of the result is always zero.
        int withRed = color & 0xffff | (color & 0xff0000) * level >> 5 & 0xff0000;
        int withGreen = withRed & 0xff00ff | (withRed & 0xff00) * level >> 5 & 0xff00;
        return withGreen & 0xffff00 | (withGreen & 0xff) * level >> 5 & 0xff;
    }
}
