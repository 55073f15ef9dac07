// Anything placed in a level: position in 1/256 pixels (y is the feet), flags, a sprite and the level's props.
// Flags: 1 flip, 8 hidden, 0x80 not handled by zones, 0x10000 active, 0x20000 gone, 0x40000000 in a script,
// 0x80000000 spawned while playing.
public class Entity
{
    /**
     * Position in 1/256 pixel units, so 256 equals one screen pixel.
     */
    public int x;
    public int y;
    /**
     * Subtracted from y in draw and updateBounds, so the sprite and body are placed that far above
     * (x, y) while x and y themselves stay unchanged.
     */
    public int depth;
    public int flags;
    public int id;
    public int kind;
    public int action;
    public int frame;
    public int tileX;
    public int tileY;
    public boolean flipped;
    public short[] props;
    public Sprite sprite;
    /**
     * Rectangle as left, top, right, bottom in 1/256 pixels. updateBounds rewrites this same array
     * in place, so a caller that keeps the returned reference sees later moves.
     */
    public int[] bounds = new int[4];

    /**
     * Edges are inclusive, so rectangles that only touch still count. For example, a[2] = 100 and
     * b[0] = 100 overlap.
     */
    public static boolean overlaps(int[] a, int[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean inside(int x, int y, int[] rect)
    {
        // Every edge of the rectangle counts as inside.
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    public void activate()
    {
        flags |= 0x10000;
        // The contains check means calling this again, as load does, never adds the entity to
        // activeObjects twice.
        if (!GameCanvas.activeObjects.contains(this))
        {
            GameCanvas.activeObjects.addElement(this);
        }
    }

    public void deactivate(boolean hide)
    {
        // Only the flag is cleared; the entity stays in activeObjects.
        flags &= ~0x10000;
        if (hide)
        {
            flags |= 8;
        }
    }

    public void draw(Painter painter)
    {
        // The minus is evaluated before the shift, so y - depth is turned into pixels as a whole.
        // Only the two flip bits of flags reach the sprite.
        sprite.draw(painter, action, frame, x >> 8, y - depth >> 8, flags & 3, 0, 0);
        GameCanvas.processEvents(id);
    }

    public void handleEvent(Entity source, int event, int a, int b, int c)
    {
    }

    public int save(byte[] buffer, int offset)
    {
        // An entity spawned while playing writes nothing and returns offset unchanged. Subclasses
        // check end > offset so they skip their own fields as well. Otherwise the record is 12
        // bytes: flags, x and y.
        if ((flags & 0x80000000) != 0)
        {
            return offset;
        }
        GameCanvas.writeInt(buffer, offset, flags);
        GameCanvas.writeInt(buffer, offset + 4, x);
        GameCanvas.writeInt(buffer, offset + 8, y);
        return offset + 12;
    }

    public int load(byte[] buffer, int offset)
    {
        if ((flags & 0x80000000) != 0)
        {
            return offset;
        }
        int saved = GameCanvas.readInt(buffer, offset);
        // The in-script bit and the active bit are dropped. Active is restored by activate() below
        // so that the list entry comes back too. For example, a saved 0x10009 becomes 0x9, then
        // 0x10009 again.
        flags = saved & ~0x40010000;
        // flipped is not stored, so it is rebuilt from flag bit 1.
        flipped = (flags & 1) != 0;
        x = GameCanvas.readInt(buffer, offset + 4);
        y = GameCanvas.readInt(buffer, offset + 8);
        updateBounds();
        if ((saved & 0x10000) != 0)
        {
            activate();
        }
        return offset + 12;
    }

    public void refresh()
    {
    }

    public void reset()
    {
        tileX = x;
        tileY = y;
        frame = 0;
        updateBounds();
    }

    public void resetState()
    {
    }

    public void setAction(int action)
    {
        this.action = action;
        frame = 0;
    }

    public void setRemoved(boolean removed)
    {
        if (removed)
        {
            // 0x20008 is the gone bit plus the hidden bit. Clearing removes both, even if the
            // entity was hidden before.
            flags |= 0x20008;
        }
        else
        {
            flags &= ~0x20008;
        }
    }

    public int[] spriteId()
    {
        return updateBounds();
    }

    // A trigger (kind 20) starts the script props[3] once the hero steps into its props[4] x props[5] rect.
    public void tick()
    {
        int dx = GameCanvas.engine.x - x;
        int dy = GameCanvas.engine.y - y;
        // The rectangle starts at (x, y) and is half open. With props[4] = 32, dx from 0 to 8191
        // triggers, and 8192 does not.
        if (kind == 20 && dx >= 0 && dy >= 0 && dx < props[4] << 8 && dy < props[5] << 8)
        {
            setRemoved(true);
            GameCanvas.checkpointPending = true;
            GameCanvas.activateObject(props[3]);
        }
    }

    public void update()
    {
        // The frame wraps to 0 at the action's frame count. Without a sprite the frame never
        // advances.
        if (sprite != null && ++frame >= sprite.frameLength(action))
        {
            frame = 0;
        }
        updateBounds();
    }

    // The body: 16 pixels wide, 24 high, standing on (x, y).
    public int[] updateBounds()
    {
        // 2048 is 8 px and 6144 is 24 px. For x = 25600 (100 px), the body spans 23552 to 27648.
        bounds[0] = x - 2048;
        bounds[1] = y - depth - 6144;
        bounds[2] = x + 2048;
        bounds[3] = y - depth;
        return bounds;
    }

    public void updatePosition()
    {
        updateBounds();
    }

    public void configure(int value)
    {
        action = value;
    }

    public boolean faces(boolean flipped)
    {
        return this.flipped == flipped;
    }

    public void face(boolean left)
    {
        flipped = left;
        // Keeps flag bit 1 in step with flipped, because draw mirrors from flags and not from
        // flipped.
        flags = left ? flags | 1 : flags & ~1;
    }
}
