// The hero: walks with the direction keys, strikes with fire (every third blow of a quick run is a heavy
// one while energy lasts), and gains levels with experience. heroStats: 0 level, 3 hp, 4 energy, 8 max hp,
// 9 max energy, 10 xp, 11 xp needed; his row of Actor.animTable is level - 1.
public class GameEngine extends Assets
{
    public static int bonusCounter;
    public static boolean inputLocked;
    public static boolean frozen;
    public static boolean regenerating;
    public static Entity heldObject;
    public static int heldIndex;
    public static int pendingAction;
    public static int hpRegen;
    public static int energyRegen;
    public static short randomSeed;
    public int energy;
    public int drawMode;
    public int mode;
    public int startFrame;
    // 0 right, 1 down, 2 left, 3 up
    public int direction;
    public int combo;

    // max hp, damage, speed, reach, max energy, heavy blow cost, frames per energy point, heavy blow
    // damage (%), knockback, frames between blows of a run, xp needed
    public short[] stats()
    {
        return animTable[stateIndex];
    }

    public void configure(int direction)
    {
        this.direction = direction;
        face(direction == 2);
    }

    public int projectX(int distance)
    {
        return x + distance * GameCanvas.getSine(direction * 90, false) / SINE_ONE;
    }

    public int projectY(int distance)
    {
        return y + distance * GameCanvas.getSine(direction * 90, true) / SINE_ONE;
    }

    public void reset()
    {
        short[] heroStats = GameCanvas.heroStats;
        if (heroStats[0] == 0)
        {
            heroStats[0] = 1;
        }
        levelStats();
        super.reset();
        energy = heroStats[9];
        GameCanvas.setTarget(this, true, 0);
    }

    // Takes the max hp, max energy and xp needed of the hero's level.
    public void levelStats()
    {
        short[] heroStats = GameCanvas.heroStats;
        stateIndex = Math.min(heroStats[0], animTable.length) - 1;
        heroStats[8] = stats()[0];
        heroStats[9] = stats()[4];
        heroStats[11] = stats()[10];
    }

    public void resetHero()
    {
        reset();
        regenerating = false;
    }

    public void setBehavior(int behavior)
    {
        doBehavior(behavior);
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        updateBounds();
    }

    public void decide()
    {
        if (inputLocked)
        {
            setState(0);
            return;
        }
        short[] stats = stats();
        if (GameCanvas.wasKeyPressed(16416))
        {
            combo = GameCanvas.animCounter - timer <= stats[9] ? combo + 1 : 1;
            timer = GameCanvas.animCounter;
            if (combo % 3 == 0 && energy >= stats[5])
            {
                energy -= stats[5];
                setState(4);
            }
            else
            {
                setState(2);
            }
            return;
        }
        int dx = (GameCanvas.isKeyHeld(8256) ? 1 : 0) - (GameCanvas.isKeyHeld(4112) ? 1 : 0);
        int dy = (GameCanvas.isKeyHeld(2304) ? 1 : 0) - (GameCanvas.isKeyHeld(1028) ? 1 : 0);
        if (dx != 0)
        {
            face(dx < 0);
            direction = dx < 0 ? 2 : 0;
        }
        else if (dy != 0)
        {
            direction = dy < 0 ? 3 : 1;
        }
        vx = dx * stats[2];
        vy = dy * stats[2];
        setState(dx != 0 || dy != 0 ? 1 : 0);
    }

    public void tick()
    {
        if (energy < GameCanvas.heroStats[9] && GameCanvas.animCounter % stats()[6] == 0)
        {
            energy++;
        }
        super.tick();
    }

    // 17: experience (c), shown over the hero; reaching the level's need shows the level clear screen, then
    // the bonus screen.
    // 26, 28: a dialog or a script takes over.
    public void handleEvent(Entity source, int event, int a, int b, int c)
    {
        short[] heroStats = GameCanvas.heroStats;
        if (event == 17)
        {
            GameCanvas.queueEvent(6, id, GameCanvas.addString("+" + c + " " + GameCanvas.getString(1013)), 0, -32, 12, 1);
            heroStats[10] += c;
            if (heroStats[10] >= heroStats[11])
            {
                heroStats[10] -= heroStats[11];
                heroStats[0]++;
                levelStats();
                bonusCounter++;
                regenerating = true;
                hpRegen = 1;
                energyRegen = 1;
                GameCanvas.enterScreen(20);
            }
        }
        else if (event == 26 || event == 28)
        {
            vx = 0;
            vy = 0;
            setState(0);
        }
        else
        {
            super.handleEvent(source, event, a, b, c);
        }
    }

    public int save(byte[] buffer, int offset)
    {
        int end = super.save(buffer, offset);
        GameCanvas.writeShort(buffer, end, (short) energy);
        GameCanvas.writeShort(buffer, end + 2, (short) direction);
        return end + 4;
    }

    public int load(byte[] buffer, int offset)
    {
        int end = super.load(buffer, offset);
        energy = GameCanvas.readShort(buffer, end);
        direction = GameCanvas.readShort(buffer, end + 2);
        return end + 4;
    }
}
