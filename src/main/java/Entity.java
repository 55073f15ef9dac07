// SKELETON: to be written.
public class Entity
{
    public int x;
    public int y;
    public int depth;
    public int flags;
    public int id;
    public int kind;
    public int action;
    public int tileX;
    public int tileY;
    public boolean flipped;
    public short[] props;
    public Sprite sprite;

    public static boolean overlaps(int[] a, int[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean inside(int x, int y, int[] rect)
    {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    public void activate() {}
    public void deactivate(boolean value) {}
    public void draw(Painter painter) {}
    public void handleEvent(Entity source, int event, int a, int b, int c) {}
    public int save(byte[] buffer, int offset) { return offset; }
    public int load(byte[] buffer, int offset) { return offset; }
    public void refresh() {}
    public void reset() {}
    public void resetState() {}
    public void setAction(int action) { this.action = action; }
    public void setRemoved(boolean removed) {}
    public int[] spriteId() { return updateBounds(); }
    public void tick() {}
    public void update() {}
    public int[] updateBounds() { return new int[] {x, y, x, y}; }
    public void updatePosition() {}
    public void configure(int value) {}
    public boolean faces(boolean flipped) { return false; }
}
