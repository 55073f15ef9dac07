import java.io.DataInputStream;
import java.io.IOException;

// SKELETON: to be written (format, drawing, fonts).
public final class Sprite
{
    public static int drawMode;
    public int id;
    public int color;
    public int palette;
    public int moduleCount;
    public boolean keepLoaded;

    public Sprite(int id)
    {
        this.id = id;
    }

    public void load(DataInputStream in) throws IOException
    {
    }

    public void loadImage(String name)
    {
    }

    public void buildCache(int mode)
    {
    }

    public void draw(Painter painter, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY)
    {
    }

    public int frameLength(int anim)
    {
        return 1;
    }

    public void paintModule(Painter painter, int module, int x, int y, int flags)
    {
    }

    public void drawGlyph(Painter painter, int glyph, int x, int y, int flags)
    {
    }

    public int glyphWidth(int glyph)
    {
        return 0;
    }

    public void freeImages()
    {
    }

    public void freeData()
    {
    }

    public static void allocateBuffer(int slot, int size)
    {
    }

    public static void freeBuffer(int slot)
    {
    }

    public static void setSpacing(int a, int b)
    {
    }
}
