import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

// A sprite is a PNG image cut into modules (rectangles) and a list of animations whose frames place one
// module each. Stored big-endian:
//   short moduleCount; per module: short x, short y, short width, short height
//   short animCount;   per anim: short frameCount; per frame: short module, short dx, short dy
//                      (dx, dy: where the module's top-left goes, from the draw point)
//   byte paletteCount; per palette: int pngLength, PNG bytes (same picture in other colours)
// Fonts are sprites whose module i is a glyph; tile sets are sprites whose modules are 16x16 tiles.
public final class Sprite
{
    // Palette for the next draw only (0 = the sprite's own palette).
    public static int drawMode;
    private static int[][] buffers = new int[4][];
    // drawRegion transform for flags & 3: none, mirror, flip, both.
    private static final int[] TRANSFORMS =
    {
        0, 2, 1, 3
    };
    public int id;
    public int color;
    public int palette;
    public int moduleCount;
    public boolean keepLoaded;
    private short[] modules;
    private short[][] anims;
    private byte[][] pngs;
    private Image[] images;

    public Sprite(int id)
    {
        this.id = id;
    }

    public void load(DataInputStream in) throws IOException
    {
        moduleCount = in.readShort();
        modules = new short[moduleCount * 4];
        for (int i = 0; i < modules.length; i++)
        {
            modules[i] = in.readShort();
        }
        anims = new short[in.readShort()][];
        for (int i = 0; i < anims.length; i++)
        {
            anims[i] = new short[in.readShort() * 3];
            for (int j = 0; j < anims[i].length; j++)
            {
                anims[i][j] = in.readShort();
            }
        }
        pngs = new byte[in.readByte()][];
        images = new Image[pngs.length];
        for (int i = 0; i < pngs.length; i++)
        {
            pngs[i] = new byte[in.readInt()];
            in.readFully(pngs[i]);
        }
        keepLoaded = true;
    }

    public void loadImage(String name) throws IOException
    {
        DataInputStream in = new DataInputStream(GameCanvas.openResource(name));
        load(in);
        in.close();
    }

    public void buildCache(int mode)
    {
        for (int i = 0; pngs != null && i < pngs.length; i++)
        {
            image(i);
        }
    }

    private Image image(int index)
    {
        if (index < 0 || index >= pngs.length)
        {
            index = 0;
        }
        if (images[index] == null)
        {
            images[index] = Image.createImage(pngs[index], 0, pngs[index].length);
        }
        return images[index];
    }

    public void draw(Painter painter, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY)
    {
        int use = drawMode > 0 ? drawMode : palette;
        drawMode = 0;
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0)
        {
            return;
        }
        short[] frames = anims[anim];
        int i = frame % (frames.length / 3) * 3;
        if (i < 0)
        {
            i += frames.length;
        }
        x += (flags & 1) != 0 ? -frames[i + 1] - offsetX : frames[i + 1] + offsetX;
        y += (flags & 2) != 0 ? -frames[i + 2] - offsetY : frames[i + 2] + offsetY;
        drawModule(painter, frames[i], x, y, flags, use);
    }

    public int frameLength(int anim)
    {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0)
        {
            return 1;
        }
        return anims[anim].length / 3;
    }

    // With flags & 1 the module is mirrored and ends at x; with flags & 2 it is flipped and ends at y.
    private void drawModule(Painter painter, int module, int x, int y, int flags, int use)
    {
        if (module < 0 || module >= moduleCount)
        {
            return;
        }
        int m = module * 4;
        if ((flags & 1) != 0)
        {
            x -= modules[m + 2];
        }
        if ((flags & 2) != 0)
        {
            y -= modules[m + 3];
        }
        painter.drawRegion(image(use), modules[m], modules[m + 1], modules[m + 2], modules[m + 3], TRANSFORMS[flags & 3], x, y, 0);
    }

    public void paintModule(Painter painter, int module, int x, int y, int flags)
    {
        drawModule(painter, module, x, y, flags, palette);
    }

    // Glyph tops are at y; `color` picks the palette.
    public void drawGlyph(Painter painter, int glyph, int x, int y, int flags)
    {
        drawModule(painter, glyph, x, y, flags, color);
    }

    public int glyphWidth(int glyph)
    {
        if (glyph < 0 || glyph >= moduleCount)
        {
            return 0;
        }
        return modules[glyph * 4 + 2];
    }

    public void freeImages()
    {
        if (images != null)
        {
            images = new Image[images.length];
        }
    }

    public void freeData()
    {
        moduleCount = 0;
        modules = null;
        anims = null;
        pngs = null;
        images = null;
    }

    // Work buffers: 0, 1 and 3 belong to a level, 2 to the text (see setSpacing).
    public static void allocateBuffer(int slot, int size)
    {
        buffers[slot] = new int[size];
    }

    public static void freeBuffer(int slot)
    {
        buffers[slot] = null;
    }

    // Called once the fonts are in: the text keeps work buffer `slot` of `size` entries for good.
    public static void setSpacing(int slot, int size)
    {
        allocateBuffer(slot, size);
    }
}
