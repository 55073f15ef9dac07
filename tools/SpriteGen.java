/*
 * Turns module rectangles, frame lists and one image per palette into the byte layout Sprite.load
 * reads, and uses it for two fonts, a symbol sprite and three tile sets. Each font character is
 * rendered alone with Java2D text drawing, its ink rows are fitted into one height shared by all
 * glyphs, and the glyphs are packed into 256-pixel lines painted once per text colour with a black
 * outline. writeAll puts both fonts and the symbols into /fonts, each behind a big-endian int
 * length, and writes each tile set as its own file.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

// Writes sprites in the format Sprite.load reads, and the fonts and tile sets.
public final class SpriteGen
{
    // Glyphs after '~', in the order the game looks them up.
    static final String EXTRA_CHARS = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642";
    // Text colours 0..3: white, yellow, light blue, red.
    static final int[] TEXT_COLORS =
    {
        0xffffffff, 0xffffe040, 0xff90c8ff, 0xffff6050
    };

    // modules: {x, y, width, height} in the image; anims: anim -> frames -> {module, dx, dy};
    // palettes: one image per palette, all the same size.
    public static byte[] sprite(int[][] modules, int[][][] anims, BufferedImage[] palettes) throws Exception
    {
        // Counts and values are big-endian shorts and must fit one; only the first four entries of
        // a module and three of a frame are written. The palette count is one byte and each PNG
        // has an int length before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(modules.length);
        for (int[] module : modules)
        {
            for (int i = 0; i < 4; i++)
            {
                out.writeShort(module[i]);
            }
        }
        out.writeShort(anims.length);
        for (int[][] anim : anims)
        {
            out.writeShort(anim.length);
            for (int[] frame : anim)
            {
                for (int i = 0; i < 3; i++)
                {
                    out.writeShort(frame[i]);
                }
            }
        }
        out.writeByte(palettes.length);
        for (BufferedImage palette : palettes)
        {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(palette, "png", png);
            out.writeInt(png.size());
            png.writeTo(out);
        }
        return bytes.toByteArray();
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
        // Three parts in a fixed order, each behind an int length: the small font with 10-pixel
        // cells, the large one with 20-pixel cells, then the symbol sprite.
        DataOutputStream fonts = new DataOutputStream(new FileOutputStream(new File(dir, "fonts")));
        byte[][] parts =
        {
            font(new Font("DejaVu Sans Condensed", Font.BOLD, 8), 10), font(new Font("SansSerif", Font.BOLD, 13), 20), symbols()
        };
        for (byte[] part : parts)
        {
            fonts.writeInt(part.length);
            fonts.write(part);
        }
        fonts.close();
        write(dir, "tileset1_01.bsprite", tileset(new int[] {0xff6a8f3a, 0xff8a6a4a, 0xff7a7a80, 0xff5a5a60}));
        write(dir, "tileset2_01.bsprite", tileset(new int[] {0xffb09a70, 0xff905a40, 0xff8a8a8a, 0xff606a70}));
        write(dir, "tileset2_02.bsprite", tileset(new int[] {0xff707a8a, 0xff4a5a6a, 0xff9a8a6a, 0xff3a4a3a}));
    }

    static void write(File dir, String name, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // One glyph per character, white with a black outline, all as high as the tallest one but at most
    // `cell` pixels (taller glyphs, such as accented capitals, are squeezed); one palette per text colour.
    static byte[] font(Font font, int cell) throws Exception
    {
        // Prepending from 126 down to 33 leaves '!' to '~' in ascending order, followed by
        // EXTRA_CHARS; space gets no glyph.
        String chars = EXTRA_CHARS;
        for (int c = 126; c >= 33; c--)
        {
            chars = (char) c + chars;
        }
        BufferedImage scratch = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        // Each character is drawn alone at x 4 on baseline y 20 of the cleared scratch image, and
        // any pixel with nonzero alpha counts as ink.
        int baseline = 20;
        boolean[][][] ink = new boolean[chars.length()][][];
        int top = 64;
        int bottom = 0;
        for (int i = 0; i < chars.length(); i++)
        {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, 64, 64);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(chars.charAt(i)), 4, baseline);
            int left = 64;
            int right = -1;
            for (int y = 0; y < 64; y++)
            {
                for (int x = 0; x < 64; x++)
                {
                    if ((scratch.getRGB(x, y) >>> 24) != 0)
                    {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        // top and bottom are not reset per character, so they end as the highest
                        // and lowest ink rows over all glyphs.
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // Stored column by column, trimmed to the inked columns but keeping all 64 rows.
            ink[i] = new boolean[right - left + 1][64];
            for (int x = left; x <= right; x++)
            {
                for (int y = 0; y < 64; y++)
                {
                    ink[i][x - left][y] = (scratch.getRGB(x, y) >>> 24) != 0;
                }
            }
        }
        // Two pixels of each cell go to the outline and the kept band is the lowest rows of the
        // ink range: for cell 10 and ink on rows 8 to 22, rows = min(15, 8) = 8, height 10 and top
        // = 22 - 8 + 1 = 15, so glyphs are fitted into rows 15 to 22.
        int rows = Math.min(bottom - top + 1, cell - 2);
        int height = rows + 2;
        top = bottom - rows + 1;
        for (int i = 0; i < chars.length(); i++)
        {
            // Base 19 is the row just above the baseline y 20: each glyph's rows down to it go
            // into top..19, the rest into 20..bottom.
            ink[i] = squeeze(ink[i], top, bottom, baseline - 1);
        }
        // lay the glyphs out in lines 256 pixels wide; each box is ink + outline + one free column
        int[][] modules = new int[chars.length()][];
        int x = 0;
        int y = 0;
        for (int i = 0; i < chars.length(); i++)
        {
            // A glyph whose box would pass x 256 starts the next line at x 0, height pixels lower,
            // so every box lies inside the 256-wide image.
            int width = ink[i].length + 3;
            if (x + width > 256)
            {
                x = 0;
                y += height;
            }
            modules[i] = new int[] {x, y, width, height};
            x += width;
        }
        BufferedImage[] palettes = new BufferedImage[TEXT_COLORS.length];
        for (int p = 0; p < palettes.length; p++)
        {
            palettes[p] = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < chars.length(); i++)
            {
                for (int gx = 0; gx < ink[i].length; gx++)
                {
                    for (int gy = 0; gy < rows; gy++)
                    {
                        if (ink[i][gx][top + gy])
                        {
                            int px = modules[i][0] + 1 + gx;
                            int py = modules[i][1] + 1 + gy;
                            // d covers the 3 by 3 block around the pixel (offsets d % 3 - 1 and d
                            // / 3 - 1); black goes only on fully transparent pixels, so it never
                            // covers ink, and the ink pixel then takes the colour even over a
                            // neighbour's outline. The one-pixel margin of each box keeps the
                            // block inside it.
                            for (int d = 0; d < 9; d++)
                            {
                                if (palettes[p].getRGB(px + d % 3 - 1, py + d / 3 - 1) == 0)
                                {
                                    palettes[p].setRGB(px + d % 3 - 1, py + d / 3 - 1, 0xff000000);
                                }
                            }
                            palettes[p].setRGB(px, py, TEXT_COLORS[p]);
                        }
                    }
                }
            }
        }
        return sprite(modules, new int[0][][], palettes);
    }

    // Fits the rows of a glyph into top..bottom: the part down to the base line into top..base, the rest below;
    // a part too tall first loses its empty rows (the gap under an accent), then rows picked evenly.
    static boolean[][] squeeze(boolean[][] glyph, int top, int bottom, int base)
    {
        int first = 64;
        int last = -1;
        boolean[] blank = new boolean[64];
        for (int y = 0; y < 64; y++)
        {
            blank[y] = true;
            for (boolean[] column : glyph)
            {
                blank[y] &= !column[y];
            }
            if (!blank[y])
            {
                first = Math.min(first, y);
                last = y;
            }
        }
        boolean[][] result = new boolean[glyph.length][64];
        // Each part is {source first, source last, target first, target last}; a source reaches
        // past top or bottom where the glyph's own ink does, so an accent above top is kept and
        // squeezed in, and a source is never shorter than its target.
        int[][] parts = {{Math.min(first, top), base, top, base}, {base + 1, Math.max(last, bottom), base + 1, bottom}};
        for (int[] part : parts)
        {
            List<Integer> source = new ArrayList<Integer>();
            for (int y = part[0]; y <= part[1]; y++)
            {
                source.add(y);
            }
            // Blank rows are dropped from the bottom up, only those strictly between the glyph's
            // first and last inked rows, until the source fits the target; a glyph without such
            // gaps keeps every row for the sampling below.
            for (int y = part[1]; y >= part[0] && source.size() > part[3] - part[2] + 1; y--)
            {
                if (blank[y] && y > first && y < last)
                {
                    source.remove(Integer.valueOf(y));
                }
            }
            for (int y = part[2]; y <= part[3]; y++)
            {
                // Target row y takes source entry round((y - target first) * (n - 1) / (target
                // last - target first)): 7 source rows into 5 give entries 0, 2, 3, 5 and 6, as
                // 1.5 and 4.5 round up. Equal counts map one to one; a one-row target takes entry
                // 0.
                int from = source.get(part[3] == part[2] ? 0 : Math.round((y - part[2]) * (source.size() - 1f) / (part[3] - part[2])));
                for (int x = 0; x < glyph.length; x++)
                {
                    result[x][y] = glyph[x][from];
                }
            }
        }
        return result;
    }

    // Sprite 16: anim 4 is a hit spark, anim 68 a blinking "new" mark; the other anims show nothing.
    static byte[] symbols() throws Exception
    {
        BufferedImage image = new BufferedImage(72, 13, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int[][] modules =
        {
            {0, 0, 1, 1}, {1, 0, 5, 5}, {6, 0, 9, 9}, {15, 0, 13, 13}, {28, 0, 22, 9}, {50, 0, 22, 9}
        };
        // Modules 1 to 3 are stars 5, 9 and 13 px wide: for module 3, cx = 15 + 6 = 21 and r = 6,
        // so the lines span x 15 to 27 and y 0 to 12, the diagonals are half as long and the
        // centre pixel is white.
        for (int i = 1; i <= 3; i++)
        {
            int cx = modules[i][0] + modules[i][2] / 2;
            int r = modules[i][2] / 2;
            g.setColor(new Color(0xffffa0));
            g.drawLine(cx - r, r, cx + r, r);
            g.drawLine(cx, 0, cx, 2 * r);
            g.drawLine(cx - r / 2, r / 2, cx + r / 2, r + r / 2);
            g.drawLine(cx - r / 2, r + r / 2, cx + r / 2, r / 2);
            g.setColor(Color.WHITE);
            g.drawLine(cx, r, cx, r);
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("SansSerif", Font.PLAIN, 8));
        for (int i = 4; i <= 5; i++)
        {
            g.setColor(i == 4 ? new Color(0xd02020) : new Color(0xf0a000));
            g.fillRect(modules[i][0], 0, 22, 9);
            g.setColor(Color.WHITE);
            g.drawString("NEW", modules[i][0] + 1, 8);
        }
        // Every anim defaults to one frame of module 0, a pixel nothing is drawn on, so only anims
        // 4 and 68 show anything.
        int[][][] anims = new int[69][][];
        for (int i = 0; i < anims.length; i++)
        {
            anims[i] = new int[][] {{0, 0, 0}};
        }
        // The spark grows 5, 9, 13 px and shrinks back to 9; offsets of minus half the size,
        // rounded down, keep each star centred on the draw point.
        anims[4] = new int[][] {{1, -2, -2}, {2, -4, -4}, {3, -6, -6}, {2, -4, -4}};
        anims[68] = new int[8][];
        for (int i = 0; i < 8; i++)
        {
            // Four frames of the red tag, then four of the orange one; -11, -4 centre the 22 by 9
            // tag.
            anims[68][i] = new int[] {i < 4 ? 4 : 5, -11, -4};
        }
        return sprite(modules, anims, new BufferedImage[] {image});
    }

    // 16 tiles of 16x16 with a darker edge: tile 0 is floor in colours[0], then walls in the other colours,
    // plain, striped and checked.
    static byte[] tileset(int[] colours) throws Exception
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int[][] modules = new int[16][];
        for (int t = 0; t < 16; t++)
        {
            int ox = t % 4 * 16;
            int oy = t / 4 * 16;
            modules[t] = new int[] {ox, oy, 16, 16};
            // Tiles 0 to 3 use colours[0]; from tile 4 on the colour cycles through entries 2, 3,
            // 1, so tile 4 gets colours[2], tile 8 colours[3] and tile 12 colours[1].
            int colour = colours[t < 4 ? 0 : t % 3 + 1];
            // Halves each channel: the shift moves every byte down one bit and the mask drops the
            // bit that crossed from the byte above, so 0xff6a8f3a gives 0xff35471d.
            int dark = 0xff000000 | (colour >> 1 & 0x7f7f7f);
            for (int y = 0; y < 16; y++)
            {
                for (int x = 0; x < 16; x++)
                {
                    // Tiles 8 to 11 get a dark line on every fourth pixel row and tiles 12 to 15 a
                    // checker of 4 by 4 squares; tiles 4 to 7 stay plain, and every tile has the
                    // dark edge.
                    boolean mark = t >= 4 && (t / 4 == 2 ? y % 4 == 0 : t / 4 == 3 && (x / 4 + y / 4) % 2 == 0);
                    image.setRGB(ox + x, oy + y, x == 0 || y == 0 || x == 15 || y == 15 || mark ? dark : colour);
                }
            }
        }
        return sprite(modules, new int[0][][], new BufferedImage[] {image});
    }
}
