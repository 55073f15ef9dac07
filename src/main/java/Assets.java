// A fighter with hit points; on its own it is an enemy of type stateIndex (a row of Actor.extraTable):
// it walks up to the hero when it sees him and strikes when he is in reach.
public class Assets extends Actor
{
    public static int[] heroSkins = {0};
    public static int[] partnerSkins = {0};
    public int hp;
    public long animTick;
    public int kind2;

    // hp, damage, speed, reach, ... of this fighter
    public short[] stats()
    {
        return extraTable[stateIndex];
    }

    public void configure(int type)
    {
        // The row index, starting skin (stats[6]) and full hp (stats[0]) all come from the one
        // type.
        stateIndex = type;
        skin = stats()[6];
        hp = stats()[0];
    }

    public void reset()
    {
        super.reset();
        setAction(linkTable[indexList[kind]][0]);
        hp = stats()[0];
    }

    public void setHidden(boolean hidden)
    {
        // Only bit 8 changes; other flags are kept.
        flags = hidden ? flags | 8 : flags & ~8;
    }

    public void think()
    {
        if (state == 3)
        {
            // While hurt, the knockback loses a quarter each frame: vx 1024, 768, 576, ...
            vx -= vx >> 2;
            vy -= vy >> 2;
            return;
        }
        vx = 0;
        vy = 0;
        // Attacks, hurt and dying run out on their own; only idle or walking decides anew.
        if (state < 2)
        {
            // During a scene or while frozen, enemies just stand.
            if (GameCanvas.controlMode == 1 || GameEngine.frozen)
            {
                setState(0);
            }
            else
            {
                decide();
            }
        }
    }

    // Walks to the hero's side, then strikes every stats[7] frames.
    public void decide()
    {
        GameEngine hero = GameCanvas.engine;
        short[] stats = stats();
        int dx = hero.x - x;
        int dy = hero.y - y;
        // Manhattan distance in 1/256 px against a sight range in pixels. A dead hero is ignored.
        if (hero.hp <= 0 || Math.abs(dx) + Math.abs(dy) > stats[4] << 8)
        {
            setState(0);
            return;
        }
        face(dx < 0);
        // In reach means within stats[3] pixels across and 8 pixels (2048) up or down.
        if (Math.abs(dx) <= stats[3] << 8 && Math.abs(dy) <= 2048)
        {
            // timer holds the frame of the last strike, so strikes come at least stats[7] frames
            // apart.
            if (GameCanvas.animCounter - timer >= stats[7])
            {
                timer = GameCanvas.animCounter;
                setState(2);
            }
            else
            {
                setState(0);
            }
            return;
        }
        // Aims at a point stats[3] - 4 pixels short of the hero, on this side, so walking ends
        // inside reach. With stats[3] = 20 and the hero 100 px right, the aim is 84 px right.
        int angle = GameCanvas.getAngle(dx + (dx < 0 ? stats[3] - 4 << 8 : 4 - stats[3] << 8), dy);
        // getSine is scaled so SINE_ONE is one, which makes stats[2] the speed in 1/256 px per
        // frame.
        vx = stats[2] * GameCanvas.getSine(angle, false) / SINE_ONE;
        vy = stats[2] * GameCanvas.getSine(angle, true) / SINE_ONE;
        setState(1);
    }

    // Halfway through an attack the blow lands on what stands in reach in front: the hero strikes
    // every other fighter, the others strike only the hero.
    public void collide()
    {
        // Strikes on exactly one frame, half the state's length (integer division), so each attack
        // hits at most once.
        if ((state == 2 || state == 4) && GameCanvas.animCounter - stateFrame == valueList[state] / 2)
        {
            short[] stats = stats();
            // Damage sits in bits 8 to 15. The receiver keeps only c & 0xffff, so damage above 255
            // does not survive.
            int blow = stats[1] << 8;
            if (state == 4)
            {
                // A heavy blow scales damage by stats[7] percent: 10 and 150 give 15. Bit 0x20000
                // marks it heavy.
                blow = stats[1] * stats[7] / 100 << 8 | 0x20000;
            }
            // Hits land up to stats[3] + 8 pixels in front, 8 pixels behind (2048) and 10 pixels
            // up or down (2560).
            int reach = stats[3] + 8 << 8;
            for (int i = 0; i < GameCanvas.activeObjects.size(); i++)
            {
                Entity e = (Entity) GameCanvas.activeObjects.elementAt(i);
                // Positive dx is in front whichever way this fighter faces.
                int dx = flipped ? x - e.x : e.x - x;
                if (e instanceof Assets && e != this && (this == GameCanvas.engine || e == GameCanvas.engine)
                        && dx >= -2048 && dx <= reach && Math.abs(e.y - y) <= 2560)
                {
                    e.handleEvent(this, 0, 0, 0, blow);
                }
            }
        }
    }

    // 0: a blow (c = damage << 8, | 0x20000 for a heavy one).
    public void handleEvent(Entity source, int event, int a, int b, int c)
    {
        if (event != 0)
        {
            super.handleEvent(source, event, a, b, c);
        }
        else if (hp > 0 && (state != 3 || this != GameCanvas.engine))
        {
            int damage = (c & 0xffff) >> 8;
            hp = Math.max(hp - damage, 0);
            GameCanvas.queueEvent(13, id, damage, 0, -30, 10, 0);
            GameCanvas.queueEvent(1, id, 16, 4, 0, x >> 8, (y - depth >> 8) - 12);
            // Knockback comes from the attacker's stats[8], pushing away from it. With no fighter
            // as source, vx is kept.
            if (source instanceof Assets)
            {
                vx = ((Assets) source).stats()[8];
                vx = source.x > x ? -vx : vx;
            }
            if ((c & 0x20000) != 0)
            {
                // A heavy blow doubles the knockback and shakes the view.
                vx *= 2;
                GameCanvas.shake(4);
                GameCanvas.playSound(0);
            }
            if (hp > 0)
            {
                setState(3);
            }
            else
            {
                setState(6);
                // Every death asks for a checkpoint.
                GameCanvas.checkpointPending = true;
                if (source == GameCanvas.engine)
                {
                    // Only a killing blow by the hero pays out this enemy's stats[5] as event 17.
                    source.handleEvent(this, 17, 0, 0, stats()[5]);
                }
            }
        }
    }

    // Once dying is over an enemy is gone and the hero's game goes to the continue screen.
    public void tick()
    {
        // The hero is not removed; his game moves to state 10 instead.
        if (state == 6 && GameCanvas.animCounter - stateFrame >= valueList[6])
        {
            if (this == GameCanvas.engine)
            {
                GameCanvas.gameState = 10;
            }
            else
            {
                setState(5);
                setRemoved(true);
            }
        }
        else
        {
            super.tick();
        }
    }

    public int save(byte[] buffer, int offset)
    {
        int end = super.save(buffer, offset);
        if (end > offset)
        {
            // hp follows Actor's 4 bytes, giving 12 + 4 + 2 bytes per fighter. load reads the same
            // order.
            GameCanvas.writeShort(buffer, end, (short) hp);
            end += 2;
        }
        return end;
    }

    public int load(byte[] buffer, int offset)
    {
        int end = super.load(buffer, offset);
        if (end > offset)
        {
            hp = GameCanvas.readShort(buffer, end);
            end += 2;
        }
        return end;
    }
}
