/*
 * Boots the game and checks its screen order: state 17 at start, 5 after one frame, then 7 within
 * 60 frames. Fire leads to 8, which stays put without input, and a second fire opens main menu 0
 * on its first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends GameHarness
{
    @Test
    public void bootShowsLogoSoundQuestionTitleThenMenu() throws Exception
    {
        start();
        assertEquals(17, GameCanvas.gameState);
        frame();
        assertEquals(5, GameCanvas.gameState);
        assertTrue(until(7, 60));
        press(FIRE);
        assertEquals(8, GameCanvas.gameState);
        assertEquals(1008, GameCanvas.mainMenuItems[3]);
        frames(5);
        assertEquals(8, GameCanvas.gameState);
        press(FIRE);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(0, GameCanvas.mainMenuIndex);
    }
}
