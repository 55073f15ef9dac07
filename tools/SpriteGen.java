import java.awt.image.BufferedImage;
import java.io.File;

// SKELETON: to be written. Writes sprites in the format Sprite.load reads.
public final class SpriteGen
{
    // modules: {x, y, width, height} in the image; anims: anim -> frames -> {module, dx, dy};
    // palettes: one image per palette, all the same size.
    public static byte[] sprite(int[][] modules, int[][][] anims, BufferedImage[] palettes) throws Exception
    {
        return new byte[0];
    }

    // A flat image of one colour (0xAARRGGBB).
    public static BufferedImage image(int width, int height, int argb)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, argb);
        return image;
    }

    // /fonts and the tileset .bsprite files.
    public static void writeAll(File dir) throws Exception
    {
    }
}
