import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int counter;

    public static int gamePhase = -1;

    public static void shake(int intensity) {
        combo = 1;
        shakeY = intensity;
    }

    public static int lastKey;

    public static int menuSelection;

    public static int menuIndex;

    public static Sprite[] fontSets = new Sprite[2];

    public static Sprite[] sprites = new Sprite[60];

    public static byte[] buffer;

    public static byte[][] tileData;

    public static Sprite[] hudSprites = new Sprite[3];

    public static GameEngine world;

    public static Actor camera;

    public static Vector activeObjects = new Vector(10);

    public static int currentLevel = -1;

    public static String[] dialogStrings;

    public static Painter currentCanvas;

    public static short[] guiData;

    public static short[] guiOffsets;

    public static int loadStep;

    public static DataInputStream dataStream;

    public static Image background;

    public static Image splashCache;

    public static boolean exitRequested;

    public static boolean pauseRequested;

    public static int animFrame2;

    public static int frameCount;

    public static long frameTimeMs;

    public static boolean loadingComplete;

    public static MIDlet midlet;

    public static Image[] images = new Image[1];

    public static Image[] backBuffers = new Image[1];

    public static Painter[] layers = new Painter[1];

    public static int screenWidth;

    public static int screenHeight;

    public static boolean checkpointLoaded;

    private static int[] clipMinX = new int[1];

    private static int[] clipMinY = new int[1];

    private static int[] clipMaxX = new int[1];

    private static int[] clipMaxY = new int[1];

    public static int[] layerFirst = new int[1];

    public static int[] layerCount = new int[1];

    public static int[] layerWidth = new int[1];

    public static int[] layerHeight = new int[1];

    private static int hitCounter;

    private static int missCounter;

    private static int shotCounter;

    private static int dropCounter;

    public static int loadedCount;

    public static int mapRowCount;

    public static int cameraMode;

    public static int cameraX;

    public static int cameraY2;

    public static int targetX;

    public static int targetY;

    public static int driftX;

    public static int driftY;

    public static int cameraMinX_2;

    public static int cameraMaxX_1;

    public static int cameraMinY_1;

    public static int cameraMaxY_1;

    public static Entity focusEntity;

    public static Entity previousTarget;

    public static boolean mapReady;

    public static Actor overlay;

    public static int[] tileHits = new int[4];

    public static int shakeX;

    public static int shakeY;

    public static int combo;

    public static int autoAdvanceTimer;

    public static int enemyCount;

    public static int mapHeight;

    public static int currentStage;

    public static int currentWorld;

    private static int fadeAlpha;

    public static int[] configInts;

    public static int[] configIndices;

    // Performs one step of the loading sequence per call; the step counter advances every time.
    private static void loadAssets() {
        try {
            if (loadStep <= 0) {
                dataStream = new DataInputStream(openResource("/config"));
                buffer = new byte[dataStream.readUnsignedByte()];
                dataStream.read(buffer);
                dialogStrings = readStrings(dataStream);
                short word0 = dataStream.readShort();
                short word1 = dataStream.readShort();
                Actor.baseTable = new short[word0][word1];

                for (int i = 0; i < word0; i++) {
                    for (int i1 = 0; i1 < word1; i1++) {
                        Actor.baseTable[i][i1] = dataStream.readShort();
                    }
                }

                Actor.workTable = new short[3][word1];
                word0 = dataStream.readShort();
                word1 = dataStream.readShort();
                Actor.extraTable = new short[word0][word1];

                for (int j = 0; j < word0; j++) {
                    for (int j1 = 0; j1 < word1; j1++) {
                        Actor.extraTable[j][j1] = dataStream.readShort();
                    }
                }

                word0 = dataStream.readShort();
                word1 = dataStream.readShort();
                Actor.linkTable = new short[word0][word1];

                for (int k = 0; k < word0; k++) {
                    for (int k1 = 0; k1 < word1; k1++) {
                        Actor.linkTable[k][k1] = dataStream.readShort();
                    }
                }

                Actor.valueList = new short[dataStream.readShort()];

                for (int l = 0; l < Actor.valueList.length; l++) {
                    Actor.valueList[l] = dataStream.readShort();
                }

                Actor.indexList = new short[dataStream.readShort()];

                for (int l1 = 0; l1 < Actor.indexList.length; l1++) {
                    Actor.indexList[l1] = dataStream.readShort();
                }

                guiOffsets = new short[dataStream.readShort()];

                for (int i2 = 0; i2 < guiOffsets.length; i2++) {
                    guiOffsets[i2] = dataStream.readShort();
                }

                guiData = new short[dataStream.readShort()];

                for (int j2 = 0; j2 < guiData.length; j2++) {
                    guiData[j2] = dataStream.readShort();
                }

                configInts = new int[dataStream.readByte()];

                for (int k2 = 0; k2 < configInts.length; k2++) {
                    configInts[k2] = dataStream.readInt();
                }

                configIndices = new int[dataStream.readByte()];

                for (int l2 = 0; l2 < configIndices.length; l2++) {
                    configIndices[l2] = dataStream.readInt();
                }

                dataStream.close();
                dataStream = null;
            } else if (loadStep <= 2) {
                dataStream = new DataInputStream(openResource("/sprites10"));
                menuSelection = 0;
            } else if (loadStep <= 80) {
                byte byte0 = dataStream.readByte();

                if (byte0 >= 0) {
                    int i3 = dataStream.readInt();
                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(byte0).toString());

                    if (i3 > 0) {
                        sprites[byte0] = new Sprite(byte0);
                        sprites[byte0].load(dataStream);
                    } else if (i3 == 0) {
                        sprites[byte0] = sprites[0];
                    }
                } else if (byte0 <= -2) {
                    // a negative id below -1 switches to the next sprite file
                    dataStream.close();
                    dataStream = null;
                    dataStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-byte0).toString()));
                } else {
                    dataStream.close();
                    dataStream = null;
                    loadStep = 80;
                }
            } else if (loadStep > 81 && loadStep <= 82) {
                loadSounds();
                initRenderBuffers();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        loadStep++;
    }

    private static void loadSplash() {
        try {
            if (background == null) {
                if (splashCache == null) {
                    background = Image.createImage("/splash.png");
                    splashCache = background;
                } else {
                    background = splashCache;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void clearSplash() {
        background = null;
    }

    public final void run() {
        gamePhase = 17;
        exitRequested = false;
        long l = System.currentTimeMillis() + 83L;

        while (!exitRequested) {
            if (pauseRequested) {
                continue;
            }

            long l1 = System.currentTimeMillis();
            frameCount++;
            System.currentTimeMillis();
            repaint();
            serviceRepaints();
            pause(15);
            System.currentTimeMillis();

            while (System.currentTimeMillis() < l && loadStep == 0 && System.currentTimeMillis() >= l - 83L) {
                pause(15);
            }

            l = System.currentTimeMillis() + 83L;

            if (Links.pendingUrl != null) {
                exitRequested = true;
            }

            frameTimeMs = System.currentTimeMillis() - l1;
        }

        if (Links.pendingUrl != null && !loadingComplete) {
            try {
                loadingComplete = true;
                GloftMAM2.instance.platformRequest(Links.pendingUrl);
            } catch (Exception exception) {
                loadingComplete = false;
            }
        }

        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        pauseRequested = true;
        stopCurrent();
    }

    public final void showNotify() {
        pauseRequested = false;

        clearKeyState();

        if (gamePhase == 2) {
            enterScreen(0);
        } else if (gamePhase == 3) {
            if (lastKey == 25 || lastKey == 24 || lastKey == 23) {
                menuSelection = 1;
            } else {
                menuIndex = 0;
            }
        } else if (gamePhase == 25 || gamePhase == 24) {
            menuSelection = 1;
        }
    }

    private static void initRenderBuffers() {
        hitCounter = 0;
        missCounter = 36;
        shotCounter = 176;
        dropCounter = 172;
        screenWidth = 208;
        screenHeight = 192;

        for (int i = 0; i < 1; i++) {
            if (backBuffers[i] == null) {
                backBuffers[i] = Image.createImage(screenWidth, screenHeight);
            }

            images[i] = backBuffers[i];
            layers[i] = new Painter(images[i].getGraphics());
        }
    }

    // Draws the tiles that scrolled into view into the wrapping back buffer, then blits it in up to four pieces.
    private static void drawLayer(int x, int y, int i) {
        int j = x / 16;
        if (x < 0) {
            j -= 16;
        }
        int k = y / 16;
        if (y < 0) {
            k -= 16;
        }
        int l = j + shotCounter / 16 + 1;
        int i1 = k + dropCounter / 16 + 1;
        if (checkpointLoaded) {
            drawTileRegion(layers[i], j, k, l, i1, layerFirst[i], layerCount[i], layerWidth[i], layerHeight[i]);
            clipMinX[i] = j;
            clipMinY[i] = k;
            clipMaxX[i] = l;
            clipMaxY[i] = i1;
            checkpointLoaded = false;
        } else {
            if (clipMinX[i] != j || clipMaxX[i] != l) {
                int j1;
                int l1;
                if (clipMinX[i] >= j && clipMaxX[i] >= l) {
                    j1 = j;
                    l1 = clipMinX[i] - 1;
                } else {
                    j1 = clipMaxX[i] + 1;
                    l1 = l;
                }
                drawTileRegion(layers[i], j1, k, l1, i1, layerFirst[i], layerCount[i], layerWidth[i], layerHeight[i]);
                clipMinX[i] = j;
                clipMaxX[i] = l;
            }
            if (clipMinY[i] != k || clipMaxY[i] != i1) {
                int k1;
                int i2;
                if (clipMinY[i] >= k && clipMaxY[i] >= i1) {
                    k1 = k;
                    i2 = clipMinY[i] - 1;
                } else {
                    k1 = clipMaxY[i] + 1;
                    i2 = i1;
                }
                drawTileRegion(layers[i], j, k1, l, i2, layerFirst[i], layerCount[i], layerWidth[i], layerHeight[i]);
                clipMinY[i] = k;
                clipMaxY[i] = i1;
            }
        }
        int k2;
        if ((k2 = x % screenWidth) < 0) {
            k2 += screenWidth;
        }
        int l2;
        if ((l2 = y % screenHeight) < 0) {
            l2 += screenHeight;
        }
        int i3 = (k2 + shotCounter) % screenWidth;
        int j3 = (l2 + dropCounter) % screenHeight;
        if (i3 > k2) {
            if (j3 > l2) {
                currentCanvas.drawRegion(images[i], k2, l2, shotCounter, dropCounter, 0, hitCounter, missCounter, 0);
            } else {
                currentCanvas.drawRegion(images[i], k2, l2, shotCounter, dropCounter - j3, 0, hitCounter, missCounter, 0);
                currentCanvas.drawRegion(images[i], k2, 0, shotCounter, j3, 0, hitCounter, missCounter + dropCounter - j3, 0);
            }
        } else if (j3 > l2) {
            currentCanvas.drawRegion(images[i], k2, l2, shotCounter - i3, dropCounter, 0, hitCounter, missCounter, 0);
            currentCanvas.drawRegion(images[i], 0, l2, i3, dropCounter, 0, hitCounter + shotCounter - i3, missCounter, 0);
        } else {
            currentCanvas.drawRegion(images[i], k2, l2, shotCounter - i3, dropCounter - j3, 0, hitCounter, missCounter, 0);
            currentCanvas.drawRegion(images[i], k2, 0, shotCounter - i3, j3, 0, hitCounter, missCounter + dropCounter - j3, 0);
            currentCanvas.drawRegion(images[i], 0, l2, i3, dropCounter - j3, 0, hitCounter + shotCounter - i3, missCounter, 0);
            currentCanvas.drawRegion(images[i], 0, 0, i3, j3, 0, hitCounter + shotCounter - i3, missCounter + dropCounter - j3, 0);
        }
    }

    private static void drawTileRegion(Painter g, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        int i2 = i * 16 % screenWidth;

        if (i < 0 || i >= k1) {
            int j2;
            if ((j2 = i % k1) < 0) {
                j2 += k1;
                i2 = (screenWidth + i2) % screenHeight;
            }
            k = j2 + k - i;
            i = j2;
        }
        int k2 = j * 16 % screenHeight;

        if (j < 0 || j >= l1) {
            int l2;
            if ((l2 = j % l1) < 0) {
                l2 += l1;
                k2 = (screenHeight + k2) % screenHeight;
            }
            l = l2 + l - j;
            j = l2;
        }
        for (int i3 = j; i3 <= l; i3++) {
            int j3 = i3;

            if (i3 >= l1) {
                j3 %= l1;
            }

            int k3 = i2;
            int i4 = j3 * k1 + i;

            for (int j4 = i; j4 <= k; j4++) {
                if (j4 == k1) {
                    i4 -= k1;
                }

                for (int k4 = i1; k4 <= j1; k4++) {
                    drawTile(g, k4, i4, k3, k2);
                }

                i4++;
                k3 += 16;
                if (k3 >= screenWidth) {
                    k3 -= screenWidth;
                }
            }

            k2 += 16;
            if (k2 >= screenHeight) {
                k2 -= screenHeight;
            }
        }
    }

    // Flip bits for each tile live in the layer three slots after the tile layer, two bits per tile.
    private static void drawTile(Painter g, int i, int j, int k, int l) {
        int i1;
        if (((i1 = tileData[i][j] & 0xff) & 0xf0) != 240) {
            int j1 = 0;
            int k1 = k;
            int l1 = l;
            byte byte0;

            if (((byte0 = tileData[i + 3][j >> 2]) & 1 << 7 - ((j & 3) << 1)) != 0) {
                j1 = 2;
                l1 = l + 16;
            }

            if ((byte0 & 1 << 7 - ((j & 3) << 1) >> 1) != 0) {
                j1 |= 1;
                k1 = k + 16;
            }

            hudSprites[i].paintModule(g, i1, k1, l1, j1);
        }
    }

    public static void updateCamera() {
        switch (cameraMode) {
            case 1:
                break;

            default:
                enemyCount = 11;
                mapHeight = 11;
                if (overlay != null && overlay.state != 0) {
                    overlay.driveCamera();
                } else {
                    resetCameraTarget();
                }

                if (mapReady) {
                    cameraX = targetX;
                    cameraY2 = targetY;
                    mapReady = false;
                    driftX = 0;
                    driftY = 0;
                } else {

                    if (focusEntity == world) {
                        if (cameraMode == 2) {
                            if (cameraX == targetX && cameraY2 == targetY) {
                                cameraMode = 0;
                            }
                        } else if ((world.state == 0 || world.state == 156 || world.state == 111) && currentStage != 7) {
                            if (animFrame2 - world.stateFrame > 1) {
                                driftX = 0;
                                driftY = 0;
                                break;
                            }
                            if (driftX == 0 && driftY == 0 && animFrame2 - world.stateFrame < 8) {
                                break;
                            }
                            if (world.prevState == 0 || world.prevState == 156) {
                                targetX = world.posX >> 8;
                                targetY = (world.posY >> 8) - 10 - (world.posZ >> 8);

                                targetX = targetX - 88;
                                targetY = targetY - 86;
                            }
                        }
                    }

                    int i = targetX - cameraX;
                    int j = targetY - cameraY2;

                    if (Math.abs(i) <= enemyCount * 2) {
                        if (Math.abs(i) > 1) {
                            enemyCount = Math.abs(i) / 2;
                        } else {
                            enemyCount = Math.abs(i);
                        }
                    }

                    driftX += i > 0 ? 3 : -3;
                    driftX = clamp(driftX, -enemyCount, enemyCount);

                    if (driftX != 0) {
                        int i1 = driftX > 0 ? 2 : 0;
                        int j1;

                        if (tileAt(j1 = tileHits[i1] + (driftX << 8), tileHits[1]) == 30 || tileAt(j1, tileHits[3]) == 30) {
                            int l1 = j1 >> 8;

                            cameraX = driftX > 0 ? (l1 - l1 % 16) - 176 : l1 + 16 - (l1 + 16) % 16;

                            driftX = 0;
                        }
                    }

                    if (Math.abs(j) <= mapHeight * 2) {
                        if (Math.abs(j) > 1) {
                            mapHeight = Math.abs(j) / 2;
                        } else {
                            mapHeight = Math.abs(j);
                        }
                    }

                    driftY += j > 0 ? 3 : -3;
                    driftY = clamp(driftY, -mapHeight, mapHeight);

                    if (driftY != 0) {
                        int j1 = driftY > 0 ? 3 : 1;
                        int k1 = tileHits[j1] + (driftY << 8);

                        if (tileAt(tileHits[0], k1) == 30 || tileAt(tileHits[2], k1) == 30) {
                            int i2 = k1 >> 8;

                            cameraY2 = driftY > 0 ? (i2 - i2 % 16) - 172 : i2 + 16 - (i2 + 16) % 16;

                            driftY = 0;
                        }
                    }

                    cameraX += driftX;
                    cameraY2 += driftY;
                }

                if (autoAdvanceTimer > 0 && driftX == 0 && driftY == 0 && (!(focusEntity instanceof Actor) || ((Actor) focusEntity).cameraHold == 0) && --autoAdvanceTimer == 0) {
                    setTarget(world, true, 0);
                }
                break;
        }

        // screen shake alternates direction each frame and decays
        if (combo != 0) {
            combo = -combo;
            shakeY = -shakeY;

            if (shakeY > 0) {
                shakeY--;
            }

            if (shakeY == 0) {
                combo = 0;
            }
        }

        cameraX += shakeX;
        cameraY2 += shakeY;
        cameraX = clamp(cameraX, cameraMinX_2, cameraMaxX_1);
        cameraY2 = clamp(cameraY2, cameraMinY_1, cameraMaxY_1);
        tileHits[0] = cameraX << 8;
        tileHits[1] = cameraY2 << 8;
        tileHits[2] = cameraX + 175 << 8;
        tileHits[3] = cameraY2 + 171 << 8;
    }

    public static void resetCameraTarget() {
        if (focusEntity != world && currentStage != 7) {
            if (focusEntity.kind == 13) {
                targetX = (focusEntity.posX >> 8) + randomInRange(0, 4);
                targetY = (focusEntity.posY - focusEntity.posZ >> 8) - 20 + randomInRange(0, 4) + 86;
                enemyCount = 22;
                mapHeight = 22;
            } else {
                targetX = focusEntity.posX >> 8;
                targetY = (focusEntity.posY - focusEntity.posZ >> 8) - 10;
                enemyCount = 22;
                mapHeight = 22;
            }
        } else {
            enemyCount = 9;
            mapHeight = 9;

            if (((Actor) world).linked != null && ((Actor) world).linked.kind == 13 && ((Actor) world).linked.params[7] == 5) {
                targetX = ((Actor) world).linked.posX >> 8;
                targetY = (((Actor) world).linked.posY >> 8) + 32;
                cameraMode = 2;
            } else {
                targetX = world.projectX(5120) >> 8;
                targetY = (world.projectY(5120) >> 8) - 10 - (world.posZ >> 8);
            }

            if (7 == currentStage) {
                enemyCount = 16;
                mapHeight = 16;
            }
        }

        targetX = targetX - 88;
        targetY = targetY - 86;
    }

    // Pushes the camera out of solid tiles when two corners on one side are blocked.
    public static void resolveCollisions() {
        int i = tileAt(tileHits[0], tileHits[1]) == 30 ? 1 : 0;
        int j = tileAt(tileHits[2], tileHits[1]) == 30 ? 1 : 0;
        int k = tileAt(tileHits[0], tileHits[3]) == 30 ? 1 : 0;
        int l = tileAt(tileHits[2], tileHits[3]) == 30 ? 1 : 0;

        int leftBlocked = i != 0 && k != 0 ? 1 : 0;
        if (leftBlocked != 0 || j != 0 && l != 0) {
            int i1 = 0;
            int i2 = leftBlocked != 0 ? 4096 : -4096;
            int j2;

            if (i2 > 0) {
                j2 = tileHits[0];
            } else {
                j2 = tileHits[2];
            }

            int k2;
            for (k2 = i2; tileAt(j2 + k2, tileHits[1]) == 30 && tileAt(j2 + k2, tileHits[3]) == 30; k2 += i2) {
                ;
            }

            int l2 = k2 - (i2 > 0 ? j2 % i2 : i2 + j2 % i2 + 256);

            cameraX += l2 >> 8;
            tileHits[0] += l2;
            tileHits[2] += l2;
        }

        int topBlocked = i != 0 && j != 0 ? 1 : 0;
        if (topBlocked != 0 || k != 0 && l != 0) {
            int j3 = topBlocked != 0 ? 4096 : -4096;
            int k3;

            if (j3 > 0) {
                k3 = tileHits[1];
            } else {
                k3 = tileHits[3];
            }

            int l3;
            for (l3 = j3; tileAt(tileHits[0], k3 + l3) == 30 && tileAt(tileHits[2], k3 + l3) == 30; l3 += j3) {
                ;
            }

            int i4 = l3 - (j3 > 0 ? k3 % j3 : j3 + k3 % j3 + 256);

            cameraY2 += i4 >> 8;
            tileHits[1] += i4;
            tileHits[3] += i4;
        }
    }

    public static boolean isBlocked(int[] hitboxes) {
        return Entity.overlaps(hitboxes, tileHits);
    }

    public static void setTarget(Entity entity, boolean flag, int i) {
        if (entity == null) {
            focusEntity = previousTarget;
            mapReady = flag;

            if (focusEntity == null) {
                focusEntity = world;
            }

            autoAdvanceTimer = i;
        } else if (entity != focusEntity) {
            previousTarget = focusEntity;
            focusEntity = entity;
            mapReady = flag;
            autoAdvanceTimer = i;
        }
    }

    public static int clamp(int i, int j, int k) {
        int l;
        return l = Math.min(l = Math.max(i, j), k);
    }

    public static void enterStage(byte param1ByteId, int param1Width) {
        currentStage = param1ByteId;
        currentWorld = param1Width;
        fadeAlpha = 0;

        switch(param1ByteId) {
        case 11:
            suppressKeys(-1, 3);
            return;

        case 18:
            fadeAlpha = 88;
            return;

        case 10:
            return;
        }

        switch (currentStage) {
        case 6:

            int itemVal = -1;

            setGuiValue(currentLevel, 3, 8, 0);

            switch (getGuiValue(currentLevel, 2, 1)) {
            case 1084:
                itemVal = 36;
                break;
            }

            setGuiValue(currentLevel, 4, 1, 19);
            setGuiValue(currentLevel, 4, 2, itemVal);

            if (itemVal >= 0) {
                setGuiValue(currentLevel, 2, 2, 32);
                setGuiValue(currentLevel, 3, 2, 32);
                setGuiValue(currentLevel, 3, 7, 128);
            } else {
                setGuiValue(currentLevel, 2, 2, 16);
                setGuiValue(currentLevel, 3, 2, 16);
                setGuiValue(currentLevel, 3, 7, 144);
            }
        break;
        }
    }
}
