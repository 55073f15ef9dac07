/*
 * Checks the rules the engine applies each frame: solid tiles stop movement, entities are
 * activated as the view reaches them, lower entities draw later, scripts move actors, and blows
 * hurt, push back and kill. It also checks the per-entity checkpoint records. Each test but one
 * starts from GameplayTest.hero, the first level after its scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameHarness
{
    @Test
    public void fightersStopAtSolidTiles() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        assertFalse(Actor.walkable(8 << 8, 168 << 8));
        assertTrue(Actor.walkable(40 << 8, 168 << 8));
        GameplayTest.hold(LEFT, 20);
        // At 2 pixels a frame, 20 frames of LEFT would cover 40 pixels; the solid tile at x 8
        // stops the hero at x 22.
        assertEquals(22, hero.x >> 8);
        GameplayTest.move(hero, 168, 150);
        GameplayTest.hold(UP, 12);
        // 12 frames of UP from y 150 would reach 126 on free ground; a solid tile holds the hero
        // at 132.
        assertEquals(132, hero.y >> 8);
    }

    @Test
    public void zonesActivateWhatComesIntoViewAndDeactivateWhatLeavesIt() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        Entity foe = GameCanvas.findObjectById(3);
        // Bit 0x10000 marks an active entity: it is set, and the enemy joins activeObjects, once
        // the hero and view move to x 300, and both are cleared back at x 40.
        assertEquals(0, foe.flags & 0x10000);
        GameplayTest.move(hero, 300, 168);
        frame();
        assertTrue((foe.flags & 0x10000) != 0);
        assertTrue(GameCanvas.activeObjects.contains(foe));
        GameplayTest.move(hero, 40, 168);
        frame();
        assertEquals(0, foe.flags & 0x10000);
        assertFalse(GameCanvas.activeObjects.contains(foe));
    }

    @Test
    public void whatStandsLowerIsDrawnLater() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        Entity friend = GameCanvas.findObjectById(2);
        frame();
        // drawList is ordered by height: the friend stands higher than the hero's row 168 and
        // comes first, while at row 120 the hero comes first.
        assertTrue(GameCanvas.drawList.indexOf(friend) < GameCanvas.drawList.indexOf(hero));
        GameplayTest.move(hero, 40, 120);
        assertTrue(GameCanvas.drawList.indexOf(hero) < GameCanvas.drawList.indexOf(friend));
    }

    @Test
    public void scriptsSteerTheirActorsKeyFrameByKeyFrame() throws Exception
    {
        GameplayTest.play(0);
        Entity friend = GameCanvas.findObjectById(2);
        // Bit 0x40000000 stays set while a script steers the friend.
        assertTrue((friend.flags & 0x40000000) != 0);
        frames(6);
        press(FIRE);
        frames(6);
        press(FIRE);
        // After the talk the script needs a few frames to reach the key frame that starts the
        // walk; 5 frames bound the wait.
        for (int i = 0; i < 5 && friend.action != 1; i++)
        {
            frame();
        }
        assertEquals(1, friend.action);
        int x = friend.x;
        frame();
        assertTrue(friend.x < x && friend.x > 72 << 8);
        frames(20);
        // The friend walks left and stops exactly at x 72 pixels, back to action 0.
        assertEquals(72 << 8, friend.x);
        assertEquals(0, friend.action);
        assertEquals(1, friend.flags & 1);
        press('0');
        assertEquals(0, friend.flags & 0x40000000);
        // Skipping with '0' clears the script bit and sets scriptStates[0] to -2.
        assertEquals(-2, GameCanvas.scriptStates[0]);
        // friend's track: at frame 0, command 116 with its four bytes, then walk (action 1)
        GameCanvas.scripts[0] = new byte[][] {{2, 0, 2, 0, 1, 0, 0, 0, 2, 116, 0, 0, 0, 0, 22, 1, 0, 0}};
        // executeScript restarts track 0 from the new data, so the next frame applies its walk.
        GameCanvas.executeScript(0);
        frame();
        assertEquals(1, friend.action);
    }

    @Test
    public void blowsHurtPushBackShakeAndKill() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        foe.activate();
        // Damage sits above bit 8, so 10 << 8 takes 10 points: 30 becomes 20, the enemy goes to
        // state 3 and is pushed back with vx 768.
        foe.handleEvent(hero, 0, 0, 0, 10 << 8);
        assertEquals(20, foe.hp);
        assertEquals(3, foe.state);
        assertEquals(768, foe.vx);
        // Bit 0x20000 marks a heavy blow: 5 points, twice the push (1536) and a 4-pixel vertical
        // shake.
        foe.handleEvent(hero, 0, 0, 0, 5 << 8 | 0x20000);
        assertEquals(15, foe.hp);
        assertEquals(1536, foe.vx);
        assertEquals(4, GameCanvas.shakeY);
        hero.handleEvent(foe, 0, 0, 0, 10 << 8);
        hero.handleEvent(foe, 0, 0, 0, 10 << 8);
        // Two 10-point blows leave the hero at 90, so only one of them lands.
        assertEquals(90, hero.hp);
        foe.handleEvent(hero, 0, 0, 0, 30 << 8);
        assertEquals(0, foe.hp);
        assertEquals(6, foe.state);
        assertEquals(10, GameCanvas.heroStats[10]);
        frames(17);
        assertEquals(5, foe.state);
        // 17 frames after dying the enemy is in state 5 with both bits of 0x20008 set.
        assertEquals(0x20008, foe.flags & 0x20008);
    }

    @Test
    public void checkpointDataRestoresEachEntity() throws Exception
    {
        GameEngine hero = GameplayTest.hero();
        Assets foe = (Assets) GameCanvas.findObjectById(3);
        foe.hp = 12;
        byte[] data = new byte[3072];
        int end = 0;
        for (int i = 0; i < GameCanvas.entityCount; i++)
        {
            end = GameCanvas.entities[i].save(data, end);
        }
        // A freshly spawned actor of kind 35 writes nothing: save returns the offset it was given.
        assertEquals(end, GameCanvas.spawnActor(35, -1, 0, 0).save(data, end));
        int x = hero.x;
        hero.x += 5000;
        hero.energy = 3;
        foe.hp = 1;
        foe.setState(2);
        foe.setRemoved(true);
        int offset = 0;
        for (int i = 0; i < GameCanvas.entityCount; i++)
        {
            offset = GameCanvas.entities[i].load(data, offset);
        }
        // Loading in the same entity order must consume exactly the bytes saved.
        assertEquals(end, offset);
        assertEquals(x, hero.x);
        assertEquals(50, hero.energy);
        assertEquals(12, foe.hp);
        assertEquals(0, foe.state);
        // Position, energy 50, hp 12 and state 0 come back, and the 0x20008 bits are cleared.
        assertEquals(0, foe.flags & 0x20008);
    }
}
