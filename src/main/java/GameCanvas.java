import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int textAreaHeight;
    public static int textAreaBottom;
    public static boolean notifierReady = false;
    public static int gameState = -1;
    public static boolean showExitPrompt;
    public static int lastKeyCode;
    public static final int[] softLabel = {1007, 1001, 1002, 1008, 1064, 1003};
    public static int choiceIndex;
    public static int selectedCard;
    public static int levelNumber;
    public static Sprite[] fontSprites = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[] tileData;
    public static byte[][] tilePixelData;
    public static Sprite[] hudSprites = new Sprite[3];
    public static byte[] collisionMap;
    public static int layerIndex;
    public static boolean altPalette;
    public static int mapOriginX;
    public static int mapOriginY;
    public static GameEngine engine;
    public static Actor mainActor;
    public static Actor otherActor;
    public static Random random = new Random();
    public static Vector activeObjects = new Vector(20);
    public static Vector pendingObjects = new Vector(10);
    public static int activeIndex = -1;
    public static final int[][] itemDefinitions =
    {
        { 1020, 0, 400, 300, 0, 0, 9, 1026 },
        { 1021, 1, 500, 0, 300, 0, 9, 1027 },
        { 1053, 2, 400, 0, 0, 0, 9, 1053 }
    };
    public static String[] labels;
    public static String[] extraStrings;
    public static int[] counters = new int[16];
    public static int idleFrames;
    public static Painter currentPainter;
    public static Painter screenPainter;
    public static int[] mainMenuItems = new int[] {1047, 1046, 1048, 1008, 1064, 1050, 1003};
    private static int cheatStep;
    public static boolean cheatEnabled;
    public static boolean needsRepaint;
    public static long totalTicks;
    public static int[][] objectSlots = new int[20][7];
    public static int bonusCount;
    public static final int glyphCount =
            29 + "\u00A1\u00A9\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00DF\u00FC\u2190\u2191\u2192\u2193\u2640\u2642".length();
    public static int levelIndex;
    public static int levelId;
    public static byte[] levelOrder =
    {
        5, 6, 1, 2, 3, 9, 10, 12, 23
    };
    public static byte[] levelDisplayNumbers =
    {
        3, 4, 5, -1, 1, 2, -1, -1, 6, 7, -1, 8, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static int[] levelTitleIds =
    {
        1068, 1069, 1070, -1, 1066, 1067, -1, -1, 1071, 1072, -1, 1073, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 1074, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static String statusText;
    public static String titleText;
    public static String messageText;
    public static short[] modeTable;
    public static short[] modeValues;
    public static int loadProgress;
    public static DataInputStream resourceStream;
    public static Image titleImage;
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image cachedLogo;
    public static short[] heroStats = new short[21];
    public static boolean exitRequested;
    public static boolean paused;
    public static int animCounter;
    public static int frameCount;
    public static long lastInputTime;
    public static boolean buttonHeld;
    public static MIDlet midlet;
    public static Image[] layerImages = new Image[1];
    public static Image[] layerBackups = new Image[1];
    public static Painter[] layerPainters = new Painter[1];
    public static int layerWidth;
    public static int layerHeight;
    public static boolean redrawMap;
    private static int[] drawnX = new int[1];
    private static int[] drawnY = new int[1];
    private static int[] drawnColumns = new int[1];
    private static int[] drawnRows = new int[1];
    public static int[] layerOffsetX = new int[1];
    public static int[] layerOffsetY = new int[1];
    public static int[] layerColumns = new int[1];
    public static int[] layerRows = new int[1];
    private static int cameraClipMinX;
    private static int cameraClipMinY;
    private static int cameraClipMaxX;
    private static int cameraClipMaxY;

    // Level data
    public static int mapColumns;
    public static int mapRows;
    public static int controlMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollX;
    public static int scrollY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity cameraTarget;
    public static Entity lastCameraTarget;
    public static boolean cameraReset;
    public static Actor focusActor;
    public static int[] viewBounds = new int[4];
    public static int cameraSmoothing;
    public static int cameraYOffset;
    public static int comboMultiplier;
    public static int levelSkipTimer;
    public static int storedEnemyCount;
    public static int spawnRow;
    public static int subState;
    public static int levelPhase;
    private static int introFrames;
    public static int titleStringId = -1;
    public static boolean fastForwarding;
    public static boolean skipEnabled;
    public static int nextLevel = -1;
    public static int scrollPosition;
    public static int bonusTimer;
    public static int[] triggerRect = new int[4];
    public static Vector effects = new Vector(10);
    public static int spawnX;
    public static int spawnY;

    // Entities
    public static Entity[] entities;
    public static int entityCapacity;
    public static int entityCount;
    public static int[][] triggers;
    public static int triggerCount;
    public static long levelStartTime;
    public static int[] checkpoint;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointDir;
    public static byte[] recordData = new byte[159];
    public static boolean recordLoaded;
    public static byte[] progressData = new byte[3072];
    public static byte[][][] objectConfigs;
    public static short[] objectIds;
    public static short[] objectX;
    public static short[] objectY;
    public static byte[] objectTypes;
    public static int respawnDelay;
    public static int blackoutFrames;
    public static int shakeFrames;
    private static long[] keyPressTimes = new long[22];
    private static long[] keyReleaseTimes = new long[22];
    private static int currentKeys;
    private static int previousKeys;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int heldKeys = 0;
    private static int repeatKeys = 0;
    private static int lastKey;
    private static int keyRepeatCount;
    private static boolean soundEnabled = true;
    private static Player musicPlayer;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static byte[][] soundData;
    private static Player[] soundPlayers;
    public static final int[] scrollSpeeds =
    {
        10, 20
    };
    public static int selectedOption = -1;
    public static char[] charBuffer = new char[16];
    public static int[] lineBreaks = new int[400];
    public static int lineCount;
    public static String wrappedText;
    public static int textWidth;
    public static int lineSpacing = 2;
    private static String[] lines = new String[20];
    public static int[] charWidths;
    public static int[] charOffsets;
    public static String cachedText;
    public static int cachedTextId;
    public static int[] stringOffsets;
    public static byte[][] stringData;
    public static boolean stringsLoaded;
    public static String[] resourceNames =
    {
        "/config.txt", "/config", "/dataIGP", "/fonts", "/l1", "/l10", "/l12", "/l2", "/l23", "/l3",
        "/l5", "/l6", "/l9", "/sound", "/sound1", "/sprites", "/sprites10", "/sprites2", "/sprites3",
        "/sprites4", "/sprites5", "/sprites6", "/greek.bsprite", "/tileset1_01.bsprite", "/tileset2_01.bsprite",
        "/tileset2_02.bsprite"
    };
    public static byte[][] resourceCache = new byte[resourceNames.length][];

    static
    {
        int[] keyCodes = {275, 277, 278, 279, 280};
        int[] directionMasks = {16416, 1028, 2304, 8256};
        int[] numericKeys = {53, 50, 56, 54};
    }

    public GameCanvas()
    {
        setFullScreenMode(true);

        if (!notifierReady)
        {
            Notifier.init();
            notifierReady = true;
        }

        textAreaHeight = 150;
        textAreaBottom = 22 + textAreaHeight;
    }

    public static int readUShortLE(DataInputStream dis) throws IOException
    {
        return (dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8);
    }

    public static short readShortLE(DataInputStream dis) throws IOException
    {
        return (short)(((dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8)));
    }

    public static int readIntLE(DataInputStream dis) throws IOException
    {
        return ((dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8) | ((dis.read() & 0xFF) << 16) | ((dis.read() & 0xFF) << 24));
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length)
    {
        byte[] array = new byte[length];

        try
        {
            dataInputStream.read(array);
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return array;
    }

    public static byte tileAt(int x, int y)
    {
        return tileByIndex(tileIndex(x >> 8, y >> 8));
    }

    public static byte tileByIndex(int tileIndex)
    {
        if (tileIndex >= 0 && tileIndex < collisionMap.length)
        {
            if (collisionMap[tileIndex] == -1) return 31;
            return collisionMap[tileIndex];
        }

        return 30; // outside the map
    }

    public static void fillTiles(int left, int top, int right, int bottom, byte tileId)
    {
        // Coordinates are in 1/256 pixels; each edge is rounded inwards to whole tiles.
        int startX = ((left >> 8) + 8 - mapOriginX) / 16;
        int startY = ((top >> 8) + 8 - mapOriginY) / 16;
        int endX = ((right >> 8) - 8 - mapOriginX) / 16;
        int endY = ((bottom >> 8) - 8 - mapOriginY) / 16;

        for (int x = startY; x <= endY; x++)
        {
            int tileIndex = x * mapColumns + startX;

            for (int y = startX; y <= endX; y++)
                collisionMap[tileIndex++] = tileId;
        }
    }

    public static void fillTilesRect(int[] rect, byte tileId)
    {
        fillTiles(rect[0], rect[1], rect[2], rect[3], tileId);
    }

    public static int tileIndex(int x, int y)
    {
        int xWorld = x - mapOriginX;
        int yWorld = y - mapOriginY;

        if ((xWorld < 0) || (yWorld < 0))
            return -1;

        int xTile = xWorld / 16;
        int yTile = yWorld / 16;

        if (xTile >= mapColumns || yTile >= mapRows)
            return -1;

        return yTile * mapColumns + xTile;
    }

    private static void setTileByIndex(int tileIndex, byte tileId)
    {
        if (tileIndex >= 0 && tileIndex < collisionMap.length)
            collisionMap[tileIndex] = tileId;
    }

    private static void setTileAt(int x, int y, byte tileId)
    {
        setTileByIndex(tileIndex(x >> 8, y >> 8), tileId);
    }

    public static void initMap()
    {
        mapOriginX = 0;
        collisionMap = tilePixelData[6];
        cameraMinX = mapOriginX;
        cameraMaxX = cameraMinX + mapColumns * 16 - 176;

        cameraMinY = mapOriginY;
        cameraMaxY = cameraMinY + mapRows * 16 - 172;

        cameraReset = true;
        updateCamera();

        redrawMap = true;

        layerColumns[0] = mapColumns;
        layerRows[0] = mapRows;
    }

    public static void refreshEntities()
    {
        altPalette = false;
        int paletteValue = altPalette ? 1 : 0;
        hudSprites[0].palette = paletteValue;
        hudSprites[1].palette = paletteValue;

        if (levelId >= 5 && levelId != 10)
        {
            Entity entity;

            for (int i = 0; i < entityCount; i++)
            {
                if (((entity = entities[i]).flags & 256) != 0)
                {
                    entity.flags &= ~134217728;

                    if ((entity.flags & 4194304) != 0)
                    {
                        entity.refresh();
                    }
                }

                else
                {
                    if (((entity).flags & 128) != 0 && ((entity).flags & 65536) != 0)
                    {
                        (entity).flags |= 8388608;
                    }

                    else
                    {
                        (entity).flags &= ~8388608;
                    }

                    entity.flags |= 134217728;
                    entity.flags &= ~65536;
                }
            }
        }

        for (int i = 0; i < triggerCount; i++)
        {
            triggers[i][4] = 0;
        }

        redrawMap = true;
    }

    // Use the given graphics object to do the painting.
    public final void paint(Graphics g)
    {
        if (screenPainter == null)
        {
            screenPainter = new Painter(g);
        }

        else
        {
            screenPainter.graphics = g;
        }

        drawState(screenPainter);
    }

    private static void drawState(Painter g)
    {
        try
        {
            pollKeys();
            currentPainter = g;

            switch (gameState)
            {
                case 0:
                    advanceKeyState();
                    drawMainMenu(g);
                    checkCheatCode();
                    showExitPrompt = false;
                    break;

                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawLinesPage(currentPainter, getString(1091) + " " + levelDisplayNumbers[levelId - 1], 88, 86, 17, 0, 0, 176, 0, 255);
                    titleStringId = levelTitleIds[levelId - 1];
                    drawLinesPage(currentPainter, getString(titleStringId), 88, 108, 17, 0, 0, 176, 0, 255);

                    g.setColor(-1);
                    drawText(g, getString(1108), 88, 156, 17, 0, 0);
                    g.drawLine(0, 166, 176, 166);
                    g.setColor(-16776961);
                    g.drawLine(0, 166, 176 * loadProgress / 100, 166);
                    if (loadProgress < 100) loadStep();
                    else
                    {
                        gameState = 2;
                        loadProgress = 0;
                    }

                    break;

                case 2:
                    System.currentTimeMillis();
                    if (skipEnabled && controlMode == 1 && wasKeyPressed(1))
                    {
                        fastForwarding = true;
                        while (controlMode == 1 && gameState == 2)
                        {
                            updateMode();
                            idleFrames = 0;
                        }

                        fastForwarding = false;
                    }
                    else if (subState != 11 && wasKeyPressed(2162688))
                    {
                        enterScreen(0);
                        selectedCard = 0;

                        if (soundEnabled)
                        {
                            softLabel[softLabel.length - 3] = 1008;
                        }

                        else
                        {
                            softLabel[softLabel.length - 3] = 1009;
                        }
                    }

                    updateMode();

                    if (gameState != 2)
                    {
                        break;
                    }

                    System.currentTimeMillis();
                    paintFrame();
                    System.currentTimeMillis();
                    break;

                case 3:
                    updateScreen(g);
                    break;

                case 5:
                    applyClip(g, 0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    if (logoImage == null)
                    {
                        if (cachedLogo == null)
                        {
                            logoImage = Image.createImage("/logo.png");
                            cachedLogo = logoImage;
                        }

                        else
                        {
                            logoImage = cachedLogo;
                        }
                    }

                    if (logoImage != null)
                    {
                        g.drawImage(logoImage, 88, 104, 3);
                    }

                    if (++animCounter > 40)
                    {
                        gameState = 7;
                        animCounter = 0;
                        logoImage = null;
                    }
                    break;

                case 7:
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    setGuiValue(53, 1, 1, 1010);
                    setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));

                    runGuiScript(g, identity(53));
                    paintLabels(g, 1035, 1028);
                    if (wasKeyPressed(3332))
                    {
                        choiceIndex = (choiceIndex + 1) % 2;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        soundEnabled = choiceIndex == 0;
                        mainMenuItems[3] = soundEnabled ? 1008 : 1009;
                        clearSoundSlots();
                        playSound(6);
                        gameState = 8;
                    }

                    break;

                case 8:
                    advanceKeyState();
                    applyClip(g, 0, 0, 176, 208);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(titleImage, 0, 0, 0);
                    if (++animCounter % 8 > 4)
                    {
                        drawText(g, getString(1031), 88, 183, 17, 0, 0);
                    }

                    if (anyKeyPressed())
                    {
                        gameState = 0;
                        lastKeyCode = 0;
                        if (progressData[1] >= 0)
                        {
                            selectedCard = 1;
                        }

                        else
                        {
                            selectedCard = 0;
                        }
                    }

                    break;

                case 9:
                    titleStringId = -1;
                    loadCheckpoint();
                    respawnDelay = 36;
                    gameState = 2;
                    clearKeyState();
                    break;

                case 10:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    drawText(g, getString(1078), 88, 104, 17, 1, 0);

                    paintLabels(g, 1002, 1001);

                    if (wasKeyPressed(49184))
                    {
                        gameState = 9;
                    }

                    else if (wasKeyPressed((1 << 16)))
                    {
                        unloadLevel();
                        advanceKeyState();
                        clearSoundSlots();
                        playSound(6);
                        gameState = 0;
                        lastKeyCode = 0;

                        selectedCard = 1;
                    }

                    break;


                case 11:
                    unloadLevel();
                    if (levelIndex >= levelOrder.length)
                    {
                        advanceKeyState();
                        clearSoundSlots();
                        playSound(6);
                        gameState = 0;
                        lastKeyCode = 0;
                        selectedCard = 0;
                    }

                    else
                    {
                        gameState = 1;
                    }

                    break;

                case 15:
                    introFrames++;
                    g.setColor(-1);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(titleImage, 0, 0, 0);
                    break;

                case 16:
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(-1);
                    g.drawString(getString(1109), 88, 138, 17);
                    exitRequested = true;
                    break;

                case 17:
                    try
                    {
                        progressData[1] = -1;
                        readRecordHeader();
                        Sprite font = fontSprites[0] = new Sprite(58);
                        sprites[58] = fontSprites[0];
                        resourceStream = new DataInputStream(openResource("/fonts"));
                        resourceStream.readInt();
                        font.load(resourceStream);
                        font.buildCache(2);
                        Sprite secondFont = new Sprite(59);
                        fontSprites[1] = secondFont;
                        resourceStream.readInt();
                        secondFont.load(resourceStream);
                        secondFont.buildCache(2);
                        Sprite symbols = new Sprite(16);
                        sprites[16] = symbols;
                        resourceStream.readInt();
                        symbols.load(resourceStream);
                        symbols.buildCache(2);
                        Sprite.setSpacing(2, 30);

                        resourceStream.close();
                        resourceStream = null;
                        sprites[59] = fontSprites[1];
                        while (loadProgress < 100)
                        {
                            loadAssets();
                        }

                        loadProgress = 0;
                    }

                    catch (Exception ex3)
                    {
                        System.out.println("GS_INIT");
                        ex3.printStackTrace();
                    }

                    gameState = 5;
                    break;

                case 18:
                    int n = 0;
                    if (wasKeyPressed(1028))
                    {
                        n = 21;
                    }

                    else if (wasKeyPressed(2304))
                    {
                        n = 32;
                    }

                    else if (wasKeyPressed(4112))
                    {
                        n = 23;
                    }

                    else if (wasKeyPressed(8256))
                    {
                        n = 24;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        n = 26;
                        titleImage = null;
                    }

                    else if (wasKeyPressed((1 << 16)))
                    {
                        n = 25;
                    }

                    else if (wasKeyPressed(524288))
                    {
                        n = 11;
                    }

                    else if (wasKeyPressed(1023))
                    {
                        n = 1 + getPressedKeyIndex();
                    }

                    if (Notifier.update(n))
                    {
                        initRenderBuffers();
                        titleImage = null;
                        advanceKeyState();
                        gameState = 0;
                        lastKeyCode = 0;
                    } else
                    {
                        Notifier.paint(g.graphics);
                    }

                    break;

                case 22:
                case 26:
                    advanceKeyState();

                    g.setColor(0);
                    applyClip(g, 0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                    applyClip(g, 0, 22, 176, textAreaHeight);

                    int i4;
                    if (gameState == 22)
                    {
                        i4 = 1075;
                    }

                    else if (gameState == 23)
                    {
                        i4 = 1076;
                    }

                    else
                    {
                        i4 = 1059;
                    }

                    boolean b2 = drawScrollingText(currentPainter, getString(i4), scrollPosition / 1000, 160, 0, 22, textAreaHeight);
                    scrollPosition -= 2000;

                    if (gameState == 26)
                    {
                        if (b2 || wasKeyPressed((1 << 16)))
                        {
                            titleImage = null;
                            resetGame();
                        }

                        applyClip(g, 0, 0, 176, 208);
                        paintLabels(g, 1028, 1101);
                    }

                    else
                    {
                        applyClip(g, 0, 0, 176, 208);
                        if (showExitPrompt)
                        {
                            paintLabels(g, 1028, 1101);
                            if (wasKeyPressed((1 << 16)) || b2)
                            {
                                showExitPrompt = false;
                                gameState = 27;
                                choiceIndex = 0;
                            }
                        }

                        else
                        {
                            paintLabels(g, 1028, 1030);
                            if (wasKeyPressed((1 << 16)))
                            {
                                titleImage = null;
                                gameState = 0;
                                choiceIndex = 0;
                            }

                            // Restart the scroll once the text has gone by.
                            if (b2)
                            {
                                scrollPosition = textAreaBottom * 1000;
                            }
                        }
                    }

                    break;

                case 23:
                    drawLevelSelect(g);
                    break;

                case 24:
                    applyClip(g, 0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    setGuiValue(53, 1, 1, 1082);
                    setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));

                    runGuiScript(g, identity(53));

                    paintLabels(g, 1035, 1028);

                    if (wasKeyPressed(3332))
                    {
                        choiceIndex = (choiceIndex + 1) % 2;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        if (choiceIndex == 0)
                        {
                            enterEndScreen();
                        }

                        else
                        {
                            gameState = 0;
                        }
                    }

                    break;

                case 25:
                    applyClip(g, 0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    setGuiValue(53, 1, 1, 1086);
                    setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));

                    runGuiScript(g, identity(53));

                    paintLabels(g, 1035, 1028);

                    if (wasKeyPressed(3332))
                    {
                        choiceIndex = (choiceIndex + 1) % 2;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        if (choiceIndex == 0)
                        {
                            gameState = 16;
                        }

                        else
                        {
                            gameState = 0;
                        }
                    }

                    break;

                case 27:
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    drawLinesPage(currentPainter, getString(1107), 88, 104, 17, 0, 0, 136, 0, 10);
                    paintLabels(g, 1046, 1028);
                    if (wasKeyPressed(49184))
                    {
                        unloadLevel();
                        layerImages[0] = null;
                        layerPainters[0] = null;
                        titleImage = null;
                        clearLevelFlags();
                        if (Notifier.available)
                        {
                            gameState = 18;
                            recordData[0] = 1;
                            saveToRecordStore();
                            Notifier.open(getString(1108));
                        }

                        else
                        {
                            titleImage = null;
                            gameState = 0;
                            lastKeyCode = 0;
                            choiceIndex = 0;
                        }

                        selectedCard = 0;
                    }

                    break;

                case 100:
                    currentPainter.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(-1);
                    g.drawString("Game End", 88, 104, 17);
                    g.drawString("Main Menu", 175, 206, 40);
                    if (wasKeyPressed((1 << 16)))
                    {
                        unloadLevel();
                        advanceKeyState();
                        clearSoundSlots();
                        playSound(6);
                        gameState = 0;
                        lastKeyCode = 0;
                        selectedCard = 1;
                    }

                    break;

                default:
                    break;
            }

            if (blackoutFrames > 0)
            {
                applyClip(currentPainter, 0, 0, 176, 208);
                currentPainter.setColor(0);
                currentPainter.fillRect(0, 0, 176, 208);
                blackoutFrames--;
            }
        }

        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
    }

    private static void checkCheatCode()
    {
        if (!cheatEnabled)
        {
            if (cheatStep == 0 && wasKeyPressed(1) || cheatStep == 1 && wasKeyPressed(64) || cheatStep == 2 && wasKeyPressed(8) || cheatStep == 3 && wasKeyPressed(1))
            {
                cheatStep++;
            }

            else if (anyKeyPressed())
            {
                cheatStep = 0;
            }

            if (cheatStep == 4)
            {
                cheatEnabled = true;
            }
        }

        if (cheatEnabled)
        {
            applyClip(currentPainter, 0, 0, 176, 208);
            currentPainter.setColor(255);
            currentPainter.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void enterEndScreen()
    {
        gameState = 26;
        scrollPosition = textAreaBottom * 1000;

        layerPainters[0].setColor(0);
        layerPainters[0].setClip(0, 0, layerWidth, layerHeight);
        layerPainters[0].fillRect(0, 0, layerWidth, layerHeight);
    }
}
