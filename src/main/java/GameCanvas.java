/*
 * Runs a whole MIDP game on one full-screen Canvas. run() drives about twelve frames a second, and
 * every paint goes through drawState, which dispatches on gameState to start-up loading, logo,
 * sound prompt, title, menus, stepwise level loading, gameplay and scrolling text. Resources come
 * from a fixed list of cached files; level files supply entities, zones, cinematic scripts,
 * strings, and tile and collision layers, which the loaders place in static tables. A gameplay
 * frame runs updateMode (stage logic, entity updates, zones, scripts, camera) and then paintFrame
 * (wrapping tile buffer, sorted entities, timed events, HUD, overlays). Key callbacks only set
 * bits, and advanceKeyState turns them into per-frame edges before any screen reads input.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Height of the scrolling text area in pixels; the constructor sets it to 150 and
     * textAreaBottom to 22 plus that, the y at which scrolled text rows enter.
     */
    public static int textAreaHeight;
    public static int textAreaBottom;
    /**
     * Guards Notifier.init so it runs once per process even if more than one canvas is
     * constructed.
     */
    public static boolean notifierReady = false;
    /**
     * Top-level screen selector read by drawState; it stays -1 until run sets 17, which performs
     * the one-time resource load.
     */
    public static int gameState = -1;
    public static boolean gameFinished;
    /**
     * Sub-screen whose meaning depends on gameState: 0 for the main carousel and 2 for the level
     * list under gameState 0, or the pause menu and its prompts under gameState 3.
     */
    public static int subScreen;
    /**
     * String ids of the pause menu rows; the entry at length-3 is rewritten to 1008 or 1009 to
     * match soundEnabled, and the selection switch in updateScreen acts on whichever id is there.
     */
    public static final int[] pauseMenuItems = {1007, 1001, 1002, 1008, 1064, 1003};
    /**
     * Selected option in two-choice prompts and the page index in drawLevelSelect; prompts toggle
     * it with (choiceIndex + 1) % 2.
     */
    public static int choiceIndex;
    public static int mainMenuIndex;
    public static int pauseMenuIndex;
    /**
     * The two fonts chosen by the font argument of the text routines; their line heights are
     * fontHeights[0] and fontHeights[1].
     */
    public static Sprite[] fontSprites = new Sprite[2];
    /**
     * Sprite table indexed by sprite id; slots 16, 58 and 59 hold the symbol sprite and the two
     * fonts and survive unloadLevel, while the other slots are rebuilt per level.
     */
    public static Sprite[] sprites = new Sprite[60];
    /**
     * Default sprite index for each entity kind, read from /config; assignSprite falls back to it
     * when no class-specific sprite applies, and a negative entry means none.
     */
    public static byte[] kindSprites;
    /**
     * Per-level map arrays: slots 0 and 1 hold tile module bytes, slots 3 and 4 their packed flip
     * bits (tile layer plus three), and slot 6 the collision bytes.
     */
    public static byte[][] tileLayers;
    public static Sprite[] tileSets = new Sprite[3];
    /**
     * One byte per map tile, row-major with mapColumns per row; tileByIndex reports 30 for
     * positions outside the map, and the camera code treats 30 as a wall.
     */
    public static byte[] collisionMap;
    public static int layerIndex;
    /**
     * Toggled by refreshEntities and written to the tile sets' palette; checkpoints store it so
     * loadCheckpoint can toggle back to the saved value.
     */
    public static boolean altPalette;
    /**
     * Pixel offset of the map within the world; tileIndex subtracts it before dividing by the
     * 16-pixel tile size.
     */
    public static int mapOriginX;
    public static int mapOriginY;
    public static GameEngine engine;
    public static Actor mainActor;
    public static Actor otherActor;
    public static Random random = new Random();
    /**
     * Entities updated each frame; updateMode drops any whose flags no longer mark them active.
     */
    public static Vector activeObjects = new Vector(20);
    /**
     * Entities added by script commands that set flag 0x10; removed together with their entry in
     * activeObjects.
     */
    public static Vector pendingObjects = new Vector(10);
    /**
     * GUI script id that paintFrame draws as the dialog box, or -1 when no dialog is open.
     */
    public static int dialogGuiId = -1;
    public static final int[][] itemDefinitions =
    {
        { 1020, 0, 400, 300, 0, 0, 9, 1026 },
        { 1021, 1, 500, 0, 300, 0, 9, 1027 },
        { 1053, 2, 400, 0, 0, 0, 9, 1053 }
    };
    /**
     * Strings of the loaded level, reached through getString with ids 0 to 999.
     */
    public static String[] levelStrings;
    /**
     * Global strings from /config, reached through getString with the id minus 1000.
     */
    public static String[] gameStrings;
    /**
     * Values pushed by paintHud and popped by GUI command 100 in runGuiScript; guiValueCount is
     * the stack height.
     */
    public static int[] guiValueStack = new int[16];
    public static int guiValueCount;
    /**
     * Painter used by every drawing helper that takes no painter argument; drawState sets it to
     * the screen painter each frame.
     */
    public static Painter currentPainter;
    public static Painter screenPainter;
    /**
     * String ids of the main menu carousel; index 3 is swapped between 1008 and 1009 to mirror
     * soundEnabled.
     */
    public static int[] mainMenuItems = new int[] {1047, 1046, 1048, 1008, 1064, 1050, 1003};
    /**
     * How many keys of the cheat sequence have been matched so far, from 0 to 4.
     */
    private static int cheatStep;
    public static boolean cheatEnabled;
    /**
     * Flipped by key mask 128 in levelStage 7 and cleared by resetGameState.
     */
    public static boolean needsRepaint;
    /**
     * Frames since enterScreen last reset it; overlay screens time themselves with it, for example
     * by ignoring confirmation during the first 8 ticks.
     */
    public static long totalTicks;
    /**
     * Up to 20 timed events, each row holding type, owner id, value and four type-specific fields;
     * live rows are kept packed in the first eventCount entries.
     */
    public static int[][] eventQueue = new int[20][7];
    public static int eventCount;
    /**
     * Glyph count: 29 plus the number of extra characters that drawSubstring and charWidth look up
     * in the same list.
     */
    public static final int glyphCount =
            29 + "\u00A1\u00A9\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00DF\u00FC\u2190\u2191\u2192\u2193\u2640\u2642".length();
    /**
     * Position in levelOrder of the level being played; levelId holds the matching entry.
     */
    public static int levelIndex;
    public static int levelId;
    /**
     * Level ids in play order; finishLevel advances levelIndex through it, and each id names the
     * level file /l plus the id.
     */
    public static byte[] levelOrder =
    {
        5, 6, 1, 2, 3, 9, 10, 12, 23
    };
    /**
     * Indexed by levelId minus 1; the number shown on the loading screen, so levelId 5 reads index
     * 4 and shows 1, with -1 for ids not in levelOrder.
     */
    public static byte[] levelDisplayNumbers =
    {
        3, 4, 5, -1, 1, 2, -1, -1, 6, 7, -1, 8, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Indexed by levelId minus 1; the string id of each level's title, shown on the loading
     * screen, in the main menu level list and under the letterbox.
     */
    public static int[] levelTitleIds =
    {
        1068, 1069, 1070, -1, 1066, 1067, -1, -1, 1071, 1072, -1, 1073, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 1074, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static String statusText;
    public static String titleText;
    public static String messageText;
    /**
     * Flat GUI script data; guiOffsets[n] points at script n's item count, and each item follows
     * as a length word, a command word and its arguments.
     */
    public static short[] guiData;
    public static short[] guiOffsets;
    /**
     * Step counter for the stepwise loaders; loadAssets adds 1 per call and loadLevelStep 2, and
     * the loading bar shows it as a percentage.
     */
    public static int loadProgress;
    /**
     * Stream shared across loader steps, so a file opened in one step is read by later steps and
     * closed by the step that finishes it.
     */
    public static DataInputStream resourceStream;
    public static Image titleImage;
    public static Image logoImage;
    public static Image backgroundImage;
    /**
     * Keeps the logo image after logoImage is cleared, so later visits to gameState 5 skip
     * reloading it.
     */
    public static Image cachedLogo;
    /**
     * Persistent hero values: 3 and 4 mirror engine hp and energy, 8 and 9 are the caps the HUD
     * divides by, 10 over 11 sets the HUD bar width; all 21 are saved in recordData.
     */
    public static short[] heroStats = new short[21];
    public static boolean exitRequested;
    /**
     * Set by hideNotify; while true the run loop skips drawing.
     */
    public static boolean paused;
    /**
     * Frame counter for menus and gameplay, advanced by updateMode; key press times, camera idle
     * checks and stage 23 timing are measured in it.
     */
    public static int animCounter;
    /**
     * Frames since the run loop started; GUI sprite commands take their animation frame from it.
     */
    public static int frameCount;
    /**
     * Milliseconds the last frame took; script text scrolling is scaled by it.
     */
    public static long frameDuration;
    public static boolean urlRequested;
    public static MIDlet midlet;
    /**
     * The single wrapping back buffer for the tile map, also reused as the row buffer for the
     * scrolling text screens.
     */
    public static Image[] layerImages = new Image[1];
    /**
     * Keeps the buffer image so initRenderBuffers can reattach it after layerImages[0] has been
     * cleared.
     */
    public static Image[] layerBackups = new Image[1];
    public static Painter[] layerPainters = new Painter[1];
    public static int layerWidth;
    public static int layerHeight;
    public static boolean redrawMap;
    /**
     * Tile range last drawn into the back buffer, so drawLayer draws only the columns and rows
     * that come into view.
     */
    private static int[] drawnFirstColumn = new int[1];
    private static int[] drawnFirstRow = new int[1];
    private static int[] drawnLastColumn = new int[1];
    private static int[] drawnLastRow = new int[1];
    /**
     * First and last tileLayers index drawn for each buffer layer; loadLevelStep sets them to 0
     * and 1.
     */
    public static int[] firstTileLayer = new int[1];
    public static int[] lastTileLayer = new int[1];
    public static int[] layerColumns = new int[1];
    public static int[] layerRows = new int[1];
    /**
     * Screen rectangle the map is copied to: x 0, y 36, 176 by 172, set in initRenderBuffers.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    // Level data
    public static int mapColumns;
    public static int mapRows;
    /**
     * Camera control: 0 follows the camera target, 1 hands the camera to a running script track, 2
     * moves toward a fixed target and returns to 0 on arrival.
     */
    public static int controlMode;
    /**
     * Camera top-left in world pixels; the view covers 176 by 172 pixels from here.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Top-left the camera moves toward, derived in resetCameraTarget from a centre point minus 88
     * and 86.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Per-frame camera movement in pixels, changed by 3 each frame and limited by cameraMaxSpeedX
     * and cameraMaxSpeedY.
     */
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    /**
     * Clamp range for cameraX and cameraY; on a map 30 tiles wide cameraMaxX is 30 * 16 - 176 =
     * 304.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Entity the camera follows; lastCameraTarget is restored when setTarget receives null.
     */
    public static Entity cameraTarget;
    public static Entity lastCameraTarget;
    /**
     * When set, the next updateCamera jumps straight to the target with zero speed and clears it.
     */
    public static boolean cameraReset;
    /**
     * Actor that, while its state is non-zero, steers the camera through driveCamera instead of
     * the default target logic.
     */
    public static Actor focusActor;
    /**
     * Visible world rectangle in 1/256 pixels as left, top, right, bottom, refreshed at the end of
     * updateCamera.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Offsets added to the camera each frame; shake sets shakeY, and updateCamera flips its sign
     * and lets it decay.
     */
    public static int shakeX;
    public static int shakeY;
    public static int shakeDirection;
    /**
     * Frames until the camera returns to the hero once it has come to rest; set by setTarget.
     */
    public static int cameraReturnTimer;
    public static int cameraMaxSpeedX;
    public static int cameraMaxSpeedY;
    /**
     * Sub-mode within gameplay, run by updateMode and set through enterStage; 0 is normal play.
     */
    public static int levelStage;
    public static int levelStageValue;
    /**
     * Frame count of the current stage; it also serves as the iris radius in stages 18 and 19 and
     * as the pop-in step of the dialog box.
     */
    private static int stageFrames;
    /**
     * String id shown with the letterbox title, or -1 for none.
     */
    public static int titleStringId = -1;
    /**
     * True while the skip loop in drawState runs updateMode without drawing; script command 124
     * queues nothing in that case.
     */
    public static boolean fastForwarding;
    /**
     * Set by executeScript and cleared by script command 126 and clearScene; allows the skip key
     * during cinematics.
     */
    public static boolean skipEnabled;
    /**
     * String id drawn as scrolling text for one frame by paintFrame, set each frame by script
     * command 39.
     */
    public static int scriptTextId = -1;
    /**
     * Vertical text position in thousandths of a pixel, so a drop of 2000 per frame moves text 2
     * pixels.
     */
    public static int scrollPosition;
    public static int bonusTimer;
    public static int[] triggerRect = new int[4];
    /**
     * Entities to draw this frame in back-to-front order, rebuilt by buildDrawList.
     */
    public static Vector drawList = new Vector(10);
    /**
     * Frames left of a black viewport; when the count reaches 0 paintFrame enters stage 5.
     */
    public static int viewBlackoutFrames;
    /**
     * Frames left showing GUI script 43 in the HUD.
     */
    public static int hudPopupFrames;

    // Entities
    public static Entity[] entities;
    /**
     * Chosen by sortById so that entityIdBase plus entityCount is one above the largest id, giving
     * spawned entities fresh ids that keep the array sorted.
     */
    public static int entityIdBase;
    public static int entityCount;
    /**
     * Zone rectangles from kind-83 records: left, top, right, bottom in 1/256 pixels, then an
     * active marker that holds 65536 while the zone is in view.
     */
    public static int[][] triggers;
    public static int triggerCount;
    /**
     * Bit n set marks sprite id n as needed by the level; loadLevelStep loads only marked sprites.
     */
    public static long usedSprites;
    /**
     * Id list that filters entities during loading when non-null: a positive id keeps that entity
     * and a negative one drops it.
     */
    public static int[] checkpoint;
    /**
     * Hero position in pixels to apply at the end of loading; both coordinates must be positive
     * for it to be used.
     */
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointDir;
    /**
     * Bytes stored as the single record of the record store: byte 0 a flag, 56 the random seed, 58
     * to 99 the 21 hero stats, and shorts at 155 and 157 for level index and id.
     */
    public static byte[] recordData = new byte[159];
    /**
     * Requests an automatic checkpoint, which updateMode writes once no non-looping script runs
     * and no dialog actor is set.
     */
    public static boolean checkpointPending;
    /**
     * Checkpoint buffer: bytes 0 and 1 hold level index and id, where id -1 means no saved game,
     * followed by the layout that saveCheckpoint writes.
     */
    public static byte[] progressData = new byte[3072];
    /**
     * Per script, its track blocks; each block ends in two spare bytes holding the offset of its
     * current key frame.
     */
    public static byte[][][] scripts;
    /**
     * Id of each script, matched by findScriptIndex so scripts can be started like objects.
     */
    public static short[] objectTypes;
    /**
     * Per script: -1 idle, -2 finished, or the frame time being played while it runs.
     */
    public static short[] scriptStates;
    /**
     * Largest key frame time of each script.
     */
    public static short[] scriptDurations;
    /**
     * Per-script bits: 1 running, 2 looping, 4 finished.
     */
    public static byte[] scriptFlags;
    /**
     * Height of the black bars at top and bottom; it grows by 4 per frame during cinematics up to
     * 36 and shrinks outside them.
     */
    public static int letterboxHeight;
    /**
     * Frames to cover the whole screen black at the end of drawState.
     */
    public static int blackoutFrames;
    public static int shakeFrames;
    /**
     * Per key bit: animCounter at the last press, and frames between that press and the one before
     * it.
     */
    private static long[] keyPressTimes = new long[22];
    private static long[] keyIntervals = new long[22];
    /**
     * Releases that arrived before their press was processed; advanceKeyState applies them one
     * frame late.
     */
    private static int pendingReleases;
    /**
     * Keys to clear at the next advanceKeyState.
     */
    private static int releasingKeys;
    /**
     * Key masks from keyCodeToMask: keys down now, keys down at the previous frame, and the
     * per-frame edges that advanceKeyState computes.
     */
    private static int keyState = 0;
    private static int prevKeyState = 0;
    private static int justPressedKeys = 0;
    private static int justReleasedKeys = 0;
    /**
     * Frames left during which keys in suppressMask are ignored; advanceKeyState counts it down.
     */
    private static int suppressFrames;
    private static int suppressMask;
    private static boolean soundEnabled = true;
    /**
     * Player last started by playTrack; currentSound is its slot index.
     */
    private static Player musicPlayer;
    private static int currentSound = -1;
    /**
     * The value currentSound had at the previous playTrack call.
     */
    private static int queuedSound = -1;
    /**
     * Clip bytes per slot; the last two slots take the /sound1 clips.
     */
    private static byte[][] soundData;
    private static Player[] soundPlayers;
    public static final int[] fontHeights =
    {
        10, 20
    };
    /**
     * Pixels added to every glyph width in charWidth.
     */
    public static int charSpacing = -1;
    /**
     * Digits of a number, lowest first, while drawNumber formats it.
     */
    public static char[] charBuffer = new char[16];
    /**
     * Start and end character index of each wrapped row, in pairs; 400 ints allow 200 rows.
     */
    public static int[] lineBreaks = new int[400];
    public static int lineBreakCount;
    /**
     * The String instance last wrapped; wrapText compares references and skips the work for the
     * same instance.
     */
    public static String wrappedText;
    /**
     * Active text colour, and the colour that the \CR escape switches back to.
     */
    public static int textColor;
    public static int previousTextColor = 2;
    /**
     * Text slots for events of types 5 and 6, filled by addString and freed by removeEvent.
     */
    private static String[] eventTexts = new String[20];
    /**
     * Lookup tables read from /config and used by getSine and getAngle.
     */
    public static int[] sineTable;
    public static int[] tangentTable;
    /**
     * State of loadResourceFile: cachedText is the opened path, cachedTextId the entry count,
     * stringOffsets the entry starts and stringData the preloaded entries.
     */
    public static String cachedText;
    public static int cachedTextId;
    public static int[] stringOffsets;
    public static byte[][] stringData;
    /**
     * When true, drawLinesPage draws only rows whose y lies between 163 and 181.
     */
    public static boolean stringsLoaded;
    /**
     * The only paths openResource serves; resourceCache holds each one's bytes at the same index
     * once read.
     */
    public static String[] resourceNames =
    {
        "/config.txt", "/config", "/dataIGP", "/fonts", "/l1", "/l10", "/l12", "/l2", "/l23", "/l3",
        "/l5", "/l6", "/l9", "/sound", "/sound1", "/sprites", "/sprites10", "/sprites2", "/sprites3",
        "/sprites4", "/sprites5", "/sprites6", "/greek.bsprite", "/tileset1_01.bsprite", "/tileset2_01.bsprite",
        "/tileset2_02.bsprite"
    };
    public static byte[][] resourceCache = new byte[resourceNames.length][];
    /**
     * Tile set image loaded for layer 0; lets step 84 of loadLevelStep share it when layer 1 names
     * the same image.
     */
    public static String loadedTileSetName;
    
    /**
     * Tile set name for layer 0, read from the level file and cleared once loaded.
     */
    public static String firstTileSetName;

    /**
     * Tile set name for layer 1, read from the level file and cleared once loaded.
     */
    public static String secondTileSetName;

    /**
     * Keeps the splash image after titleImage is cleared.
     */
    public static Image splashCache;
    /**
     * Camera tracks seen this frame by updateScripts; finishScript returns the camera to follow
     * mode only while it is 1 or less.
     */
    public static int cameraTrackCount;
    /**
     * Counts shown by the \N text escape, one digit per entry.
     */
    public static int[] enemyHitCounts = new int[4];

    /**
     * Size of the temporary buffer that readResourceBytes reads each resource into.
     */
    private static final int RESOURCE_MAX = 100000;

    /**
     * Takes over the whole screen, initialises Notifier once and sizes the text area.
     */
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

    /**
     * Two bytes as an unsigned little-endian value, low byte first: bytes 0x34 then 0x12 give
     * 0x1234.
     */
    public static int readUShortLE(DataInputStream dis) throws IOException
    {
        return (dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8);
    }

    /**
     * Same byte order as readUShortLE, cast to short so bytes 0xFF, 0xFF give -1.
     */
    public static short readShortLE(DataInputStream dis) throws IOException
    {
        return (short)(((dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8)));
    }

    /**
     * Four bytes little-endian, unlike DataInputStream.readInt, which reads big-endian.
     */
    public static int readIntLE(DataInputStream dis) throws IOException
    {
        return ((dis.read() & 0xFF) | ((dis.read() & 0xFF) << 8) | ((dis.read() & 0xFF) << 16) | ((dis.read() & 0xFF) << 24));
    }

    /**
     * Reads into a fresh array with a single read call; the array is returned even when the read
     * fails or fills only part of it.
     */
    private static byte[] readBytes(DataInputStream dataInputStream, int length)
    {
        byte[] bytes = new byte[length];

        try
        {
            dataInputStream.read(bytes);
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bytes;
    }

    /**
     * Collision byte under a point given in 1/256 pixels: x 0x1A00 is pixel 26, which with origin
     * 0 lies in column 1.
     */
    public static byte tileAt(int x, int y)
    {
        return tileByIndex(tileIndex(x >> 8, y >> 8));
    }

    /**
     * Maps a tile index to its collision byte, giving 30 for any index outside the array,
     * including the -1 that tileIndex returns, and 31 where the map stores -1.
     */
    public static byte tileByIndex(int tileIndex)
    {
        if (tileIndex >= 0 && tileIndex < collisionMap.length)
        {
            if (collisionMap[tileIndex] == -1) return 31;
            return collisionMap[tileIndex];
        }

        return 30; // outside the map
    }

    /**
     * Writes tileId into every collision cell the rectangle covers after rounding; left 40 and
     * right 72 pixels give columns (40 + 8) / 16 = 3 to (72 - 8) / 16 = 4.
     */
    public static void fillTiles(int left, int top, int right, int bottom, byte tileId)
    {
        // Coordinates are in 1/256 pixels; each edge is rounded inwards to whole tiles.
        int startX = ((left >> 8) + 8 - mapOriginX) / 16;
        int startY = ((top >> 8) + 8 - mapOriginY) / 16;
        int endX = ((right >> 8) - 8 - mapOriginX) / 16;
        int endY = ((bottom >> 8) - 8 - mapOriginY) / 16;

        // Rows are written straight into collisionMap, so the rectangle must lie inside the map.
        for (int row = startY; row <= endY; row++)
        {
            int tileIndex = row * mapColumns + startX;

            for (int column = startX; column <= endX; column++)
                collisionMap[tileIndex++] = tileId;
        }
    }

    public static void fillTilesRect(int[] rect, byte tileId)
    {
        fillTiles(rect[0], rect[1], rect[2], rect[3], tileId);
    }

    /**
     * Pixel position to tile index, or -1 outside the map: with origin 0, pixel (35, 20) is column
     * 2 of row 1, index mapColumns + 2.
     */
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

    /**
     * Indices outside the map, including -1, are ignored.
     */
    private static void setTileByIndex(int tileIndex, byte tileId)
    {
        if (tileIndex >= 0 && tileIndex < collisionMap.length)
            collisionMap[tileIndex] = tileId;
    }

    /**
     * Point in 1/256 pixels, converted to pixels before the tile lookup.
     */
    private static void setTileAt(int x, int y, byte tileId)
    {
        setTileByIndex(tileIndex(x >> 8, y >> 8), tileId);
    }

    /**
     * Makes the collision layer current and recomputes camera limits for a 176 by 172 view, then
     * snaps the camera and forces a full map redraw.
     */
    public static void initMap()
    {
        mapOriginX = 0;
        collisionMap = tileLayers[6];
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

    /**
     * Toggles the palette on both tile sets and, for levelId 5 and above except 10, swaps entity
     * flags between two sets: entities with flag 256 lose bit 0x8000000 and refresh if they have
     * 0x400000; the others gain 0x8000000, lose 0x10000, and keep 0x800000 only if they had both
     * 128 and 0x10000.
     */
    public static void refreshEntities()
    {
        altPalette = !altPalette;
        int paletteValue = altPalette ? 1 : 0;
        tileSets[0].palette = paletteValue;
        tileSets[1].palette = paletteValue;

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
                    if ((entity.flags & 128) != 0 && (entity.flags & 65536) != 0)
                    {
                        entity.flags |= 8388608;
                    }

                    else
                    {
                        entity.flags &= ~8388608;
                    }

                    entity.flags |= 134217728;
                    entity.flags &= ~65536;
                }
            }
        }

        // Clearing each zone's active marker makes updateZones treat zones still in view as newly
        // entered and activate their entities again.
        for (int i = 0; i < triggerCount; i++)
        {
            triggers[i][4] = 0;
        }

        redrawMap = true;
    }

    // Use the given graphics object to do the painting.
    public final void paint(Graphics g)
    {
        // Reuses one Painter for every paint call, swapping in the Graphics the platform supplies.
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

    /**
     * Runs one frame: reads input, dispatches on gameState to draw and update the current screen,
     * then applies a full-screen blackout if requested; exceptions are caught and printed here, so
     * they do not leave paint.
     */
    private static void drawState(Painter g)
    {
        try
        {
            // Key edges must be computed before any screen asks wasKeyPressed; states 0, 8, 22 and
            // 26 compute them inside their own case instead.
            pollKeys();
            currentPainter = g;

            switch (gameState)
            {
                // Main menu; gameFinished is reset on every menu frame.
                case 0:
                    advanceKeyState();
                    drawMainMenu(g);
                    checkCheatCode();
                    gameFinished = false;
                    break;

                // Loading screen: draws the level number and title and a bar 176 * loadProgress /
                // 100 pixels long (88 at 50), and runs one load step per frame until 100.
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
                    if (loadProgress < 100) loadLevelStep();
                    else
                    {
                        gameState = 2;
                        loadProgress = 0;
                    }

                    break;

                // Gameplay. With skipping allowed during a cinematic, mask 1 runs updateMode
                // repeatedly without drawing until the cinematic ends or the state changes.
                case 2:
                    if (skipEnabled && controlMode == 1 && wasKeyPressed(1))
                    {
                        fastForwarding = true;
                        while (controlMode == 1 && gameState == 2)
                        {
                            updateMode();
                            guiValueCount = 0;
                        }

                        fastForwarding = false;
                    }
                    else if (levelStage != 11 && wasKeyPressed(2162688))
                    {
                        // Mask 2162688 is 2097152 plus 65536, the bits keyCodeToMask gives key
                        // codes -9, -11 and -7; outside stage 11 it opens the pause menu and sets
                        // its sound row from soundEnabled.
                        enterScreen(0);
                        mainMenuIndex = 0;

                        if (soundEnabled)
                        {
                            pauseMenuItems[pauseMenuItems.length - 3] = 1008;
                        }

                        else
                        {
                            pauseMenuItems[pauseMenuItems.length - 3] = 1009;
                        }
                    }

                    // Runs even on the frame that opened the pause menu.
                    updateMode();

                    // updateMode can change gameState, for example when a level ends or the end
                    // text starts, and then this gameplay frame is not painted.
                    if (gameState != 2)
                    {
                        break;
                    }

                    paintFrame();
                    break;

                // Pause menu and other overlays, handled over the gameplay frame.
                case 3:
                    updateScreen(g);
                    break;

                // Logo screen for 41 frames, about 3.4 seconds at 83 ms per frame, then the sound
                // prompt.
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

                // Sound prompt built from GUI script 53: item 1 gets the question text and item 4
                // copies field 3 of item 2 or 3 to mark the current choice.
                case 7:
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    setGuiValue(53, 1, 1, 1010);
                    setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));

                    runGuiScript(g, identity(53));
                    paintLabels(g, 1035, 1028);
                    // Mask 3332 is 2048 + 1024 + 256 + 4, the bits for key codes -2 and -1,
                    // KEY_NUM8 and KEY_NUM2; it flips between the two choices.
                    if (wasKeyPressed(3332))
                    {
                        choiceIndex = (choiceIndex + 1) % 2;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        // Mask 49184 is 32768 + 16384 + 32, the bits for key codes -6 and -5 and
                        // KEY_NUM5, and confirms; choice 0 turns sound on and the menu's sound
                        // item follows.
                        soundEnabled = choiceIndex == 0;
                        mainMenuItems[3] = soundEnabled ? 1008 : 1009;
                        clearSoundSlots();
                        playSound(6);
                        gameState = 8;
                    }

                    break;

                // Title screen: the prompt shows on 3 frames out of 8 (animCounter % 8 of 5, 6 or
                // 7), and any key opens the main menu with item 1 preselected when a saved level
                // exists.
                case 8:
                    advanceKeyState();
                    applyClip(g, 0, 0, 176, 208);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 208);
                    loadSplash();
                    g.drawImage(titleImage, 0, 0, 0);
                    if (++animCounter % 8 > 4)
                    {
                        drawText(g, getString(1031), 88, 183, 17, 0, 0);
                    }

                    if (anyKeyPressed())
                    {
                        gameState = 0;
                        subScreen = 0;
                        if (progressData[1] >= 0)
                        {
                            mainMenuIndex = 1;
                        }

                        else
                        {
                            mainMenuIndex = 0;
                        }
                    }

                    break;

                // Restores the checkpoint of the current level, then resumes play with full
                // letterbox bars that paintFrame shrinks away.
                case 9:
                    titleStringId = -1;
                    loadCheckpoint();
                    letterboxHeight = 36;
                    gameState = 2;
                    clearKeyState();
                    break;

                // Two-choice screen: mask 49184 reloads the checkpoint through state 9, and mask
                // 65536 (key code -7) unloads the level and opens the main menu at item 1.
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
                        subScreen = 0;

                        mainMenuIndex = 1;
                    }

                    break;


                // Reached after finishLevel: unloads the level, then loads the next one or, after
                // the last, returns to the main menu at item 0.
                case 11:
                    unloadLevel();
                    if (levelIndex >= levelOrder.length)
                    {
                        advanceKeyState();
                        clearSoundSlots();
                        playSound(6);
                        gameState = 0;
                        subScreen = 0;
                        mainMenuIndex = 0;
                    }

                    else
                    {
                        gameState = 1;
                    }

                    break;

                case 15:
                    stageFrames++;
                    g.setColor(-1);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(titleImage, 0, 0, 0);
                    break;

                // Shows the exit text; run ends its loop after this frame.
                case 16:
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(-1);
                    g.drawString(getString(1109), 88, 138, 17);
                    exitRequested = true;
                    break;

                // One-time start-up: reads the saved record, loads the two fonts and the symbol
                // sprite from /fonts, each preceded by an int that is read and dropped, then runs
                // loadAssets to completion.
                case 17:
                    try
                    {
                        // Marks no saved level until loadFromRecordStore finds one.
                        progressData[1] = -1;
                        loadFromRecordStore();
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
                        // loadAssets advances loadProgress by 1 per call and jumps to 80 at the
                        // end of its sprite list, so this loop also passes step 82, which loads
                        // sounds and render buffers.
                        while (loadProgress < 100)
                        {
                            loadAssets();
                        }

                        loadProgress = 0;
                    }

                    catch (Exception ex)
                    {
                        System.out.println("GS_INIT");
                        ex.printStackTrace();
                    }

                    // Moves on to the logo even when loading threw.
                    gameState = 5;
                    break;

                // Notifier screen: maps this frame's key edges to Notifier key codes, with digits
                // 0 to 9 giving 1 to 10; when Notifier.update reports done, the render buffers are
                // rebuilt and the main menu opens.
                case 18:
                    int notifierKey = 0;
                    if (wasKeyPressed(1028))
                    {
                        notifierKey = 21;
                    }

                    else if (wasKeyPressed(2304))
                    {
                        notifierKey = 32;
                    }

                    else if (wasKeyPressed(4112))
                    {
                        notifierKey = 23;
                    }

                    else if (wasKeyPressed(8256))
                    {
                        notifierKey = 24;
                    }

                    else if (wasKeyPressed(49184))
                    {
                        notifierKey = 26;
                        titleImage = null;
                    }

                    else if (wasKeyPressed((1 << 16)))
                    {
                        notifierKey = 25;
                    }

                    else if (wasKeyPressed(524288))
                    {
                        notifierKey = 11;
                    }

                    else if (wasKeyPressed(1023))
                    {
                        // Masks 1 to 512 are the digit keys, so bitIndex returns the digit itself.
                        notifierKey = 1 + getPressedKeyIndex();
                    }

                    if (Notifier.update(notifierKey))
                    {
                        initRenderBuffers();
                        titleImage = null;
                        advanceKeyState();
                        gameState = 0;
                        subScreen = 0;
                    } else
                    {
                        Notifier.paint(g.graphics);
                    }

                    break;

                // Scrolling text screens: each frame one text row is drawn into the back buffer,
                // the buffer is shown inside the text area, and the position rises by 2 pixels.
                case 22:
                case 26:
                    advanceKeyState();

                    g.setColor(0);
                    applyClip(g, 0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                    applyClip(g, 0, 22, 176, textAreaHeight);

                    int textId;
                    if (gameState == 22)
                    {
                        textId = 1075;
                    }

                    else if (gameState == 23)
                    {
                        textId = 1076;
                    }

                    else
                    {
                        textId = 1059;
                    }

                    // Dividing by 1000 gives the pixel position, which starts at textAreaBottom,
                    // 172.
                    boolean scrollFinished = drawScrollingText(currentPainter, getString(textId), scrollPosition / 1000, 160, 0, 22, textAreaHeight);
                    scrollPosition -= 2000;

                    // State 26 leads into a new game when the text ends or mask 65536 is pressed.
                    if (gameState == 26)
                    {
                        if (scrollFinished || wasKeyPressed((1 << 16)))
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
                        // After the last level the end text leads to state 27; otherwise it
                        // repeats until mask 65536 returns to the menu.
                        if (gameFinished)
                        {
                            paintLabels(g, 1028, 1101);
                            if (wasKeyPressed((1 << 16)) || scrollFinished)
                            {
                                gameFinished = false;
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
                            if (scrollFinished)
                            {
                                scrollPosition = textAreaBottom * 1000;
                            }
                        }
                    }

                    break;

                // Paged text screen reached from the main menu.
                case 23:
                    drawLevelSelect(g);
                    break;

                // Shown before a new game when a save exists: choice 0 starts the intro text
                // through enterEndScreen, choice 1 returns to the menu.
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

                // Quit prompt: choice 0 shows the exit screen, state 16.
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

                // Game complete: confirming clears saved progress, then opens the Notifier screen
                // when available or else rebuilds the buffers and returns to the menu.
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
                        clearSaveData();
                        if (Notifier.available)
                        {
                            gameState = 18;
                            // Record byte 0 set to 1 stops drawMainMenu from drawing the animated
                            // marker on item 1048.
                            recordData[0] = 1;
                            saveToRecordStore();
                            Notifier.open(getString(1108));
                        }

                        else
                        {
                            initRenderBuffers();
                            titleImage = null;
                            gameState = 0;
                            subScreen = 0;
                            choiceIndex = 0;
                        }

                        mainMenuIndex = 0;
                    }

                    break;

                // Plain end screen; mask 65536 returns to the main menu.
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
                        subScreen = 0;
                        mainMenuIndex = 1;
                    }

                    break;

                default:
                    break;
            }

            // Runs after whichever state drew, so scripts can black out the whole screen for a
            // number of frames.
            if (blackoutFrames > 0)
            {
                applyClip(currentPainter, 0, 0, 176, 208);
                currentPainter.setColor(0);
                currentPainter.fillRect(0, 0, 176, 208);
                blackoutFrames--;
            }
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Matches the key sequence of masks 1, 64, 8, 1 (KEY_NUM0, KEY_NUM6, KEY_NUM3, KEY_NUM0); a
     * wrong key press restarts it, and the fourth match sets cheatEnabled.
     */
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

        // Once enabled, the banner is drawn in colour 255 at the top-left of every main menu
        // frame.
        if (cheatEnabled)
        {
            applyClip(currentPainter, 0, 0, 176, 208);
            currentPainter.setColor(255);
            currentPainter.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    /**
     * Starts the scrolling text of state 26 at the bottom of the text area and blacks out the back
     * buffer, because drawScrollingText draws into it row by row.
     */
    private static void enterEndScreen()
    {
        gameState = 26;
        scrollPosition = textAreaBottom * 1000;

        layerPainters[0].setColor(0);
        layerPainters[0].setClip(0, 0, layerWidth, layerHeight);
        layerPainters[0].fillRect(0, 0, layerWidth, layerHeight);
    }

    // Screens that advance the key state themselves are left to do it once.
    private static void pollKeys()
    {
        if (gameState != 0 && gameState != 8 && gameState != 22 && gameState != 26)
        {
            advanceKeyState();
        }
    }

    private static void applyClip(Painter g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * Clears the bonus timer and any pending blackout; used when the final text starts.
     */
    private static void resetScene()
    {
        bonusTimer = 0;
        blackoutFrames = 0;
    }

    /**
     * Stops any running skip loop and disables skipping.
     */
    private static void clearScene()
    {
        fastForwarding = false;
        skipEnabled = false;
    }

    // The level is finished: move on to the next one and keep the progress.
    private static void finishLevel()
    {
        // Progress is saved only when another level follows: with 9 entries, finishing levelIndex
        // 8 makes it 9 and nothing is written, and state 11 then returns to the menu.
        if (++levelIndex < levelOrder.length)
        {
            levelId = levelOrder[levelIndex];
            progressData[0] = (byte) levelIndex;
            progressData[1] = (byte) levelId;
            saveToRecordStore();
        }

        gameState = 11;
    }


    /**
     * Starts a new game at levelOrder[0], level 5, with stats cleared and the record written; in
     * cheat mode it stops at the main menu with subScreen 2, the level list.
     */
    private static void resetGame()
    {
        gameState = 0;
        choiceIndex = 0;
        mainMenuIndex = 0;
        pauseMenuIndex = 0;
        subScreen = 1;
        subScreen = 2;
        mainMenuIndex = 0;
        clearSaveData();
        progressData[1] = -1;
        if(cheatEnabled)
            return;
        clearSplash();
        // mainMenuIndex was just set to 0, so this selects the first level.
        levelIndex = mainMenuIndex;
        levelId = levelOrder[levelIndex];
        gameState = 1;
        progressData[0] = (byte)levelIndex;
        progressData[1] = (byte)levelId;
        saveToRecordStore();
        playSound(3);
    }

    /**
     * Shows a long text in pages of 12 rows: 30 wrapped rows (lineBreakCount 60) give 30 / 12 = 2
     * pages, raised to 3 because 24 is less than 30.
     */
    private static void drawLevelSelect(Painter painter)
    {
        painter.setColor(0);
        drawBox(painter, 0, 0, 176, 208);
        painter.fillRect(0, 0, 176, 208);
        // Wrapping first fills lineBreakCount, which the page count needs.
        wrapText(getString(1076), 160, 0);
        int pageCount;
        if((pageCount = lineBreakCount / 2 / 12) * 12 < lineBreakCount / 2)
            pageCount++;
        drawLinesPage(painter, getString(1076), 88, 24, 17, 0, 0, 160, 12 * choiceIndex, 12);
        drawText(painter, (new StringBuffer()).append(choiceIndex + 1).append(" / ").append(pageCount).toString(), 88, 176, 17, 1, 0);
        paintLabels(painter, 1028, 1030);
        // Mask 4112 (4096 + 16: key code -3 and KEY_NUM4) goes to the previous page and 8256 (8192
        // + 64: key code -4 and KEY_NUM6) to the next, both wrapping around.
        if(wasKeyPressed(4112))
        {
            choiceIndex = (choiceIndex - 1 + pageCount) % pageCount;
            return;
        }
        if(wasKeyPressed(8256))
        {
            choiceIndex = (choiceIndex + 1) % pageCount;
            return;
        }
        // Back leaves to the main menu when shown as gameState 23, or to the pause list when shown
        // as subScreen 28 of the pause screens.
        if(wasKeyPressed(65536))
            if(gameState == 23)
            {
                gameState = 0;
                choiceIndex = 0;
            } else
            {
                subScreen = 0;
                choiceIndex = 0;
            }
    }

    /**
     * Draws the splash behind either the level list (subScreen 2) or the carousel of mainMenuItems
     * (subScreen 0) and handles their keys; the navigation code at the end serves both lists.
     */
    private static void drawMainMenu(Painter painter)
    {
        loadSplash();
        painter.setColor(0xffffffff);
        painter.fillRect(0, 0, 176, 208);
        painter.drawImage(titleImage, 0, 0, 0);
        int itemCount = 0;
        switch(subScreen)
        {
        default:
            break;

        // Lists levelOrder in rows 10 pixels apart ending at y 198, highlighting the selection in
        // colour 1; confirming starts that level without resuming saved progress.
        case 2:
            for(int j = 0; j < levelOrder.length; j++)
            {
                int color = j != mainMenuIndex ? 0 : 1;
                drawText(painter, getString(levelTitleIds[levelOrder[j] - 1]), 88, 208 + (j - levelOrder.length) * 10, 17, 0, color);
            }

            if(wasKeyPressed(49184))
            {
                clearSplash();
                progressData[1] = -1;
                levelIndex = mainMenuIndex;
                levelId = levelOrder[levelIndex];
                gameState = 1;
                playSound(3);
            }
            itemCount = levelOrder.length;
            break;

        case 0:
            // Item 2 of GUI script 0 shows the selected label; a label wider than 52 pixels moves
            // the script left by the excess over 26, so a 70-pixel label gives half 35 and x 88 -
            // 9 = 79.
            setGuiValue(0, 2, 1, mainMenuItems[mainMenuIndex]);
            int overflow = 0,
                halfWidth;
            String label = getString(mainMenuItems[mainMenuIndex]);
            if((halfWidth = measureString(label, 0, label.length(), 0) / 2) > 26)
                overflow = halfWidth - 26;
            // Item 1048 draws an animated marker while record byte 0 is still 0 and sets field 6
            // of item 2 to 3; other items set it to 0.
            if(mainMenuItems[mainMenuIndex] == 1048)
            {
                if(recordData[0] == 0)
                    sprites[16].draw(painter, 68, ++animCounter % sprites[16].frameLength(68), 85, 185, 0, 0, 0);
                setGuiValue(0, 2, 6, 3);
            } else
            {
                setGuiValue(0, 2, 6, 0);
            }
            setGuiValue(0, 1, 4, 88 - overflow);
            runGuiScriptAt(painter, identity(0), 0, 175);
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(49184))
            {
                // 1047 and 1046 both start play: 1046 resumes the saved level when one exists;
                // otherwise an existing save leads to the overwrite prompt (state 24) and no save
                // starts the intro text directly.
                if(mainMenuItems[mainMenuIndex] == 1047 || mainMenuItems[mainMenuIndex] == 1046)
                {
                    if(mainMenuItems[mainMenuIndex] == 1046 && progressData[1] >= 0)
                    {
                        clearSplash();
                        levelIndex = progressData[0];
                        levelId = progressData[1];
                        gameState = 1;
                    } else
                    {
                        if(progressData[1] >= 0)
                        {
                            gameState = 24;
                            choiceIndex = 1;
                        } else
                        {
                            enterEndScreen();
                        }
                        // Sets GameEngine.randomSeed to 0 on both of these paths.
                        GameEngine.randomSeed = 0;
                    }
                } else
                if(mainMenuItems[mainMenuIndex] == 1003)
                {
                    gameState = 25;
                    choiceIndex = 1;
                } else
                if(mainMenuItems[mainMenuIndex] == 1009)
                {
                    soundEnabled = true;
                    mainMenuItems[mainMenuIndex] = 1008;
                    loadExtraSounds();
                    playSound(6);
                } else
                if(mainMenuItems[mainMenuIndex] == 1008)
                {
                    soundEnabled = false;
                    mainMenuItems[mainMenuIndex] = 1009;
                    stopCurrent();
                } else
                if(mainMenuItems[mainMenuIndex] == 1048)
                {
                    stopCurrent();
                    layerImages[0] = null;
                    layerPainters[0] = null;
                    titleImage = null;
                    clearSoundSlots();
                    gameState = 18;
                    recordData[0] = 1;
                    saveToRecordStore();
                    Notifier.show(getString(1108));
                } else
                if(mainMenuItems[mainMenuIndex] == 1050)
                {
                    gameState = 22;
                    scrollPosition = textAreaBottom * 1000;
                    layerPainters[0].setColor(0);
                    layerPainters[0].drawRect(0, 0, layerWidth, layerHeight);
                    layerPainters[0].fillRect(0, 0, layerWidth, layerHeight);
                } else
                if(mainMenuItems[mainMenuIndex] == 1064)
                {
                    gameState = 23;
                    choiceIndex = 0;
                }
                playSound(3);
            }
            itemCount = mainMenuItems.length;
            break;
        }
        // Mask 5140 (4096 + 1024 + 16 + 4) moves back and 10560 (8192 + 2048 + 256 + 64) forward,
        // both wrapping; on the carousel they step once more past 1048 while Notifier.needsRedraw
        // is false, and past 1046 when no save exists.
        if(wasKeyPressed(5140))
        {
            if(--mainMenuIndex < 0)
                mainMenuIndex = itemCount - 1;
            if(0 == subScreen && mainMenuItems[mainMenuIndex] == 1048 && !Notifier.needsRedraw)
                mainMenuIndex--;
            if(0 == subScreen && mainMenuItems[mainMenuIndex] == 1046 && progressData[1] < 0)
                mainMenuIndex--;
            playSound(-1);
            return;
        }
        if(wasKeyPressed(10560))
        {
            mainMenuIndex = ++mainMenuIndex % itemCount;
            if(0 == subScreen && mainMenuItems[mainMenuIndex] == 1046 && progressData[1] < 0)
                mainMenuIndex++;

            if(0 == subScreen && mainMenuItems[mainMenuIndex] == 1048 && !Notifier.needsRedraw)
                mainMenuIndex++;
            playSound(-1);
            return;
        }
        // Back from the level list returns to the carousel at item 0.
        if(wasKeyPressed(65536) && 0 != subScreen)
        {
            subScreen = 0;
            mainMenuIndex = 0;
        }
    }

    /**
     * Paints the gameplay frame and then, unless subScreen is 8, covers the screen in black before
     * running the selected sub-screen; totalTicks counts frames since enterScreen.
     */
    private static void updateScreen(Painter painter)
    {
        paintFrame();
        totalTicks++;
        if(8 != subScreen)
        {
            painter.drawRect(0, 0, 176, 208);
            painter.setColor(0);
            painter.fillRect(0, 0, 176, 208);
        }
        switch(subScreen)
        {
        // Quit confirmation: choice 0 shows the exit screen, choice 1 returns to the pause list.
        case 23:
            setGuiValue(53, 1, 1, 1086);
            setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                choiceIndex = ++choiceIndex % 2;
                return;
            }
            if(wasKeyPressed(49184))
            {
                if(choiceIndex == 0)
                    gameState = 16;
                else
                    enterScreen(0);
                return;
            }
            break;

        // Bonus result page from GUI script 17; with bonusCounter 13 it rewrites colours in script
        // 8 and texts in script 17 before drawing, and after drawing writes 65334 and 10518 back
        // into script 8 every frame.
        case 10:
            if(GameEngine.bonusCounter == 13)
            {
                setGuiValue(identity(8), 5, 1, 65280);
                setGuiValue(identity(8), 5, 2, 29439);
                setGuiValue(identity(0x11), 2, 1, 1052);
                setGuiValue(identity(0x11), 3, 1, 1038);
                setGuiValue(identity(0x11), 5, 1, 1105);
                setGuiValue(identity(0x11), 6, 1, 1040);
            }
            runGuiScript(painter, identity(0x11));
            setGuiValue(identity(8), 5, 1, 65334);
            setGuiValue(identity(8), 5, 2, 10518);
            paintLabels(painter, 1035, 1028);
            // Confirmation only counts after 8 ticks; it then resets bonusCounter and resumes
            // play.
            if(wasKeyPressed(49184))
                if(totalTicks > 8L)
                {
                    GameEngine.bonusCounter = 0;
                    gameState = 2;
                    subScreen = 0;
                    playSound(3);
                }
            break;

        // Timed interstitial: shows text 1065 and an animation of sprite 0 for 30 ticks, then
        // opens the bonus page when bonusCounter is positive or resumes play, clearing the engine
        // flag 8 that enterScreen(20) set.
        case 20:
            {
                painter.setColor(0);
                painter.fillRect(0, 36, 176, 172);
                drawWrappedText(getString(1065), 176, 88, 42, (int)totalTicks);
                Sprite sprite = sprites[0];
                Sprite.drawMode = engine.drawMode;
                sprite.draw(currentPainter, 198, (int)(totalTicks % sprite.frameLength(198)), 88, 164, 0, 0, 0);
                if(totalTicks > 30L)
                {
                    if(GameEngine.bonusCounter > 0)
                    {
                        enterScreen(10);
                    } else
                    {
                        gameState = 2;
                        subScreen = 0;
                    }
                    engine.flags &= ~8;
                    return;
                }
            }
            break;

        // SubScreen 8 draws nothing over the gameplay frame.
        case 8:
            break;

        case 28:
            drawLevelSelect(currentPainter);
            break;

        // Checkpoint prompt: choice 0 reloads the checkpoint through gameState 9.
        case 25:
            setGuiValue(53, 1, 1, 1085);
            setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                choiceIndex = ++choiceIndex % 2;
                return;
            }
            if(wasKeyPressed(49184))
            {
                if(choiceIndex == 0)
                    gameState = 9;
                else
                    enterScreen(0);
                return;
            }
            break;

        // Return-to-menu prompt: choice 0 unloads the level and opens the main menu at item 1.
        case 24:
            setGuiValue(53, 1, 1, 1083);
            setGuiValue(53, 4, 5, getGuiValue(53, 2 + choiceIndex, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                choiceIndex = ++choiceIndex % 2;
                return;
            }
            if(wasKeyPressed(49184))
                if(choiceIndex == 0)
                {
                    unloadLevel();
                    loadSplash();
                    loadExtraSounds();
                    playSound(6);
                    gameState = 0;
                    subScreen = 0;
                    mainMenuIndex = 1;
                } else
                {
                    enterScreen(0);
                }
            break;

        // Pause list: rows 15 pixels apart from y 104 below the title, with the selection in
        // colour 1; confirming acts on the selected id, mask 1028 (1024 + 4) moves up and 2304
        // (2048 + 256) down, both wrapping.
        default:
            int offsetY = 0;
            drawText(painter, getString(1006), 88, 69, 17, 0, 1);
            for(int i = 0; i < pauseMenuItems.length; i++)
            {
                int color;
                if(i != pauseMenuIndex)
                    color = 0;
                else
                    color = 1;
                drawText(painter, getString(pauseMenuItems[i]), 88, 104 + i * 15 - offsetY, 17, 0, color);
            }

            if(wasKeyPressed(49184))
            {
                switch(pauseMenuItems[pauseMenuIndex])
                {
                case 1001:
                    subScreen = 24;
                    choiceIndex = 1;
                    break;

                case 1007:
                    gameState = 2;
                    break;

                case 1003:
                    subScreen = 23;
                    choiceIndex = 1;
                    break;

                case 1064:
                    subScreen = 28;
                    choiceIndex = 0;
                    break;

                // The sound toggles keep the pause row and main menu index 3 in step with
                // soundEnabled.
                case 1008:
                    soundEnabled = false;
                    pauseMenuItems[pauseMenuItems.length - 3] = 1009;
                    mainMenuItems[3] = 1009;
                    stopCurrent();
                    break;

                case 1009:
                    soundEnabled = true;
                    pauseMenuItems[pauseMenuItems.length - 3] = 1008;
                    mainMenuItems[3] = 1008;
                    break;

                case 1002:
                    subScreen = 25;
                    choiceIndex = 1;
                    break;
                }
                playSound(3);
            } else
            if(wasKeyPressed(1028))
            {
                if(--pauseMenuIndex < 0)
                    pauseMenuIndex = pauseMenuItems.length - 1;
                playSound(-1);
            } else
            if(wasKeyPressed(2304))
            {
                pauseMenuIndex = ++pauseMenuIndex % pauseMenuItems.length;
                playSound(-1);
            }
            paintLabels(painter, 1035, 1028);
            break;
        }
    }

    /**
     * Opens gameState 3 on the given sub-screen, resetting menu indices and totalTicks; sub-screen
     * 20 also sets engine flag 8, which that screen clears when it ends.
     */
    public static void enterScreen(int newSubScreen)
    {
        mainMenuIndex = 0;
        gameState = 3;
        subScreen = newSubScreen;
        pauseMenuIndex = 0;
        totalTicks = 0L;
        if(newSubScreen == 20)
            engine.flags |= 8;
    }

    /**
     * Appends a timed event. For types 6 and 13 with an owner, earlier events of both types for
     * that owner are removed first, so one floating text or number follows an entity at a time.
     * When all 20 rows are in use the event is dropped.
     */
    public static void queueEvent(int type, int ownerId, int value, int field3, int field4, int field5, int field6)
    {
        if((type == 6 || type == 13) && ownerId != -1)
        {
            removeEventsFor(ownerId, 6);
            removeEventsFor(ownerId, 13);
        }
        if(eventCount < 20)
        {
            eventQueue[eventCount][0] = type;
            eventQueue[eventCount][1] = ownerId;
            eventQueue[eventCount][2] = value;
            eventQueue[eventCount][3] = field3;
            eventQueue[eventCount][4] = field4;
            eventQueue[eventCount][5] = field5;
            eventQueue[eventCount][6] = field6;
            eventCount++;
        }
    }

    /**
     * Removes a row by copying the last row over it and returns slot - 1, so the caller's slot++
     * revisits the moved row: with 5 events, removing slot 1 copies row 4 into 1 and returns 0.
     * Types 5 and 6 free their text slot first.
     */
    private static int removeEvent(int slot)
    {
        if(eventQueue[slot][0] == 5 || eventQueue[slot][0] == 6)
            removeString(eventQueue[slot][2]);
        eventCount--;
        if(slot < eventCount)
        {
            System.arraycopy(eventQueue[eventCount], 0, eventQueue[slot], 0, eventQueue[eventCount].length);
            slot--;
        }
        return slot;
    }

    /**
     * type -1 matches every type; using removeEvent's return value keeps the loop from skipping
     * the row moved into the freed slot.
     */
    public static void removeEventsFor(int ownerId, int type)
    {
        for(int slot = 0; slot < eventCount; slot++)
            if(eventQueue[slot][1] == ownerId && (type == -1 || type == eventQueue[slot][0]))
                slot = removeEvent(slot);

    }

    /**
     * With ownerId -1, draws ownerless events and ages every event by one frame, removing expired
     * ones; with an entity id, draws only that entity's events without ageing them.
     */
    public static void processEvents(int ownerId)
    {
        if(eventCount > 0)
        {
            for(int slot = 0; slot < eventCount; slot++)
                if(ownerId == -1 || eventQueue[slot][1] == ownerId)
                {
                    switch(eventQueue[slot][0])
                    {
                    // Type 1 plays animation [3] of sprite [2] at ([5], [6]): frame [4] advances
                    // by one per ageing pass until the animation's frame count is reached, and an
                    // owner supplies its flip bits except for sprite 16.
                    case 1:
                        int spriteIndex = eventQueue[slot][2];
                        Sprite sprite = sprites[spriteIndex];
                        if(eventQueue[slot][1] == ownerId && eventQueue[slot][4] >= 0)
                        {
                            Entity spriteOwner = null;
                            int drawFlags = 0;
                            if((spriteOwner = findObjectById(ownerId)) != null && spriteIndex != 16)
                                drawFlags = spriteOwner.flags & 3;
                            sprite.draw(currentPainter, eventQueue[slot][3], eventQueue[slot][4], eventQueue[slot][5], eventQueue[slot][6], drawFlags, 0, 0);
                        }
                        if(ownerId == -1)
                        {
                            eventQueue[slot][4]++;
                            if(eventQueue[slot][4] >= sprite.frameLength(eventQueue[slot][3]))
                                slot = removeEvent(slot);
                        }
                        break;

                    // Type 2 sets colour [2] and clip ([3], [4], [5], [6]) and lasts one frame.
                    case 2:
                        if(eventQueue[slot][1] == ownerId)
                        {
                            currentPainter.setColor(eventQueue[slot][2]);
                            currentPainter.setClip(eventQueue[slot][3], eventQueue[slot][4], eventQueue[slot][5], eventQueue[slot][6]);
                        }
                        if(ownerId == -1)
                            slot = removeEvent(slot);
                        break;

                    // Type 5 draws text slot [2] anchored bottom-centre (33) and moves it up 3
                    // pixels per frame for [5] + 1 frames.
                    case 5:
                        if(eventQueue[slot][1] == ownerId)
                            drawText(currentPainter, eventTexts[eventQueue[slot][2]], eventQueue[slot][3], eventQueue[slot][4], 33, 0, eventQueue[slot][6]);
                        if(ownerId == -1)
                        {
                            eventQueue[slot][4] -= 3;
                            eventQueue[slot][5]--;
                            if(eventQueue[slot][5] < 0)
                                slot = removeEvent(slot);
                        }
                        break;

                    // Type 6 draws text relative to the owner's position lifted by its depth,
                    // rising 2 pixels per frame; font 1 is used while more than 7 frames remain.
                    case 6:
                        if(eventQueue[slot][1] == ownerId)
                        {
                            Entity textOwner = null;
                            int textFont = 0;
                            if(eventQueue[slot][5] > 7)
                                textFont = 1;
                            if((textOwner = findObjectById(ownerId)) != null)
                                drawText(currentPainter, eventTexts[eventQueue[slot][2]], (textOwner.x >> 8) + eventQueue[slot][3], (textOwner.y - textOwner.depth >> 8) + eventQueue[slot][4], 33, textFont, eventQueue[slot][6]);
                        }
                        if(ownerId == -1)
                        {
                            eventQueue[slot][4] -= 2;
                            eventQueue[slot][5]--;
                            if(eventQueue[slot][5] < 0)
                                slot = removeEvent(slot);
                        }
                        break;

                    // Type 13 works like type 6 but draws the number in [2] with drawNumber.
                    case 13:
                        if(eventQueue[slot][1] == ownerId)
                        {
                            Entity numberOwner = null;
                            int numberFont = 0;
                            if(eventQueue[slot][5] > 7)
                                numberFont = 1;
                            if((numberOwner = findObjectById(ownerId)) != null)
                                drawNumber(currentPainter, eventQueue[slot][2], (numberOwner.x >> 8) + eventQueue[slot][3], (numberOwner.y - numberOwner.depth >> 8) + eventQueue[slot][4], 33, numberFont, eventQueue[slot][6]);
                        }
                        if(ownerId == -1)
                        {
                            eventQueue[slot][4] -= 2;
                            eventQueue[slot][5]--;
                            if(eventQueue[slot][5] < 0)
                                slot = removeEvent(slot);
                        }
                        break;

                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    default:
                        break;
                    }
                }

        }
    }

    // Draws the text centred and reports characters the font cannot render
    private static void drawWrappedText(String text, int width, int x, int y, int ticks)
    {
        // The text is drawn at x 88 in font 1; the scan afterwards prints a message for each
        // character that is neither a space, printable ASCII nor one of the extra glyphs.
        int length = text.length();
        String extraGlyphs = "\241\251\277\300\301\302\303\304\307\310\311\312\313\314\315\317\321\322\323\324\325\326\331\332\333\334\337\374\u2190\u2191\u2192\u2193\u2640\u2642";
        drawText(currentPainter, text, 88, y, 17, 1, 0);
        for(int i = 0; i < length; i++)
        {
            char ch;
            if((ch = text.charAt(i)) != ' ' && (ch < '!' || ch >= '\177') && extraGlyphs.indexOf(ch) < 0)
                System.out.println((new StringBuffer()).append("Counld not find the character: ").append(Integer.toHexString(ch)).toString());
            if(ticks == 1)
                text.charAt(i);
            ticks -= 2;
        }
    }

    /**
     * Interpreta y ejecuta los comandos de la GUI indicada.
     */
    private static void runGuiScript(Painter painter, int index)
    {
        // Interprets one GUI script: guiOffsets[index] holds the item count, and each item is a
        // length word L, a command and L - 1 arguments, so pos moves by L + 1 per item.
        // Translations from command 17 are summed and undone at the end, leaving the painter's
        // origin as the caller had it.
        int moveX = 0,  moveY = 0;
        
        for (int pos = guiOffsets[index] + 1, item = 0; item < guiData[guiOffsets[index]]; item++)
        {
            switch (guiData[pos + 1])
            {
                // Colour from two shorts: high 255 and low -1 give (255 << 16) | 0xFFFF =
                // 0xFFFFFF.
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

                // Text commands take a string id, x, y, anchor, font and colour.
                case 6:
                case 14:
                case 16:
                    drawText(painter, getString(guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                             guiData[pos + 1 + 6]);
                    break;

                // Sprite animation: skipped when the animation index is negative; the frame comes
                // from frameCount, so it animates with the run loop.
                case 7:  
                   
                    if (guiData[pos + 1 + 2] >= 0)
                    {
                        short spriteY = guiData[pos + 1 + 5];
                       
                        int frames = sprites[guiData[pos + 1 + 1]].frameLength(guiData[pos + 1 + 2]);
                        
                        sprites[guiData[pos + 1 + 1]].draw(painter, guiData[pos + 1 + 2], frameCount % frames, guiData[pos + 1 + 4], spriteY, guiData[pos + 1 + 6], 0, 0);
                    }
                    break;
                case 8:   
                    drawBox(painter, guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4]);
                    break;
                case 10:   
                    drawNumber(painter, guiData[pos + 1 + 1], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5], guiData[pos + 1 + 6]);
                    break;

                // Command 11 draws its first argument as a single character.
                case 11:   
                    drawText(painter, String.valueOf((char)guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                             guiData[pos + 1 + 6]);
                    break;
                case 12:   
                    drawLinesPage(painter, getString(guiData[pos + 1 + 1]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                                  guiData[pos + 1 + 6], guiData[pos + 1 + 7], guiData[pos + 1 + 8], guiData[pos + 1 + 9]);
                    break;

                // Translation accumulates, so later items are drawn shifted until the script ends.
                case 17:  
                    painter.translate( guiData[pos + 1 + 1], guiData[pos + 1 + 2]);
                    moveX += guiData[pos + 1 + 1];
                    moveY += guiData[pos + 1 + 2];
                    break;
                case 18:  
                    drawNumber(painter, heroStats[guiData[pos + 1 + 1]], guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5], guiData[pos + 1 + 6]);
                    break;
                // Runs another script with the same painter and current translation.
                case 19:  
                    runGuiScript(painter, identity(guiData[pos + 1 + 1]));
                    break;
                // Bar whose width is a percentage of a full width: 50 percent of 137 gives 68.
                case 20: 
                    int barWidth = guiData[pos + 1 + 5] * guiData[pos + 1 + 3] / 100;
                    painter.fillRect(guiData[pos + 1 + 1], guiData[pos + 1 + 2], barWidth, guiData[pos + 1 + 4]);
                    break;
                // Both save the clip first. Command 21 clips to a gauge that is value percent of
                // its width, at least 1 pixel when the value is positive (1 percent of 50 gives 1,
                // not 0), so the sprite drawn next appears only inside it; both then call drawBox
                // with the saved clip values.
                case 21:
                case 23:                 
                    int clipX = painter.getClipX(),  clipY = painter.getClipY(),  clipWidth = painter.getClipWidth(),  clipHeight = painter.getClipHeight();
                    if (guiData[pos + 1 + 0] == 21)
                    {
                        int gaugeWidth = 0;
                        if ((gaugeWidth = guiData[pos + 1 + 9] * guiData[pos + 1 + 7] / 100) <= 0 && guiData[pos + 1 + 9] > 0)
                        {
                            gaugeWidth = 1;
                        }
                        drawBox(painter, guiData[pos + 1 + 5], guiData[pos + 1 + 6], gaugeWidth, guiData[pos + 1 + 8]);
                        
                        int frames = sprites[guiData[pos + 1 + 1]].frameLength(guiData[pos + 1 + 2]);
                        
                        sprites[guiData[pos + 1 + 1]].draw(painter, guiData[pos + 1 + 2], animCounter % frames, guiData[pos + 1 + 3], guiData[pos + 1 + 4], 0, 0, 0);
                        
                    }
                    drawBox(painter, clipX, clipY, clipWidth, clipHeight);
                    break;

                case 22:   
                    drawLinesPage(painter, getString(heroStats[guiData[pos + 1 + 1]]), guiData[pos + 1 + 2], guiData[pos + 1 + 3], guiData[pos + 1 + 4], guiData[pos + 1 + 5],
                                  guiData[pos + 1 + 6], guiData[pos + 1 + 7], guiData[pos + 1 + 8], guiData[pos + 1 + 9]);
                    break;

                // Pops values from guiValueStack into items once enough are stacked: each pair
                // names an item offset from this one and a field. With L 5 there are two pairs;
                // paintHud pushes energy then hp, so the first pair receives the hp percentage.
                case 100:   
                    int pairCount = (guiData[pos] - 1) / 2;
                    if (guiValueCount >= pairCount)
                    {
                        for (int step = 1; step < guiData[pos]; step += 2)
                        {
                            setGuiValue(index, guiData[pos + 1 + step] + item, guiData[pos + 1 + step + 1], guiValueStack[--guiValueCount]);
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
       
        // Runs the script with the painter's origin moved by the offset, then moves it back.
        painter.translate(offsetX, offsetY);
        runGuiScript(painter, index);
        painter.translate( -offsetX,  -offsetY);
    }


    /**
     * Lee la tabla de textos, sustituyendo los marcadores "\P1" y "X.X.X".
     */
    private static String[] readStrings(DataInputStream stream)
    {
        // Reads a little-endian count, then that many strings with DataInputStream.readUTF; each
        // \P1 marker becomes a fixed word, and in entry 75 X.X.X becomes the MIDlet-Version
        // property. Returns null when reading fails.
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
                int versionMarker;
                if (i == 75)
                {
                    if ((versionMarker = text.indexOf("X.X.X")) >= 0)
                    {
                        text = new StringBuffer().append(text.substring(0, versionMarker)).append(((MIDlet) GloftMAM2.instance).getAppProperty("MIDlet-Version")).append(text.substring(versionMarker + 5)).toString();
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
        // loadProgress picks the step and grows by 2 at the end, so steps 0 to 16 read the level
        // file, 82 to 98 build tile sets, camera limits and the starting state, and drawState
        // stops calling at 100.
        try
        {
            // Sprite records undo one of the 2 added at the end, so the bar moves 1 per record and
            // the step stays in this range until the end marker.
            if (loadProgress > 16 && loadProgress < 80)
            {
                loadProgress--;
                if (resourceStream == null)
                {
                    resourceStream = new DataInputStream(openResource("/sprites"));
                }
                byte spriteId;
                // Records are an id byte and an int size: ids from 0 carry a sprite, -1 ends the
                // list and -2 or below switch to the next file.
                if ((spriteId = resourceStream.readByte()) >= 0)
                {
                    int size;
                    if ((size = resourceStream.readInt()) > 0)
                    {
                        // A sprite marked in usedSprites is loaded once; if it already has
                        // modules, its bytes are skipped.
                        if ((usedSprites & 1L << spriteId) != 0L && spriteId < sprites.length)
                        {
                            if (sprites[spriteId].moduleCount == 0)
                            {
                                {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId).toString());
                                    sprites[spriteId].load(resourceStream);
                                }
                            }
                            else
                            {
                                resourceStream.skipBytes(size);
                            }
                        }
                        else
                        {
                            // Unneeded sprites are freed and their bytes skipped; an id past the
                            // table also takes back the second unit of progress, leaving
                            // loadProgress unchanged for that record.
                            if (spriteId < sprites.length)
                            {
                                if (sprites[spriteId] != null)
                                {
                                    sprites[spriteId].freeImages();
                                    sprites[spriteId].freeData();
                                }
                                sprites[spriteId] = null;
                            }
                            else
                            {
                                loadProgress--;
                            }
                            resourceStream.skipBytes(size);
                        }
                    }
                    else if (size == 0)
                    {
                        // Size 0 makes the id share sprite 0.
                        sprites[spriteId] = sprites[0];
                    }
                }
                else if (spriteId <= -2)
                {
                    // Id -3, for example, continues in /sprites3.
                    System.out.println("Close stream");
                    resourceStream.close();
                    resourceStream = null;
                    System.out.println(new StringBuffer().append("Open stream: /sprites").append(-spriteId).toString());
                    resourceStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-spriteId).toString()));
                }
                else
                {
                    // End of list: set to 80 so the +2 lands on step 82; sprite buffers 0 and 3
                    // are then allocated.
                    loadProgress = 80;
                    resourceStream.close();
                    resourceStream = null;
                    Sprite.allocateBuffer(0, 40);
                    Sprite.allocateBuffer(3, 40);
                }
            }
            else
            {
                System.out.println(new StringBuffer().append("Load Level step: ").append(loadProgress).toString());
                switch (loadProgress)
                {
                    // Step 0 stops music, refreshes the sound slots, unloads the previous level
                    // and puts an empty Sprite in every free slot for the sprite steps to fill.
                    case 0:
                        {
                            stopCurrent();
                            loadExtraSounds();
                            clearSoundSlots();
                            titleImage = null;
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
                        // Opens /l plus the level id, such as /l23; the name must be one of
                        // resourceNames.
                        resourceStream = new DataInputStream(openResource(new StringBuffer().append("/l").append(levelId).toString()));
                        break;
                    case 4:
                        {
                            // The entity block is an int size followed by the records; the random
                            // call's result is discarded, it only advances the shared Random, and
                            // free memory is printed around the load.
                            int size = resourceStream.readInt();
                           
                            randomInRange(0, 2);
                            long freeBefore = Runtime.getRuntime().freeMemory();
                            System.out.println(new StringBuffer().append("free memory").append(freeBefore).toString());
                            loadEntities(resourceStream, size);
                            long freeAfter = Runtime.getRuntime().freeMemory();
                            System.out.println(new StringBuffer().append("free memory").append(freeAfter).toString());
                            System.out.println(new StringBuffer().append("used memory").append(freeBefore - freeAfter).toString());
                            System.out.println();
                            System.out.println();
                        }
                        break;
                    case 6:
                        {
                            // Cinematic scripts: an int size and then the script table.
                            int size = resourceStream.readInt();
                            
                            byte[] scriptData;
                            parseScripts(scriptData = readBytes(resourceStream, size));
                        }
                        break;
                    case 8:   
                        levelStrings = readStrings(resourceStream);
                        break;
                    case 10:
                        {
                            // Tile data starts with a mode byte, where 2 means a path to a
                            // separate file follows; modes 0 and 2 read columns and rows as
                            // little-endian shorts, each array as an int size and bytes, and the
                            // two tile set names.
                            tileLayers = new byte[7][];
                            int mode = resourceStream.readUnsignedByte();
                            DataInputStream source = resourceStream;
                            if (mode == 2)
                            {
                                String path = resourceStream.readUTF();
                                source = new DataInputStream(openResource(path));
                            }
                            if (mode == 0 || mode == 2)
                            {
                                mapColumns = readShortLE(source);
                                mapRows = readShortLE(source);
                                int layer0TilesSize = source.readInt();
                                tileLayers[0] = readBytes(source, layer0TilesSize);
                                int layer0FlipBitsSize = source.readInt();
                                tileLayers[3] = readBytes(source, layer0FlipBitsSize);
                                firstTileSetName = source.readUTF();
                                int layer1TilesSize = source.readInt();
                                tileLayers[1] = readBytes(source, layer1TilesSize);
                                int layer1FlipBitsSize = source.readInt();
                                tileLayers[4] = readBytes(source, layer1FlipBitsSize);
                                secondTileSetName = source.readUTF();
                                int collisionSize = source.readInt();
                                collisionMap = tileLayers[6] = readBytes(source, collisionSize);
                            }
                            // Repeated so collisionMap points at slot 6 whatever the mode.
                            collisionMap = tileLayers[6];
                            firstTileLayer[0] = 0;
                            lastTileLayer[0] = 1;
                            layerColumns[0] = mapColumns;
                            layerRows[0] = mapRows;
                        }
                        break;

                    case 12:   
                        // A byte is read and dropped.
                        resourceStream.readUnsignedByte();
                        
                        break;
                    case 16:
                        resourceStream.close();
                        resourceStream = null;
                        break;
                    case 82:
                        {
                            // Step 82 loads the first tile set image; step 84 reuses it when the
                            // second name matches.
                            Sprite tileset = new Sprite(200);
                            tileSets[0] = tileset;
                            tileset.loadImage(firstTileSetName);
                            tileset.buildCache(1);
                            loadedTileSetName = firstTileSetName;
                            firstTileSetName = null;
                            break;
                        }
                    case 84:
                        if (loadedTileSetName != null && secondTileSetName.compareTo(loadedTileSetName) == 0)
                        {
                            tileSets[1] = tileSets[0];
                        }
                        else
                        {
                            Sprite tileset = new Sprite(201);
                            tileSets[1] = tileset;
                            tileset.loadImage(secondTileSetName);
                            tileset.buildCache(1);
                        }
                        secondTileSetName = null;
                        break;
                    // Step 94 allocates sprite buffer 1 and sets camera limits for map origin 0.
                    case 94:
                        Sprite.allocateBuffer(1, 30);
                        cameraMinX = 0;
                        cameraMaxX = mapColumns * 16 - 176;
                        cameraMinY = 0;
                        cameraMaxY = mapRows * 16 - 172;
                        break;

                    // Step 96 drops sprites whose keepLoaded is false, resets every entity,
                    // activates the hero (kind 1), turns kind-0 entities with flag 16 into
                    // collision value 20 at their tile, and places the hero at a pending
                    // checkpoint position.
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
                                // tileX and tileY go through setTileAt, which shifts them by 8, so
                                // they are in 1/256 pixels.
                                setTileAt(entity.tileX, entity.tileY, (byte) 20);
                            }
                        }
                        if (checkpointX > 0 && checkpointY > 0)
                        {
                            engine.setPosition(checkpointX << 8,  checkpointY << 8);
                            checkpointX = 0;
                            checkpointY = 0;
                            if (checkpointDir >= 0)
                            {
                                engine.direction = checkpointDir;
                                engine.setAction(0);
                            }
                        }
                        checkpoint = null;
                        controlMode = 0;
                        break;
                    // Step 98 suppresses all keys for one frame and toggles the palette, twice
                    // except in levels 10 and 12, which leaves altPalette false; it then snaps the
                    // camera, saves a checkpoint and runs one update.
                    case 98:
                        suppressKeys( -1, 1);
                        refreshEntities();
                        resetPhase();
                        if (levelId != 10 && levelId != 12)
                        {
                            refreshEntities();
                        }
                        cameraReset = true;
                        updateCamera();
                        saveCheckpoint();
                        if (sprites[38] != null)
                        {
                            if (levelId == 12)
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
                        redrawMap = true;
                        break;
                }
               
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Runs even after an exception, so a failing step does not stall loading.
        loadProgress += 2;
    }

    private static void resetPhase()
    {
        playSound(5);
    }

    /**
     * Zeroes hero stats and record bytes from 1 on, keeping byte 0, and marks no saved level in
     * both buffers: -1 at progressData[1] and in the short at 157.
     */
    private static void clearSaveData()
    {
        for (int i = 0; i < heroStats.length; i++)
        {
            heroStats[i] = 0;
        }
        progressData[1] = -1;
        for (int i = 1; i < recordData.length; i++)
        {
            recordData[i] = 0;
        }
        writeShort(recordData, 157, (short) -1);
    }

    /**
     * Clears per-level runtime state: stage, dialog, held objects, events, camera targets and
     * shake, and resets camera limits from the current map size and origin.
     */
    private static void resetGameState()
    {
        enterStage((byte) 0, 0);
        fastForwarding = false;
        dialogGuiId = -1;
        wrappedText = null;
        scriptTextId = -1;
        mainActor = null;
        Hud.activeItem = null;
        GameEngine.inputLocked = false;
        GameEngine.frozen = false;
        GameEngine.heldObject = null;
        GameEngine.heldIndex = -1;
        GameEngine.pendingAction = -1;
        for (int i = 0; i < eventTexts.length; i++)
        {
            eventTexts[i] = null;
        }
        eventCount = 0;
        cameraTarget = null;
        lastCameraTarget = null;
        focusActor = null;
        shakeDirection = 0;
        shakeX = 0;
        shakeY = 0;
        cameraMinX = mapOriginX;
        cameraMaxX = mapOriginX + mapColumns * 16 - 176;
        cameraMinY = mapOriginY;
        cameraMaxY = mapOriginY + mapRows * 16 - 172;
        needsRepaint = false;
        viewBlackoutFrames = 0;
        queuedSound = -1;
    }

    /**
     * Libera los recursos del nivel actual, salvo los sprites 16, 58 y 59.
     */
    private static void unloadLevel()
    {
        // resetGameState runs first, while the map size and origin are still set.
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
        tileLayers = null;
        collisionMap = null;
        scripts = null;
        objectTypes = null;
        scriptStates = null;
        scriptDurations = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        triggerCount = 0;
        triggers = (int[][]) null;
        drawList.removeAllElements();
        activeObjects.removeAllElements();
        pendingObjects.removeAllElements();
        engine = null;
        levelStrings = null;
        stopCurrent();
        altPalette = false;
        mapOriginX = 0;
        mapOriginY = 0;
        // The back buffer is blacked out but kept for the next level.
        for (int i = 0; i < layerPainters.length; i++)
        {
            if (layerPainters[i] != null)
            {
                layerPainters[i].setColor(0);
                layerPainters[i].fillRect(0, 0, layerWidth, layerHeight);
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
        // Position of field offset of an item: starting two past the count, pos points at item 0's
        // command, and each hop adds the length word before it plus 1. With offset 10, item 0 of
        // length 3 and item 1 of length 4: 12, 16, 21, so offset 1 of item 2 is 22, its first
        // argument, matching runGuiScript's pos + 1 + k.
        int pos = guiOffsets[index];
        pos++;
        pos++;
        for (int i = 0; i < item; i++)
        {
            pos += guiData[pos - 1] + 1;
        }
        return pos + offset;
    }

    /**
     * An item past the script's count only prints a stack trace; the write still happens.
     */
    private static void setGuiValue(int index, int item, int offset, int value)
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
        guiData[guiItemIndex(index, item, offset)] = (short) value;
    }

    /**
     * Adds delta to a field, with the same logged range check as setGuiValue.
     */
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

    /**
     * Reads a field, with the same logged range check as setGuiValue.
     */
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

    /**
     * Starts a vertical shake; updateCamera flips its sign every frame and lowers it by 1 every
     * second frame, so 4 runs -4, 3, -3, 2, -2, 1, -1, 0.
     */
    public static void shake(int intensity) {
        shakeDirection = 1;
        shakeY = intensity;
    }

    // Performs one step of the loading sequence per call; the step counter advances every time.
    private static void loadAssets() {
        try {
            // Step 0 reads /config: the kind sprite table, global strings, actor tables as
            // big-endian row and column counts followed by shorts, GUI offsets and data, and the
            // two lookup tables with signed byte lengths.
            if (loadProgress <= 0) {
                resourceStream = new DataInputStream(openResource("/config"));
                kindSprites = new byte[resourceStream.readUnsignedByte()];
                resourceStream.read(kindSprites);
                gameStrings = readStrings(resourceStream);
                short rowCount = resourceStream.readShort();
                short columnCount = resourceStream.readShort();
                Actor.animTable = new short[rowCount][columnCount];

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        Actor.animTable[row][column] = resourceStream.readShort();
                    }
                }

                // workTable gets 3 rows as wide as animTable.
                Actor.workTable = new short[3][columnCount];
                rowCount = resourceStream.readShort();
                columnCount = resourceStream.readShort();
                Actor.extraTable = new short[rowCount][columnCount];

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        Actor.extraTable[row][column] = resourceStream.readShort();
                    }
                }

                rowCount = resourceStream.readShort();
                columnCount = resourceStream.readShort();
                Actor.linkTable = new short[rowCount][columnCount];

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        Actor.linkTable[row][column] = resourceStream.readShort();
                    }
                }

                Actor.valueList = new short[resourceStream.readShort()];

                for (int i = 0; i < Actor.valueList.length; i++) {
                    Actor.valueList[i] = resourceStream.readShort();
                }

                Actor.indexList = new short[resourceStream.readShort()];

                for (int i = 0; i < Actor.indexList.length; i++) {
                    Actor.indexList[i] = resourceStream.readShort();
                }

                guiOffsets = new short[resourceStream.readShort()];

                for (int i = 0; i < guiOffsets.length; i++) {
                    guiOffsets[i] = resourceStream.readShort();
                }

                guiData = new short[resourceStream.readShort()];

                for (int i = 0; i < guiData.length; i++) {
                    guiData[i] = resourceStream.readShort();
                }

                sineTable = new int[resourceStream.readByte()];

                for (int i = 0; i < sineTable.length; i++) {
                    sineTable[i] = resourceStream.readInt();
                }

                tangentTable = new int[resourceStream.readByte()];

                for (int i = 0; i < tangentTable.length; i++) {
                    tangentTable[i] = resourceStream.readInt();
                }

                resourceStream.close();
                resourceStream = null;
            } else if (loadProgress <= 2) {
                // Steps 1 and 2 open /sprites10; sprite records follow until the end marker.
                resourceStream = new DataInputStream(openResource("/sprites10"));
                choiceIndex = 0;
            } else if (loadProgress <= 80) {
                byte spriteId = resourceStream.readByte();

                // Same record format as in loadLevelStep, but every listed sprite is loaded.
                if (spriteId >= 0) {
                    int size = resourceStream.readInt();
                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId).toString());

                    if (size > 0) {
                        sprites[spriteId] = new Sprite(spriteId);
                        sprites[spriteId].load(resourceStream);
                    } else if (size == 0) {
                        sprites[spriteId] = sprites[0];
                    }
                } else if (spriteId <= -2) {
                    // a negative id below -1 switches to the next sprite file
                    resourceStream.close();
                    resourceStream = null;
                    resourceStream = new DataInputStream(openResource(new StringBuffer().append("/sprites").append(-spriteId).toString()));
                } else {
                    resourceStream.close();
                    resourceStream = null;
                    // End marker: set to 80, so after the increment steps 81 and 82 follow.
                    loadProgress = 80;
                }
            } else if (loadProgress > 81 && loadProgress <= 82) {
                // Step 82 loads sounds and creates the render buffers.
                loadSounds();
                initRenderBuffers();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        loadProgress++;
    }

    /**
     * Reuses splashCache when it is set, so titleImage can be dropped and restored cheaply.
     */
    private static void loadSplash() {
        try {
            if (titleImage == null) {
                if (splashCache == null) {
                    titleImage = Image.createImage("/splash.png");
                    splashCache = titleImage;
                } else {
                    titleImage = splashCache;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void clearSplash() {
        titleImage = null;
    }

    /**
     * Game loop: starts with the start-up load state, repaints about every 83 ms and ends on
     * exitRequested or a pending link, then opens the link once and destroys the MIDlet.
     */
    public final void run() {
        gameState = 17;
        exitRequested = false;
        long nextFrameTime = System.currentTimeMillis() + 83L;

        while (!exitRequested) {
            // While paused the loop spins without drawing.
            if (paused) {
                continue;
            }

            long frameStartTime = System.currentTimeMillis();
            frameCount++;
            repaint();
            serviceRepaints();
            pause(15);

            // Frame pacing: sleeps in 15 ms steps until 83 ms after the previous deadline, but
            // only while loadProgress is 0, so loading frames run unthrottled; a frame that took
            // 40 ms waits out the rest.
            while (System.currentTimeMillis() < nextFrameTime && loadProgress == 0 && System.currentTimeMillis() >= nextFrameTime - 83L) {
                pause(15);
            }

            nextFrameTime = System.currentTimeMillis() + 83L;

            if (Links.pendingUrl != null) {
                exitRequested = true;
            }

            frameDuration = System.currentTimeMillis() - frameStartTime;
        }

        // platformRequest runs once; urlRequested goes back to false if it throws.
        if (Links.pendingUrl != null && !urlRequested) {
            try {
                urlRequested = true;
                GloftMAM2.instance.platformRequest(Links.pendingUrl);
            } catch (Exception exception) {
                urlRequested = false;
            }
        }

        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    /**
     * Pausing also stops music.
     */
    public final void hideNotify() {
        paused = true;
        stopCurrent();
    }

    /**
     * On return, keys are reset; gameplay opens the pause menu and syncs its sound row, and
     * two-choice prompts preselect choice 1.
     */
    public final void showNotify() {
        paused = false;

        clearKeyState();

        if (gameState == 2) {
            enterScreen(0);
            pauseMenuItems[pauseMenuItems.length - 3] = soundEnabled ? 1008 : 1009;
        } else if (gameState == 3) {
            if (subScreen == 25 || subScreen == 24 || subScreen == 23) {
                choiceIndex = 1;
            } else {
                mainMenuIndex = 0;
            }
        } else if (gameState == 25 || gameState == 24) {
            choiceIndex = 1;
        }
    }

    /**
     * Sets the view to 176 by 172 at y 36 and builds the 208 by 192 back buffer once; drawLayer
     * draws 13 columns (176 / 16 + 2) and 12 rows (172 / 16 + 2) of 16-pixel tiles, exactly 208 by
     * 192 pixels.
     */
    private static void initRenderBuffers() {
        viewX = 0;
        viewY = 36;
        viewWidth = 176;
        viewHeight = 172;
        layerWidth = 208;
        layerHeight = 192;

        for (int i = 0; i < 1; i++) {
            if (layerBackups[i] == null) {
                layerBackups[i] = Image.createImage(layerWidth, layerHeight);
            }

            layerImages[i] = layerBackups[i];
            layerPainters[i] = new Painter(layerImages[i].getGraphics());
        }
    }

    // Draws the tiles that scrolled into view into the wrapping back buffer, then blits it in up to four pieces.
    private static void drawLayer(int x, int y, int layer) {
        // The first tile comes from the world position; negative positions subtract a further 16
        // columns or rows.
        int firstColumn = x / 16;
        if (x < 0) {
            firstColumn -= 16;
        }
        int firstRow = y / 16;
        if (y < 0) {
            firstRow -= 16;
        }
        int lastColumn = firstColumn + viewWidth / 16 + 1;
        int lastRow = firstRow + viewHeight / 16 + 1;
        // A full redraw fills the whole range; otherwise only the edges that moved are drawn:
        // scrolling right from columns 5..17 to 6..18 draws column 18 alone, and scrolling left
        // draws from the new first column to the old first minus one.
        if (redrawMap) {
            drawTileRegion(layerPainters[layer], firstColumn, firstRow, lastColumn, lastRow, firstTileLayer[layer], lastTileLayer[layer], layerColumns[layer], layerRows[layer]);
            drawnFirstColumn[layer] = firstColumn;
            drawnFirstRow[layer] = firstRow;
            drawnLastColumn[layer] = lastColumn;
            drawnLastRow[layer] = lastRow;
            redrawMap = false;
        } else {
            if (drawnFirstColumn[layer] != firstColumn || drawnLastColumn[layer] != lastColumn) {
                int fromColumn;
                int toColumn;
                if (drawnFirstColumn[layer] >= firstColumn && drawnLastColumn[layer] >= lastColumn) {
                    fromColumn = firstColumn;
                    toColumn = drawnFirstColumn[layer] - 1;
                } else {
                    fromColumn = drawnLastColumn[layer] + 1;
                    toColumn = lastColumn;
                }
                drawTileRegion(layerPainters[layer], fromColumn, firstRow, toColumn, lastRow, firstTileLayer[layer], lastTileLayer[layer], layerColumns[layer], layerRows[layer]);
                drawnFirstColumn[layer] = firstColumn;
                drawnLastColumn[layer] = lastColumn;
            }
            if (drawnFirstRow[layer] != firstRow || drawnLastRow[layer] != lastRow) {
                int fromRow;
                int toRow;
                if (drawnFirstRow[layer] >= firstRow && drawnLastRow[layer] >= lastRow) {
                    fromRow = firstRow;
                    toRow = drawnFirstRow[layer] - 1;
                } else {
                    fromRow = drawnLastRow[layer] + 1;
                    toRow = lastRow;
                }
                drawTileRegion(layerPainters[layer], firstColumn, fromRow, lastColumn, toRow, firstTileLayer[layer], lastTileLayer[layer], layerColumns[layer], layerRows[layer]);
                drawnFirstRow[layer] = firstRow;
                drawnLastRow[layer] = lastRow;
            }
        }
        // Buffer positions wrap modulo its size, so the view can straddle its edges and is copied
        // in one, two or four pieces: x 300 gives bufferX 92 and end 60, so 116 pixels come from
        // 92 onward and 60 from 0, placed at view x 116.
        int bufferX;
        if ((bufferX = x % layerWidth) < 0) {
            bufferX += layerWidth;
        }
        int bufferY;
        if ((bufferY = y % layerHeight) < 0) {
            bufferY += layerHeight;
        }
        int bufferEndX = (bufferX + viewWidth) % layerWidth;
        int bufferEndY = (bufferY + viewHeight) % layerHeight;
        if (bufferEndX > bufferX) {
            if (bufferEndY > bufferY) {
                currentPainter.drawRegion(layerImages[layer], bufferX, bufferY, viewWidth, viewHeight, 0, viewX, viewY, 0);
            } else {
                currentPainter.drawRegion(layerImages[layer], bufferX, bufferY, viewWidth, viewHeight - bufferEndY, 0, viewX, viewY, 0);
                currentPainter.drawRegion(layerImages[layer], bufferX, 0, viewWidth, bufferEndY, 0, viewX, viewY + viewHeight - bufferEndY, 0);
            }
        } else if (bufferEndY > bufferY) {
            currentPainter.drawRegion(layerImages[layer], bufferX, bufferY, viewWidth - bufferEndX, viewHeight, 0, viewX, viewY, 0);
            currentPainter.drawRegion(layerImages[layer], 0, bufferY, bufferEndX, viewHeight, 0, viewX + viewWidth - bufferEndX, viewY, 0);
        } else {
            currentPainter.drawRegion(layerImages[layer], bufferX, bufferY, viewWidth - bufferEndX, viewHeight - bufferEndY, 0, viewX, viewY, 0);
            currentPainter.drawRegion(layerImages[layer], bufferX, 0, viewWidth - bufferEndX, bufferEndY, 0, viewX, viewY + viewHeight - bufferEndY, 0);
            currentPainter.drawRegion(layerImages[layer], 0, bufferY, bufferEndX, viewHeight - bufferEndY, 0, viewX + viewWidth - bufferEndX, viewY, 0);
            currentPainter.drawRegion(layerImages[layer], 0, 0, bufferEndX, bufferEndY, 0, viewX + viewWidth - bufferEndX, viewY + viewHeight - bufferEndY, 0);
        }
    }

    /**
     * Draws an inclusive tile range into the buffer, placing column c at c * 16 modulo the buffer
     * width; a range starting outside the map is shifted into it, and indices past the last row or
     * column wrap, so the map repeats.
     */
    private static void drawTileRegion(Painter g, int firstColumn, int firstRow, int lastColumn, int lastRow, int firstLayer, int lastLayer, int columnCount, int rowCount) {
        int startX = firstColumn * 16 % layerWidth;

        // Column -2 on a 30-column map becomes 28, and the last column moves by the same amount.
        if (firstColumn < 0 || firstColumn >= columnCount) {
            int wrappedColumn;
            if ((wrappedColumn = firstColumn % columnCount) < 0) {
                wrappedColumn += columnCount;
                startX = (layerWidth + startX) % layerHeight;
            }
            lastColumn = wrappedColumn + lastColumn - firstColumn;
            firstColumn = wrappedColumn;
        }
        int y = firstRow * 16 % layerHeight;

        if (firstRow < 0 || firstRow >= rowCount) {
            int wrappedRow;
            if ((wrappedRow = firstRow % rowCount) < 0) {
                wrappedRow += rowCount;
                y = (layerHeight + y) % layerHeight;
            }
            lastRow = wrappedRow + lastRow - firstRow;
            firstRow = wrappedRow;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int mapRow = row;

            if (row >= rowCount) {
                mapRow %= rowCount;
            }

            int x = startX;
            int tileIndex = mapRow * columnCount + firstColumn;

            for (int column = firstColumn; column <= lastColumn; column++) {
                // Crossing the right edge steps back one row's worth of indices, so the index
                // stays in the same map row.
                if (column == columnCount) {
                    tileIndex -= columnCount;
                }

                for (int layer = firstLayer; layer <= lastLayer; layer++) {
                    drawTile(g, layer, tileIndex, x, y);
                }

                tileIndex++;
                x += 16;
                if (x >= layerWidth) {
                    x -= layerWidth;
                }
            }

            y += 16;
            if (y >= layerHeight) {
                y -= layerHeight;
            }
        }
    }

    // Flip bits for each tile live in the layer three slots after the tile layer, two bits per tile.
    private static void drawTile(Painter g, int layer, int tileIndex, int x, int y) {
        int module;
        // Bytes whose high nibble is 0xF draw nothing. For tile 6 the flip byte is 6 >> 2 = 1, and
        // its bits are 1 << (7 - 4) = 8 for flag 2 (drawn 16 lower) and 8 >> 1 = 4 for flag 1
        // (drawn 16 to the right).
        if (((module = tileLayers[layer][tileIndex] & 0xff) & 0xf0) != 240) {
            int flipFlags = 0;
            int drawX = x;
            int drawY = y;
            byte flipBits;

            if (((flipBits = tileLayers[layer + 3][tileIndex >> 2]) & 1 << 7 - ((tileIndex & 3) << 1)) != 0) {
                flipFlags = 2;
                drawY = y + 16;
            }

            if ((flipBits & 1 << 7 - ((tileIndex & 3) << 1) >> 1) != 0) {
                flipFlags |= 1;
                drawX = x + 16;
            }

            tileSets[layer].paintModule(g, module, drawX, drawY, flipFlags);
        }
    }

    /**
     * Moves the camera one frame toward its target unless a script track owns it (controlMode 1),
     * then applies the shake, clamps to the map limits and refreshes viewBounds.
     */
    public static void updateCamera() {
        switch (controlMode) {
            case 1:
                break;

            default:
                cameraMaxSpeedX = 11;
                cameraMaxSpeedY = 11;
                // A focus actor with non-zero state steers the camera through driveCamera;
                // otherwise the default target is computed.
                if (focusActor != null && focusActor.state != 0) {
                    focusActor.driveCamera();
                } else {
                    resetCameraTarget();
                }

                if (cameraReset) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    cameraReset = false;
                    cameraSpeedX = 0;
                    cameraSpeedY = 0;
                } else {

                    // Following the hero: mode 2 ends once the target is reached. In states 0, 156
                    // and 111 outside stage 7, the camera stops when the state began more than one
                    // frame ago, and these breaks leave the switch before movement and the return
                    // timer.
                    if (cameraTarget == engine) {
                        if (controlMode == 2) {
                            if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                                controlMode = 0;
                            }
                        } else if ((engine.state == 0 || engine.state == 156 || engine.state == 111) && levelStage != 7) {
                            if (animCounter - engine.stateFrame > 1) {
                                cameraSpeedX = 0;
                                cameraSpeedY = 0;
                                break;
                            }
                            if (cameraSpeedX == 0 && cameraSpeedY == 0 && animCounter - engine.stateFrame < 8) {
                                break;
                            }
                            // Only when the previous state was 0 or 156 is the target recentred on
                            // the hero, lifted by 10 pixels and its depth.
                            if (engine.prevState == 0 || engine.prevState == 156) {
                                cameraTargetX = engine.x >> 8;
                                cameraTargetY = (engine.y >> 8) - 10 - (engine.depth >> 8);

                                cameraTargetX = cameraTargetX - 88;
                                cameraTargetY = cameraTargetY - 86;
                            }
                        }
                    }

                    int deltaX = cameraTargetX - cameraX;
                    int deltaY = cameraTargetY - cameraY;

                    // Near the target the top speed drops to half the distance: distance 10 with
                    // top speed 11 allows 5, so the camera eases in.
                    if (Math.abs(deltaX) <= cameraMaxSpeedX * 2) {
                        if (Math.abs(deltaX) > 1) {
                            cameraMaxSpeedX = Math.abs(deltaX) / 2;
                        } else {
                            cameraMaxSpeedX = Math.abs(deltaX);
                        }
                    }

                    // Speed changes by 3 per frame toward the target and is clamped to the top
                    // speed.
                    cameraSpeedX += deltaX > 0 ? 3 : -3;
                    cameraSpeedX = clamp(cameraSpeedX, -cameraMaxSpeedX, cameraMaxSpeedX);

                    // If the leading view edge would enter an out-of-map tile (30), the camera
                    // snaps to the tile boundary and stops: moving right with the new edge at
                    // pixel 483 gives 480 - 176 = 304.
                    if (cameraSpeedX != 0) {
                        int edgeIndex = cameraSpeedX > 0 ? 2 : 0;
                        int nextEdgeX;

                        if (tileAt(nextEdgeX = viewBounds[edgeIndex] + (cameraSpeedX << 8), viewBounds[1]) == 30 || tileAt(nextEdgeX, viewBounds[3]) == 30) {
                            int edgePixelX = nextEdgeX >> 8;

                            cameraX = cameraSpeedX > 0 ? (edgePixelX - edgePixelX % 16) - 176 : edgePixelX + 16 - (edgePixelX + 16) % 16;

                            cameraSpeedX = 0;
                        }
                    }

                    if (Math.abs(deltaY) <= cameraMaxSpeedY * 2) {
                        if (Math.abs(deltaY) > 1) {
                            cameraMaxSpeedY = Math.abs(deltaY) / 2;
                        } else {
                            cameraMaxSpeedY = Math.abs(deltaY);
                        }
                    }

                    cameraSpeedY += deltaY > 0 ? 3 : -3;
                    cameraSpeedY = clamp(cameraSpeedY, -cameraMaxSpeedY, cameraMaxSpeedY);

                    if (cameraSpeedY != 0) {
                        int edgeIndex = cameraSpeedY > 0 ? 3 : 1;
                        int nextEdgeY = viewBounds[edgeIndex] + (cameraSpeedY << 8);

                        if (tileAt(viewBounds[0], nextEdgeY) == 30 || tileAt(viewBounds[2], nextEdgeY) == 30) {
                            int edgePixelY = nextEdgeY >> 8;

                            cameraY = cameraSpeedY > 0 ? (edgePixelY - edgePixelY % 16) - 172 : edgePixelY + 16 - (edgePixelY + 16) % 16;

                            cameraSpeedY = 0;
                        }
                    }

                    cameraX += cameraSpeedX;
                    cameraY += cameraSpeedY;
                }

                // Once the camera rests and the target actor's cameraHold is 0, the return timer
                // counts down and then points the camera back at the hero.
                if (cameraReturnTimer > 0 && cameraSpeedX == 0 && cameraSpeedY == 0 && (!(cameraTarget instanceof Actor) || ((Actor) cameraTarget).cameraHold == 0) && --cameraReturnTimer == 0) {
                    setTarget(engine, true, 0);
                }
                break;
        }

        // screen shake alternates direction each frame and decays
        if (shakeDirection != 0) {
            shakeDirection = -shakeDirection;
            shakeY = -shakeY;

            if (shakeY > 0) {
                shakeY--;
            }

            if (shakeY == 0) {
                shakeDirection = 0;
            }
        }

        // Clamping after the shake keeps the view inside the camera limits; viewBounds holds the
        // result in 1/256 pixels, with right and bottom 175 and 171 past the origin.
        cameraX += shakeX;
        cameraY += shakeY;
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = cameraX + 175 << 8;
        viewBounds[3] = cameraY + 171 << 8;
    }

    /**
     * Sets the target top-left. Another entity is centred at its position lifted by depth and 10
     * pixels, kind 13 with a random 0 to 4 pixel jitter and a different vertical offset; the hero
     * is tracked at projectX/projectY for 5120 (20 pixels), or at a linked kind-13 entity with
     * props[7] 5, which also sets controlMode 2.
     */
    public static void resetCameraTarget() {
        if (cameraTarget != engine && levelStage != 7) {
            if (cameraTarget.kind == 13) {
                cameraTargetX = (cameraTarget.x >> 8) + randomInRange(0, 4);
                cameraTargetY = (cameraTarget.y - cameraTarget.depth >> 8) - 20 + randomInRange(0, 4) + 86;
                cameraMaxSpeedX = 22;
                cameraMaxSpeedY = 22;
            } else {
                cameraTargetX = cameraTarget.x >> 8;
                cameraTargetY = (cameraTarget.y - cameraTarget.depth >> 8) - 10;
                cameraMaxSpeedX = 22;
                cameraMaxSpeedY = 22;
            }
        } else {
            cameraMaxSpeedX = 9;
            cameraMaxSpeedY = 9;

            if (engine.linked != null && engine.linked.kind == 13 && engine.linked.props[7] == 5) {
                cameraTargetX = engine.linked.x >> 8;
                cameraTargetY = (engine.linked.y >> 8) + 32;
                controlMode = 2;
            } else {
                cameraTargetX = engine.projectX(5120) >> 8;
                cameraTargetY = (engine.projectY(5120) >> 8) - 10 - (engine.depth >> 8);
            }

            if (7 == levelStage) {
                cameraMaxSpeedX = 16;
                cameraMaxSpeedY = 16;
            }
        }

        // Subtracting half the view (88, 86) turns the centre point into the top-left.
        cameraTargetX = cameraTargetX - 88;
        cameraTargetY = cameraTargetY - 86;
    }

    // Pushes the camera out of solid tiles when two corners on one side are blocked.
    public static void resolveCollisions() {
        // Each corner tests for value 30 at the view edges; a side counts as blocked when both of
        // its corners are.
        int topLeftBlocked = tileAt(viewBounds[0], viewBounds[1]) == 30 ? 1 : 0;
        int topRightBlocked = tileAt(viewBounds[2], viewBounds[1]) == 30 ? 1 : 0;
        int bottomLeftBlocked = tileAt(viewBounds[0], viewBounds[3]) == 30 ? 1 : 0;
        int bottomRightBlocked = tileAt(viewBounds[2], viewBounds[3]) == 30 ? 1 : 0;

        int leftBlocked = topLeftBlocked != 0 && bottomLeftBlocked != 0 ? 1 : 0;
        if (leftBlocked != 0 || topRightBlocked != 0 && bottomRightBlocked != 0) {
            // Steps of 4096 (16 pixels) are taken until both corners are free, then the shift is
            // trimmed to a tile boundary: left edge 0x1080 stepping right once gives 4096 - 0x80 =
            // 3968, moving the edge to 0x2000, pixel 32.
            int stepX = leftBlocked != 0 ? 4096 : -4096;
            int edgeX;

            if (stepX > 0) {
                edgeX = viewBounds[0];
            } else {
                edgeX = viewBounds[2];
            }

            int pushX;
            for (pushX = stepX; tileAt(edgeX + pushX, viewBounds[1]) == 30 && tileAt(edgeX + pushX, viewBounds[3]) == 30; pushX += stepX) {
                ;
            }

            // Going left, Java's remainder keeps the sign of the edge: right edge 0x2F00 gives
            // 3840, so the shift is -4096 - (-4096 + 3840 + 256) = -4096 and the edge ends on
            // pixel 31, the last of its tile.
            int shiftX = pushX - (stepX > 0 ? edgeX % stepX : stepX + edgeX % stepX + 256);

            cameraX += shiftX >> 8;
            viewBounds[0] += shiftX;
            viewBounds[2] += shiftX;
        }

        int topBlocked = topLeftBlocked != 0 && topRightBlocked != 0 ? 1 : 0;
        if (topBlocked != 0 || bottomLeftBlocked != 0 && bottomRightBlocked != 0) {
            // The vertical push works the same way with the top and bottom corners.
            int stepY = topBlocked != 0 ? 4096 : -4096;
            int edgeY;

            if (stepY > 0) {
                edgeY = viewBounds[1];
            } else {
                edgeY = viewBounds[3];
            }

            int pushY;
            for (pushY = stepY; tileAt(viewBounds[0], edgeY + pushY) == 30 && tileAt(viewBounds[2], edgeY + pushY) == 30; pushY += stepY) {
                ;
            }

            int shiftY = pushY - (stepY > 0 ? edgeY % stepY : stepY + edgeY % stepY + 256);

            cameraY += shiftY >> 8;
            viewBounds[1] += shiftY;
            viewBounds[3] += shiftY;
        }
    }

    /**
     * True when the rectangle overlaps the current view.
     */
    public static boolean isVisible(int[] hitboxes) {
        return Entity.overlaps(hitboxes, viewBounds);
    }

    /**
     * A new entity becomes the target and the old one is kept for the return; null goes back to
     * the previous target, or to the hero when there is none. Passing the current target changes
     * nothing, not even the timer.
     */
    public static void setTarget(Entity entity, boolean snapCamera, int holdFrames) {
        if (entity == null) {
            cameraTarget = lastCameraTarget;
            cameraReset = snapCamera;

            if (cameraTarget == null) {
                cameraTarget = engine;
            }

            cameraReturnTimer = holdFrames;
        } else if (entity != cameraTarget) {
            lastCameraTarget = cameraTarget;
            cameraTarget = entity;
            cameraReset = snapCamera;
            cameraReturnTimer = holdFrames;
        }
    }

    /**
     * When min is above max the result is max, so a map smaller than the view pins the camera at
     * cameraMaxX.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Switches stage and resets its frame count; stage 11 suppresses every key for 3 frames, stage
     * 18 starts stageFrames at 88, and stage 6 lays out the dialog GUI.
     */
    public static void enterStage(byte stage, int argument) {
        levelStage = stage;
        levelStageValue = argument;
        stageFrames = 0;

        switch(stage) {
        case 11:
            suppressKeys(-1, 3);
            return;

        case 18:
            stageFrames = 88;
            return;

        case 10:
            return;
        }

        switch (levelStage) {
        // Stage 6 fills dialog fields: item 4 gets 19 and a value that is 36 when item 2 shows
        // text 1084 and -1 otherwise, and fields of items 2 and 3 get 32, 32 and 128 or 16, 16 and
        // 144 depending on that value.
        case 6:

            int itemVal = -1;

            setGuiValue(dialogGuiId, 3, 8, 0);

            switch (getGuiValue(dialogGuiId, 2, 1)) {
            case 1084:
                itemVal = 36;
                break;
            }

            setGuiValue(dialogGuiId, 4, 1, 19);
            setGuiValue(dialogGuiId, 4, 2, itemVal);

            if (itemVal >= 0) {
                setGuiValue(dialogGuiId, 2, 2, 32);
                setGuiValue(dialogGuiId, 3, 2, 32);
                setGuiValue(dialogGuiId, 3, 7, 128);
            } else {
                setGuiValue(dialogGuiId, 2, 2, 16);
                setGuiValue(dialogGuiId, 3, 2, 16);
                setGuiValue(dialogGuiId, 3, 7, 144);
            }
        break;
        }
    }

    /**
     * One gameplay update. A non-zero stage may run its own step and return early, and stages that
     * request a repaint update only flagged entities. Otherwise active entities update, zones
     * change, entities think, move and collide, scripts advance, the camera follows, and a pending
     * checkpoint may be written.
     */
    private static void updateMode() {
        boolean repaintRequired = false;
        if ( levelStage != 0 ) {
            switch ( levelStage ) {
            // Stage 4 moves to stage 5 and ticks the entity named by levelStageValue; stage 5
            // returns to normal on the next frame.
            case 4: {
                enterStage( (byte)5, levelStageValue );

                if ( levelStageValue > 0 ) {
                    findObjectById( levelStageValue ).tick();
                    repaintRequired = true;
                }

                break;
            }
            case 5: {
                enterStage( (byte)0, 0 );
                break;
            }
            // Dialog: shown at least 5 frames, then closed when updateTextBox reports the last
            // page; the dialog actor then receives event 1 and may open another stage.
            case 6: {
                ++stageFrames;

                if ( !fastForwarding && ( stageFrames <= 4 ||
                    updateTextBox( identity( 6 ), 3,
                            getGuiValue( 6, 3, 1 ) ) == 0 ) ) {
                    return;
                }
                enterStage( (byte)0, 0 );
                dialogGuiId = -1;

                if ( mainActor != null ) {
                    mainActor.handleEvent( engine, 1, 0, 0, 0 );

                    if ( levelStage != 0 ) {
                        return;
                    }
                }

                break;
            }
            // Debug free movement: held direction keys move the hero 12 pixels (3072 / 256) per
            // frame. The star key (262144) leaves; otherwise KEY_NUM0 steps one frame, KEY_NUM1
            // ten, and the pound key in cheat mode sets hp 0 and state 6 on visible Assets.
            case 7: {
                if ( isKeyHeld( 4112 ) ) {
                    engine.x -= 3072;
                }

                if ( isKeyHeld( 8256 ) ) {
                    engine.x += 3072;
                }

                if ( isKeyHeld( 1028 ) ) {
                    engine.y -= 3072;
                }

                if ( isKeyHeld( 2304 ) ) {
                    engine.y += 3072;
                }

                engine.updateBounds();

                updateCamera();

                int frameSteps = 0;

                if ( !fastForwarding && !wasKeyPressed( 262144 ) ) {
                    if ( wasKeyPressed( 1 ) ) {
                        frameSteps = 1;
                    } else {
                        if ( wasKeyPressed( 2 ) ) {
                            frameSteps = 10;
                        } else {
                            if ( wasKeyPressed( 524288 ) && cheatEnabled ) {
                                for ( int i = 0; i < entityCount; i++ ) {
                                    Entity e;
                                    if ( ( e = entities[ i ] ) instanceof Assets && !( e instanceof GameEngine ) ) {
                                        if ( ( (Assets)e ).hp > 0 ) {
                                            if ( isVisible( e.spriteId() ) ) {
                                                ( (Assets)e ).hp = 0;
                                                ( (Assets)e ).setState( 6 );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    enterStage( (byte)0, 0 );
                }

                // Each step sends event 17 with the current animation value and refills hp and
                // energy to their caps.
                for ( int i = 0; i < frameSteps; i++ ) {
                    engine.handleEvent( null, 17, 0, 0, Actor.animTable[ engine.stateIndex ][ 10 ] );
                    engine.hp = heroStats[ 3 ] = heroStats[ 8 ];
                    engine.energy = heroStats[ 4 ] = heroStats[ 9 ];
                }

                if ( wasKeyPressed( 128 ) ) {
                    needsRepaint = !needsRepaint;
                }
                repaintRequired = true;
                break;
            }
            // Waits for the camera to stop, without updating anything else.
            case 9: {
                updateCamera();

                if ( cameraSpeedX == 0 && cameraSpeedY == 0 ) {
                    enterStage( (byte)0, 0 );
                }

                return;
            }
            // Iris animation: stage 18 shrinks the radius from 88 by 4 per frame to -32 (30
            // frames), stage 19 grows it back to 88.
            case 18: {
                if ( stageFrames > -32 ) {
                    stageFrames -= 4;
                } else {
                    enterStage( (byte)0, 0 );
                }

                break;
            }
            case 19: {
                if ( stageFrames < 88 ) {
                    stageFrames += 4;
                } else {
                    enterStage( (byte)0, 0 );
                }

                break;
            }
            // Timed effect chosen by levelStageValue, with time in milliseconds as frames times
            // 83: 20 frames give 1660 ms. Until 3500 ms (2300 for value 5) effects spawn between
            // 300 and 2300 ms; afterwards visible active Assets other than kind 1 get event 0 with
            // 256 times 1, 4, 5 or 10 plus 0x20000, and the stage ends.
            case 23: {
                if ( levelStageValue == 8 && ( animCounter % 5 ) == 0 ) {
                    shake( 4 );
                }

                engine.animTick = animCounter;

                int animDelta = ( animCounter - engine.startFrame ) * 83;

                if ( levelStageValue == 7 ) {
                    if ( ( animCounter % 2 ) == 0 ) {
                        int effectY = ( engine.y - engine.depth >> 8 ) - 45;
                        queueEvent( 1, engine.id, 16, 4, 0, engine.x >> 8, effectY );
                    }

                    // For value 7, mask 16416 (key code -5 and KEY_NUM5) between 300 and 2500 ms
                    // moves startFrame forward, delaying the timeline by one frame per press.
                    if ( animDelta > 300 && animDelta < 2500 ) {
                        if ( wasKeyPressed( 16416 ) ) {
                            engine.startFrame++;
                        }
                    }
                }

                if ( animDelta < 3500 && ( levelStageValue != 5 || animDelta < 2300 ) ) {
                    if ( animDelta > 300 && animDelta < 2300 ) {
                        if ( ( ( levelStageValue == 6 ) ||
                            ( levelStageValue == 7 ) ||
                            ( levelStageValue == 8 ) ) && ( animCounter % 1 ) == 0 ) {

                            for ( int i = 0; i < ( levelStageValue != 6 ? 1 : 2 ); i++ ) {
                                int startX = cameraX + randomInRange( 0, 176 ) << 8;
                                int startY = cameraY + randomInRange( 0, 208 ) << 8;

                                if ( levelStageValue == 8 ) {
                                    Actor.spawn( engine, startX, startY, 655360 );
                                } else {
                                    Actor fx;
                                    ( fx = spawnActor( 35, 5, startX, cameraY << 8 ) ).startY = startY;
                                    fx.target = engine;
                                    fx.timer = 90;

                                    if ( levelStageValue == 6 ) {
                                        fx.extra = Actor.spriteFor( 59 );
                                    } else {
                                        fx.extra = Actor.spriteFor( 60 );
                                    }

                                    fx.flags &= ~0x10;
                                    fx.setState( 106 );
                                }
                            }
                        }
                    }
                    break;
                }

                if ( levelStageValue != 5 ) {
                    int shockTail = 1;

                    if ( levelStageValue == 6 ) {
                        shockTail = 4;
                    } else if ( levelStageValue == 7 ) {
                        shockTail = 5;
                    } else if ( levelStageValue == 8 ) {
                        shockTail = 10;
                    }

                    for ( int i = 0; i < activeObjects.size(); i++ ) {
                        Entity e;
                        if ( ( e = (Entity)activeObjects.elementAt( i ) ) instanceof Assets &&
                                e.kind != 1 && isVisible( e.updateBounds() ) ) {
                            ( (Assets)e ).animTick = -1L;
                            e.handleEvent( engine, 0, 0, 0, 256 * shockTail | 0x20000 );
                        }
                    }
                }
                engine.animTick = animCounter - 5;
                enterStage( (byte)0, 0 );

                break;
            }
            default: {
                break;
            }
            }
            // Repaint stages update only entities with flag 0x40000000 or 0x10000, then advance
            // animCounter.
            if ( repaintRequired ) {
                for ( int i = 0; i < entityCount; i++ ) {
                    Entity e;
                    if ( ( ( e = entities[ i ] ).flags & 0x40010000 ) != 0 ) {
                        e.update();
                    }
                }
                animCounter++;

                return;
            }
        }
        animCounter++;

        // Cheat mode: the star key enters the debug movement stage.
        if ( cheatEnabled && wasKeyPressed( 262144 ) ) {
            if ( engine.mode == 255 ) {
                engine.setState( 1 );
            } else {
                engine.mode = 1;
            }
            enterStage( (byte)7, 0 );
        }

        // Updates run for the entities present when the loop starts; any appended during it wait
        // for the next frame.
        int sizeBefore = activeObjects.size();

        for ( int i = 0; i < sizeBefore; i++ ) {
            Entity e;
            ( e = ( (Entity)( activeObjects.elementAt( i ) ) ) ).update();
        }

        updateZones();

        sizeBefore = activeObjects.size();

        // drop entities that left the active state, tick the rest
        for ( int i = 0; i < sizeBefore; i++ ) {
            Entity e;
            // An entity stays only while flag 0x10000 is set and 0x20000 and 0x8000000 are clear;
            // the index steps back after a removal so the next element is not skipped.
            if ( ( ( e = (Entity)activeObjects.elementAt( i ) ).flags & 0x8030000 ) != 65536 ) {
                pendingObjects.removeElement( e );
                activeObjects.removeElementAt( i-- );
                sizeBefore--;
            } else {
                // Script-driven entities (0x40000000) are skipped, and during stage 23 Assets and
                // kinds 66 and 13 are frozen.
                if ( ( e.flags & 0x40000000 ) == 0 && ( e.flags & 0x10000 ) != 0 ) {
                    boolean actsThisFrame;
                    if ( actsThisFrame = ( e instanceof Actor &&
                        ( levelStage != 23 || !( ( e instanceof Assets ) || e.kind == 66 || e.kind == 13 ) ) ) ) {
                        Actor actor;
                        ( actor = (Actor)e ).think();
                        actor.integrate();
                        actor.collide();
                    }
                    if ( levelStage != 23 ||
                            !( ( e instanceof Assets ) || e.kind == 66 || e.kind == 13 ) ) {
                        e.tick();
                    }
                }
            }
        }
        int activeScripts = updateScripts();

        updateCamera();

        // The autosave waits until the hero is alive, no non-looping script runs and no dialog
        // actor is set, and happens only in a level matching the saved level id.
        if ( engine.hp > 0 && checkpointPending && !( activeScripts != 0 ) && mainActor == null ) {
            if ( progressData[ 1 ] == levelId ) {
                saveCheckpoint();
            }
        }
    }

    // activates zones that come into view and deactivates those that leave it
    public static void updateZones() {
        // The marker in slot 4 makes each change happen once: entering activates entities with
        // flags 0x8030080 clear whose position lies in the zone, leaving deactivates active ones
        // with 0x8000080 clear.
        for ( int i = 0; i < triggerCount; i++ ) {
            int[] zone;

            if ( isVisible( zone = triggers[ i ] ) ) {
                if ( triggers[ i ][ 4 ] == 0 ) {
                    triggers[ i ][ 4 ] = 65536;
                    for ( int j = 0; j < entityCount; j++ ) {
                        Entity e;
                        if ( ( ( e = entities[ j ] ).flags & 0x8030080 ) == 0
                        && Entity.inside( e.x, e.y, zone ) ) {
                            e.activate();
                        }
                    }
                }
            } else {
                if ( triggers[ i ][ 4 ] != 0 ) {
                    triggers[ i ][ 4 ] = 0;
                    for ( int j = 0, size = activeObjects.size(); j < size; j++ ) {
                        Entity e;
                        if ( ( ( e = (Entity)activeObjects.elementAt( j ) ).flags & 0x8000080 ) == 0
                            && Entity.inside( e.x, e.y, zone ) ) {
                            e.deactivate( false );
                        }
                    }
                }
            }
        }
    }

    /**
     * True when e1 should be drawn before e2: lower y first, then lower depth on equal y; kinds 13
     * and 12 against the hero or their own kind compare depth alone when faces(e2.flipped) holds.
     */
    private static boolean isLowerPriority( Entity e1, Entity e2 ) {

        if ( ( ( e1.kind == 13 && ( e2.kind == 1 || e2.kind == 13 ) ) ||
                ( e1.kind == 12 && ( e2.kind == 1 || e2.kind == 12 ) ) ) ) {
            if ( e1.faces( e2.flipped ) ) {
                if ( e1.depth < e2.depth ) {
                    return true;
                }
            } else {
                if ( e1.y < e2.y ) {
                    return true;
                } else if ( e1.y == e2.y && e1.depth < e2.depth ) {
                    return true;
                }
            }
        } else {
            if ( e1.y < e2.y ) {
                return true;
            } else if ( e1.y == e2.y && e1.depth < e2.depth ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the draw order in three groups: back (flag 0x1000) and middle (no group flag) ordered
     * by isLowerPriority, front (0x800) by y; entities with 0x4000 draw immediately. Entities with
     * any of 0x8000008 are skipped, and kind 15 is drawn even off screen.
     */
    private static void buildDrawList() {
        bonusTimer = 0;

        drawList.removeAllElements();
        int backGroupEnd = 0;
        int frontGroupStart = 0;

        for ( int i = 0; i < entityCount; i++ ) {
            Entity e;
            if ( ( e = entities[ i ] ).sprite != null && ( e.flags & 0x8000008 ) == 0 &&
                    ( e.kind == 15 ||
                            isVisible( e.spriteId() ) ) ) {
                int y = e.y;
                if ( ( e.flags & 0x4000 ) != 0 ) {
                    e.draw( currentPainter );
                } else if ( ( e.flags & 0x800 ) != 0 ) {
                    // backGroupEnd and frontGroupStart mark the group boundaries; an insert into
                    // an earlier group shifts the later boundaries.
                    int position = frontGroupStart;
                    for ( int size = drawList.size(); position < size &&
                            y >= ( (Entity)( drawList.elementAt( position ) ) ).y; position++ ) {
                    }
                    drawList.insertElementAt( e, position );
                } else if ( ( e.flags & 0x1000 ) != 0 ) {
                    int position;
                    for ( position = 0; position < backGroupEnd && !isLowerPriority( e, (Entity)drawList.elementAt( position ) ); position++) {
                    }

                    drawList.insertElementAt( e, position );
                    backGroupEnd++;
                    frontGroupStart++;

                } else {
                    int position = backGroupEnd;

                    for ( ; position < frontGroupStart &&
                            !isLowerPriority( e, (Entity)drawList.elementAt( position ) ); position++ ) {
                    }

                    drawList.insertElementAt( e, position );
                    frontGroupStart++;
                }
            }
        }
        for ( int i = 0, size = drawList.size(); i < size; i++ ) {
            ( (Entity)drawList.elementAt( i ) ).draw( currentPainter );
        }
    }

    /**
     * Draws the gameplay screen: map and entities in the 176 by 172 viewport below the top strip,
     * then events, HUD, letterbox, script text, dialog and iris mask.
     */
    private static void paintFrame() {
        if ( levelStage != 20 ) {
            // A black viewport countdown replaces the map; when it ends, stage 5 starts with
            // stageFrames 255.
            if ( viewBlackoutFrames > 0 ) {
                currentPainter.setColor( 0 );
                currentPainter.fillRect( 0, 36, 176, 172 );
                if ( --viewBlackoutFrames == 0 ) {
                    enterStage( (byte)5, levelStageValue );
                    stageFrames = 255;
                }
            } else {
                drawLayer( cameraX - mapOriginX, cameraY - mapOriginY, 0 );
            }
            applyClip( currentPainter, 0, 36, 176, 172 );
            // Translating by -camera and +36 lets entities and events draw in world pixels; the
            // inverse translate afterwards restores screen coordinates.
            currentPainter.translate( -cameraX + 0, -cameraY + 36 );
            buildDrawList();
            processEvents( -1 );
            currentPainter.translate( cameraX - 0, cameraY - 36 );
        }
        applyClip( currentPainter, 0, 0, 176, 208 );
        // Regeneration adds hpRegen and energyRegen each frame until both reach their caps in
        // heroStats 8 and 9.
        if ( GameEngine.regenerating && levelStage == 0 && gameState == 2 ) {
            if ( engine.hp < heroStats[ 8 ] ) {
                engine.hp += GameEngine.hpRegen;
            }
            if ( engine.hp >= heroStats[ 8 ] ) {
                engine.hp = heroStats[ 8 ];
            }
            if ( engine.energy < heroStats[ 9 ] ) {
                engine.energy += GameEngine.energyRegen;
            } else {
                engine.energy = heroStats[ 9 ];
            }
            if ( engine.hp >= heroStats[ 8 ] && engine.energy >= heroStats[ 9 ] ) {
                GameEngine.regenerating = false;
            }
        }
        // Bars grow 4 pixels a frame during cinematics up to 36 and shrink by 4 otherwise; the
        // bottom bar starts at 208 - height + 17.
        if ( controlMode == 1 && letterboxHeight < 36 ) {
            letterboxHeight += 4;
        }
        paintHud( currentPainter );
        if ( letterboxHeight > 0 ) {
            // black bars at the top and bottom of the screen
            currentPainter.setColor( -16777216 );
            currentPainter.fillRect( 0, 0, 176, letterboxHeight );
            currentPainter.fillRect( 0, 208 - letterboxHeight + 17, 176, letterboxHeight );
            if ( controlMode != 1 ) {
                letterboxHeight -= 4;
                if ( letterboxHeight > 86 ) {
                    if ( titleStringId >= 0 ) {
                        drawLinesPage( currentPainter, getString( titleStringId ), 88, 68, 17, 1, 0, 144, 0, 255 );
                    }
                } else if ( letterboxHeight <= 0 ) {
                    titleStringId = -1;
                }
            } else if ( letterboxHeight >= 36 && skipEnabled ) {
                // Full bars with skipping allowed show the skip hint.
                drawText( currentPainter, getString( 1044 ), 88, 208 - ( 36 + fontHeights[ 0 ] ) / 2 + 10, 1, 0, 0 );
            }
            runGuiScript( currentPainter, identity( 45 ) );
        }
        // Script text is drawn for one frame and cleared, so the script track sets it again each
        // frame.
        if ( scriptTextId > 0 ) {
            applyClip( currentPainter, 0, 60, 176, 200 );
            drawLinesPage( currentPainter, getString( scriptTextId ), 88, scrollPosition / 1000, 17, 1, 0, 160, 0, 50 );
            applyClip( currentPainter, 0, 36, 176, 172 );
            scriptTextId = -1;
        }
        // The dialog pops in over 3 frames using scripts 18, 19 and 20, moving from above the
        // speaking actor toward (88, 0): at stageFrames 1, x is startX + (88 - startX) / 3.
        // otherActor records which actor already had the animation.
        if ( dialogGuiId != -1 ) {
            applyClip( currentPainter, 0, 0, 176, 208 );
            int guiScript = dialogGuiId;
            if ( stageFrames < 3 && otherActor != mainActor ) {
                if ( stageFrames == 0 ) {
                    guiScript = identity( 18 );
                } else if ( stageFrames == 1 ) {
                    guiScript = identity( 19 );
                } else if ( stageFrames == 2 ) {
                    guiScript = identity( 20 );
                    otherActor = mainActor;
                }
                if ( mainActor != null ) {
                    int startX = ( mainActor.x >> 8 ) - cameraX;
                    int startY;
                    if ( ( startY = ( mainActor.y >> 8 ) - cameraY - 20 ) < 36 ) {
                        startY = 36;
                    }
                    setGuiValue( guiScript, 0, 1, startX + ( 88 - startX ) * stageFrames / 3 );
                    setGuiValue( guiScript, 0, 2, startY + ( 0 - startY ) * stageFrames / 3 );
                }
            }
            runGuiScript( currentPainter, guiScript );
        } else {
            otherActor = mainActor;
        }
        // Iris stages mask everything outside a circle of radius stageFrames around the entity in
        // levelStageValue, or around the view centre.
        if ( levelStage == 18 || levelStage == 19 ) {
            int centerX;
            int centerY;
            if ( levelStageValue > 0 ) {
                Entity e;
                centerX = ( ( e = findObjectById( levelStageValue ) ).x >> 8 ) - cameraX;
                centerY = ( e.y >> 8 ) - cameraY;
            } else {
                centerX = 88;
                centerY = 86;
            }
            drawCircleMask( currentPainter, centerX, centerY, stageFrames );
        }
    }

    /**
     * Runs the HUD scripts: pushes energy then hp as percentages for GUI command 100, sets the bar
     * of script 23 to heroStats[10] * 137 / heroStats[11] clamped to 0..137 (30 of 60 gives 68),
     * and shows script 43 while hudPopupFrames lasts.
     */
    private static void paintHud( Painter painter ) {
        if ( gameState == 2 ) {
            runGuiScript( painter, identity( 45 ) );
        }
        heroStats[ 3 ] = (short)engine.hp;
        heroStats[ 4 ] = (short)engine.energy;
        // heroStats[9] and heroStats[8] must be non-zero here.
        guiValueStack[ guiValueCount++ ] = engine.energy * 100 / heroStats[ 9 ];
        guiValueStack[ guiValueCount++ ] = engine.hp * 100 / heroStats[ 8 ];
        int barWidth;
        if ( heroStats[ 11 ] == 0 ) {
            barWidth = 0;
        } else {
            barWidth = heroStats[ 10 ] * 137 / heroStats[ 11 ];
        }
        setGuiValue( identity( 23 ), 6, 3, barWidth > 0 ? barWidth > 137 ? 137 : barWidth : 0 );
        setGuiValue( identity( 23 ), 3, 2, 1 );
        runGuiScript( painter, identity( 23 ) );
        if ( hudPopupFrames > 0 ) {
            hudPopupFrames--;
            runGuiScript( painter, identity( 43 ) );
        }
    }

    /**
     * Soft-key labels at y 198: left-aligned at x 1 and right-aligned at x 175 (anchor 8).
     */
    private static void paintLabels( Painter painter, int leftTextId, int rightTextId ) {
        drawText( painter, getString( leftTextId ), 1, 198, 4, 0, 0 );
        drawText( painter, getString( rightTextId ), 175, 198, 8, 0, 0 );
    }

    /**
     * Parses entity records, each a count byte and that many little-endian shorts, into up to 300
     * entities and 15 zones, marks each entity's sprite in usedSprites, and sorts by id.
     */
    private static void loadEntities( DataInputStream stream, int length ) {
        try {
            usedSprites = 576460752304310560L;
            byte[] data = new byte[ length ];
            stream.read( data );
            entities = new Entity[ 300 ];
            entityCount = 0;
            triggers = new int[ 15 ][];
            triggerCount = 0;
            short pos = 0;
            while ( pos < length ) {
                // each record: a count, then that many little-endian shorts
                int count = data[ pos++ ] & 0xff;
                short[] values = new short[ count ];
                for ( int i = 0; i < count; i++ ) {
                    int low = data[ pos ] & 0xff;
                    int high = data[ pos + 1 ] & 0xff;
                    pos += 2;
                    values[ i ] = (short)( low | high << 8 );
                }
                Entity entity = createEntity( values );
                // With a checkpoint list, non-hero Assets are kept only when a positive match
                // comes before any negative one; skipped records are neither stored nor marked.
                if ( checkpoint != null && entity.kind != 1 && entity instanceof Assets ) {
                    boolean allowed = false;
                    for ( int i = 0; i < checkpoint.length; i++ ) {
                        if ( entity.id == checkpoint[ i ] ) {
                            allowed = true;
                            break;
                        }
                        if ( entity.id == -checkpoint[ i ] ) {
                            allowed = false;
                            break;
                        }
                    }
                    if ( !allowed ) {
                        continue;
                    }
                }
                // Kind 83 becomes a zone: props 3 and 4 are its width and height in pixels, so at
                // x 100 with width 64 it spans pixels 100 to 164.
                if ( entity.kind == 83 ) {
                    triggers[ triggerCount ] = new int[ 5 ];
                    triggers[ triggerCount ][ 0 ] = entity.x;
                    triggers[ triggerCount ][ 1 ] = entity.y;
                    triggers[ triggerCount ][ 2 ] = entity.x + ( entity.props[ 3 ] << 8 );
                    triggers[ triggerCount ][ 3 ] = entity.y + ( entity.props[ 4 ] << 8 );
                    triggerCount++;
                } else {
                    entities[ entityCount++ ] = entity;
                }
                if ( entity.sprite != null ) {
                    usedSprites |= 1L << entity.sprite.id;
                }
            }
            sortById( 0 );
            return;
        } catch ( Exception ex ) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * values[0] is the class and values[1] the id; the rest become props, where props 0 and 1 are
     * the position in pixels, the low 16 bits of props 2 are flags, and props 3 configures the
     * entity when it has a sprite.
     */
    private static Entity createEntity( short[] values ) {
        int pos = 0;
        short classId = values[ pos++ ];
        short id = values[ pos++ ];
        short[] props = new short[ values.length - 2 ];
        for ( int i = 0; i < props.length; i++ ) {
            props[ i ] = values[ pos++ ];
        }
        Entity entity;
        // The class picks the Java type: class 0 with props[4] 13 and class 24 with props[2] bit
        // 0x10 become Actor, the listed classes Actor or Assets, the rest plain Entity; class 1
        // also becomes the engine.
        switch ( classId ) {
        case 0:
            if ( props[ 4 ] == 13 ) {
                entity = new Actor();
                break;
            }
            entity = new Entity();
            break;
        case 1:
            entity = engine = new GameEngine();
            break;
        case 2:
        case 3:
        case 4:
        case 8:
        case 12:
        case 13:
        case 15:
        case 21:
        case 22:
        case 28:
        case 31:
        case 35:
        case 44:
        case 48:
        case 51:
        case 62:
        case 63:
        case 66:
        case 86:
        case 90:
            entity = new Actor();
            break;
        case 5:
        case 6:
        case 7:
        case 10:
        case 39:
        case 43:
        case 47:
        case 56:
        case 58:
            entity = new Assets();
            break;
        case 24:
            if ( ( props[ 2 ] & 0x10 ) != 0 ) {
                entity = new Actor();
                break;
            }
            entity = new Entity();
            break;
        default:
            entity = new Entity();
            break;
        }
        entity.kind = classId;
        entity.id = id;
        entity.props = props;
        entity.x = entity.props[ 0 ] << 8;
        entity.y = entity.props[ 1 ] << 8;
        entity.flags |= entity.props[ 2 ] & 0xffff;
        assignSprite( classId, entity );
        if ( entity.props.length > 3 && entity.sprite != null ) {
            entity.configure( entity.props[ 3 ] );
        }
        return entity;
    }

    /**
     * Prepares entities for a retry: spawned ones (bit 31 set, bit 30 clear) are removed except
     * kind 51 and kind 24 with sprite 13; non-hero Assets are shown again with flag 0x10; kind 31
     * gets its sprite, flags and state reset.
     */
    public static void resetEntities() {
        for ( int i = 0; i < entityCount; i++ ) {
            Entity entity = entities[ i ];

            boolean reinitialize = false;

            if ( ( entity.flags & 0xc0000000 ) == Integer.MIN_VALUE ) {
                if ( entity.kind != 51 && ( entity.kind != 24 || entity.sprite.id != 13 ) ) {
                    removeEntity( entity );
                    i--;
                    continue;
                }
            }

            if ( entity instanceof Assets && entity.kind != 1 ) {
                reinitialize = false;
                entity.flags |= 0x10;
                ( (Assets)entity ).setHidden( false );
            } else if ( entity.kind == 31 ) {
                reinitialize = true;
            }

            if ( reinitialize ) {
                assignSprite( entity.kind, entity );

                entity.flags &= ~0x20000;
                entity.flags &= ~8;

                ( (Actor)entity ).setState( 0 );
                entity.reset();
            }
        }
    }

    /**
     * Moves the last entity into the freed slot and re-sorts from the slot before it; the loop
     * checks slots down to 1.
     */
    public static void removeEntity( Entity entity ) {
        for ( int i = entityCount; --i > 0; ) {
            if ( entities[ i] == entity ) {
                //  move the last entity into the freed slot
                entityCount--;
                entities[ i] = entities[ entityCount];
                entities[ entityCount ] = null;
                sortById( i - 1);
                return;
            }
        }
    }

    /**
     * Creates an entity at the next free id: with ids 3, 7 and 20, entityIdBase is 20 - 3 + 1 = 18
     * and the new id 21, so the array stays sorted. Class 10 becomes Assets and skips reset; flags
     * 0x80000080 mark it as spawned.
     */
    public static Actor spawnActor( int classId, int spriteIndex, int x, int y ) {
        Actor actor;

        if ( classId == 10) {
            actor = new Assets();
            actor.flags |= 0x10;
        } else {
            actor = new Actor();
        }

        actor.id = entityIdBase + entityCount;
        entities[ entityCount++] = actor;

        actor.kind = classId;

        if ( spriteIndex != -1) {
            actor.sprite = sprites[ spriteIndex];
        }

        actor.flags |= 0x80000080;
        actor.x = x;
        actor.y = y;

        if ( classId != 10) {
            actor.reset();
        }

        actor.updateBounds();
        actor.activate();
        actor.setState( 0);

        return actor;
    }

    /**
     * Copies kind, flags and a fresh props array from the source into a new Assets (targetId -1)
     * or an existing one.
     */
    public static Assets cloneEntity( int sourceId, int targetId ) {
        Entity    source    = (Actor)findObjectById( sourceId );
        Assets    target;

        if ( targetId == -1) {
            target = new Assets();
            target.id = entityIdBase + entityCount;
            entities[ entityCount++] = target;

        } else {
            target = (Assets)findObjectById( targetId );
        }

        if ( source != null ) {
            target.kind = source.kind;
            target.kind2 = source.kind;
            target.flags = source.flags;
            target.props = new short[ source.props.length ];
            target.target = null;

            System.arraycopy(
                        source.props, 0,
                        target.props, 0, target.props.length );
        }

        return target;
    }

    /**
     * Picks a sprite from class-specific props, falling back to kindSprites for the kind; classes
     * 1 and 51 also set bits 28 and 13 in usedSprites.
     */
    public static void assignSprite( int classId, Entity entity ) {
        entity.sprite = null;

        if ( 1 == classId) {
            usedSprites |= 0x10000000L;
        }

        if ( 0 == classId) {
            entity.sprite = sprites[ entity.props[ 4 ] ];
        } else if ( 8 == classId) {
            short spriteIndex = entity.props[ 12 ];
            entity.sprite = sprites[ spriteIndex ];

        } else if ( 28 == classId) {
            if ( entity.props[ 4 ] == 1) {
                entity.sprite = sprites[ 8 ];
            } else {
                entity.sprite = sprites[ 12 ];
            }

        } else if ( 22 == classId) {
            entity.sprite = sprites[ entity.props[ 6 ] ];

        } else if ( 90 == classId) {
            short spriteIndex = entity.props[ 4 ];
            entity.sprite = sprites[ spriteIndex ];

        } else if ( 48 == classId) {
            entity.sprite = sprites[ entity.props[ 4 ] ];

        } else if ( 40 == classId) {
            if ( entity.props[ 8 ] == 1) {
                entity.sprite = sprites[ 8 ];
            }

        } else if ( 23 == classId) {
            if ( ( entity.props[ 9 ] != 1) && ( entity.props[ 9 ] != 2) ) {
                entity.sprite = sprites[ 16 ];
            }

        } else if ( 27 == classId) {
            if ( entity.props[ 5 ] == 11) {
            }

        } else if ( 51 == classId) {
            usedSprites |= 0x2000L;
        }

        byte defaultSpriteIndex = kindSprites[ entity.kind];

        if ( ( entity.sprite == null) && ( defaultSpriteIndex >= 0) ) {
            entity.sprite = sprites[ defaultSpriteIndex];
        }
    }

    // sorts the entities from the given index on by id
    private static void sortById( int start ) {
        // Exchange sort, quadratic in the count; afterwards entityIdBase is the last id minus the
        // count plus 1.
        for ( int i = start; i < entityCount - 1; i++ ) {
            for ( int j = i; j < entityCount; j++ ) {
                if ( entities[ i ].id > entities[ j ].id ) {
                    Entity swap = entities[ i ];
                    entities[ i ] = entities[ j ];
                    entities[ j ] = swap;
                }
            }
        }
        entityIdBase = entities[ entityCount - 1 ].id - entityCount + 1;
    }

    /**
     * Writes the seed at 56, the 21 stats at 58 to 99, and progress bytes 0 and 1 as shorts at 155
     * and 157 into recordData.
     */
    public static void writeSaveData() {
        int offset = 56;

        byte[] buffer = recordData;
        writeShort( buffer, 56, GameEngine.randomSeed );
        offset += 2;

        for ( int j = 0; j < heroStats.length; j++ ) {
            writeShort( buffer, offset, heroStats[ j ] );

            offset += 2;
        }
        writeShort( buffer, 155,
                progressData[ 0 ] );
        writeShort( buffer, 157,
                progressData[ 1 ] );
    }

    /**
     * Reads the stored stats, the level index and the level id from the
     * save buffer.
     */
    
    private static void readSaveData() {
        // Reverse of writeSaveData.
        int offset = 56;
        GameEngine.randomSeed = readShort(recordData, offset);
        offset += 2;
        for (int i = 0; i < heroStats.length; ++i) {
            heroStats[i] = readShort(recordData, offset);
            offset += 2;
        }
        levelIndex = readShort(recordData, 155);
        levelId = readShort(recordData, 157);
    }

    /**
     * Persists the current game state into the checkpoint buffer so it can be
     * restored later by {@link #loadCheckpoint()}.
     *
     * <p>The buffer layout is:
     * <pre>
     *   byte level index
     *   byte level id
     *   byte palette flag
     *   byte sound playing when saved (-1 if none)
     *   byte layerIndex
     *   byte[] scriptFlags
     *   short focus actor id
     *   short cameraMinX
     *   short cameraMaxX
     *   short cameraMinY
     *   short cameraMaxY
     *   entity data for each entity
     * </pre>
     */
    
    public static void saveCheckpoint() {
        int offset = 0;
        checkpointPending = false;
        progressData[offset++] = (byte) levelIndex;
        progressData[offset++] = (byte) levelId;
        // writeSaveData also refreshes recordData, although only saveToRecordStore writes it out.
        writeSaveData();
        progressData[offset++] = (byte) (altPalette ? 1 : 0);
        // A sound index is stored only when the music player is actually playing.
        if (currentSound >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            progressData[offset++] = (byte) currentSound;
        } else {
            progressData[offset++] = -1;
        }
        progressData[offset++] = (byte) layerIndex;
        for (int i = 0; i < scriptFlags.length; ++i) {
            progressData[offset++] = scriptFlags[i];
        }
        writeShort(progressData, offset, focusActor == null ? (short) 0 : (short) focusActor.id);
        writeShort(progressData, offset += 2, (short) cameraMinX);
        writeShort(progressData, offset += 2, (short) cameraMaxX);
        writeShort(progressData, offset += 2, (short) cameraMinY);
        writeShort(progressData, offset += 2, (short) cameraMaxY);
        offset += 2;
        // Each entity appends its own record and returns the next offset, so records follow in
        // entity order.
        for (int i = 0; i < entityCount; ++i) {
            offset = entities[i].save(progressData, offset);
        }
        System.out.println(new StringBuffer().append("SaveCheckpoint, size:").append(offset).toString());
    }

    /**
     * Restores a previously saved game state from the checkpoint buffer,
     * provided it was written for the current level.
     */
    
    private static void loadCheckpoint() {
        // Only a checkpoint for the current level applies; other ids leave everything unchanged.
        if (progressData[1] != levelId) {
            return;
        }
        stopCurrent();
        readSaveData();
        int offset = 2;
        // Every running script is finished, its looping bit cleared first.
        for (int i = 0; i < scriptStates.length; ++i) {
            scriptFlags[i] = (byte) (scriptFlags[i] & 0xFFFFFFFD);
            finishScript(i);
        }
        resetGameState();
        for (int i = 0; i < triggerCount; ++i) {
            triggers[i][4] = 0;
        }
        cameraTarget = engine;
        // The palette is toggled back when it differs from the saved flag.
        if (progressData[offset++] != (altPalette ? 1 : 0)) {
            refreshEntities();
        }
        byte soundId = progressData[offset++];
        if (soundId >= 0) {
            playSound(soundId);
        }
        layerIndex = progressData[offset++];
        activeObjects.removeAllElements();
        pendingObjects.removeAllElements();
        for (int i = 0; i < scriptFlags.length; ++i) {
            scriptFlags[i] = progressData[offset++];
            scriptFlags[i] = (byte) (scriptFlags[i] & 0xFFFFFFFD);
        }
        // Spawned entities (bit 31) are removed before entity records are read back in order.
        for (int i = 0; i < entityCount; ++i) {
            if (((entities[i].flags & 0x80000000) != 0)) {
                removeEntity(entities[i]);
                --i;
            }
        }
        focusActor = (Actor) findObjectById(readShort(progressData, offset));
        offset += 2;
        cameraMinX = readShort(progressData, offset);
        offset += 2;
        cameraMaxX = readShort(progressData, offset);
        offset += 2;
        cameraMinY = readShort(progressData, offset);
        offset += 2;
        cameraMaxY = readShort(progressData, offset);
        offset += 2;
        for (int i = 0; i < entityCount; ++i) {
            offset = entities[i].load(progressData, offset);
        }
        // The hero gets full hp and energy, and the camera is snapped and pushed out of walls
        // before one update runs.
        engine.resetHero();
        engine.hp = heroStats[8];
        engine.energy = heroStats[9];
        engine.handleEvent(null, 21, 0, 0, 0);
        engine.setState(0);
        cameraReset = true;
        controlMode = 0;
        checkpointPending = false;
        updateCamera();
        resolveCollisions();
        updateMode();
        redrawMap = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(offset).toString());
    }

    /**
     * Reads the record when exactly one exists, copying level index and id into progressData so
     * the menus offer to resume.
     */
    private static void loadFromRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MM2", true);
            if (recordStore.getNumRecords() == 1) {
                recordStore.getRecord(1, recordData, 0);
                readSaveData();
                progressData[0] = (byte) readShort(recordData, 155);
                progressData[1] = (byte) readShort(recordData, 157);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes recordData as record 1, adding it when the store is empty; the store is closed even
     * when writing fails.
     */
    public static void saveToRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MM2", true);
            try {
                int recordCount = recordStore.getNumRecords();
                writeSaveData();
                if (recordCount < 1) {
                    try {
                        recordStore.deleteRecord(1);
                    } catch (Exception e) {
                    }
                    recordStore.addRecord(recordData, 0, recordData.length);
                } else {
                    recordStore.setRecord(1, recordData, 0, recordData.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Little-endian short at offset: bytes 0xFF, 0xFF give -1.
     */
    public static short readShort(byte[] buffer, int offset) {
        int value = buffer[offset++] & 255;
        value += (buffer[offset] & 255) << 8;
        return (short) value;
    }

    /**
     * Little-endian: -1 writes 0xFF, 0xFF.
     */
    public static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset] = (byte) ((value & 65280) >> 8);
    }

    /**
     * Little-endian int, lowest byte first.
     */
    public static int readInt(byte[] buffer, int offset) {
        int value = buffer[offset++] & 255;
        value += (buffer[offset++] & 255) << 8;
        value += (buffer[offset++] & 255) << 16;
        value += (buffer[offset] & 255) << 24;
        return value;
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
        // The script count is a signed byte. Each script has an id short, a block count, two
        // skipped bytes and its blocks; a block has a type, a skipped byte, for types 2 and 3 an
        // id short (type 3 a sprite id, marked in usedSprites), a key frame count, and key frames
        // of time, command count and commands.
        short scriptCount = buffer[offset++];
        scripts = new byte[scriptCount][][];
        objectTypes = new short[scriptCount];
        scriptDurations = new short[scriptCount];
        for (int i = 0; i < scriptCount; ++i) {
            short duration = 0;
            short objectType = readShort(buffer, offset);
            objectTypes[i] = objectType;
            offset += 2;
            byte blockCount = buffer[offset++];
            offset += 2;
            scripts[i] = new byte[blockCount][];
            for (int b = 0; b < blockCount; ++b) {
                int keyFrameCount;
                short spriteId;
                int start = offset;
                byte type = buffer[offset++];
                ++offset;
                switch (type) {
                    case 2: {
                        offset += 2;
                        break;
                    }
                    case 3: {
                        spriteId = readShort(buffer, offset);
                        offset += 2;
                        usedSprites |= 1L << spriteId;
                        break;
                    }
                }
                keyFrameCount = readShort(buffer, offset);
                offset += 2;
                for (int j = 0; j < keyFrameCount; ++j) {
                    short time = readShort(buffer, offset);
                    offset += 2;
                    if (time > duration) {
                        duration = time;
                    }
                    byte cmdCount = buffer[offset++];
                    for (int k = 0; k < cmdCount; ++k) {
                        // Argument sizes per command must match updateScripts; case 39 falls
                        // through and adds 2 + 4 = 6 bytes.
                        switch (buffer[offset++] & 255) {
                            case 22:
                            case 42:
                                ++offset;
                                break;

                            case 32:
                                offset += 2;
                                break;

                            case 11:
                            case 12:
                            case 21:
                            case 41:
                            case 31:
                                offset += 2;
                                offset = offset + 2;
                                break;

                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                offset += 4;
                                break;

                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 110:
                            case 111:
                            case 112:
                            case 113:
                            case 114:
                            case 121:
                                offset += 2;
                                break;

                            case 116:
                                System.out.println(new StringBuffer().append("!!CCMD_NEW_START_MINIGAME, id =").append(objectTypes[i]).append(", key_frame_time=").append(time).toString());
                                offset = offset + 2;
                                offset += 2;
                                break;

                            case 106:
                                System.out.println(new StringBuffer().append("!!!CCMD_NEW_CHANGE_SKIN, id=").append(objectTypes[i]).append(", key_frame_time=").append(time).toString());
                                offset += 2;
                                break;

                            case 39:
                                offset += 2;
                            case 124:
                            case 125:
                            case 38:
                                offset += 2;
                                offset += 2;
                                break;

                            case 107:
                            case 108:
                            case 109:
                            case 115:
                            case 117:
                            case 118:
                            case 120:
                            case 122:
                            case 123:
                            case 126:
                            case 127:
                            case 128:
                                break;
                            case 119:
                                break;
                            default:
                                System.out.println("not code this type in cenimatic now.");
                        }
                    }
                }
                // The copy leaves the two spare bytes at the end zero.
                int blockLength = offset - start;
                scripts[i][b] = new byte[blockLength + 2];
                System.arraycopy(buffer, start, scripts[i][b], 0, blockLength);
            }
            scriptDurations[i] = duration;
        }
        // Every script starts idle (-1) with no flags.
        scriptStates = new short[scriptCount];
        int count = scriptStates.length;
        for (int i = 0; i < count; ++i) {
            scriptStates[i] = -1;
        }
        scriptFlags = new byte[scriptCount];
    }

    /**
     * Linear search; -1 when no script has that id.
     */
    public static int findScriptIndex(int objectType) {
        int scriptCount = objectTypes.length;
        for (int i = 0; i < scriptCount; ++i) {
            if (objectTypes[i] != objectType) continue;
            return i;
        }
        return -1;
    }

    /**
     * Starts a script at time 0 unless the hero is dead: camera blocks (type 1) switch to the
     * cinematic camera, type 2 marks an existing object as scripted, and type 3 spawns an actor
     * from the block's sprite id unless the script loops. Each block's spare bytes get the offset
     * of its first key frame, 4 for type 1 and 6 otherwise.
     */
    public static void executeScript(int scriptIndex) {
        if (engine.hp <= 0) {
            return;
        }
        byte[][] blocks = scripts[scriptIndex];
        scriptStates[scriptIndex] = 0;
        scriptFlags[scriptIndex] = (byte) (scriptFlags[scriptIndex] | 1);
        skipEnabled = true;
        for (byte[] block : blocks) {
            Entity object;
            int offset = 4;
            switch (block[0]) {
                case 1: {
                    controlMode = 1;
                    break;
                }
                case 2: {
                    object = findObjectById(readShort(block, 2));
                    object.flags |= 1073741824;
                    if (object == engine) {
                        engine.handleEvent(null, 28, 0, 0, 0);
                    }
                    offset = 6;
                    break;
                }
                case 3: {
                    int spriteId = readShort(block, 2);
                    // The new actor's id overwrites the sprite id in the block, and finishScript
                    // writes the sprite id back.
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        if (sprites[spriteId] == null) {
                            System.out.println(new StringBuffer().append("Error, can not find sprite id: ").append(spriteId).toString());
                            object = spawnActor(24, 0, 0, 0);
                        } else {
                            object = spawnActor(24, spriteId, 0, 0);
                            if (spriteId == 3) {
                                ((Actor) object).skin = Assets.heroSkins[0];
                            } else if (spriteId == 2) {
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

    /**
     * Stops a running script: state -2, finished bit set, running bit cleared. Camera blocks
     * return to follow mode unless more than one camera track ran this frame; object blocks are
     * released with event 25; spawned actors are removed and their sprite id restored in the block
     * unless the script loops.
     */
    public static void finishScript(int scriptIndex) {
        if (scriptStates[scriptIndex] < 0) {
            return;
        }
        byte[][] blocks = scripts[scriptIndex];
        scriptStates[scriptIndex] = -2;
        scriptFlags[scriptIndex] = (byte) (scriptFlags[scriptIndex] | 4);
        scriptFlags[scriptIndex] = (byte) (scriptFlags[scriptIndex] & 0xFFFFFFFE);
        int length = blocks.length;
        for (int i = 0; i < length; ++i) {
            byte[] block = blocks[i];
            switch (block[0]) {
                case 1: {
                    if (cameraTrackCount > 1) break;
                    controlMode = 2;
                    break;
                }
                case 2: {
                    Entity object = findObjectById(readShort(block, 2));
                    object.flags &= 0xBFFFFFFF;
                    object.handleEvent(object, 25, 0, 0, 0);
                    break;
                }
                case 3: {
                    short objectId = readShort(block, 2);
                    if ((scriptFlags[scriptIndex] & 2) == 0) {
                        Entity object = findObjectById(objectId);
                        writeShort(block, 2, (short) object.sprite.id);
                        object.setRemoved(true);
                    }
                }
            }
        }
    }

    /*
     * Advances every running script by one frame. Each track starts with its type
     * (1 = camera, 2/3 = object) and keeps the offset of its current key frame in
     * its last two bytes. Returns the number of running scripts that do not loop.
     */
    private static int updateScripts() {
        int activeCount = 0;
        cameraTrackCount = 0;
        int scriptCount = objectTypes.length;
        for (int idx = 0; idx < scriptCount; idx++) {
            if (scriptStates[idx] < 0)
                continue;
            if ((scriptFlags[idx] & 2) == 0)
                activeCount++;
            boolean finished = true;
            byte[][] tracks = scripts[idx];

            // time is the frame being played; the state moves on for the next call.
            short time = scriptStates[idx]++;
            for (byte[] track : tracks) {
                byte trackType = track[0];
                Entity entity = null;
                switch (trackType) {
                    case 2:
                    // Object tracks mark their entity as scripted and reset its state if inactive,
                    // then fall through to the shared key frame loop; a track whose entity is gone
                    // is skipped.
                    case 3: {
                        if ((entity = findObjectById(readShort(track, 2))) == null) {
                            break;
                        }
                        entity.flags |= 0x40000000;
                        if ((entity.flags & 0x10000) == 0) {
                            entity.resetState();
                        }
                    }
                    default: {
                        int pos = readShort(track, track.length - 2);
                        int end = track.length - 2;
                        int targetX = 0;
                        int targetY = 0;
                        short targetTime = -1;
                        // Key frames are scanned from the stored offset; that offset advances when
                        // the next key frame is one frame away, so later calls start there.
                        while (pos < end) {
                            short keyTime = readShort(track, pos);
                            if (time < keyTime) {
                                finished = false;
                                if (time + 1 == keyTime)
                                    writeShort(track, track.length - 2, (short) pos);
                            }
                            pos += 2;
                            byte cmdCount = track[pos++];
                            boolean moved = false;
                            for (int c = 0; c < cmdCount; c++) {
                                int cmd;
                                switch (cmd = track[pos++] & 0xFF) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short posX = readShort(track, pos);
                                        pos += 2;
                                        short posY = readShort(track, pos);
                                        pos += 2;
                                        // Position commands aim at the first key frame at or after
                                        // the current time; command 12 gives a centre, turned into
                                        // a top-left by subtracting 88 and 86.
                                        if (keyTime >= time) {
                                            targetX = posX;
                                            targetY = posY;
                                            if (cmd == 12) {
                                                targetX -= 88;
                                                targetY -= 86;
                                            }
                                            targetTime = keyTime;
                                            moved = true;
                                        }
                                        break;
                                    }
                                    case 22:
                                    case 42: {
                                        int action = track[pos++] & 0xFF;
                                        if (keyTime == time) {
                                            if (action != entity.action) {
                                                entity.setAction(action);
                                            }
                                            if (entity.sprite == sprites[11] && (action == 3 || action == 4)) {
                                                shake(4);
                                                playSound(0);
                                            }
                                        }
                                        break;
                                    }
                                    case 23:
                                    case 43: {
                                        int value = readInt(track, pos);
                                        pos += 4;
                                        if (keyTime == time) {
                                            // flag 0x800000 in script data stands for flag 8
                                            if ((value & 0x800000) != 0) {
                                                value = (value & ~0x800000) | 8;
                                            }
                                            entity.flags |= value;
                                        }
                                        break;
                                    }
                                    case 24:
                                    case 44: {
                                        int value = readInt(track, pos);
                                        pos += 4;
                                        if (keyTime == time) {
                                            if ((value & 0x800000) != 0) {
                                                value = (value & ~0x800000) | 8;
                                            }
                                            entity.flags &= ~value;
                                        }
                                        break;
                                    }
                                    case 32:
                                        pos += 2;
                                        break;
                                    case 38: {
                                        int command = readShort(track, pos);
                                        pos += 2;
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time) {
                                            if (command < 0) {
                                                command = -command;
                                            }
                                            // Command 1 opens a dialog, 2 enters stage 4, 3
                                            // reloads the map layer, 7 and 8 activate or
                                            // deactivate an object or script, 14 and 15 start the
                                            // iris, 17 finishes a script, 18 shows the final
                                            // scrolling text with gameFinished set, 21 and 23 set
                                            // the bonus timer and blackout.
                                            switch (command) {
                                                case 1:
                                                    dialogGuiId = identity(6);
                                                    setGuiValue(dialogGuiId, 3, 1, arg);
                                                    if (entity != null && entity.kind == 8) {
                                                        setGuiValue(dialogGuiId, 2, 1, entity.props[11]);
                                                    }
                                                    enterStage((byte) 6, arg);
                                                    engine.handleEvent(null, 26, 0, 0, 0);
                                                    break;
                                                case 2:
                                                    enterStage((byte) 4, -1);
                                                    break;
                                                case 3:
                                                    initMap();
                                                    break;
                                                case 7:
                                                    activateObject(arg);
                                                    break;
                                                case 8: {
                                                    Entity other;
                                                    if ((other = deactivateObject(arg, false)) != null)
                                                        other.flags |= 0x80;
                                                    break;
                                                }
                                                case 14:
                                                    enterStage((byte) 18, arg);
                                                    break;
                                                case 15:
                                                    enterStage((byte) 19, arg);
                                                    break;
                                                case 17: {
                                                    int scriptIndex;
                                                    if ((scriptIndex = findScriptIndex(arg)) >= 0)
                                                        finishScript(scriptIndex);
                                                    break;
                                                }
                                                case 18:
                                                    stopCurrent();
                                                    gameState = 22;
                                                    gameFinished = true;
                                                    layerPainters[0].setColor(0);
                                                    layerPainters[0].setClip(0, 0, layerWidth, layerHeight);
                                                    layerPainters[0].fillRect(0, 0, layerWidth, layerHeight);
                                                    resetScene();
                                                    scrollPosition = textAreaBottom * 1000;
                                                    choiceIndex = 0;
                                                    clearScene();
                                                    playSound(6);
                                                    // Returns at once, leaving the remaining scripts for
                                                    // the next frame.
                                                    return activeCount;
                                                case 21:
                                                    bonusTimer = arg;
                                                    break;
                                                case 23:
                                                    blackoutFrames = arg;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    case 39: {
                                        short command = readShort(track, pos);
                                        pos += 2;
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        short value = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time) {
                                            switch (command) {
                                                case 1:
                                                    dialogGuiId = identity(6);
                                                    setGuiValue(dialogGuiId, 2, 1, value);
                                                    setGuiValue(dialogGuiId, 3, 1, arg);
                                                    enterStage((byte) 6, arg);
                                                    engine.handleEvent(null, 26, 0, 0, 0);
                                                    break;
                                                case 3: {
                                                    Entity other;
                                                    if ((other = findObjectById(arg)) != null) {
                                                        other.flags |= value;
                                                        if (value == 16 && (other.flags & 0x10000) != 0
                                                                && !pendingObjects.contains(other))
                                                            pendingObjects.addElement(other);
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    Entity other;
                                                    if ((other = findObjectById(arg)) != null)
                                                        other.flags &= ~value;
                                                    break;
                                                }
                                                case 5: {
                                                    Entity other;
                                                    if ((other = findObjectById(arg)) instanceof GameEngine) {
                                                        ((GameEngine) other).setBehavior(0);
                                                        ((GameEngine) other).setBehavior(value);
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Command 7 keeps script text visible from its key frame
                                        // on: the position starts at 260000 (260 pixels) and drops
                                        // by value times frameDuration thousandths, so value 20 at
                                        // 83 ms moves it 1.66 pixels a frame.
                                        if (time >= keyTime && command == 7) {
                                            scriptTextId = arg;
                                            if (keyTime == time)
                                                scrollPosition = 260000;
                                            scrollPosition = (int) (scrollPosition - value * frameDuration);
                                        }
                                        break;
                                    }
                                    case 101: {
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time)
                                            activateObject(arg);
                                        break;
                                    }
                                    case 102: {
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        Entity other;
                                        if (keyTime == time && (other = deactivateObject(arg, false)) != null)
                                            other.flags |= 0x80;
                                        break;
                                    }
                                    case 103: {
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time)
                                            playSound(arg);
                                        break;
                                    }
                                    case 104:
                                        pos += 2;
                                        if (keyTime == time)
                                            stopCurrent();
                                        break;
                                    case 116:
                                        pos += 4;
                                        break;
                                    case 106:
                                        pos += 2;
                                        System.out.println("!!!CCMD_NEW_CHANGE_SKIN, id=" + objectTypes[idx]
                                                + ", key_frame_time=" + keyTime);
                                        break;
                                    case 107:
                                        if (keyTime == time)
                                            entity.flags |= 0x800;
                                        break;
                                    case 108:
                                        if (keyTime == time) {
                                            entity.deactivate(false);
                                            entity.flags |= 0x80;
                                        }
                                        break;
                                    case 109:
                                        if (keyTime == time)
                                            entity.activate();
                                        break;
                                    case 110: {
                                        short arg = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time)
                                            entity.handleEvent(null, 22, 0, 0, arg);
                                        break;
                                    }
                                    case 111: {
                                        short mask = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time) {
                                            entity.flags |= mask;
                                            if ((mask & 0x10) != 0 && !pendingObjects.contains(entity))
                                                pendingObjects.addElement(entity);
                                        }
                                        break;
                                    }
                                    case 112: {
                                        short mask = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time) {
                                            entity.flags &= ~mask;
                                            if ((mask & 0x10) != 0)
                                                pendingObjects.removeElement(entity);
                                        }
                                        break;
                                    }
                                    // Once its key frame has passed, command 113 moves the entity
                                    // horizontally by speed per remaining frame.
                                    case 113: {
                                        short speed = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime < time) {
                                            targetX = (entity.x >> 8) + speed * (keyTime - time + 1);
                                            targetY = entity.y >> 8;
                                            targetTime = keyTime;
                                            moved = true;
                                        }
                                        break;
                                    }
                                    case 114: {
                                        short speed = readShort(track, pos);
                                        pos += 2;
                                        System.out.println("CCMD_NEW_SET_SPEED_Y, key_frame_time = " + keyTime
                                                + ", current_frame_time = " + time);
                                        if (keyTime < time) {
                                            targetX = entity.x >> 8;
                                            targetY = (entity.y >> 8) + speed;
                                            targetTime = time;
                                            moved = true;
                                        }
                                        break;
                                    }
                                    case 115:
                                        if (keyTime >= time) {
                                            if (trackType == 1) {
                                                targetX = cameraX;
                                                targetY = cameraY;
                                            } else {
                                                targetX = entity.x >> 8;
                                                targetY = entity.y >> 8;
                                            }
                                            targetTime = keyTime;
                                            moved = true;
                                        }
                                        break;
                                    case 117:
                                        if (keyTime == time)
                                            entity.flags |= 0x200000;
                                        break;
                                    case 118:
                                        if (keyTime == time)
                                            entity.flags &= 0xFFDFFFFF;
                                        break;
                                    case 121: {
                                        short behavior = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime == time) {
                                            System.out.println("CCMD_NEW_DO_BEHAVIOR: " + entity.id);
                                            Actor actor = (Actor) entity;
                                            if (behavior == 5)
                                                actor.prepareBehavior();
                                            actor.doBehavior(behavior);
                                        }
                                        break;
                                    }
                                    case 124: {
                                        short first = readShort(track, pos);
                                        pos += 2;
                                        short second = readShort(track, pos);
                                        pos += 2;
                                        // Queued as an event of type 7, owned by the entity unless
                                        // its flag 8 is set.
                                        if (keyTime == time && !fastForwarding)
                                            queueEvent(7, (entity.flags & 0x8) == 0 ? entity.id : -1, first, 0, 0,
                                                    second, 1);
                                        break;
                                    }
                                    case 125: {
                                        short offsetX = readShort(track, pos);
                                        pos += 2;
                                        short offsetY = readShort(track, pos);
                                        pos += 2;
                                        if (keyTime >= time) {
                                            targetX = (entity.x >> 8) + offsetX;
                                            targetY = (entity.y >> 8) + offsetY;
                                            targetTime = keyTime;
                                            moved = true;
                                        }
                                        break;
                                    }
                                    case 126:
                                        skipEnabled = false;
                                        break;
                                    case 127:
                                        if (keyTime == time)
                                            finishLevel();
                                        break;
                                    case 128:
                                        if (keyTime == time)
                                            GameEngine.inputLocked = !GameEngine.inputLocked;
                                        break;
                                    case 129:
                                        if (keyTime == time)
                                            GameEngine.frozen = !GameEngine.frozen;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Key frames without a move continue the scan; the first key frame
                            // with a move ends it.
                            if (!moved) {
                                continue;
                            }
                            if (time == keyTime && pos < end) {
                                finished = false;
                                if (time + 1 == readShort(track, pos))
                                    writeShort(track, track.length - 2, (short) pos);
                            }
                            break;
                        }
                        // Camera tracks take over the camera and move it by an even share of the
                        // remaining distance: from 100 to 160 due at frame 10, at frame 5 it moves
                        // 60 / 6 = 10. A step of a full view or more forces a map redraw.
                        if (trackType == 1) {
                            cameraTrackCount++;
                            controlMode = 1;
                            if (targetTime >= 0) {
                                int stepX = (targetX - cameraX) / (targetTime - time + 1);
                                int stepY = (targetY - cameraY) / (targetTime - time + 1);
                                if (stepX >= 176 || stepX <= -176 || stepY >= 172 || stepY <= -172) {
                                    redrawMap = true;
                                }
                                cameraX += stepX;
                                cameraY += stepY;
                            }
                        } else if (entity != null && targetTime >= 0) {
                            int fixedX = targetX << 8;
                            int fixedY = targetY << 8;
                            entity.x += (fixedX - entity.x) / (targetTime - time + 1);
                            entity.y += (fixedY - entity.y) / (targetTime - time + 1);
                            entity.updatePosition();
                        }
                        break;
                    }
                }
            }
            // A finished script ends and, if its looping bit is set, starts again at once.
            if (finished) {
                finishScript(idx);
                // looping scripts start again
                if ((scriptFlags[idx] & 2) != 0)
                    executeScript(idx);
            }
        }
        return activeCount;
    }

    /* Binary search over the entities, which are sorted by id. */
    public static Entity findObjectById(int id) {
        // Ids of 0 or below are never found. The bounds use entityIdBase: with ids 10 to 14,
        // looking up 12 starts with low 1 and high 4, reads id 14, moves to index 2 and finds 12.
        if (id <= 0)
            return null;
        int high = Math.min(entityCount - 1, id);
        int low = Math.max(0, (id - entityIdBase) - 1);
        int current = high;
        while (low <= high) {
            int currentId = entities[current].id;
            if (currentId > id) {
                high = current;
            } else {
                if (currentId >= id)
                    return entities[current];
                low = current;
            }
            int middle = (low + high) / 2;
            if (current == middle)
                break;
            current = middle;
        }

        return null;
    }

    /**
     * Activates an existing entity without bit 31, or else starts the idle script with that id.
     */
    public static Entity activateObject(int id) {
        if (id > 0) {
            Entity entity;
            if ((entity = findObjectById(id)) != null && (entity.flags & -2147483648) == 0) {
                System.out.println("ActiveObject: id = " + id);
                entity.activate();
                return entity;
            }
            int scriptIndex;
            if ((scriptIndex = findScriptIndex(id)) >= 0) {
                if (scriptStates[scriptIndex] < 0) {
                    executeScript(scriptIndex);
                }
            } else {
                System.out.println("Could not find object: id = " + id);
            }
        }
        return null;
    }

    /**
     * Deactivates an existing entity without bit 31, or else clears the looping bit of the script
     * with that id, so it stops after its current run.
     */
    public static Entity deactivateObject(int id, boolean hide) {
        if (id > 0) {
            Entity entity;
            if ((entity = findObjectById(id)) != null && (entity.flags & -2147483648) == 0) {
                entity.deactivate(hide);
                return entity;
            }
            int scriptIndex;
            if ((scriptIndex = findScriptIndex(id)) >= 0) {
                scriptFlags[scriptIndex] &= -3;
            } else {
                System.out.print("error id: " + id);
            }
        }
        return null;
    }

    /**
     * Once per frame: releases deferred last frame take effect, newer deferred ones wait a frame,
     * then edges are computed. A tap between two frames thus shows as pressed on the first and
     * released on the second.
     */
    private static void advanceKeyState() {
        keyState &= ~releasingKeys;
        releasingKeys = pendingReleases;
        pendingReleases = 0;

        justPressedKeys = ~prevKeyState & keyState;
        justReleasedKeys = prevKeyState & ~keyState;
        prevKeyState = keyState;

        suppressFrames--;
    }

    /**
     * Ignored while suppressed; a new press cancels a pending delayed release and records the
     * frames since that key's previous press. Unmapped keys give mask 0 and bit 0.
     */
    public final void keyPressed(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);

        if (suppressFrames > 0 && (suppressMask & keyMask) != 0) {
            return;
        }

        keyState |= keyMask;
        releasingKeys &= ~keyMask;

        int bit = bitIndex(keyMask);
        keyIntervals[bit] = animCounter - keyPressTimes[bit];
        keyPressTimes[bit] = animCounter;
    }

    /**
     * Repeats are ignored; held keys stay set in keyState.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);

        if (suppressFrames > 0 && (suppressMask & keyMask) != 0) {
            return;
        }

        // a key released before its press was seen is released one frame later
        if ((keyMask & prevKeyState) == 0) {
            pendingReleases |= keyMask;
            return;
        }

        keyState &= ~keyMask;
    }

    /**
     * Ignores the masked keys for the given frames and clears them now; mask -1 covers every key.
     */
    public static void suppressKeys(int mask, int frames) {
        suppressMask = mask;
        suppressFrames = frames;
        clearKeyBits(suppressMask);
    }

    public static boolean wasKeyPressed(int mask) {
        if ((justPressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also true for a key pressed this frame and already released again.
     */
    public static boolean isKeyHeld(int mask) {
        if (((keyState | justPressedKeys) & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean wasKeyReleased(int mask) {
        if ((justReleasedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Index of the highest digit key pressed this frame; masks 1 to 512 give 0 to 9.
     */
    private static int getPressedKeyIndex() {
        int bit;

        return bit = bitIndex(justPressedKeys & 1023);
    }

    public static boolean anyKeyPressed() {
        if (justPressedKeys != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeyState() {
        keyState = 0;
        prevKeyState = 0;
        justPressedKeys = 0;
        justReleasedKeys = 0;
        releasingKeys = 0;
        pendingReleases = 0;
    }

    private static void clearKeyBits(int mask) {
        int inverse = ~mask;

        keyState &= inverse;
        prevKeyState &= inverse;
        justPressedKeys &= inverse;
        justReleasedKeys &= inverse;
        releasingKeys &= inverse;
        pendingReleases &= inverse;
    }

    /**
     * Canvas key codes to mask bits: digits give 1 to 512, negative device codes -1 to -7 give
     * 1024 to 65536, pound and star 524288 and 262144, and -9 and -11 share 2097152.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case -9:
            case -11:
                return 2097152;
            default:
                break;
        }
        return 0;
    }

    /* Index of the highest set bit of the value. */
    private static int bitIndex(int value) {
        int bit;
        int threshold;

        // Binary search over 16, 8, 4, 2 and 1 bits: 32768 gives 0 + 8 (at least 256) + 4 (at
        // least 4096) + 2 (at least 16384) + 1 (at least 32768) = 15. Zero gives 0.
        if (value >= 65536) {
            bit = 16;
            threshold = 16777216;
        } else {
            bit = 0;
            threshold = 256;
        }

        int threshold2;
        if (value >= threshold) {
            bit += 8;
            threshold2 = threshold << 4;
        } else {
            threshold2 = threshold >> 4;

        }

        int threshold3;
        if (value >= threshold2) {
            bit += 4;
            threshold3 = threshold2 << 2;
        } else {
            threshold3 = threshold2 >> 2;

        }

        int threshold4;
        if (value >= threshold3) {
            bit += 2;
            threshold4 = threshold3 << 1;
        } else {
            threshold4 = threshold3 >> 1;

        }
        if (value >= threshold4)
            bit++;
        return bit;
    }

    /**
     * Inclusive range with the bounds in either order: (0, 4) returns 0 to 4.
     */
    public static int randomInRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        int offset;
        int result;
        return result = (offset = nextInt % (max - min + 1)) + min;
    }

    /**
     * Reads /sound: a clip count, then per clip an int size and bytes; clips 0 and 1 become WAV
     * players, later ones MIDI, and two empty slots are kept at the end.
     */
    private static void loadSounds() {
        try {
            resetSoundData();
            DataInputStream stream = new DataInputStream(openResource("/sound"));
            int soundClipCount = stream.readUnsignedByte();
            soundData = new byte[soundClipCount + 2][];
            soundPlayers = new Player[soundClipCount + 2];
            for (int i = 0; i < soundClipCount; i++) {
                int size = stream.readInt();
                soundData[i] = new byte[size];
                stream.read(soundData[i], 0, size);
                InputStream clipStream = new ByteArrayInputStream(soundData[i]);
                if (i < 2) {
                    soundPlayers[i] = Manager.createPlayer(clipStream, "audio/x-wav");
                } else {
                    soundPlayers[i] = Manager.createPlayer(clipStream, "audio/midi");
                }
                soundPlayers[i].realize();
            }
            soundData[soundClipCount] = null;
            soundData[soundClipCount + 1] = null;
            stream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Fills the last slot and, if empty, the one before it from /sound1 and rebuilds both players;
     * does nothing when the last slot is already loaded.
     */
    private static void loadExtraSounds() {
        int slotCount = soundData.length;
        if (soundData[slotCount - 1] != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(openResource("/sound1"));
            int size = stream.readInt();
            soundData[slotCount - 1] = new byte[size];
            stream.read(soundData[slotCount - 1], 0, size);
            if (soundData[slotCount - 2] == null) {
                size = stream.readInt();
                soundData[slotCount - 2] = new byte[size];
                stream.read(soundData[slotCount - 2], 0, size);
            }
            stream.close();
            currentSound = -1;
            for (int i = soundData.length - 1; i >= soundData.length - 2; i--) {
                InputStream clipStream = new ByteArrayInputStream(soundData[i]);
                if (soundPlayers[i] != null) {
                    soundPlayers[i].close();
                }
                if (i < 2) {
                    soundPlayers[i] = Manager.createPlayer(clipStream, "audio/x-wav");
                } else {
                    soundPlayers[i] = Manager.createPlayer(clipStream, "audio/midi");
                }
                soundPlayers[i].realize();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the last slot's data, and the one before it except in levels 1 and 9.
     */
    private static void clearSoundSlots() {
        soundData[soundData.length - 1] = null;
        if (levelId != 1 && levelId != 0x9) {
            soundData[soundData.length - 2] = null;
        }
    }

    private static void resetSoundData() {
        soundData = null;
        musicPlayer = null;
    }

    public static void playSound(int soundIndex) {
        playTrack(soundIndex);
    }

    /**
     * Stops the player only for MIDI slots (index 2 and up); returns -1 in every case.
     */
    public static int stopCurrent() {
        try {
            if (musicPlayer == null) {
                return -1;
            }
            if (currentSound >= 2 && musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Starts a clip unless sound is off or the index negative. A playing clip with an index at
     * least as high keeps playing unless the request is 5 or 6: with 4 playing, 3 is ignored and 7
     * replaces it. When sound 5 was current at the previous call and this request is not 5, the
     * second-to-last slot's data is dropped.
     */
    private static void playTrack(int soundIndex) {
        if (soundEnabled && soundIndex >= 0) {
            try {
                if (queuedSound == 0x5 && soundIndex != 0x5) {
                    soundData[soundData.length - 2] = null;
                }
                queuedSound = currentSound;
                if (soundData[soundIndex] == null) {
                    return;
                }
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED && currentSound >= soundIndex && soundIndex != 0x5 && soundIndex != 0x6) {
                    return;
                }
                if (musicPlayer != null) {
                    stopCurrent();
                    musicPlayer = null;
                    currentSound = -1;
                }
                musicPlayer = soundPlayers[soundIndex];
                musicPlayer.start();
                currentSound = soundIndex;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Returns the x after the text, or x unchanged for null.
     */
    public static int drawText(Painter painter, String text, int x, int y, int anchor, int font, int color) {
        if (text == null) {
            return x;
        }
        return drawSubstring(painter, text, x, y, anchor, font, color, 0, text.length());
    }

    // '`' starts a new line; "\Cd" switches to color d ("\CR" restores the previous one); "\Nd" prints enemyHitCounts[d]
    private static int drawSubstring(Painter painter, String text, int x, int y, int anchor, int font, int color, int start, int end) {
        // A negative colour draws nothing. Anchor bit 1 centres and 8 right-aligns by the measured
        // width, and 0x20 lifts the text by the font height, as with MIDP Graphics anchors.
        if (text != null && color >= 0) {
            try {
                if ((anchor & 9) != 0) {
                    int width = measureString(text, start, end, font);
                    if ((anchor & 1) != 0) {
                        x -= width + 1 >> 1;
                    } else {
                        x -= width;
                    }
                }
                if ((anchor & 0x20) != 0) {
                    y -= fontHeights[font];
                }
                int lineStartX = x;
                fontSprites[font].color = color;
                textColor = color;
                for (int i = start; i < end; i++) {
                    char ch = text.charAt(i);
                    if (ch == '`') {
                        x = lineStartX;
                        y += fontHeights[font] + 2;
                    } else {
                        // An escape consumes two more characters; a colour escape switches colour
                        // without drawing.
                        if (ch == '\\') {
                            i++;
                            char command = text.charAt(i);
                            i++;
                            char argument = text.charAt(i);
                            if (command == 'C' || command == 'c') {
                                int newColor;
                                if (argument != 'R' && argument != 'r') {
                                    newColor = argument - 48;
                                } else {
                                    newColor = previousTextColor;
                                }
                                previousTextColor = textColor;
                                textColor = newColor;
                                fontSprites[font].color = textColor;
                                continue;
                            }
                            if (command == 'N' || command == 'n') {
                                ch = (char) (enemyHitCounts[argument - 48] + 48);
                            }
                        }
                        // Space and underscore advance without a glyph. Printable ASCII uses glyph
                        // ch - 33, so 'A' is 32; extra characters follow at 94 plus their position
                        // in the list.
                        if (ch != ' ' && ch != '_') {
                            if (ch >= '!' && ch < '\u007f') {
                                fontSprites[font].drawGlyph(painter, ch - 33, x, y, 0);
                            } else {
                                int index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
                                        .indexOf(ch);
                                if (index >= 0) {
                                    fontSprites[font].drawGlyph(painter, index + 126 - 33 + 1, x, y, 0);
                                } else {
                                    System.out.println(new StringBuffer().append("Counld not find the character: ")
                                            .append(Integer.toHexString(ch)).toString());
                                }
                            }
                        }
                        x += charWidth(ch, font);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return x;
        }
        return x;
    }

    /**
     * Digits are gathered lowest first and drawn in reverse: -305 stores '5', '0', '3' and draws
     * '-', '3', '0', '5'. Glyph 12 is '-' (45 - 33).
     */
    private static int drawNumber(Painter painter, int value, int x, int y, int anchor, int font, int color) {
        if (color < 0) {
            return x;
        }
        int digitCount = 0;
        int rest = value;
        if (value < 0) {
            rest = -value;
        }
        do {
            charBuffer[digitCount++] = (char) (48 + rest % 10);
        } while ((rest /= 10) > 0);
        int width = 0;
        try {
            if ((anchor & 9) != 0) {
                if (value < 0) {
                    width = 0 + charWidth(45, font);
                }
                for (int i = 0; i < digitCount; i++) {
                    width += charWidth(charBuffer[i], font);
                }
                if ((anchor & 1) != 0) {
                    x -= width + 1 >> 1;
                } else {
                    x -= width;
                }
            }
            if ((anchor & 0x20) != 0) {
                y -= fontHeights[font];
            }
            Sprite sprite = fontSprites[font];
            sprite.color = color;
            if (value < 0) {
                // glyph of '-'
                sprite.drawGlyph(painter, 12, x, y, 0);
                x += charWidth(45, font);
            }
            for (int i = digitCount - 1; i >= 0; i--) {
                sprite.drawGlyph(painter, charBuffer[i] - 33, x, y, 0);
                x += charWidth(charBuffer[i], font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    /**
     * Escape sequences add no width.
     */
    private static int measureString(String text, int start, int end, int font) {
        int width = 0;
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i += 2;
            } else {
                width += charWidth(ch, font);
            }
        }
        return width;
    }

    /**
     * Width of one character plus charSpacing; space, underscore and unknown characters are 3
     * pixels.
     */
    private static int charWidth(int ch, int font) {
        if (ch != 32 && ch != 95) {
            if (ch >= 33 && ch < 127) {
                return fontSprites[font].glyphWidth(ch - 33) + charSpacing;
            }
            int index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
                    .indexOf(ch);
            if (index >= 0) {
                return fontSprites[font].glyphWidth(index + 126 - 33 + 1) + charSpacing;
            }
        }
        return 3;
    }

    /**
     * Splits on a character; empty parts between separators are kept and a trailing separator adds
     * no empty part: "A``B" gives A, empty, B, and "A`" gives just A.
     */
    private static String[] split(String text, int separator) {
        int count = 0;
        int length = text.length();
        int index;
        for (int from = 0; from < length; from = index + 1) {
            index = text.indexOf(separator, from);
            count++;
            if (index == -1) {
                break;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int from = 0;
        int part = 0;
        while (from < length) {
            int end = text.indexOf(separator, from);
            if (end < start) {
                end = length;
            }
            parts[part] = text.substring(start, end);
            start = from = end + 1;
            part++;
        }
        return parts;
    }

    // Fills lineBreaks with start/end character pairs of each wrapped row
    private static void wrapText(String text, int width, int font) {
        // The reference check skips rewrapping the same instance. The text is upper-cased and
        // split into lines on '`' and words on spaces; an empty line stores -2, -2. Ends are
        // exclusive and one is added back per separator, so "AB CD" broken after AB gives (0, 2)
        // and (3, 5).
        if (wrappedText != text && text != null) {
            wrappedText = text;
            String upper = text.toUpperCase();
            String[] lines = split(upper, 96);
            int offset = 0;
            int count = 0;
            int lineCount = lines.length;
            for (int line = 0; line < lineCount; line++) {
                if (lines[line].length() == 0) {
                    lineBreaks[count] = -2;
                    lineBreaks[count + 1] = -2;
                    count += 2;
                } else {
                    String[] words = split(lines[line], 32);
                    int rowStart = 0;
                    if (lines[line].charAt(0) == ' ') {
                        rowStart = -1;
                    }
                    int rowWidth = 0;
                    int chars = 0;
                    int wordCount = words.length;
                    for (int word = 0; word < wordCount; word++) {
                        chars += words[word].length();
                        rowWidth += charWidth(32, font) + measureString(words[word], 0, words[word].length(), font);
                        if (word < words.length - 1) {
                            // A row breaks before the next word when a space plus that word would
                            // exceed the width.
                            if (rowWidth + charWidth(32, font) + measureString(words[word + 1], 0, words[word + 1].length(), font) > width) {
                                rowWidth = 0;
                                lineBreaks[count] = offset + line + rowStart;
                                lineBreaks[count + 1] = offset + line + chars + word;
                                rowStart = chars + word + 1;
                                count += 2;
                            }
                        } else {
                            if (lines[line].length() > 1 && lines[line].charAt(lines[line].length() - 1) == ' ') {
                                chars++;
                            }
                            lineBreaks[count] = offset + line + rowStart;
                            lineBreaks[count + 1] = offset + line + chars + word;
                            count += 2;
                        }
                    }
                    offset += lines[line].length();
                }
            }
            lineBreakCount = count;
            return;
        }
    }

    /**
     * Ids from 1000 address gameStrings and 0 to 999 levelStrings; any other id gives null.
     */
    public static String getString(int id) {
        if (id >= 1000) {
            int index = id - 1000;
            if (index < gameStrings.length) {
                return gameStrings[index];
            }
        } else if (id >= 0 && id < levelStrings.length) {
            return levelStrings[id];
        }
        return null;
    }

    /**
     * Wraps the text with width field 7 and font field 5 of the GUI element; a page key advances
     * field 8 by field 9 rows and returns 1 after the last page, suppressing keys briefly. With 7
     * rows (lineBreakCount 14) and 3 per page: 0 to 3, 3 to 6, then (6 + 3) * 2 = 18 >= 14 ends.
     */
    private static int updateTextBox(int page, int element, int textId) {
        wrapText(getString(textId), getGuiValue(page, element, 7), getGuiValue(page, element, 5));
        setGuiValue(page, element, 1, textId);
        if (wasKeyPressed(32116)) {
            short step = getGuiValue(page, element, 9);
            short scroll = getGuiValue(page, element, 8);
            if ((scroll + step) * 2 >= lineBreakCount) {
                setGuiValue(page, element, 8, 0);
                suppressKeys(16416, 4);
                return 1;
            }
            addGuiValue(page, element, 8, step);
            suppressKeys(32116, 2);
        }
        return 0;
    }

    /**
     * Draws rows firstLine to firstLine + lineCount - 1 and returns true when they all fit.
     * Anchors 2 and 0x20 move the block up by half or all of its height. remaining starts at the
     * last row's end index and shrinks by each drawn row; a row longer than what remains is drawn
     * cut short and the call returns false.
     */
    private static boolean drawLinesPage(Painter painter, String text, int x, int y, int anchor, int font, int color, int width, int firstLine, int lineCount) {
        if (text == null) {
            return true;
        }
        wrapText(text, width, font);
        if (lineBreakCount <= 0) {
            return true;
        }
        if ((anchor & 2) != 0) {
            y -= (fontHeights[font] + 2) * lineBreakCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= (fontHeights[font] + 2) * lineBreakCount / 2;
        }
        int lastIndex = Math.min(firstLine + lineCount - 1 << 1, lineBreakCount - 1);
        int remaining = lineBreaks[lineBreakCount - 1];
        int result = 0;
        textColor = color;
        int i = firstLine << 1;
        while (i <= lastIndex) {
            if (lineBreaks[i + 1] - lineBreaks[i] + 1 < remaining) {
                // Only rows whose y passes this visibility test are drawn.
                if (y >= 0 && y <= 208 && !stringsLoaded || stringsLoaded && y > 162 && y < 182) {
                    result = drawSubstring(painter, text, x, y, anchor, font, textColor, lineBreaks[i], lineBreaks[i + 1]);
                    remaining -= lineBreaks[i + 1] - lineBreaks[i] + 1;
                }
                if (result != -1) {
                    y += fontHeights[font] + 2;
                }
                i += 2;
                continue;
            }
            if (y >= 0 && y <= 208 && !stringsLoaded || stringsLoaded && y > 162 && y < 182) {
                drawSubstring(painter, text, x, y, anchor, font, textColor, lineBreaks[i], lineBreaks[i] + remaining);
            }
            return false;
        }
        return true;
    }

    /**
     * Each call draws the one row at the bottom of the area into the back buffer at row * 15
     * modulo 165 (150 / 15 + 1 = 11 rows), then copies the buffer so it wraps. At position 172 row
     * 0 goes to buffer y 0 and the copy lands at y 172. Returns true once no row is left.
     */
    private static boolean drawScrollingText(Painter painter, String text, int position, int width, int font, int top, int bottom) {
        int wrapHeight = (textAreaHeight / 15 + 1) * 15;
        wrapText(text, width, font);
        int line = (textAreaBottom - position) / 15 * 2;
        if (line >= lineBreakCount) {
            return true;
        }
        int rowY = line / 2 * 15 % wrapHeight;
        layerPainters[0].setColor(0);
        layerPainters[0].fillRect(0, rowY, 176, 15);
        drawSubstring(layerPainters[0], text, 88, rowY + 2, 17, font, 0, lineBreaks[line], lineBreaks[line + 1]);
        int offsetY = (position - top) % wrapHeight;
        painter.drawImage(layerImages[0], 0, offsetY + top, 20);
        if (offsetY + wrapHeight < bottom) {
            painter.drawImage(layerImages[0], 0, offsetY + top + wrapHeight, 20);
        }
        return false;
    }

    public static int addString(String str) {
        int slot;
        for (slot = 0; slot < eventTexts.length; slot++) {
            if (eventTexts[slot] == null) {
                eventTexts[slot] = str.toUpperCase();
                break;
            }
        }
        return slot;
    }

    private static void removeString(int slot) {
        eventTexts[slot] = null;
    }

    public static int getSine(int angle, boolean isCosine) {
        int sign = 1;
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (isCosine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
            return sineTable[angle] * sign;
        }
        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return sineTable[90 - angle] * sign;
    }

    public static int getAngle(int dx, int dy) {
        int negX = 0;
        int negY = 0;
        if (dx < 0) {
            dx = 0 - dx;
            negX = 1;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negY = 1;
        }
        if (dx == 0) {
            return negY == 1 ? 270 : 90;
        }
        if (dy == 0) {
            return negX == 1 ? 180 : 0;
        }
        int ratio = (dy << 16) / dx;
        int angle = 1;
        while (angle < 90 && ratio >= tangentTable[angle]) {
            ++angle;
        }
        if (negX == 0) {
            return negY == 0 ? angle : 360 - angle;
        }
        return negY == 0 ? 180 - angle : 180 + angle;
    }

    private static void drawCircleMask(Painter painter, int cx, int cy, int radius) {
        radius = Math.max(radius, 0);
        int chamfer = 150 * radius >> 8;
        painter.setColor(0xFF000000);
        for (int r = radius; r < radius * 277 >> 8; r++) {
            painter.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
        }
        for (int r = radius; r <= radius * 277 >> 8; r++) {
            painter.drawArc(cx - r - 1, cy - r, 2 * r, 2 * r, 0, 360);
        }
        for (int r = radius; r <= radius * 277 >> 8; r++) {
            painter.drawArc(cx - r + 1, cy - r, 2 * r, 2 * r, 0, 360);
        }
        painter.fillTriangle(cx + radius - chamfer, cy - radius, cx + radius, cy - radius, cx + radius, cy - radius + chamfer);
        painter.fillTriangle(cx + radius - chamfer, cy + radius, cx + radius, cy + radius, cx + radius, cy + radius - chamfer);
        painter.fillTriangle(cx - radius + chamfer, cy + radius, cx - radius, cy + radius, cx - radius, cy + radius - chamfer);
        painter.fillTriangle(cx - radius + chamfer, cy - radius, cx - radius, cy - radius, cx - radius, cy - radius + chamfer);
        if (cy - radius > 0) {
            painter.fillRect(0, 0, 176, cy - radius);
        }
        if (cx - radius > 0) {
            painter.fillRect(0, 0, cx - radius, 208);
        }
        if (176 - cx + radius > 0) {
            painter.fillRect(cx + radius, 0, 176 - cx + radius, 208);
        }
        if (208 - cy + radius > 0) {
            painter.fillRect(0, cy + radius, 176, 208 - cy + radius);
        }
    }

    public static boolean loadResourceFile(String path, boolean keepCache) {
        clearResources();
        cachedText = path;
        try {
            InputStream stream = openResource(path);
            cachedTextId = stream.read() & 0xFF;
            cachedTextId += (stream.read() & 0xFF) << 8;
            stringOffsets = new int[cachedTextId];
            for (int i = 0; i < cachedTextId; i++) {
                stringOffsets[i] = stream.read() & 0xFF;
                stringOffsets[i] += (stream.read() & 0xFF) << 8;
                stringOffsets[i] += (stream.read() & 0xFF) << 16;
                stringOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (keepCache) {
                stringData = new byte[cachedTextId][];
                for (int i = 0, size; i < cachedTextId - 1; i++) {
                    size = stringOffsets[i + 1] - stringOffsets[i];
                    if (size > 0) {
                        stringData[i] = new byte[size];
                        stream.read(stringData[i]);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void clearResources() {
        cachedText = null;
        stringOffsets = null;
        stringData = null;
        cachedTextId = 0;
    }

    public static byte[] getResource(int index, boolean copy) {
        if (index >= 0 && index < cachedTextId - 1) {
            int size = stringOffsets[index + 1] - stringOffsets[index];
            if (size == 0) {
                return null;
            }
            if (stringData != null) {
                if (copy) {
                    byte[] copyBuffer = new byte[size];
                    System.arraycopy(stringData[index], 0, copyBuffer, 0, size);
                    return copyBuffer;
                }
                return stringData[index];
            }
            byte[] result = null;
            try {
                InputStream stream = null;
                stream = openResource(cachedText);
                stream.skip(2 + 4 * cachedTextId + stringOffsets[index]);
                result = new byte[size];
                stream.read(result);
                stream.close();
            } catch (Exception e) {
            }
            return result;
        }
        return null;
    }

    private static void drawBox(Painter painter, int x, int y, int width, int height) {
        painter.clipRect(x, y, width, height);
        painter.drawRect(x, y, width, height);
    }

    public static InputStream openResource(String path) {
        for (int i = 0; i < resourceNames.length; i++) {
            if (path.equals(resourceNames[i])) {
                try {
                    if (null != resourceCache[i]) {
                        return new ByteArrayInputStream(resourceCache[i]);
                    }
                    resourceCache[i] = readResourceBytes(path);
                    return new ByteArrayInputStream(resourceCache[i]);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    private static byte[] readResourceBytes(String path) {
        InputStream source = "".getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(source);
        byte[] buffer = new byte[RESOURCE_MAX];
        int count = 0;
        try {
            int value;
            for (value = stream.read(); value != -1; value = stream.read()) {
                buffer[count++] = (byte) value;
            }
            stream.close();
        } catch (Exception e) {
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
}
