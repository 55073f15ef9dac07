/*
 * Covers the pause menu, the record store and the checkpoints. pick opens the pause menu with the
 * second soft key, moves down to an item and fires. saved reads a short at a byte offset of record
 * 1 in the "MM2" store; these tests find the level index at 155, the level id at 157 and
 * heroStats[n] at 58 + 2 * n. For the Main menu and Retry questions, fire alone declines and one
 * DOWN or UP press before fire confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest extends GameHarness
{
    // Opens the pause menu and picks its item at `index`.
    static void pick(int index)
    {
        press(SOFT2);
        // Pressing DOWN from the first item works because the menu opens on Resume each time, as
        // picking item 3 after resuming shows.
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    static int saved(int offset) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("MM2", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return GameCanvas.readShort(data, offset);
    }

    @Test
    public void pauseMenuResumesFlipsTheSoundShowsHelpAndAsksBeforeExit() throws Exception
    {
        GameplayTest.hero();
        pick(0);
        assertEquals(2, GameCanvas.gameState);
        pick(3);
        // The pause and main menus share the sound setting, so both items read Sound: off.
        assertEquals(1009, GameCanvas.pauseMenuItems[3]);
        assertEquals(1009, GameCanvas.mainMenuItems[3]);
        press(FIRE);
        assertEquals(1008, GameCanvas.pauseMenuItems[3]);
        press(DOWN);
        press(FIRE);
        // Sub screen 28 is the paged help inside the pause menu; the second soft key closes it.
        assertEquals(28, GameCanvas.subScreen);
        press(RIGHT);
        assertEquals(1, GameCanvas.choiceIndex);
        press(SOFT2);
        assertEquals(0, GameCanvas.subScreen);
        press(DOWN);
        press(FIRE);
        assertEquals(23, GameCanvas.subScreen);
        press(FIRE);
        assertEquals(0, GameCanvas.subScreen);
        press(UP);
        press(FIRE);
        press(UP);
        press(FIRE);
        // Exiting from the pause menu also ends in state 16 with exitRequested set.
        assertEquals(16, GameCanvas.gameState);
        assertTrue(GameCanvas.exitRequested);
    }

    @Test
    public void mainMenuAsksThenUnloadsTheLevel() throws Exception
    {
        GameplayTest.hero();
        // soundPlayers is private, so it is read by reflection; its last player is the one checked
        // for being closed.
        Field field = GameCanvas.class.getDeclaredField("soundPlayers");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        Player music = players[players.length - 1];
        pick(1);
        assertEquals(24, GameCanvas.subScreen);
        // Declining keeps the level paused and the engine loaded.
        press(FIRE);
        assertEquals(3, GameCanvas.gameState);
        assertNotNull(GameCanvas.engine);
        pick(1);
        press(DOWN);
        press(FIRE);
        assertEquals(0, GameCanvas.gameState);
        // Confirming unloads the engine, closes the last player and opens the main menu on
        // Continue, since the level start wrote a save.
        assertNull(GameCanvas.engine);
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(1046, GameCanvas.mainMenuItems[GameCanvas.mainMenuIndex]);
    }

    @Test
    public void retryAsksThenPutsTheHeroAndTheEnemiesBack() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        int x = hero.x, foeX = foe.x, foeY = foe.y;
        GameplayTest.move(hero, (foe.x >> 8) - 20, foe.y >> 8);
        press(FIRE);
        frames(40);
        // 40 frames of fighting leave both hurt and the enemy pushed from its start.
        assertTrue(foe.hp < 30 && hero.hp < 100 && foe.x != foeX);
        pick(2);
        assertEquals(25, GameCanvas.subScreen);
        press(FIRE);
        assertEquals(0, GameCanvas.subScreen);
        // Declining the retry changes nothing.
        assertTrue(foe.hp < 30);
        pick(2);
        press(UP);
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(x, hero.x);
        assertEquals(100, hero.hp);
        assertEquals(30, foe.hp);
        assertEquals(foeX, foe.x);
        assertEquals(foeY, foe.y);
        // The retry puts the hero and the enemy back as the checkpoint saved them: 100 and 30 hp,
        // the enemy at its start in state 0.
        assertEquals(0, foe.state);
    }

    @Test
    public void hidingPausesTheLevelWithTheSoundItemRight() throws Exception
    {
        toMenu();
        press(DOWN);
        // The sound is turned off on the main menu before level 5 is loaded directly.
        press(FIRE); // sound off from the main menu
        GameCanvas.levelId = 5;
        GameCanvas.gameState = 11;
        assertTrue(until(2, 300));
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        canvas.showNotify();
        assertFalse(GameCanvas.paused);
        // showNotify resumes into the pause menu (state 3, sub screen 0), whose sound item shows
        // off.
        assertEquals(3, GameCanvas.gameState);
        assertEquals(0, GameCanvas.subScreen);
        assertEquals(1009, GameCanvas.pauseMenuItems[3]);
    }

    @Test
    public void checkpointIsWrittenAtTheStartAndAgainAfterATriggerOrAKill() throws Exception
    {
        GameplayTest.play(0);
        // The level id 5 is recorded at the start, but the checkpoint waits in checkpointPending
        // until the scene is skipped.
        assertEquals(5, GameCanvas.progressData[1]);
        assertTrue(GameCanvas.checkpointPending);
        press('0');
        assertFalse(GameCanvas.checkpointPending);
        GameEngine hero = GameCanvas.engine;
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        GameplayTest.move(hero, 200, 150);
        // 100 points kill the enemy, which marks a new checkpoint that the next frame writes.
        foe.handleEvent(hero, 0, 0, 0, 100 << 8);
        assertTrue(GameCanvas.checkpointPending);
        frame();
        assertFalse(GameCanvas.checkpointPending);
        GameplayTest.move(hero, 40, 168);
        // State 9 restores the last checkpoint: the hero returns to x 200, where it was written,
        // and the enemy stays dead.
        GameCanvas.gameState = 9;
        frames(20);
        assertEquals(200 << 8, hero.x);
        assertEquals(5, foe.state);
        assertEquals(0x20008, foe.flags & 0x20008);
    }

    @Test
    public void newGameAndEachFinishedLevelWriteTheRecord() throws Exception
    {
        toMenu();
        press(FIRE);
        press(SOFT2);
        // A new game writes level index 0 and id 5 at once.
        assertEquals(0, saved(155));
        assertEquals(5, saved(157));
        assertTrue(until(2, 300));
        press('0');
        // Experience set to 7 before the exit must reach the record at offset 58 + 2 * 10 = 78,
        // with index 1 and id 6.
        GameCanvas.heroStats[10] = 7;
        GameplayTest.move(GameCanvas.engine, GameCanvas.mapColumns * 16 - 40, 168);
        assertTrue(until(1, 30));
        assertEquals(1, saved(155));
        assertEquals(6, saved(157));
        assertEquals(7, saved(58 + 2 * 10));
    }

    @Test
    public void recordRoundTripContinueAfterARestartAndNewGameAsks() throws Exception
    {
        toMenu();
        GameCanvas.heroStats[0] = 3;
        GameCanvas.heroStats[10] = 7;
        GameCanvas.progressData[0] = 2;
        GameCanvas.progressData[1] = GameCanvas.levelOrder[2];
        // The record is written and the values in memory wiped; the second toMenu starts the game
        // again, which must read them back.
        GameCanvas.saveToRecordStore();
        GameCanvas.heroStats[0] = 0;
        GameCanvas.heroStats[10] = 0;
        GameCanvas.levelIndex = 0;
        GameCanvas.progressData[0] = 0;
        toMenu(); // quit and start again

        assertEquals(3, GameCanvas.heroStats[0]);
        assertEquals(7, GameCanvas.heroStats[10]);
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(GameCanvas.levelOrder[2], GameCanvas.levelId);
        // With a save present the menu opens on Continue.
        assertEquals(1046, GameCanvas.mainMenuItems[GameCanvas.mainMenuIndex]);
        press(UP);
        press(FIRE);
        // New game asks first (state 24); fire declines, and DOWN back to Continue loads
        // levelOrder[2] with level 3 kept.
        assertEquals(24, GameCanvas.gameState);
        press(FIRE);
        assertEquals(0, GameCanvas.gameState);
        press(DOWN);
        press(FIRE);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(GameCanvas.levelOrder[2], GameCanvas.levelId);
        assertTrue(until(2, 300));
        assertEquals(3, GameCanvas.heroStats[0]);
    }

    @Test
    public void checkpointRoundTripOnlyForItsOwnLevel() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        hero.face(true);
        GameCanvas.heroStats[10] = 5;
        // refreshEntities switches the palette, so the checkpoint is saved with the other one and
        // the palette is then switched back.
        GameCanvas.refreshEntities(); // the other palette, as a level's setup leaves it
        GameCanvas.saveCheckpoint();
        GameCanvas.refreshEntities();
        int x = hero.x, maxX = GameCanvas.cameraMaxX;
        GameplayTest.move(hero, 200, 150);
        hero.face(false);
        GameCanvas.heroStats[10] = 9;
        GameCanvas.cameraMaxX = 0;
        GameCanvas.progressData[1] = GameCanvas.levelOrder[1];
        // progressData[1] names another level, so state 9 leaves the hero and stats as they are.
        GameCanvas.gameState = 9;
        frame();
        assertEquals(200 << 8, hero.x);
        assertEquals(9, GameCanvas.heroStats[10]);
        GameCanvas.progressData[1] = 5;
        GameCanvas.gameState = 9;
        // With the id back to 5, the restore brings back the position, facing, experience,
        // cameraMaxX and the saved palette.
        frame();
        assertEquals(x, hero.x);
        assertTrue(hero.flipped);
        assertEquals(5, GameCanvas.heroStats[10]);
        assertEquals(maxX, GameCanvas.cameraMaxX);
        assertTrue(GameCanvas.altPalette);
        assertEquals(1, GameCanvas.tileSets[0].palette);
    }
}
