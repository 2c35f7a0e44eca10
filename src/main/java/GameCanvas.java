import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    int centerY;
    int fireKey;
    int screenWidth = getWidth();
    int baseX;
    static int[] projectionTable;
    static long fixedScale;
    static int eventCounter;
    static String[][] texts;
    Image titleImage;
    Image[] tileImages;
    static boolean skyForced = false;
    static short[][] wallTextures;
    boolean plusOutline;
    boolean outlinedText;
    boolean insetHighlight;
    static int[] pixelBuffer;
    long updateDuration;
    static short[][] floorTextures;
    static short[][] ceilingTextures;
    boolean running;
    int menuCount;
    long lastBlinkTime;
    int menuIndex;
    boolean layoutDirty;
    boolean menuDirty;
    static short[][] spriteDefs;
    int menuWidth;
    int menuWidthBase;
    static byte[][] levelData;
    static byte qualityLevel;
    static byte maxQualityLevel;
    static int baseLight;
    long frameTime;
    static int[] directionOffsets;
    Image backImage;
    boolean finished;
    boolean introDone;
    boolean gameOver;
    boolean altTheme;
    boolean hudVisible;
    int cursorX;
    int cursorY;
    static int[][] pathTable;
    static int spawnState;
    static int waveIndex;
    Font font;
    static int effectTimer;
    static int effectType;
    boolean exiting;
    boolean playing;
    static boolean debugMode;
    static boolean autoMap;
    static boolean showHud;
    static int eyeHeight;
    static int[][] clipSpans;
    static int clipSpanCount;
    static int defaultEyeHeight;
    static int layerCount;
    static int turnStep;
    static int moveStep;
    static int fireDelay;
    Image hudImage;
    static int controlSetting;
    static int skillLevel;
    boolean keyHeld;
    boolean keyRepeat;
    static boolean showMessages;
    static boolean showMap;
    static boolean showFps;
    static boolean vibrateOnHit;
    static int weaponSlot;
    int blinkFrame;
    int frameCounter;
    static long levelStartTime;
    static int mapScale;
    static int mapZoom;
    boolean keyConsumed;
    boolean debugOverlay;
    static int killCount;
    static int bobAmount;
    static int bobSpeed;
    int fadeAlpha;
    static int viewDistance;
    static int viewOffset;
    static int messageTime;
    int loadedLevel;
    int itemCount;
    int barHeight;
    static short[] distanceScale;
    static short[] distanceShade;
    static int cameraX;
    static int cameraY;
    static int cameraPitch;
    static int cameraAngle;
    static int cameraZ;
    boolean soundLoaded;
    static int bonusCount;
    static int difficulty;
    static int weaponIndex;
    static int ammoIndex;
    static int armorIndex;
    static int playerIndex;
    long lastInputTime;
    static boolean detailedRendering;
    static byte[][] floorMap;
    static byte[][] wallMap;
    static byte[][] doorMap;
    static byte[][] skyMap;
    static int[][] textureRows;
    static byte[][] lightMap;
    static byte[][] heightMap;
    static int[][] actors;
    static byte[][] upperLightMap;
    static byte[][] thingMap;
    static byte[][] actorMap;
    static byte[][] itemMap;
    static int[][] keySlots;
    static boolean demoMode;
    GameEngine controller;
    static boolean firstRun;
    static short[][] animFrames;
    private Random random;
    static int score;
    static String title;
    static boolean soundSupported;
    static boolean noVibration;
    long lastBlinkToggle;
    static short[][] modelLayers;
    private static Image[] spriteImages;
    long paintDuration;
    boolean levelLoaded;
    static int frameSkip;
    static int mapColor;
    static int horizonOffset;
    static int markerColor;
    static int ceilingTexture;
    int cachedHealth;
    int cachedGold;
    int cachedStage;
    boolean drawPending;
    boolean effectsActive;
    boolean drawTitle;
    boolean firstFrame;
    static boolean musicEnabled;
    static int viewHeight;
    static int viewTop;
    static int viewWidth;
    boolean commandUsed;
    static int[] tangentTable;
    static int[] sineTable;
    static boolean mapVisible;
    static byte gameMode;
    static int[] skyPixels;
    static int skyHeight;
    static int skyPixelCount;
    static int skyOffset;
    static int skyWidth;
    static int skyIndex;
    static boolean fullRedraw = true;
    static boolean[] keysCollected;
    int shakeX;
    int shakeY;
    int shakeTime;
    static boolean gamePaused;
    boolean showIntro;
    boolean initialized;
    static boolean menuOpen;
    static int[][] doorStates;
    static int[] soundIds;
    Thread gameThread;
    static long nextSpawnTime;
    long elapsedTime;
    static int lightRadius;
    static int[][] visibleObjects;
    static int maxVisibleObjects;
    static boolean[] visitedCells;
    static int[][] spriteFrames;
    long deathAnimEnd;
    static boolean forceEvents;
    static boolean smoothShading;
    static boolean blinkState;
    int barWidth;
    int barFill;
    int arrowY;
    boolean animating;
    boolean keyBlocked;
    static int mapMaxX;
    static int mapCellCount;
    int barX;
    int menuScrollY;
    static int mapMaxY;
    static int mapLevel;
    int bandTop;

    static {
        firstRun = true;
        maxQualityLevel = 0;
        qualityLevel = maxQualityLevel;
        gameMode = 1;
        smoothShading = true;
        detailedRendering = true;
        frameSkip = 0;
        viewDistance = 32;
        title = "DOOM";
        viewWidth = 176;
        viewHeight = 208;
        ceilingTexture = 32;
        horizonOffset = 30;
        gamePaused = false;
        menuOpen = false;
        noVibration = true;
        soundSupported = true;
        bobSpeed = 6;
        debugMode = false;
        autoMap = false;
        messageTime = 10;
        demoMode = false;
        musicEnabled = true;
        keySlots = new int[3][2];
        difficulty = 2;
        spawnState = 0;
        directionOffsets = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        moveStep = 16;
        viewOffset = 0;
        bobAmount = 2;
        markerColor = 255;
        mapColor = 65280;
        baseLight = 128;
        turnStep = 3;
        playerIndex = 0;
        layerCount = 3;
        defaultEyeHeight = 64 * layerCount / 2;
        eyeHeight = defaultEyeHeight;
        lightRadius = 3;
        fireDelay = 3;
        skyIndex = 0;
        mapScale = 12;
        mapZoom = 1;
        textureRows = new int[16][];
        clipSpans = new int[72][9];
        maxVisibleObjects = 16;
        visibleObjects = new int[maxVisibleObjects][6];
        vibrateOnHit = true;
        weaponSlot = 2;
        effectTimer = 0;
        skillLevel = 2;
        showHud = true;
        forceEvents = false;
        eventCounter = 0;
        controlSetting = 1;
        fixedScale = 32768L;
        mapVisible = false;
        showMessages = true;
        showMap = false;
        showFps = false;
    }

    public GameCanvas() {
        screenHeight = getHeight();
        baseX = screenWidth / 2;
        centerY = screenHeight / 2;
        introDone = false;
        gameOver = false;
        altTheme = false;
        animating = false;
        exiting = false;
        finished = false;
        layoutDirty = false;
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
        elapsedTime = 0L;
        cursorX = 0;
        cursorY = 0;
        hudVisible = true;
        menuScrollY = 0;
        showIntro = true;
        initialized = false;
        drawTitle = false;
        effectsActive = false;
        levelLoaded = false;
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
        fireKey = 35;
        keyRepeat = false;
        keyHeld = false;
        blinkFrame = 0;
        keyConsumed = true;
        debugOverlay = false;
        barHeight = 10;
        itemCount = 1000;
        barX = 5;
        barWidth = screenWidth - 2 * barX;
        barFill = 0;
        arrowY = 0;
        fadeAlpha = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight - screenHeight / 2;
        GameEngine.width = screenWidth;
        GameEngine.height = screenHeight;
        gameThread = new Thread(this);
    }

    final void runFrame() {
        long frameStart;
        if ((frameStart = System.currentTimeMillis()) - lastBlinkToggle > 155L) {
            blinkState = !blinkState;
            lastBlinkToggle = frameStart;
        }
        try {
            processInput();
            if (playing) {
                if (lightMap != null) {
                    touchCell(playerIndex, 0);
                }
                updatePlayer();
                if (lightMap != null) {
                    updateLightMap();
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
                updateActors();
                updateProjectiles();
                updateDoors();
                updateEffects();
            }
            if (effectsActive) {
                updateEvents();
                if (forceEvents || eventCounter >= 32) {
                    processEvents();
                }
                if (effectTimer > 0) {
                    applyEffect(effectType, effectTimer);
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
                        if ((x != cellX || y != cellY) && x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY && wallMap[x][y] == 0
                                && doorMap[x][y] == 0 && actorMap[x][y] == 0 && itemMap != null && itemMap[x][y] == 0) {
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

    private static final void drawObjects(int bufferOffset, int maxDepth, int objectCount, int viewAngle, int viewPitch,
            int shadeBase, int rowStride, int pitchScale, int fogDistance, int spanIndex, boolean inclusive) {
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
                    int lowLight = 0;
                    int highLight = 0;
                    if (detailedRendering) {
                        highLight = lowLight = lightMap[cellX][cellY];
                        if (upperLightMap != null) {
                            highLight = upperLightMap[cellX][cellY];
                        }
                    }
                    int clipEnd = viewWidth * viewHeight + bufferOffset;
                    int clipStart = -viewWidth + bufferOffset;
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
                        updateActorView(type, viewAngle, viewPitch);
                        objectX = actors[1][type];
                        objectY = actors[2][type];
                        highLight = lowLight = actors[8][type];
                        actors[18][type]++;
                        type = actors[5][type] + actors[6][type];
                    } else {
                        if (type >= 64) {
                            // types from 64 on are layered models
                            int rotation = objects[index][4];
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
                            int depth = (int) ((long) distance * pitchScale + 131072L >> 18);
                            short scale = 0;
                            short shade = 0;
                            if (depth >= 0 && depth < distanceScale.length) {
                                scale = distanceScale[depth];
                                shade = distanceShade[depth];
                            }
                            type -= 64;
                            if (modelLayers[type][0] != 0) {
                                drawModelLow(bufferOffset, lowLight, scale, shade, type, cellX, cellY, rotation, rowStride, shadeBase, fogDistance, clipEnd, clipStart);
                            }
                            if (modelLayers[type][layerCount - 1] != 0) {
                                drawModelHigh(bufferOffset, highLight, scale, shade, type, cellX, cellY, rotation, rowStride, shadeBase, fogDistance, clipEnd, clipStart);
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
                            int screenX = (projected = (int) ((long) sine * projectionTable[shiftedAngle] >> 16)) * distance >> 15;
                            int pitchAngle;
                            if ((pitchAngle = viewPitch + 720) >= 2880) {
                                pitchAngle -= 2880;
                            }
                            int depth = (pitchScale = sineTable[pitchAngle]) * distance >> 15;
                            short scale = 0;
                            short shade = 0;
                            if (depth >= 0 && depth < distanceScale.length) {
                                scale = distanceScale[depth];
                                shade = distanceShade[depth];
                            }
                            if ((spriteDefs[type][8] & 0x80) == 0) {
                                drawSpriteLow(bufferOffset, lowLight, scale, shade, screenX, type, clipEnd, clipStart);
                                continue;
                            }
                            drawSpriteHigh(bufferOffset, highLight, scale, shade, screenX, type, clipEnd, clipStart);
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
            GameEngine.bitmapFont.drawString(graphics, texts[11][0], boxX - 7 + 3, footerY, 20);
            GameEngine.bitmapFont.drawString(graphics, texts[11][1], boxX - 7 + boxWidth + 7 + 7 - 3 - GameEngine.bitmapFont.stringWidth(texts[11][1]), footerY, 20);
        }
        int inset = 2;
        if (insetHighlight) {
            inset += 2;
        }
        int controlLabel = 3 - controlSetting;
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
                                GameEngine.bitmapFont.drawString(graphics, label, baseX - (GameEngine.bitmapFont.stringWidth(label) >> 1) + dx, rowY + dy, 20);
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
                GameEngine.bitmapFont.drawString(graphics, label, baseX - (GameEngine.bitmapFont.stringWidth(label) >> 1), rowY, 20);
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
        if (skyForced || ceilingTexture == 0 || skyMap != null) {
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
}
