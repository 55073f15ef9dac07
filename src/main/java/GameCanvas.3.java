import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int gameState;
    public static boolean gamePaused = false;
   
    public static int nextState;
    public static int stateTimer;

    public static Sprite[] sprites = new Sprite[60];

    public static byte[][] tileData;

    public static Sprite[] hudSprites = new Sprite[3];

    public static byte[] mapData;

    public static boolean dirtyFlag;

    public static int cameraOriginX,  cameraOriginY;

    public static GameEngine world;

    public static Actor camera;

    public static Random random = new Random();

    // --- Listas de Objetos Activos (Vectores) ---
    
    public static Vector activeSprites = new Vector(20);
    
    public static Vector activeObjects = new Vector(10);
    
    public static int currentLevel = -1;
    
    /** Textos cargados para el nivel. */
    public static String[] labels;
    
    public static int[] healthHistory = new int[16];
   
    public static int historyIndex;
    
    public static boolean needsRedraw;
     
    public static int bonusCounter;
    
    public static int saveFlag;

    public static int gameMode;
    
    public static String lastLevelName;
    
    public static String levelName;

    public static String lookupKeyC;
      
    /** Data de GUIs (interfaces de usuario) */
    public static short[] guiData;
  
    public static short[] guiOffsets;
      
    public static int loadStep;
    
    public static DataInputStream dataStream;
    
    public static Image background;
   
    public static short[] heroStats = new short[21];
    
    public static int animCounter;
       
    public static int frameCount;
   
    // --- Capas de renderizado y Límites del Mapa ---
    
    public static Painter[] layers = new Painter[1];
        
    public static int screenWidth;
    public static int screenHeight;
   
    public static boolean checkpointLoaded;
	
    public static int[] layerFirst = new int[1];
     
    public static int[] layerCount = new int[1];
     
    public static int[] layerWidth = new int[1];
    
    public static int[] layerHeight = new int[1];
   
    public static int loadedCount;
    public static int mapRowCount;
  
    public static int cameraMode;

    public static int cameraMinX;
    
    public static int cameraMaxX;

    public static int cameraMinY;

    public static int cameraMaxY;

    public static Entity focusEntity;

    public static Entity previousTarget;
    
    public static boolean mapReady;

    public static Actor overlay;
   
    public static int driftX;
  
    public static int effectY;
 
    public static int combo;
 
    public static boolean autoRunning;
 
    public static int selectedIndex = -1;
 
    public static Vector deadEntities = new Vector(10);
   
    public static int checkpointX;
   
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] collisionMap;
    
    public static int cellCount;
    
    public static long flagBits;
    
    public static int[] allowedLevels;
    
    public static int animTimer;
    
    public static int animFrame;
    
    public static int hudDirty;
    
    public static byte[] saveBuffer = new byte[159];
    public static byte[] checkpointBuffer = new byte[3072];

    public static byte[][][] scripts;
   
    public static short[] objectTypes;
   
    public static short[] scriptStates;
   
    public static short[] scriptDurations;
   
    public static byte[] flagBytes;
   
    private static int lastCommand = -1;

    public static String currentText;

    private static String[] debugStrings = new String[20];

    /**
     * Interpreta y ejecuta los comandos de la GUI indicada.
     */
    private static void runGuiScript(Painter painter, int index)
    {
        int moveX = 0,  moveY = 0;
        
        for (int pos = guiOffsets[index] + 1, idx = 0; idx < guiData[guiOffsets[index]]; idx++)
        {
            switch (guiData[pos + 1])
            {
                case 1:   
                    painter.setColor(guiData[pos + 1 + 1] << 16 | guiData[pos + 1 + 2] & 0xFFFF);
                    break;

                case 2:   
                    painter.drawLine(guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4]);
                    break;

                case 3:
                case 15: 
                    painter.drawRect(guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4]);
                    break;

                case 4:   
                    painter.fillRect(guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4]);
                    break;

                case 5:   
                    painter.fillTriangle(guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5], guiData[pos + 1 + 6]);
                    break;

                case 6:
                case 14:
                case 16:
                    drawText(painter, getString(guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                             guiData[pos + 1 + 6]);
                    break;

                case 7:  
                   
                    if (guiData[pos + 1 + 2] >= 0)
                    {
                        short extra = guiData[pos + 1 + 5];
                       
                        int frames = sprites[guiData[pos + 1 + 1]].getFrameCount(guiData[pos + 1 + 2]);
                        
                        sprites[guiData[pos + 1 + 1]].paintFrame(painter, guiData[pos + 1 + 2], frameCount % frames, guiData[pos + 1 + 4], extra, guiData[pos + 1 + 6], 0, 0);
                    }
                    break;
                case 8:   
                    drawBox(painter, guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4]);
                    break;
                case 10:   
                    drawNumber(painter, guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5], guiData[pos + 1 + 6]);
                    break;

                case 11:   
                    drawText(painter, String.valueOf((char)guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                             guiData[pos + 1 + 6]);
                    break;
                case 12:   
                    drawLinesPage(painter, getString(guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                                  guiData[pos + 1 + 6], guiData[pos + 1 + 7], guiData[pos + 1 + 8], guiData[pos + 1 + 9]);
                    break;

                case 17:  
                    painter.translate( guiData[pos + 1 + 1], guiData[pos + 1 + 2]);
                    moveX += guiData[pos + 1 + 1];
                    moveY += guiData[pos + 1 + 2];
                    break;
                case 18:  
                    drawNumber(painter, heroStats[guiData[pos + 1 + 1]], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5], guiData[pos + 1 + 6]);
                    break;
                case 19:  
                    runGuiScript(painter, identity(guiData[pos + 1 + 1]));
                    break;
                case 20: 
                    int value = guiData[pos + 1 + 5] * guiData[pos + 1 + 3] / 100;
                    painter.fillRect(guiData[pos + 1 + 1], guiData[pos + 1 + 2], value, guiData[pos + 1 + 4]);
                    break;
                case 21:
                case 23:                 
                    int clipX = painter.getClipX(),  clipY = painter.getClipY(),  clipW = painter.getClipWidth(),  clipH = painter.getClipHeight();
                    if (guiData[pos + 1 + 0] == 21)
                    {
                        int value2 = 0;
                        if ((value2 = guiData[pos + 1 + 9] * guiData[pos + 1 + 7] / 100) <= 0 && guiData[pos + 1 + 9] > 0)
                        {
                            value2 = 1;
                        }
                        drawBox(painter, guiData[pos + 1 + 5], guiData[pos + 1 + 6], value2, guiData[pos + 1 + 8]);
                        
                        int frames = sprites[guiData[pos + 1 + 1]].getFrameCount(guiData[pos + 1 + 2]);
                        
                        sprites[guiData[pos + 1 + 1]].paintFrame(painter, guiData[pos + 1 + 2], animCounter % frames, guiData[pos + 1 + 3], guiData[pos + 1 + 4], 0, 0, 0);
                        
                    }
                    drawBox(painter, clipX, clipY, clipW, clipH);
                    break;

                case 22:   
                    drawLinesPage(painter, getString(heroStats[guiData[pos + 1 + 1]]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                                  guiData[pos + 1 + 6], guiData[pos + 1 + 7], guiData[pos + 1 + 8], guiData[pos + 1 + 9]);
                    break;

                case 100:   
                    int value3 = (guiData[pos] - 1) / 2;
                    if (historyIndex >= value3)
                    {
                        for (int step = 1; step < guiData[pos]; step += 2)
                        {
                            setGuiValue(index, guiData[pos + 1 + step] + idx, guiData[pos + 1 + step + 1], healthHistory[--historyIndex]);
                        }
                    }
                    break;
            }
            pos += guiData[pos] + 1;
        }
        if (moveX != 0 || moveY != 0)
        {
            painter.translate( -moveX,  -moveY);
        }
    }

    /**
     * Ejecuta la GUI desplazada por el offset indicado.
     */
    private static void runGuiScriptAt(Painter painter, int index, int offsetX, int offsetY)
    {
       
        painter.translate(offsetX, offsetY);
        runGuiScript(painter, index);
        painter.translate( -offsetX,  -offsetY);
    }


    /**
     * Lee la tabla de textos, sustituyendo los marcadores "\P1" y "X.X.X".
     */
    private static String[] readStrings(DataInputStream stream)
    {
        try
        {
            String[] strings = new String[readShortLE(stream)];
            
            String replacement = "LOUIS";
            
            for (int i = 0; i < strings.length; i++)
            {
                String text = stream.readUTF();
                
                int marker;
                
                while ((marker = text.indexOf("\\P1")) >= 0)
                {
                    text = new StringBuffer().append(text.substring(0, marker)).append(replacement).append(text.substring(marker + 3)).toString();
                }
                int marker2;
                if (i == 75)
                {
                    if ((marker2 = text.indexOf("X.X.X")) >= 0)
                    {
                        text = new StringBuffer().append(text.substring(0, marker2)).append(((MIDlet) GloftMAM2.instance).getAppProperty("MIDlet-Version")).append(text.substring(marker2 + 5)).toString();
                    }
                }
                strings[i] = text;
            }
            return strings;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Ejecuta un paso de la carga del nivel; los pasos entre 17 y 79 leen los sprites.
     */
    private static void loadLevelStep()
    {
        try
        {
            if (loadStep > 16 && loadStep < 80)
            {
                loadStep--;
                if (dataStream == null)
                {
                    dataStream = new DataInputStream(openResource("/sprites"));
                }
                byte b;
                if ((b = dataStream.readByte()) >= 0)
                {
                    int size;
                    if ((size = dataStream.readInt()) > 0)
                    {
                        if ((flagBits & 1L << b) != 0L && b < sprites.length)
                        {
                            if (sprites[b].moduleCount == 0)
                            {
                                {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(b).toString());
                                    sprites[b].load(dataStream);
                                }
                            }
                            else
                            {
                                dataStream.skipBytes(size);
                            }
                        }
                        else
                        {
                            if (b < sprites.length)
                            {
                                if (sprites[b] != null)
                                {
                                    sprites[b].freeImages();
                                    sprites[b].freeData();
                                }
                                sprites[b] = null;
                            }
                            else
                            {
                                loadStep--;
                            }
                            dataStream.skipBytes(size);
                        }
                    }
                    else if (size == 0)
                    {
                        sprites[b] = sprites[0];
                    }
                }
                else if (b <= -2)
                {
                    System.out.println("Close stream");
                    dataStream.close();
                    dataStream = null;
                    System.out.println(new StringBuffer().append("Open stream: /sprites").append(-b).toString());
                    dataStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-b).toString()));
                }
                else
                {
                    loadStep = 80;
                    dataStream.close();
                    dataStream = null;
                    Sprite.allocateBuffer(0, 40);
                    Sprite.allocateBuffer(3, 40);
                }
            }
            else
            {
                System.out.println(new StringBuffer().append("Load Level step: ").append(loadStep).toString());
                switch (loadStep)
                {
                    case 0:
                        {
                            stopCurrent();
                            loadExtraSounds();
                            clearSoundSlots();
                            background = null;
                            unloadLevel();
                            for (int i = 0; i < sprites.length; i++)
                            {
                                if (sprites[i] == null)
                                {
                                    sprites[i] = new Sprite(i);
                                }
                            }
                        }
                        break;

                    case 2:   
                        dataStream = new DataInputStream(openResource(new StringBuffer().append("/l").append(gameMode).toString()));
                        break;
                    case 4:
                        {
                            int size = dataStream.readInt();
                           
                            randomInRange(0, 2);
                            long l1 = 0L;
                            long freeBefore = Runtime.getRuntime().freeMemory();
                            System.out.println(new StringBuffer().append("free memory").append(freeBefore).toString());
                            loadLevel(dataStream, size);
                            long freeAfter = Runtime.getRuntime().freeMemory();
                            System.out.println(new StringBuffer().append("free memory").append(freeAfter).toString());
                            System.out.println(new StringBuffer().append("used memory").append(freeBefore - freeAfter).toString());
                            System.out.println();
                            System.out.println();
                        }
                        break;
                    case 6:
                        {
                            int size = dataStream.readInt();
                            
                            byte[] bytes;
                            parseScripts(bytes = readBytes(dataStream, size));
                        }
                        break;
                    case 8:   
                        labels = readStrings(dataStream);
                        break;
                    case 10:
                        {
                            tileData = new byte[7][];
                            int mode = dataStream.readUnsignedByte();
                            DataInputStream source = dataStream;
                            if (mode == 2)
                            {
                                String path = dataStream.readUTF();
                                source = new DataInputStream(openResource(path));
                            }
                            if (mode == 0 || mode == 2)
                            {
                                loadedCount = readShortLE(source);
                                mapRowCount = readShortLE(source);
                                int size = source.readInt();
                                tileData[0] = readBytes(source, size);
                                int size1 = source.readInt();
                                tileData[3] = readBytes(source, size1);
                                levelName = source.readUTF();
                                int size2 = source.readInt();
                                tileData[1] = readBytes(source, size2);
                                int size3 = source.readInt();
                                tileData[4] = readBytes(source, size3);
                                lookupKeyC = source.readUTF();
                                int size4 = source.readInt();
                                mapData = tileData[6] = readBytes(source, size4);
                            }
                            mapData = tileData[6];
                            layerFirst[0] = 0;
                            layerCount[0] = 1;
                            layerWidth[0] = loadedCount;
                            layerHeight[0] = mapRowCount;
                        }
                        break;

                    case 12:   
                        dataStream.readUnsignedByte();
                        
                        break;
                    case 16:
                        dataStream.close();
                        dataStream = null;
                        break;
                    case 82:
                        {
                            Sprite[] slots = hudSprites;
                            Sprite sprite = new Sprite(200);
                            slots[0] = sprite;
                           
                            Sprite sprite1 = sprite;
                           
                            sprite.loadImage(levelName);
                            
                            sprite1.buildCache(1);
                            lastLevelName = levelName;
                            levelName = null;
                            break;
                        }
                    case 84:
                        if (lastLevelName != null && lookupKeyC.compareTo(lastLevelName) == 0)
                        {
                            hudSprites[1] = hudSprites[0];
                        }
                        else
                        {
                            Sprite[] slots = hudSprites;
                            
                            Sprite sprite = new Sprite(201);
                            slots[1] = sprite;
                            Sprite sprite1 = sprite;
                            sprite.loadImage(lookupKeyC);
                            sprite1.buildCache(1);
                        }
                        lookupKeyC = null;
                        break;
                    case 94:
                        Sprite.allocateBuffer(1, 30);
                        cameraMinX = 0;
                        cameraMaxX = loadedCount * 16 - 176;
                        cameraMinY = 0;
                        cameraMaxY = mapRowCount * 16 - 172;
                        break;

                    case 96:
                        for (int i = 0; i < sprites.length; i++)
                        {
                            if (sprites[i] != null)
                            {
                                if (!sprites[i].keepLoaded)
                                {
                                    sprites[i] = null;
                                }
                            }
                        }
                        for (int i = 0; i < entityCount; i++)
                        {
                            Entity entity;
                            (entity = entities[i]).reset();
                            if (entity.kind == 1)
                            {
                                entity.activate();
                                entity.flags |= 128;
                            }
                            if (entity.kind == 0 && (entity.flags & 16) != 0)
                            {
                                entity.flags &= -17;
                                setTileAt(entity.tileX, entity.tileY, (byte) 20);
                            }
                        }
                        if (animTimer > 0 && animFrame > 0)
                        {
                            world.setPosition(animTimer << 8,  animFrame << 8);
                            animTimer = 0;
                            animFrame = 0;
                            if (hudDirty >= 0)
                            {
                                world.direction = hudDirty;
                                world.setAction(0);
                            }
                        }
                        allowedLevels = null;
                        cameraMode = 0;
                        break;
                    case 98:
                        suppressKeys( -1, 1);
                        refreshEntities();
                        resetPhase();
                        if (gameMode != 10 && gameMode != 12)
                        {
                            refreshEntities();
                        }
                        mapReady = true;
                        updateCamera();
                        saveCheckpoint();
                        if (sprites[38] != null)
                        {
                            if (gameMode == 12)
                            {
                                sprites[38].palette = 1;
                            }
                            else
                            {
                                sprites[38].palette = 0;
                            }
                        }
                        updateCamera();
                        resolveCollisions();
                        updateMode();
                        checkpointLoaded = true;
                        break;
                }
               
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        loadStep += 2;
    }

    private static void resetPhase()
    {
        playSound(5);
    }

    private static void clearLevelFlags()
    {
        for (int i = 0; i < heroStats.length; i++)
        {
            heroStats[i] = 0;
        }
        checkpointBuffer[1] = -1;
        for (int i = 1; i < saveBuffer.length; i++)
        {
            saveBuffer[i] = 0;
        }
        writeShort(saveBuffer, 157, (short) -1);
    }

    private static void resetGameState()
    {
        enterStage((byte) 0, 0);
        autoRunning = false;
        currentLevel = -1;
        currentText = null;
        selectedIndex = -1;
        camera = null;
        Hud.activeItem = null;
        GameEngine.inputLocked = false;
        GameEngine.frozen = false;
        GameEngine.heldObject = null;
        GameEngine.heldIndex = -1;
        GameEngine.pendingAction = -1;
        for (int i = 0; i < debugStrings.length; i++)
        {
            debugStrings[i] = null;
        }
        bonusCounter = 0;
        focusEntity = null;
        previousTarget = null;
        overlay = null;
        combo = 0;
        driftX = 0;
        effectY = 0;
        cameraMinX = cameraOriginX;
        cameraMaxX = cameraOriginX + loadedCount * 16 - 176;
        cameraMinY = cameraOriginY;
        cameraMaxY = cameraOriginY + mapRowCount * 16 - 172;
        needsRedraw = false;
        checkpointX = 0;
        lastCommand = -1;
    }

    /**
     * Libera los recursos del nivel actual, salvo los sprites 16, 58 y 59.
     */
    private static void unloadLevel()
    {
        resetGameState();
        Sprite.freeBuffer(1);
        Sprite.freeBuffer(0);
        for (int i = 0; i < sprites.length; i++)
        {
            if (i != 16 && i != 58 && i != 59)
            {
                if (sprites[i] != null)
                {
                    sprites[i].freeImages();
                    sprites[i].freeData();
                    sprites[i] = null;
                }
            }
        }
        tileData = (byte[][]) null;
        mapData = null;
        scripts = (byte[][][]) null;
        objectTypes = null;
        scriptStates = null;
        scriptDurations = null;
        flagBytes = null;
        entityCount = 0;
        entities = null;
        cellCount = 0;
        collisionMap = (int[][]) null;
        deadEntities.removeAllElements();
        activeSprites.removeAllElements();
        activeObjects.removeAllElements();
        world = null;
        labels = null;
        stopCurrent();
        dirtyFlag = false;
        cameraOriginX = 0;
        cameraOriginY = 0;
        for (int i = 0; i < layers.length; i++)
        {
            if (layers[i] != null)
            {
                layers[i].setColor(0);
                layers[i].fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        sprites[0] = null;
        sprites[28] = null;
        Sprite.freeBuffer(3);
    }

    private static int identity(int id)
    {
        return id;
    }

    /**
     * Devuelve la posición en guiData del valor "offset" del elemento "item" de la GUI.
     */
    private static int guiItemIndex(int index, int item, int offset)
    {
        int pos = guiOffsets[index];
        pos++;
        pos++;
        for (int i = 0; i < item; i++)
        {
            pos += guiData[pos - 1] + 1;
        }
        return pos + offset;
    }

    private static void setGuiValue(int index, int item, int offset, int b)
    {
        try
        {
            if (item >= guiData[guiOffsets[index]])
            {
                throw new Exception(new StringBuffer().append("Exception : out of GUI range. GUI - ").append(index).toString());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        guiData[guiItemIndex(index, item, offset)] = (short) b;
    }

    private static void addGuiValue(int index, int item, int offset, int delta)
    {
        try
        {
            if (item >= guiData[guiOffsets[index]])
            {
                throw new Exception(new StringBuffer().append("Exception : out of GUI range. GUI - ").append(index).toString());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        guiData[guiItemIndex(index, item, offset)] += (short) delta;
    }

    private static short getGuiValue(int index, int item, int offset)
    {
        try
        {
            if (item >= guiData[guiOffsets[index]])
            {
                throw new Exception(new StringBuffer().append("Exception : out of GUI range. GUI - ").append(index).toString());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return guiData[guiItemIndex(index, item, offset)];
    }

}
