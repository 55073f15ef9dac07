import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int counter;
    public static int menuIndex;
    public static int menu_option;
    public static Sprite[] sprites = new Sprite[60];
    public static int lives;
    public static boolean dirtyFlag;
    public static int event;
    public static GameEngine world;
    public static Vector activeSprites = new Vector<>(20);
    public static Vector activeObjects = new Vector<>(10);
    public static String[] texts;
    public static Painter currentCanvas;
    public static long elapsedTicks;
    public static int saveFlag;
    public static int gameMode;
    public static DataInputStream dataStream;
    public static short[] heroStats = new short[21];
    public static int animFrame2;
    public static boolean loadedCheckpoint;
    public static int cameraMode;
    public static int leftBound;
    public static int rightBound;
    public static int cameraOriginY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focusEntity;
    public static boolean mapReady;
    public static Actor overlay;
    public static boolean holdingFire;
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] collisionMap;
    public static int cellCount;
    public static long flagBits;
    public static byte[] saveBuffer = new byte[159];
    public static boolean saveDirty;
    public static byte[] checkpointBuffer = new byte[3072];
    public static byte[][][] scripts;
    public static short[] objectTypes;
    public static short[] scriptStates;
    public static short[] scriptDurations;
    public static byte[] flagBytes;
    public static int activeCount;
    private static Player currentPlayer;
    private static int currentSound = -1;

    /**
     * Reads the stored stats, the save flag and the game mode from the
     * save buffer.
     */
    
    private static void readSaveData() {
        int offset = 56;
        GameEngine.baseStat = readShort(saveBuffer, offset);
        offset += 2;
        for (int i = 0; i < heroStats.length; ++i) {
            heroStats[i] = readShort(saveBuffer, offset);
            offset += 2;
        }
        saveFlag = readShort(saveBuffer, 155);
        gameMode = readShort(saveBuffer, 157);
    }

    /**
     * Persists the current game state into the checkpoint buffer so it can be
     * restored later by {@link #loadCheckpoint()}.
     *
     * <p>The buffer layout is:
     * <pre>
     *   byte save flag
     *   byte game mode
     *   byte dirty flag
     *   byte sound playing when saved (-1 if none)
     *   byte lives
     *   byte[] flagBytes
     *   short overlay id
     *   short cameraMinX
     *   short cameraMaxX
     *   short cameraMinY
     *   short cameraMaxY
     *   entity data for each entity
     * </pre>
     */
    
    public static void saveCheckpoint() {
        int offset = 0;
        saveDirty = false;
        checkpointBuffer[offset++] = (byte) saveFlag;
        checkpointBuffer[offset++] = (byte) gameMode;
        encodeSettings();
        checkpointBuffer[offset++] = (byte) (dirtyFlag ? 1 : 0);
        if (currentSound >= 0 && currentPlayer != null && currentPlayer.getState() == 400) {
            checkpointBuffer[offset++] = (byte) currentSound;
        } else {
            checkpointBuffer[offset++] = -1;
        }
        checkpointBuffer[offset++] = (byte) lives;
        for (int i = 0; i < flagBytes.length; ++i) {
            checkpointBuffer[offset++] = flagBytes[i];
        }
        writeShort(checkpointBuffer, offset, overlay == null ? (short) 0 : (short) overlay.id);
        writeShort(checkpointBuffer, offset += 2, (short) cameraMinX);
        writeShort(checkpointBuffer, offset += 2, (short) cameraMaxX);
        writeShort(checkpointBuffer, offset += 2, (short) cameraMinY);
        writeShort(checkpointBuffer, offset += 2, (short) cameraMaxY);
        offset += 2;
        for (int i = 0; i < entityCount; ++i) {
            offset = entities[i].save(checkpointBuffer, offset);
        }
        System.out.println(new StringBuffer().append("SaveCheckpoint, size:").append(offset).toString());
    }

    /**
     * Restores a previously saved game state from the checkpoint buffer,
     * provided it was written for the current game mode.
     */
    
    private static void loadCheckpoint() {
        if (checkpointBuffer[1] != gameMode) {
            return;
        }
        stopCurrent();
        readSaveData();
        int offset = 2;
        for (int i = 0; i < scriptStates.length; ++i) {
            flagBytes[i] = (byte) (flagBytes[i] & 0xFFFFFFFD);
            finishScript(i);
        }
        resetGameState();
        for (int i = 0; i < cellCount; ++i) {
            collisionMap[i][4] = 0;
        }
        focusEntity = world;
        if (checkpointBuffer[offset++] != (dirtyFlag ? 1 : 0)) {
            refreshEntities();
        }
        byte soundId = checkpointBuffer[offset++];
        if (soundId >= 0) {
            playSound(soundId);
        }
        lives = checkpointBuffer[offset++];
        activeSprites.removeAllElements();
        activeObjects.removeAllElements();
        for (int i = 0; i < flagBytes.length; ++i) {
            flagBytes[i] = checkpointBuffer[offset++];
            flagBytes[i] = (byte) (flagBytes[i] & 0xFFFFFFFD);
        }
        for (int i = 0; i < entityCount; ++i) {
            if (((entities[i].flags & 0x80000000) != 0)) {
                removeEntity(entities[i]);
                --i;
            }
        }
        overlay = (Actor) findObjectById(readShort(checkpointBuffer, offset));
        offset += 2;
        cameraMinX = readShort(checkpointBuffer, offset);
        offset += 2;
        cameraMaxX = readShort(checkpointBuffer, offset);
        offset += 2;
        cameraMinY = readShort(checkpointBuffer, offset);
        offset += 2;
        cameraMaxY = readShort(checkpointBuffer, offset);
        offset += 2;
        for (int i = 0; i < entityCount; ++i) {
            offset = entities[i].load(checkpointBuffer, offset);
        }
        world.resetHero();
        world.health = heroStats[8];
        world.energy = heroStats[9];
        world.onEvent(null, 21, 0, 0, 0);
        world.setState(0);
        mapReady = true;
        cameraMode = 0;
        saveDirty = false;
        updateCamera();
        resolveCollisions();
        updateMode();
        loadedCheckpoint = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(offset).toString());
    }

    private static void readRecordHeader() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MM2", true);
            if (rs.getNumRecords() == 1) {
                rs.getRecord(1, saveBuffer, 0);
                readSaveData();
                checkpointBuffer[0] = (byte) readShort(saveBuffer, 155);
                checkpointBuffer[1] = (byte) readShort(saveBuffer, 157);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void saveToRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MM2", true);
            int record = rs.getNumRecords();
            encodeSettings();
            if (record < 1) {
                try {
                    rs.deleteRecord(1);
                } catch (Exception e) {
                }
                rs.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static short readShort(byte[] buffer, int offset) {
        int n16 = buffer[offset++] & 255;
        n16 += (buffer[offset] & 255) << 8;
        return (short) n16;
    }

    public static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset] = (byte) ((value & 65280) >> 8);
    }

    public static int readInt2(byte[] buffer, int offset) {
        int n32 = buffer[offset++] & 255;
        n32 += (buffer[offset++] & 255) << 8;
        n32 += (buffer[offset++] & 255) << 16;
        n32 += (buffer[offset] & 255) << 24;
        return n32;
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) ((value & 65280) >> 8);
        buffer[offset++] = (byte) ((value & 16711680) >> 16);
        buffer[offset] = (byte) ((value & -16777216) >> 24);
    }

    /**
     * Parses the cinematic script table. Each block is copied with two spare
     * bytes at its end, which hold the block's runtime offset.
     */
    private static void parseScripts(byte[] buffer) {
        int offset = 0;
        short n = buffer[offset++];
        scripts = new byte[n][][];
        objectTypes = new short[n];
        scriptDurations = new short[n];
        for (int i = 0; i < n; ++i) {
            short duration = 0;
            short objectType = readShort(buffer, offset);
            objectTypes[i] = objectType;
            offset += 2;
            byte blockCount = buffer[offset++];
            offset += 2;
            scripts[i] = new byte[blockCount][];
            for (int b = 0; b < blockCount; ++b) {
                int cmdType;
                short flag;
                int start = offset;
                byte type = buffer[offset++];
                ++offset;
                switch (type) {
                    case 2: {
                        offset += 2;
                        break;
                    }
                    case 3: {
                        flag = readShort(buffer, offset);
                        offset += 2;
                        flagBits |= 1L << flag;
                        break;
                    }
                }
                cmdType = readShort(buffer, offset);
                offset += 2;
                for (int j = 0; j < cmdType; ++j) {
                    short time = readShort(buffer, offset);
                    offset += 2;
                    if (time > duration) {
                        duration = time;
                    }
                    byte cmdCount = buffer[offset++];
                    for (int k = 0; k < cmdCount; ++k) {
                        switch (buffer[offset++] & 255) {
                            case 22: //'\026'
                            case 42: //'*'
                                ++offset;
                                break;

                            case 32: //  ' '
                                offset += 2;
                                break;

                            case 11: // '\013'
                            case 12: // '\f'
                            case 21: // '\025'
                            case 41: // ')'
                            case 31: //  '\037'
                                offset += 2;
                                offset = offset + 2;
                                break;

                            case 23: // '\027'
                            case 24: // '\030'
                            case 43: // '+'
                            case 44: // ','
                                offset += 4;
                                break;

                            case 101: // 'e'
                            case 102: // 'f'
                            case 103: // 'g'
                            case 104: // 'h'
                            case 110: // 'n'
                            case 111: // 'o'
                            case 112: // 'p'
                            case 113: // 'q'
                            case 114: // 'r'
                            case 121: // 'y'
                                offset += 2;
                                break;

                            case 116: // 't'
                                System.out.println(new StringBuffer().append("!!CCMD_NEW_START_MINIGAME, id =").append(objectTypes[i]).append(", key_frame_time=").append(time).toString());
                                offset = offset + 2;
                                offset += 2;
                                break;

                            case 106: // 'j'
                                System.out.println(new StringBuffer().append("!!!CCMD_NEW_CHANGE_SKIN, id=").append(objectTypes[i]).append(", key_frame_time=").append(time).toString());
                                offset += 2;
                                break;

                            case 39: // '\''
                                offset += 2;
                            case 124: // '|'
                            case 125: // '}'
                            case 38: // '&'
                                offset += 2;
                                offset += 2;
                                break;

                            case 107: // 'k'
                            case 108: // 'l'
                            case 109: // 'm'
                            case 115: // 's'
                            case 117: // 'u'
                            case 118: // 'v'
                            case 120: // 'x'
                            case 122: // 'z'
                            case 123: // '{'
                            case 126: // '~'
                            case 127:
                            case 128:
                                break;
                            case 119: // 'w'
                                break;
                            default:
                                System.out.println("not code this type in cenimatic now.");
                        }
                    }
                }
                int len = offset - start;
                scripts[i][b] = new byte[len + 2];
                System.arraycopy(buffer, start, scripts[i][b], 0, len);
            }
            scriptDurations[i] = duration;
        }
        scriptStates = new short[n];
        int count = scriptStates.length;
        for (int i = 0; i < count; ++i) {
            scriptStates[i] = -1;
        }
        flagBytes = new byte[n];
    }

    public static int findScriptIndex(int objectType) {
        int n = objectTypes.length;
        for (int i = 0; i < n; ++i) {
            if (objectTypes[i] != objectType) continue;
            return i;
        }
        return -1;
    }

    public static void executeScript(int id) {
        if (world.health <= 0) {
            return;
        }
        byte[][] bs = scripts[id];
        scriptStates[id] = 0;
        flagBytes[id] = (byte) (flagBytes[id] | 1);
        holdingFire = true;
        for (byte[] block : bs) {
            Entity object;
            int offset = 4;
            switch (block[0]) {
                case 1: {
                    cameraMode = 1;
                    break;
                }
                case 2: {
                    object = findObjectById(readShort(block, 2));
                    object.flags |= 1073741824;
                    if (object == world) {
                        world.onEvent(null, 28, 0, 0, 0);
                    }
                    offset = 6;
                    break;
                }
                case 3: {
                    int value = readShort(block, 2);
                    if ((flagBytes[id] & 2) == 0) {
                        if (sprites[value] == null) {
                            System.out.println(new StringBuffer().append("Error, can not find sprite id: ").append(value).toString());
                            object = spawnActor(24, 0, 0, 0);
                        } else {
                            object = spawnActor(24, value, 0, 0);
                            if (value == 3) {
                                ((Actor) object).skin = Assets.heroSkins[0];
                            } else if (value == 2) {
                                ((Actor) object).skin = Assets.partnerSkins[0];
                            }
                        }
                        writeShort(block, 2, (short) object.id);
                        object.flags |= 1073750784;
                    }
                    offset = 6;
                }
            }
            writeShort(block, block.length - 2, (short) offset);
        }
    }

    public static void finishScript(int id) {
        if (scriptStates[id] < 0) {
            return;
        }
        byte[][] bs = scripts[id];
        scriptStates[id] = -2;
        flagBytes[id] = (byte) (flagBytes[id] | 4);
        flagBytes[id] = (byte) (flagBytes[id] & 0xFFFFFFFE);
        int length = bs.length;
        for (int i = 0; i < length; ++i) {
            byte[] block = bs[i];
            switch (block[0]) {
                case 1: {
                    if (activeCount > 1) break;
                    cameraMode = 2;
                    break;
                }
                case 2: {
                    Entity object = findObjectById(readShort(block, 2));
                    object.flags &= 0xBFFFFFFF;
                    object.onEvent(object, 25, 0, 0, 0);
                    break;
                }
                case 3: {
                    short objectType = readShort(block, 2);
                    if ((flagBytes[id] & 2) == 0) {
                        Entity object = findObjectById(objectType);
                        writeShort(block, 2, (short) object.sprite.id);
                        object.setRemoved(true);
                    }
                }
            }
        }
    }
}
