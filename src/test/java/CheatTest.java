/*
 * Drives cheat codes and the end of the game through the harness. play reaches the menu, types a
 * code, sets the level fields and state 11 directly, then waits for play state 2. The tests check
 * level choice, debug stage keys, and what follows the credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest extends GameHarness
{
    // Types `keys` on the main menu, then plays the level at `index` of the level order.
    static void play(String keys, int index) throws Exception
    {
        toMenu();
        press(keys);
        GameCanvas.levelIndex = index;
        GameCanvas.levelId = GameCanvas.levelOrder[index];
        // With levelIndex and levelId set, state 11 is expected to lead to play (state 2) within
        // 300 frames.
        GameCanvas.gameState = 11;
        assertTrue(until(2, 300));
    }

    @Test
    public void theLevelChosenFromTheListIsPlayed() throws Exception
    {
        toMenu();
        // After this code, the key sequence is expected to choose the third list entry, index 2.
        press("0630");
        press(UP);
        press(FIRE);
        press(SOFT2);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(until(2, 300));
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(GameCanvas.levelOrder[2], GameCanvas.levelId);
    }

    @Test
    public void starEntersAndLeavesTheDebugStage() throws Exception
    {
        play("0630", 0);
        press('0');
        frames(30);
        GameEngine hero = GameCanvas.engine;
        press('*');
        assertEquals(7, GameCanvas.levelStage);
        int x = hero.x, y = hero.y, cameraX = GameCanvas.cameraX;
        // The key is held across ten frames instead of pressed, so the hero moves on each of them.
        canvas.keyPressed(RIGHT);
        frames(10);
        canvas.keyReleased(RIGHT);
        frame();
        press(DOWN);
        // Expects 3072 units (12 px) per held frame: ten frames to the right and one frame down
        // from the press.
        assertEquals(x + 10 * 3072, hero.x);
        assertEquals(y + 3072, hero.y);
        assertTrue(GameCanvas.cameraX > cameraX);
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        assertTrue(GameCanvas.isVisible(foe.spriteId()));
        // '#' is expected to kill enemy 3 at once, leaving hp 0 and dying state 6.
        press('#');
        assertEquals(0, foe.hp);
        assertEquals(6, foe.state);
        // A need this high keeps the gains below from levelling the hero up and resetting xp.
        GameCanvas.heroStats[11] = 10000;
        // Column 10 of the hero's row is his xp need. '0' is expected to grant it once and refill
        // hp, while '1' grants ten times more, for a total of 11 * gain.
        int gain = Actor.animTable[hero.stateIndex][10];
        hero.hp = 1;
        press('0');
        assertEquals(gain, GameCanvas.heroStats[10]);
        assertEquals(GameCanvas.heroStats[8], hero.hp);
        press('1');
        assertEquals(11 * gain, GameCanvas.heroStats[10]);
        press('*');
        assertEquals(0, GameCanvas.levelStage);
        assertEquals(2, GameCanvas.gameState);
    }

    // Plays the last level to its end: the credits scroll, then the end screen.
    static void credits() throws Exception
    {
        play("", 8);
        // Places the hero 40 px before the map's right edge at 168 px, converted to 1/256 units.
        GameCanvas.engine.setPosition(GameCanvas.mapColumns * 16 - 40 << 8, 168 << 8);
        GameCanvas.cameraReset = true;
        assertTrue(until(22, 30));
        assertTrue(GameCanvas.gameFinished);
        press(SOFT2);
        assertEquals(27, GameCanvas.gameState);
    }

    @Test
    public void theEndLeadsToThePromotionWhenAvailable() throws Exception
    {
        // With the notifier available, the end screen is expected to lead to state 18 instead of
        // the menu.
        Notifier.available = true;
        credits();
        press(FIRE);
        assertEquals(18, GameCanvas.gameState);
        press(SOFT2);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void theEndLeadsToTheMainMenuOtherwise() throws Exception
    {
        credits();
        press(FIRE);
        assertEquals(0, GameCanvas.gameState);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(22, GameCanvas.gameState);
        int position = GameCanvas.scrollPosition;
        frames(3);
        // Three frames are expected to move the credits back by 2000 units each.
        assertEquals(position - 6000, GameCanvas.scrollPosition);
    }
}
