// An entity that moves and plays states: 0 idle, 1 walk, 2 attack, 3 hurt, 4 heavy attack, 5 gone, 6 dying.
public class Actor extends Entity
{
    // GameCanvas.getSine(90, true)
    public static final int SINE_ONE = 1024;

    // Tables from /config: the hero's levels, enemy types, state -> animation per animation set,
    // frames per state, animation set per kind.
    public static short[][] animTable;
    public static short[][] workTable;
    public static short[][] extraTable;
    public static short[][] linkTable;
    public static short[] valueList;
    public static short[] indexList;
    public int state;
    public int prevState;
    public int stateFrame;
    public int stateIndex;
    public int cameraHold;
    public int startY;
    public int timer;
    public int extra;
    public int skin;
    public int vx;
    public int vy;
    public Entity linked;
    public Entity target;

    // A new actor of kind (value >> 16), configured with (value & 0xffff), for the master.
    public static Actor spawn(GameEngine master, int x, int y, int value)
    {
        // The kind is taken from the high 16 bits and the configuration from the low 16. For
        // example, 0x00030005 spawns kind 3 and configures it with 5.
        Actor actor = GameCanvas.spawnActor(value >> 16, spriteFor(value >> 16), x, y);
        actor.target = master;
        actor.configure(value & 0xffff);
        return actor;
    }

    public static int spriteFor(int kind)
    {
        return GameCanvas.kindSprites[kind];
    }

    public void think()
    {
    }

    // Moves by (vx, vy), one axis at a time, as long as the feet stay on empty tiles.
    public void integrate()
    {
        // The y step is tested at the x already reached, so an actor blocked on one axis still
        // slides along the other.
        if (vx != 0 && walkable(x + vx, y))
        {
            x += vx;
        }
        if (vy != 0 && walkable(x, y + vy))
        {
            y += vy;
        }
        updateBounds();
    }

    public static boolean walkable(int x, int y)
    {
        // These are the corners of a box 12 pixels wide (1536 = 6 px each side) and 4 pixels high
        // (1024) resting on the feet. All four must be tile 31.
        return GameCanvas.tileAt(x - 1536, y - 1024) == 31 && GameCanvas.tileAt(x + 1536, y - 1024) == 31
                && GameCanvas.tileAt(x - 1536, y) == 31 && GameCanvas.tileAt(x + 1536, y) == 31;
    }

    public void collide()
    {
    }

    // Timed states end in idle.
    public void tick()
    {
        // A zero or negative length marks an untimed state, which lasts until something else
        // changes it.
        if (valueList[state] > 0 && GameCanvas.animCounter - stateFrame >= valueList[state])
        {
            setState(0);
        }
    }

    public void doBehavior(int behavior)
    {
        setState(behavior);
    }

    public void prepareBehavior()
    {
        vx = 0;
        vy = 0;
    }

    public void driveCamera()
    {
        // The actor is kept 88 pixels from the view's left edge. Subtracting depth follows the
        // drawn sprite, not the feet.
        GameCanvas.cameraTargetX = (x >> 8) - 88;
        GameCanvas.cameraTargetY = (y - depth >> 8) - 96;
    }

    public void setState(int state)
    {
        // Setting the current state again is ignored, so stateFrame and the animation do not
        // restart.
        if (state != this.state)
        {
            prevState = this.state;
            this.state = state;
            stateFrame = GameCanvas.animCounter;
            // The animation comes from the row of this kind's animation set.
            setAction(linkTable[indexList[kind]][state]);
        }
    }

    public void draw(Painter painter)
    {
        sprite.palette = skin;
        super.draw(painter);
    }

    // 22: the script sets a state; 25: the script lets go.
    public void handleEvent(Entity source, int event, int a, int b, int c)
    {
        if (event == 22)
        {
            setState(c);
        }
        else if (event == 25)
        {
            setState(0);
        }
    }

    public int save(byte[] buffer, int offset)
    {
        int end = super.save(buffer, offset);
        // If the base wrote nothing (spawned while playing), nothing is appended either, which
        // keeps save and load in step.
        if (end > offset)
        {
            GameCanvas.writeShort(buffer, end, (short) state);
            GameCanvas.writeShort(buffer, end + 2, (short) action);
            end += 4;
        }
        return end;
    }

    public int load(byte[] buffer, int offset)
    {
        int end = super.load(buffer, offset);
        if (end > offset)
        {
            // The state is set directly, not through setState, so the saved action is kept rather
            // than looked up. stateFrame restarts, so a timed state runs its full length again.
            state = GameCanvas.readShort(buffer, end);
            setAction(GameCanvas.readShort(buffer, end + 2));
            stateFrame = GameCanvas.animCounter;
            vx = 0;
            vy = 0;
            end += 4;
        }
        return end;
    }

    public void reset()
    {
        super.reset();
        state = 0;
        vx = 0;
        vy = 0;
    }

    /**
     * Unlike reset, this keeps position, bounds and action.
     */
    public void resetState()
    {
        state = 0;
        vx = 0;
        vy = 0;
    }
}
