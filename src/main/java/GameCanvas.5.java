import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int frameCounter;
    static int[] cosTable;
    static long startTime;
    static int gameMode;
    static String[][] messages;
    Image screenImage;
    Image[] images;
    boolean blinkOn2;
    long lastBlinkTime;
    boolean finished;
    boolean sizeError;
    static short[][] itemTable;
    static int[] unitPages;
    Image backBuffer;
    boolean exiting;
    boolean inGame;
    boolean introDone;
    boolean gameOver;
    boolean endgameMode;
    static boolean cheatEnabled;
    static int[][] lanes;
    static int lastSlice;
    static int renderMode;
    static short[] fogTable;
    static short[] cosLut;
    static int clipBottom;
    static int clipTop;
    static int baseAngleOffset;
    static int hitLayer;
    static int cursorColumn;
    static int playerIndex;
    static boolean hasExtra;
    static byte[][] blockMap;
    static byte[][] cellB;
    static byte[][] shadeMapOverride;
    static int[][] unitStats;
    static byte[][] decalMap;
    static byte[][] kindA;
    static byte[][] highTiles;
    static boolean inDialog;
    GameEngine controller;
    static short[][] animData;
    private Random random;
    boolean levelLoaded;
    boolean drawDone;
    boolean drawTitle;
    static int viewHeight;
    static int viewWidth;
    static int[] sinTable;
    static int ambientLight;
    static int phaseLength;
    boolean gameOver2;
    boolean initialized;
    static int angleStep;
    static int[][] rayHits;
    static int hitCount;
    static int[][] cellFrames;
    static int mapDepth;
    static int mapHeight2;

    /**
     * Moves the unit by the given step along its own heading, unitStats[9], which holds whole
     * degrees; castRays shifts the same field by 3 to get eighths.
     */
    private static final boolean tryStep(int unit, int step) {
        return moveWithCollision(unit, step, unitStats[9][unit]);
    }

    // Advances the unit step by step along its heading and stops at the first blocked tile.
    private static final boolean moveUnit(int unit, int distance, int heading) {
        // Old occupancy marks are cleared first so the unit does not block its own path;
        // markBlockedTiles sets them again only if the unit still has a positive kind at the end.
        clearMonsterMarks(unit);
        clearPathMarks(unit);
        // Only one wrap is corrected, so heading must lie in -360..719; the result indexes
        // sinTable in eighths of a degree through << 3.
        int clampedHeading = heading;
        if (heading < 0) {
            clampedHeading += 360;
        }
        if (clampedHeading >= 360) {
            clampedHeading -= 360;
        }
        // Probes every 2 units; a negative distance walks backwards on the same heading. An even
        // distance ends exactly on step == distance, an odd one stops once travelled reaches it.
        int stepSign = 2;
        if (distance < 1) {
            stepSign = -2;
        }
        int startX = unitStats[1][unit];
        int startY = unitStats[2][unit];
        int unitLayer = unitStats[8][unit];
        // sinTable is scaled by 2^15. x follows sin(heading + 90), the cosine, and y is
        // subtracted, so heading 90 moves toward smaller y. Example: distance 64 at heading 0
        // gives roughly startX + 64 and yy = startY.
        int yy = startY - (distance * sinTable[clampedHeading << 3] >> 15);
        int perp;
        if ((perp = clampedHeading + 90) >= 360) {
            perp -= 360;
        }
        int xx = startX + (distance * sinTable[perp << 3] >> 15);
        int spare1 = 0;
        int spare2 = 0;
        int travelled = 0;
        int step = stepSign;
        while (travelled < Math.abs(distance)) {
            xx = startX + (step * sinTable[perp << 3] >> 15);
            yy = startY - (step * sinTable[clampedHeading << 3] >> 15);
            // Short steps can round to the same point; only a real change of position is tested
            // against the map.
            if (xx != unitStats[1][unit] || yy != unitStats[2][unit]) {
                unitStats[1][unit] = xx;
                unitStats[2][unit] = yy;
                int candX = xx;
                int candY = yy;
                // Tiles are 64 units wide, so >> 6 gives the tile index.
                int tileX = candX >> 6;
                int tileY = candY >> 6;
                if (!canMoveTo(unit, tileX, tileY, unitLayer)) {
                    stepOnTile(unit, tileX, tileY);
                    break;
                }
                travelled += Math.abs(stepSign);
                if (step == distance) {
                    break;
                }
            }
            step += stepSign;
        }
        unitStats[1][unit] = xx;
        unitStats[2][unit] = yy;
        // unitStats[22] is added to the layer once per call, whether or not the walk was cut
        // short.
        unitStats[8][unit] += unitStats[22][unit];
        if (unitStats[0][unit] <= 0) {
            return false;
        }
        markBlockedTiles(unit);
        return true;
    }

    /**
     * Flips blinkOn2 at most once per 133 ms, however often it is called.
     */
    private final void toggleBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < lastBlinkTime + 133L) {
            return;
        }
        lastBlinkTime = now;
        blinkOn2 = !blinkOn2;
    }

    /**
     * One AI tick over 30 unit slots. unitStats[0] picks the branch: 0 or less is skipped, 32 and
     * above move once per tick stamp, 1..31 either play their closing frame run or think and walk.
     * cursorColumn is the tick stamp and grows by one per call.
     */
    private final void updateUnits() {
        if (cheatEnabled) {
            return;
        }
        int playerTileX = unitStats[1][playerIndex] >> 6;
        int playerTileY = unitStats[2][playerIndex] >> 6;
        int spare = 0;
        for (int unit = 0; unit < 30; unit++) {
            if (unitStats[0][unit] > 0 && unit != playerIndex) {
                if (unitStats[0][unit] >= 32) {
                    // Such a unit moves only when unitStats[21] differs from the current stamp;
                    // when unitStats[12] has run out, its slot is freed instead.
                    if (unitStats[21][unit] != cursorColumn) {
                        if (unitStats[12][unit] <= 0) {
                            clearMonsterMarks(unit);
                            clearPathMarks(unit);
                            unitStats[0][unit] = 0;
                            continue;
                        }
                        tryStep(unit, unitStats[13][unit]);
                    }
                    unitStats[21][unit] = cursorColumn;
                } else {
                    int animIndex = unitStats[0][unit] - 1;
                    // The frame run starts at animData[kind - 1][21] and is animData[..][22]
                    // frames long; it advances every second tick through unitStats[15].
                    if (unitStats[5][unit] >= animData[animIndex][21] && animData[animIndex][22] > 0) {
                        unitStats[15][unit]++;
                        if (unitStats[15][unit] >= 2) {
                            unitStats[15][unit] = 0;
                            // At the first frame of the run, a positive unitStats[12] sends the
                            // frame back to 0 instead of advancing.
                            if (unitStats[5][unit] == animData[animIndex][21] && unitStats[12][unit] > 0) {
                                unitStats[5][unit] = 0;
                            } else {
                                unitStats[5][unit]++;
                            }
                            // Past the end the frame is held on the last frame of the run, e.g.
                            // start 10 and count 4 hold at 13. If that frame has an itemTable
                            // entry with nonzero [2] and [3] and cellFrames, the kind is negated
                            // so the slot stays but this loop skips it; otherwise the slot is
                            // freed.
                            if (unitStats[5][unit] >= animData[animIndex][21] + animData[animIndex][22]) {
                                unitStats[5][unit] = animData[animIndex][21] + animData[animIndex][22] - 1;
                                clearMonsterMarks(unit);
                                clearPathMarks(unit);
                                int absKind = Math.abs(unitStats[0][unit]);
                                int frameIndex = unitStats[5][unit] + unitStats[6][unit];
                                if (itemTable[frameIndex] != null && itemTable[frameIndex][2] != 0
                                        && itemTable[frameIndex][3] != 0 && cellFrames[frameIndex] != null) {
                                    unitStats[0][unit] = -unitStats[0][unit];
                                    if (highTiles != null) {
                                        markOccupiedTiles(unit, highTiles);
                                    } else {
                                        markOccupiedTiles(unit, kindA);
                                    }
                                    placeWanderMark(unit);
                                } else {
                                    unitStats[0][unit] = 0;
                                }
                                // Kind 9 calls revealAround only when its slot was freed.
                                if (absKind == 9 && unitStats[0][unit] == 0) {
                                    revealAround(unit);
                                }
                            }
                        }
                    } else {
                        int unitX = unitStats[1][unit];
                        int unitY = unitStats[2][unit];
                        int tileX = unitX >> 6;
                        int tileY = unitY >> 6;
                        // Chebyshev distance in tiles: the larger of |dx| and |dy|.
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
                        if ((dxTiles <= 100 || unitStats[18][unit] > 0)
                                && (unitStats[0][unit] <= 0 || unitStats[0][unit] >= 32
                                    || (unitStats[26][unit] & 0x20) != 0)) {
                            // Thinking happens within 5 tiles, or 8 with unitStats[28] set, unless
                            // unitStats[18] or unitStats[29] forces it.
                            int range = 5;
                            if (unitStats[28][unit] > 0) {
                                range = 8;
                            }
                            if (dxTiles <= range || unitStats[18][unit] > 0 || unitStats[29][unit] > 0) {
                                updateUnitAi(unit, range);
                            }
                            if (decalMap != null && decalMap[tileX][tileY] > 0 && unitStats[17][unit] <= 0
                                    && (unitStats[26][unit] & 2) != 0) {
                                int dir;
                                // A decal value v becomes (v - 1) * 4 and eight such results are
                                // turned into the compass headings 0..315; e.g. v = 12 gives 44,
                                // stored as 45. Any other value is used as it stands.
                                switch (dir = decalMap[tileX][tileY] - 1 << 2) {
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
                                unitStats[9][unit] = dir;
                                unitStats[1][unit] = unitX;
                                unitStats[2][unit] = unitY;
                                // Setting unitStats[17] keeps the flag-4 walk below from moving
                                // the unit a second time this tick.
                                unitStats[17][unit] = 20;
                                tryStep(unit, unitStats[13][unit]);
                            }
                            boolean moved = true;
                            if (unitStats[17][unit] <= 0 && (unitStats[26][unit] & 4) != 0) {
                                moved = tryStep(unit, unitStats[13][unit]);
                            } else if (unitStats[22][unit] > 0) {
                                moved = tryStep(unit, unitStats[13][unit]);
                                unitStats[22][unit]--;
                            }
                            // A tick counts as stuck when the position did not change or tryStep
                            // reported failure.
                            if (unitStats[1][unit] == unitX && unitStats[2][unit] == unitY || !moved) {
                                unitStats[19][unit]++;
                                // After more than 10 stuck ticks a flag-4 unit turns: about one
                                // time in ten by random.nextInt() % 180, which lies in -179..179,
                                // otherwise straight around.
                                if (unitStats[19][unit] > 10 && unitStats[17][unit] <= 0
                                        && (unitStats[26][unit] & 4) != 0) {
                                    if (nextRandomPercent() < 10) {
                                        turnUnit(unit, random.nextInt() % 180);
                                    } else {
                                        turnUnit(unit, 180);
                                    }
                                    unitStats[17][unit] = 30;
                                    tryStep(unit, unitStats[13][unit]);
                                }
                            } else {
                                // unitStats[16] toggles between 0 and 1 every second moving tick.
                                unitStats[15][unit]++;
                                if (unitStats[15][unit] >= 2) {
                                    unitStats[15][unit] = 0;
                                    unitStats[16][unit]++;
                                    if (unitStats[16][unit] > 1) {
                                        unitStats[16][unit] = 0;
                                    }
                                }
                                unitStats[19][unit] = 0;
                            }
                            // Both force fields are cleared every tick, so each holds for one pass
                            // only.
                            unitStats[18][unit] = 0;
                            unitStats[17][unit] = 0;
                        }
                    }
                }
            }
        }
        cursorColumn++;
    }

    public final void paint(Graphics graphics) {
        try {
            if (gameOver2) {
                return;
            }
            // initialized and levelLoaded are one-shot requests: drawn once, then cleared. Drawing
            // exceptions are swallowed so they never leave paint.
            if (initialized || levelLoaded) {
                try {
                    if (initialized) {
                        GameEngine.clearScreen(graphics);
                    }
                    if (levelLoaded) {
                        GameEngine.showMessage(graphics, messages[1][5], false);
                    }
                } catch (Exception ex) {}
                initialized = false;
                levelLoaded = false;
                return;
            }
            // Outside endgame mode the dialog replaces the scene; in endgame mode it is painted
            // after the scene so it ends up on top.
            if (inDialog && !endgameMode) {
                try {
                    controller.paintDialog(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (exiting) {
                return;
            }
            if (drawTitle) {
                drawProgressPanel(graphics);
                return;
            }
            if (drawDone) {
                paintScene(graphics);
            }
            if (finished) {
                drawMenu(graphics);
            }
            if (inGame) {
                drawMessage(graphics);
            }
            if (introDone) {
                clearPending();
            }
            if (gameOver) {
                drawBottomImage(graphics);
            }
        } catch (Exception ex) {}
        if (inDialog && endgameMode) {
            try {
                controller.paintDialog(graphics);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    // Casts one ray per screen column; angles are in eighths of a degree (2880 per turn).
    private static void castRays() {
        // Clip bounds start at the full view: bottom at the first pixel of the last row, top at 0.
        clipBottom = (viewHeight - 1) * viewWidth;
        clipTop = 0;
        int hitX1 = 0;
        int hitY1 = 0;
        int hitX2 = 0;
        int hitY2 = 0;
        // The first column looks half the view width above the heading and each column lowers the
        // angle by angleStep. Example: viewWidth 128 and angleStep 4 start 256 eighths (32
        // degrees) above the heading.
        int angle = (unitStats[9][playerIndex] << 3) + (viewWidth >> 1) * angleStep;
        int offsetAngle;
        // offsetAngle is the same sweep measured from the view centre, passed on to traceRay.
        baseAngleOffset = offsetAngle = (viewWidth >> 1) * angleStep;
        hitLayer = -1;
        if (angle < 0) {
            angle += 2880;
        }
        if (angle >= 2880) {
            angle -= 2880;
        }
        int playerX = unitStats[1][playerIndex];
        int playerY = unitStats[2][playerIndex];
        // sliceLayer starts at ambientLight, moves by stride each column and wraps at phaseLength.
        int sliceLayer = ambientLight;
        int stride = 1;
        // Modes above 2 cast every second column only.
        if (renderMode > 2) {
            stride = 2;
        }
        for (int col = 0; col < viewWidth; col += stride) {
            int sinA = sinTable[angle];
            int cosA = cosTable[angle];
            int negSinA = -sinA;
            int angleNext;
            // +720 eighths is +90 degrees, so sinB is the cosine of angle; the same shift gives
            // sinC for the centre-relative angle.
            if ((angleNext = angle + 720) >= 2880) {
                angleNext -= 2880;
            }
            int sinB = sinTable[angleNext];
            int cosB = cosTable[angleNext];
            int sinNext = sinB;
            int offsetNext;
            if ((offsetNext = offsetAngle + 720) >= 2880) {
                offsetNext -= 2880;
            }
            int sinC = sinTable[offsetNext];
            int cosC = cosTable[offsetNext];
            long distV;
            // First crossing with a horizontal grid line. Toward smaller y it lands on the last
            // unit of the tile above, otherwise on the first unit of the next tile, so >> 6
            // selects the tile being entered. Example: playerY 200 is in tile 3 (192..255); the
            // edges are 191 and 256.
            if (negSinA != 0) {
                int edgeY;
                if (negSinA < 0) {
                    edgeY = (playerY >> 6 << 6) - 1;
                } else {
                    edgeY = (playerY >> 6 << 6) + 64;
                }
                hitY1 = edgeY;
                if (sinNext > 0) {
                    // >> 31 removes the combined fixed-point scale of the two table values.
                    hitX1 = playerX + (int) ((long) (-hitY1 + playerY) * sinB * cosA >> 31);
                } else {
                    hitX1 = playerX - (int) ((long) (hitY1 - playerY) * sinB * cosA >> 31);
                }
                if ((distV = (long) (playerY - hitY1) * cosA) < 0L) {
                    distV = -distV;
                }
            } else {
                // 1999999999 means no crossing on this axis; traceRay never takes it as the nearer
                // one.
                distV = 1999999999L;
            }
            int negSinCopy = -sinA;
            int sinBCopy = sinB;
            long distH;
            if (sinB != 0) {
                int edgeX;
                if (sinBCopy < 0) {
                    edgeX = (playerX >> 6 << 6) - 1;
                } else {
                    edgeX = (playerX >> 6 << 6) + 64;
                }
                hitX2 = edgeX;
                if (negSinCopy > 0) {
                    hitY2 = playerY + (int) ((long) (-hitX2 + playerX) * sinA * cosB >> 31);
                } else {
                    hitY2 = playerY - (int) ((long) (hitX2 - playerX) * sinA * cosB >> 31);
                }
                if ((distH = (long) (playerX - hitX2) * cosB) < 0L) {
                    distH = -distH;
                }
            } else {
                distH = 1999999999L;
            }
            // Crossings outside the map get the same value, so traceRay does not look them up.
            if (hitX1 < 0 || hitX1 > mapDepth || hitY1 < 0 || hitY1 > mapHeight2) {
                distV = 1999999999L;
            }
            if (hitX2 < 0 || hitX2 > mapDepth || hitY2 < 0 || hitY2 > mapHeight2) {
                distH = 1999999999L;
            }
            traceRay(distH, distV, sinA, sinB, cosA, cosB, sinC, cosC, angle, offsetAngle, col, hitX1, hitY1,
                    sliceLayer, hitX2, hitY2);
            if ((sliceLayer += stride) >= phaseLength) {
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
    private static final void traceRay(long distA, long distB, int sinA, int sinB, int cosA, int cosB, int sinC,
            int cosC, int angle, int offsetAngle, int column, int rayX1, int rayY1, int sliceLayer, int rayX2,
            int rayY2) {
        // distA belongs to the vertical-line crossing (rayX2, rayY2) and distB to the
        // horizontal-line one (rayX1, rayY1); the nearer is taken next and a tie takes both.
        int hitVert = distB <= distA && distB < 1999999999L ? 1 : 0;
        int hitHoriz = distA <= distB && distA < 1999999999L ? 1 : 0;
        int playerX = unitStats[1][playerIndex];
        int playerY = unitStats[2][playerIndex];
        int[][] laneRows = lanes;
        int[][] rayRows = rayHits;
        int found = 0;
        int shadeValue = 0;
        int sliceCode = 0;
        int texCoord = 0;
        int savedSlice = 0;
        // stepX comes from -sinA and moves the y of the first crossing; stepY comes from sinB and
        // moves the x of the second. Each is one tile, plus or minus 64, or 0 when the ray runs
        // parallel.
        int stepX = -sinA;
        int stepY = sinB;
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
        // column >> 1 << 1 == column holds for even columns; in modes above 1 the extra pass runs
        // on even columns only.
        boolean extraPass = hasExtra && (renderMode <= 1 || column >> 1 << 1 == column);
        byte[][] blocks = blockMap;
        byte[][] cells = cellB;
        byte[][] kinds = kindA;
        byte[][] highs = highTiles;
        for (; hitVert != 0 || hitHoriz != 0; hitVert = distB <= distA && distB < 1999999999L ? 1 : 0,
                hitHoriz = distA <= distB && distA < 1999999999L ? 1 : 0) {
            if (hitVert != 0) {
                // On a tie right after a vertical-line step, this tile test is skipped; the
                // crossing still advances.
                if (hitHoriz == 0 || lastAxis == 0) {
                    int tileX = rayX1 >> 6;
                    int tileY = rayY1 >> 6;
                    // See-through tiles are queued in rayHits for renderSprites, at most hitCount
                    // per column: distance >> 16, crossing point, axis (0 here, 1 below), offset
                    // in the tile and tile value.
                    if (kinds[tileX][tileY] != 0 && rayCount < hitCount) {
                        rayRow[0] = (int) (distB >> 16);
                        rayRow[1] = rayX1;
                        rayRow[2] = rayY1;
                        rayRow[3] = 0;
                        // The offset is mirrored for one direction so textures read the same from
                        // both sides. Example: rayX1 200 in tile 3 gives 8, mirrored 55.
                        rayRow[4] = rayX1 - (tileX << 6);
                        if (stepX > 0) {
                            rayRow[4] = 64 - rayRow[4] - 1;
                        }
                        rayRow[5] = kinds[tileX][tileY];
                        rayCount++;
                        if (rayCount < hitCount) {
                            rayRow = rayRows[rayCount];
                        }
                    }
                    if (highs != null && highs[tileX][tileY] != 0 && rayCount < hitCount) {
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
                        if (rayCount < hitCount) {
                            rayRow = rayRows[rayCount];
                        }
                    }
                    if (blocks[tileX][tileY] != 0) {
                        if (shadeMapOverride != null) {
                            shadeMapOverride[tileX][tileY] = blocks[tileX][tileY];
                        }
                        int[] result;
                        // walkTile returns found, shade, texCoord and sliceCode at [0], [1], [3]
                        // and [4]; a nonzero found ends the ray.
                        found = (result = walkTile(false, rayX1, rayY1, rayX2, rayY2, tileX, tileY, stepY, stepX,
                                distB, laneRow, texCoord, sliceCode, cosA, cosB, sinA, sinB))[0];
                        shadeValue = result[1];
                        texCoord = result[3];
                        sliceCode = result[4];
                        if (found != 0) {
                            break;
                        }
                    }
                }
                if (stepY > 0) {
                    rayX1 = playerX + (int) ((long) (-rayY1 - stepX + playerY) * sinB * cosA >> 31);
                } else {
                    rayX1 = playerX - (int) ((long) (rayY1 + stepX - playerY) * sinB * cosA >> 31);
                }
                rayY1 += stepX;
                if ((distB = (long) (playerY - rayY1) * cosA) < 0L) {
                    distB = -distB;
                }
                if (rayX1 < 0 || rayX1 > mapDepth || rayY1 < 0 || rayY1 > mapHeight2) {
                    distB = 1999999999L;
                }
                lastAxis = 0;
            }
            if (hitHoriz != 0) {
                int tileX = rayX2 >> 6;
                int tileY = rayY2 >> 6;
                if (kinds[tileX][tileY] != 0 && rayCount < hitCount) {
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
                    if (rayCount < hitCount) {
                        rayRow = rayRows[rayCount];
                    }
                }
                if (highs != null && highs[tileX][tileY] != 0 && rayCount < hitCount) {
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
                    if (rayCount < hitCount) {
                        rayRow = rayRows[rayCount];
                    }
                }
                if (cells[tileX][tileY] != 0) {
                    if (shadeMapOverride != null) {
                        shadeMapOverride[tileX][tileY] = blocks[tileX][tileY];
                    }
                    int[] result;
                    found = (result = walkTile(true, rayX1, rayY1, rayX2, rayY2, tileX, tileY, stepY, stepX, distA,
                            laneRow, texCoord, sliceCode, cosA, cosB, sinA, sinB))[0];
                    shadeValue = result[1];
                    texCoord = result[3];
                    sliceCode = result[4];
                    if (found != 0) {
                        break;
                    }
                }
                if (stepX > 0) {
                    rayY2 = playerY + (int) ((long) (-rayX2 - stepY + playerX) * sinA * cosB >> 31);
                } else {
                    rayY2 = playerY - (int) ((long) (rayX2 + stepY - playerX) * sinA * cosB >> 31);
                }
                rayX2 += stepY;
                if ((distA = (long) (playerX - rayX2) * cosB) < 0L) {
                    distA = -distA;
                }
                if (rayX2 < 0 || rayX2 > mapDepth || rayY2 < 0 || rayY2 > mapHeight2) {
                    distA = 1999999999L;
                }
                lastAxis = 1;
            }
        }
        // Integer.MAX_VALUE in laneRow[0] marks a column with no wall.
        if (found == 0) {
            laneRow[0] = Integer.MAX_VALUE;
        }
        int fogValue = 0;
        short fogCos = 0;
        if (found > 0) {
            fogValue = texCoord;
            int fogIdx;
            // 131072 is half of 2^18, so the shift rounds to the nearest index. Indices past the
            // table use its last entry; a negative one leaves fogValue at texCoord and fogCos at
            // 0.
            if ((fogIdx = (int) ((long) texCoord * sinC + 131072L >> 18)) >= fogTable.length) {
                fogIdx = fogTable.length - 1;
            }
            if (fogIdx >= 0 && fogIdx < fogTable.length) {
                fogValue = fogTable[fogIdx];
                fogCos = cosLut[fogIdx];
            }
        }
        // In mode 2 the clip window is reset on even columns only.
        if (renderMode == 2 && column >> 1 << 1 == column || renderMode != 2) {
            clipBottom = viewHeight * viewWidth + column + 1;
            clipTop = column - viewWidth + 1;
        }
        drawTileColumn(column, fogValue, fogCos, found, shadeValue, sliceLayer, sinB, sinA, cosC);
        if (renderMode == 2 && column >> 1 << 1 == column || renderMode != 2) {
            if (clipBottom > viewHeight * viewWidth + 1) {
                clipBottom = viewHeight * viewWidth + column + 1;
            }
            if (clipTop < column - viewWidth + 1) {
                clipTop = column - viewWidth + 1;
            }
        }
        // With the extra pass lastSlice restarts at 0; otherwise its current value goes to
        // renderSprites.
        if (hasExtra) {
            if (extraPass) {
                lastSlice = 0;
            } else {
                savedSlice = lastSlice;
            }
        }
        if (rayCount > 0) {
            renderSprites(column, sliceCode, rayCount, angle, offsetAngle, sinA, sinB, sinC, cosC, savedSlice,
                    extraPass);
        }
    }

    // Returns {heading, distance} from one unit to another, or {-1, -1} when they share a spot.
    private static final int[] headingBetween(int fromUnit, int toUnit) {
        int[] sines = sinTable;
        int[] result = {-1, -1};
        int ax = unitStats[1][fromUnit];
        int ay = unitStats[2][fromUnit];
        int bx = unitStats[1][toUnit];
        int by = unitStats[2][toUnit];
        int distSq;
        if ((distSq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)) < 0) {
            distSq = -distSq;
        }
        // Integer square root, one bit at a time.
        int dist = 0;
        // bit is 2^15 after the first shift, so dist is at most 65535. Example: distSq 10000 gives
        // 100.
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
        // The search uses the smaller delta over dist, scaled by 2^15 like sinTable, and finds an
        // angle within 0..720 eighths, one quadrant.
        if (Math.abs(bx - ax) < Math.abs(by - ay)) {
            int absDelta;
            if ((absDelta = bx - ax) < 0) {
                absDelta = -absDelta;
            }
            int ratio = (absDelta << 15) / dist;
            heading = 0;
            // Binary search with steps 512 down to 1; the index is capped at 720 so only the first
            // quadrant is read, with the cosine at idx + 720.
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
        // Folds the quadrant angle into a full turn with y growing downward, as in moveUnit.
        // Example: a target 100 units to the right on the same row gives 2880, normalized to 0.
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
     * Shows the levelLoaded message at once: serviceRepaints waits for paint, which draws
     * messages[1][5] and clears the flag. The 7 ms sleep then ends early on an interrupt.
     */
    private void pauseFrame() {
        levelLoaded = true;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(7L);
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
