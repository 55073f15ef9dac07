/*
 * Checks main-menu navigation and the screens its items open, reading the current item as a text
 * id from mainMenuItems at mainMenuIndex: 1000 plus an index into the global texts, so 1047 is New
 * game. Continue with no saved game and More games while Notifier.available is false are not
 * offered, so UP and DOWN pass over them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness
{
    private static int item()
    {
        return GameCanvas.mainMenuItems[GameCanvas.mainMenuIndex];
    }

    @Test
    public void upDownSkipContinueAndPromotionWithoutThem() throws Exception
    {
        toMenu();
        // The menu opens on New game; DOWN reaches the sound item, and UP from New game wraps past
        // the top to Exit.
        assertEquals(1047, item());
        press(DOWN);
        assertEquals(1008, item());
        press(UP);
        assertEquals(1047, item());
        press(UP);
        assertEquals(1003, item());
    }

    @Test
    public void soundItemFlips() throws Exception
    {
        toMenu();
        press(DOWN);
        press(FIRE);
        // Index 3 holds the sound item; fire flips its text between Sound: on (1008) and Sound:
        // off (1009).
        assertEquals(1009, GameCanvas.mainMenuItems[3]);
        press(FIRE);
        assertEquals(1008, GameCanvas.mainMenuItems[3]);
    }

    @Test
    public void helpPagesWithLeftAndRight() throws Exception
    {
        toMenu();
        press(DOWN);
        press(DOWN);
        assertEquals(1064, item());
        press(FIRE);
        assertEquals(23, GameCanvas.gameState);
        press(RIGHT);
        assertEquals(1, GameCanvas.choiceIndex);
        press(LEFT);
        press(LEFT);
        // Help pages wrap: two LEFT presses from page 1 go past page 0 to a later page.
        assertTrue(GameCanvas.choiceIndex > 1);
        press(SOFT2);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void aboutScrolls() throws Exception
    {
        toMenu();
        press(UP);
        press(UP);
        assertEquals(1050, item());
        press(FIRE);
        assertEquals(22, GameCanvas.gameState);
        int position = GameCanvas.scrollPosition;
        frames(3);
        // The about text scrolls 2000 units a frame: 6000 over 3 frames.
        assertEquals(position - 6000, GameCanvas.scrollPosition);
        press(SOFT2);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void exitAsksThenSaysGoodbye() throws Exception
    {
        toMenu();
        press(UP);
        press(FIRE);
        assertEquals(25, GameCanvas.gameState);
        assertFalse(GameCanvas.exitRequested);
        press(DOWN);
        press(FIRE);
        assertEquals(16, GameCanvas.gameState);
        assertTrue(GameCanvas.exitRequested);
    }

    @Test
    public void cheatCodeListsTheLevels() throws Exception
    {
        toMenu();
        // Typing the digits 0630 on the main menu sets cheatEnabled.
        press("0630");
        assertTrue(GameCanvas.cheatEnabled);
        press(UP);
        press(FIRE);
        assertEquals(26, GameCanvas.gameState);
        press(SOFT2);
        assertEquals(0, GameCanvas.gameState);
        // Leaving state 26 with the cheat on opens sub screen 2, a level list in levelOrder order,
        // so the second entry loads levelOrder[1].
        assertEquals(2, GameCanvas.subScreen);
        press(DOWN);
        press(FIRE);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(GameCanvas.levelOrder[1], GameCanvas.levelId);
    }

    @Test
    public void promotionOnlyWhenAvailable() throws Exception
    {
        // With a promotion available, More games (1048) is offered right under New game and opens
        // state 18.
        Notifier.available = Notifier.needsRedraw = true;
        toMenu();
        press(DOWN);
        assertEquals(1048, item());
        press(FIRE);
        assertEquals(18, GameCanvas.gameState);
        press(SOFT2);
        assertEquals(0, GameCanvas.gameState);
    }
}
