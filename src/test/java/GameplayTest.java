/*
 * Drives whole levels through the harness's key and frame helpers and checks the shared static
 * state in GameCanvas, plus the hero engine that a level load creates. play jumps from the main
 * menu straight to a level by setting its index, its id from levelOrder and game state 11, then
 * requires until(2, 300) to succeed. hero adds a '0' press that skips the opening scene and 30
 * frames to settle. hold and move act on that hero between frames, and RulesTest and SaveTest
 * reuse these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest extends GameHarness
{
    // Loads the level at `index` of the level order straight from the main menu.
    static void play(int index) throws Exception
    {
        toMenu();
        GameCanvas.levelIndex = index;
        GameCanvas.levelId = GameCanvas.levelOrder[index];
        // Index and id are set together so that levelId stays levelOrder[levelIndex]; state 11
        // starts the load that until(2, 300) then waits out.
        GameCanvas.gameState = 11;
        assertTrue(until(2, 300));
    }

    // Plays the first level with its opening scene skipped.
    static GameEngine hero() throws Exception
    {
        play(0);
        press('0');
        frames(30);
        return GameCanvas.engine;
    }

    /**
     * The extra frame after the release lets the game process it before the caller reads
     * positions; with RIGHT, 10 frames move the hero by 10 * 512.
     */
    static void hold(int key, int frames)
    {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        frame();
    }

    // Puts the hero somewhere and the view on him.
    static void move(GameEngine hero, int x, int y)
    {
        // Positions are fixed point with 8 fractional bits, so pixels are shifted left by 8;
        // cameraReset is raised so the next frame re-places the view.
        hero.setPosition(x << 8, y << 8);
        GameCanvas.cameraReset = true;
        frame();
    }

    @Test
    public void newGameLoadsTheFirstLevelWithItsScene() throws Exception
    {
        toMenu();
        press(FIRE);
        // Fire on New game leads to state 26, and the second soft key leaves it for state 1, which
        // loads levelOrder[0], id 5.
        assertEquals(26, GameCanvas.gameState);
        press(SOFT2);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(5, GameCanvas.levelId);
        assertTrue(until(2, 300));
        assertNotNull(GameCanvas.engine);
        assertEquals(100, GameCanvas.engine.hp);
        assertEquals(1, GameCanvas.controlMode);
        assertEquals(6, GameCanvas.levelStage);
    }

    @Test
    public void sceneTalksShowsTheEnemyAndSkipsWithZero() throws Exception
    {
        play(0);
        frames(6);
        press(FIRE);
        frames(6);
        press(FIRE);
        assertEquals(0, GameCanvas.levelStage);
        frames(30);
        // Two fire presses end the talk (levelStage 0), and the camera pans past x 100 toward the
        // enemy with 36-pixel black bars.
        assertTrue(GameCanvas.cameraX > 100);
        assertEquals(1, GameCanvas.controlMode);
        assertEquals(36, GameCanvas.letterboxHeight);
        press('0');
        assertTrue(GameCanvas.controlMode != 1);
        assertEquals(0, GameCanvas.levelStage);
        // Skipping puts the friend, id 2, straight at x 72 pixels and brings the camera back to 0.
        assertEquals(72 << 8, GameCanvas.findObjectById(2).x);
        frames(30);
        assertEquals(0, GameCanvas.cameraX);
        GameCanvas.enterStage((byte) 18, 0); // the iris closes: black outside, the view inside
        frame();
        // The left edge is outside the closing iris and drawn black, while the screen centre still
        // shows the level.
        assertEquals(0, pixel(2, 100));
        assertTrue(pixel(88, 86) != 0);
    }

    @Test
    public void heroWalksAndTurns() throws Exception
    {
        GameEngine hero = hero();
        int x = hero.x;
        hold(RIGHT, 10);
        assertEquals(x + 10 * 512, hero.x);
        assertFalse(hero.flipped);
        hold(DOWN, 4);
        // 4 frames of DOWN move the hero 8 pixels, the same 2 pixels a frame as the 512 units of
        // RIGHT.
        assertEquals(168 + 8, hero.y >> 8);
        hold(LEFT, 3);
        assertTrue(hero.flipped);
        assertEquals(2, hero.direction);
    }

    @Test
    public void enemyIsHurtDiesAndGivesExperience() throws Exception
    {
        GameEngine hero = hero();
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        // The hero is placed 20 pixels left of the enemy on its row, so one blow reaches it.
        move(hero, (foe.x >> 8) - 20, foe.y >> 8);
        press(FIRE);
        frames(3);
        assertEquals(20, foe.hp);
        assertEquals(3, foe.state);
        // The first queued event holds 13 and, at index 2, the 10 points dealt, the same 30 to 20
        // drop seen on foe.hp.
        assertEquals(13, GameCanvas.eventQueue[0][0]);
        assertEquals(10, GameCanvas.eventQueue[0][2]);
        frames(4);
        // Each blow pushes the enemy back, so the hero is re-placed before every try; 10 tries
        // bound the loop.
        for (int i = 0; i < 10 && foe.hp > 0; i++)
        {
            move(hero, (foe.x >> 8) - 20, foe.y >> 8);
            press(FIRE);
            frames(8);
        }
        // State 6 is the dying enemy; its death adds 10 to heroStats[10], and 20 frames later it
        // reaches state 5 and leaves activeObjects.
        assertEquals(6, foe.state);
        assertEquals(10, GameCanvas.heroStats[10]);
        frames(20);
        assertEquals(5, foe.state);
        assertFalse(GameCanvas.activeObjects.contains(foe));
    }

    @Test
    public void enemiesHurtTheHeroAndTheHudFollows() throws Exception
    {
        GameEngine hero = hero();
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        move(hero, (foe.x >> 8) - 16, foe.y >> 8);
        frames(40);
        assertTrue(hero.hp < 100);
        // The HUD stats mirror the hero: 3 and 4 are hp and energy, 8 and 9 their maxima 100 and
        // 50, and 11 holds 20.
        assertEquals(hero.hp, GameCanvas.heroStats[3]);
        assertEquals(hero.energy, GameCanvas.heroStats[4]);
        assertEquals(100, GameCanvas.heroStats[8]);
        assertEquals(50, GameCanvas.heroStats[9]);
        assertEquals(20, GameCanvas.heroStats[11]);
    }

    @Test
    public void levelUpShowsTheLevelClearThenTheBonusScreen() throws Exception
    {
        GameEngine hero = hero();
        // Event 17 with 25 points passes the 20 in heroStats[11]: the level goes from 1 to 2, max
        // hp from 100 to 120, and 5 points are left over.
        hero.handleEvent(null, 17, 0, 0, 25);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(20, GameCanvas.subScreen);
        // After 32 frames sub screen 20 gives way to sub screen 10; fire then goes back to play.
        frames(32);
        assertEquals(10, GameCanvas.subScreen);
        frames(10);
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(2, GameCanvas.heroStats[0]);
        assertEquals(120, GameCanvas.heroStats[8]);
        assertEquals(5, GameCanvas.heroStats[10]);
    }

    @Test
    public void cameraStaysInsideTheMap() throws Exception
    {
        GameEngine hero = hero();
        move(hero, 420, 300);
        hold(DOWN, 10);
        // With 16-pixel tiles, the view stops at the map width less the 176-pixel screen and the
        // map height less 172, the 208-pixel screen minus the 36 rows taken by the HUD.
        assertEquals(GameCanvas.mapColumns * 16 - 176, GameCanvas.cameraX);
        assertEquals(GameCanvas.mapRows * 16 - 172, GameCanvas.cameraY);
        move(hero, 24, 40);
        hold(LEFT, 10);
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
    }

    @Test
    public void exitFinishesTheLevelAndTheNextOneLoads() throws Exception
    {
        GameEngine hero = hero();
        // Standing 40 pixels from the right edge reaches the exit, which loads levelOrder[1], id
        // 6, with the hero at x 40.
        move(hero, GameCanvas.mapColumns * 16 - 40, 168);
        assertTrue(until(1, 30));
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(6, GameCanvas.levelId);
        assertTrue(until(2, 300));
        assertEquals(40 << 8, GameCanvas.engine.x);
    }

    @Test
    public void lastLevelEndsWithTheCredits() throws Exception
    {
        // Index 8 is the last of the nine levels; its exit leads to state 22 instead of another
        // load.
        play(8);
        move(GameCanvas.engine, GameCanvas.mapColumns * 16 - 40, 168);
        assertTrue(until(22, 30));
    }

    @Test
    public void deathLeadsToTheContinueScreenAndFireRestartsFromTheCheckpoint() throws Exception
    {
        GameEngine hero = hero();
        int x = hero.x;
        move(hero, 200, 168);
        // Damage sits above bit 8, so this is 200 points, more than the 100 hp; the hero drops to
        // 0 in state 6 and state 10 follows.
        hero.handleEvent(null, 0, 0, 0, 200 << 8);
        assertEquals(0, hero.hp);
        assertEquals(6, hero.state);
        assertTrue(until(10, 30));
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        // Fire on the continue screen restores the hero as he was when the skipped scene wrote the
        // checkpoint, not where he died.
        assertEquals(x, hero.x);
        assertEquals(100, hero.hp);
        assertEquals(0, hero.state);
    }
}
