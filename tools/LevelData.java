/*
 * Builds each level file in memory from a row of LEVELS, then packs the level sprites into one
 * bank file. A level is an entity block and a script block, each behind a big-endian int size,
 * then strings, the map size and three tile layers. Inside the blocks, entity, script, track and
 * key write every number low byte first. The sprites are Java2D rectangles passed through
 * SpriteGen.sprite, and their frame offsets put each module's bottom edge on the draw point.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

// Writes the levels /l1 .. /l23 and the level sprite bank /sprites.
public final class LevelData
{
    /**
     * Script ids: a trigger entity carries one of them as a prop, and script() writes the script
     * under the same number.
     */
    static final int INTRO = 100;
    static final int EXIT = 101;

    // id, columns, rows, tile set (1 = tileset1_01, 2 = tileset2_01, 3 = tileset2_02), enemies of type 0, of type 1
    static final int[][] LEVELS =
    {
        {5, 30, 20, 1, 1, 0}, {6, 34, 20, 1, 2, 0}, {1, 40, 16, 1, 2, 1}, {2, 30, 24, 2, 3, 0},
        {3, 40, 20, 2, 2, 1}, {9, 36, 18, 3, 3, 1}, {10, 40, 20, 3, 2, 2}, {12, 44, 20, 3, 3, 2},
        {23, 40, 20, 3, 2, 3}
    };
    static final String[] TILESETS = {"", "/tileset1_01.bsprite", "/tileset2_01.bsprite", "/tileset2_02.bsprite"};

    /**
     * Files are named by id, so only l1, l2, l3, l5, l6, l9, l10, l12 and l23 are written. Each
     * bank record is id, length and bytes; id 3 gets a record of length 0, and a byte -1, which no
     * record uses as its id, follows the last one.
     */
    public static void writeAll(File dir) throws Exception
    {
        for (int[] level : LEVELS)
        {
            write(dir, "l" + level[0], level(level));
        }
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bank);
        record(out, 0, hero());
        record(out, 2, friend());
        record(out, 3, new byte[0]);
        record(out, 5, enemy());
        record(out, 19, portraits());
        out.writeByte(-1);
        write(dir, "sprites", bank.toByteArray());
    }

    static void write(File dir, String name, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    static void record(DataOutputStream out, int id, byte[] sprite) throws Exception
    {
        out.writeByte(id);
        out.writeInt(sprite.length);
        out.write(sprite);
    }

    // A walled room with pillars: the hero on the left, the enemies further right, the exit against the right
    // wall; zone 1 holds the start, zone 2 the rest. The first level opens with a scene.
    static byte[] level(int[] spec) throws Exception
    {
        int id = spec[0];
        int columns = spec[1];
        int rows = spec[2];
        int width = columns * 16;
        int height = rows * 16;
        // Pixel y at the centre of the middle row: 20 rows give 20 / 2 * 16 + 8 = 168.
        int middle = rows / 2 * 16 + 8;
        boolean first = id == 5;
        ByteArrayOutputStream entities = new ByteArrayOutputStream();
        // Entity ids follow writing order: the hero is 1 and, on the first level, the friend is 2,
        // which the intro script's entity track names; enemies, triggers and zones take the next
        // ids.
        entity(entities, GameplayData.HERO, 1, 40, middle, 256, 0);
        int next = 2;
        if (first)
        {
            entity(entities, GameplayData.FRIEND, next++, 120, middle - 24, 256, 0);
        }
        int enemies = spec[4] + spec[5];
        int firstEnemyX = 0;
        int firstEnemyY = 0;
        for (int i = 0; i < enemies; i++)
        {
            // Enemies spread evenly from x 260 to width - 100. Level 6 has 34 columns (544 px) and
            // 2 enemies: 260 and 260 + 184 / 1 = 444. With one enemy the max keeps the divisor at
            // 1 and it stands at 260.
            int x = 260 + i * (width - 360) / Math.max(enemies - 1, 1);
            int y = middle + (i % 3 - 1) * 32;
            entity(entities, GameplayData.ENEMY, next++, x, y, 256, i < spec[4] ? 0 : 1);
            if (i == 0)
            {
                firstEnemyX = x;
                firstEnemyY = y;
            }
        }
        if (first)
        {
            // A 32 by 32 box from (24, middle - 16), which contains the hero's start at (40,
            // middle).
            entity(entities, GameplayData.TRIGGER, next++, 24, middle - 16, 256, INTRO, 32, 32);
        }
        // 32 px wide from x width - 48, it covers the two columns just inside the right wall, from
        // y 16 to 16 px above the bottom, so the top and bottom wall rows stay outside it.
        entity(entities, GameplayData.TRIGGER, next++, width - 48, 16, 256, EXIT, 32, height - 32);
        // The zones split the map at x 224, after column 13: zone 1 holds the hero, the friend and
        // the intro trigger, zone 2 every enemy (all from x 260) and the exit.
        entity(entities, GameplayData.ZONE, next++, 0, 0, 0, 224, height);
        entity(entities, GameplayData.ZONE, next++, 224, 0, 0, width - 224, height);

        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        scripts.write(first ? 2 : 1);
        if (first)
        {
            // the friend walks up and talks, the camera shows the enemy, then comes back to the hero
            script(scripts, INTRO, 2);
            // A track's key count must equal the key calls that follow it: six here, at times 0,
            // 1, 40, 60, 61 and 62; the -1 is not written for a camera track.
            track(scripts, 1, -1, 6);
            key(scripts, 0, say(2, 1));
            key(scripts, 1, say(3, 1084));
            key(scripts, 40, move(12, firstEnemyX, firstEnemyY));
            key(scripts, 60, move(12, firstEnemyX, firstEnemyY));
            key(scripts, 61, say(4, 1));
            key(scripts, 62);
            track(scripts, 2, 2, 3);
            key(scripts, 2, new int[] {22, 1}, new int[] {23, 1, 0});
            key(scripts, 20, move(11, 72, middle - 24));
            key(scripts, 21, new int[] {22, 0});
        }
        // at the exit: a short pause, then the next level (the credits after the last one)
        script(scripts, EXIT, 1);
        track(scripts, 1, -1, 2);
        key(scripts, 0);
        // Only level 23, the last row of LEVELS, gets command 38 with 18 and 0; every other level
        // gets command 127 with no arguments.
        key(scripts, 12, id == 23 ? new int[] {38, 18, 0} : new int[] {127});

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(entities.size());
        entities.writeTo(out);
        out.writeInt(scripts.size());
        scripts.writeTo(out);
        String[] strings = first ? new String[]
        {
            "\\P1", "Sam", "Careful, \\P1! A beast blocks the road to the harbour.", "Then I will clear the way.",
            "Beat it with your sword (5 or fire) and walk to the exit on the right."
        } : new String[] {"\\P1"};
        // A little-endian count, then each string by writeUTF, a big-endian length and modified
        // UTF-8 bytes. say's text and name numbers index this list; levels other than the first
        // keep only entry 0.
        little(out, strings.length);
        for (String text : strings)
        {
            out.writeUTF(text);
        }
        out.writeByte(0);
        little(out, columns);
        little(out, rows);
        // One byte per cell, row by row at r * columns + c; walls and solid start at -1
        // everywhere, and the loop sets only border, pillar and exit-column cells.
        byte[] ground = new byte[columns * rows];
        byte[] walls = new byte[columns * rows];
        byte[] solid = new byte[columns * rows];
        java.util.Arrays.fill(walls, (byte) -1);
        java.util.Arrays.fill(solid, (byte) -1);
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                int i = r * columns + c;
                // Values 0 to 3 run in diagonals; in SpriteGen.tileset these four tiles are
                // identical floor.
                ground[i] = (byte) ((c + r) % 4);
                int fromMiddle = Math.abs(r - rows / 2);
                // Pillars stand where c % 8 == 2, past column 6 and before the last four columns,
                // three or four rows from the middle: 30 columns and 20 rows give columns 10 and
                // 18 on rows 6, 7, 13 and 14.
                boolean pillar = c > 6 && c < columns - 4 && c % 8 == 2 && (fromMiddle == 3 || fromMiddle == 4);
                if (c == 0 || r == 0 || c == columns - 1 || r == rows - 1 || pillar)
                {
                    walls[i] = (byte) (pillar ? 8 : 4);
                    solid[i] = 1;
                }
                else if (c >= columns - 3)
                {
                    // Columns - 3 and columns - 2 get checked tile 12 under the exit trigger, but
                    // their solid value stays -1; the border case above has already taken columns
                    // - 1.
                    walls[i] = 12;
                }
            }
        }
        layer(out, ground);
        // An all-zero layer of one byte per four cells, rounded up: 30 by 20 gives (600 + 3) / 4 =
        // 150 bytes.
        layer(out, new byte[(columns * rows + 3) / 4]);
        out.writeUTF(TILESETS[spec[3]]);
        layer(out, walls);
        layer(out, new byte[(columns * rows + 3) / 4]);
        out.writeUTF(TILESETS[spec[3]]);
        layer(out, solid);
        out.writeByte(0);
        return file.toByteArray();
    }

    static void layer(DataOutputStream out, byte[] data) throws Exception
    {
        out.writeInt(data.length);
        out.write(data);
    }

    static void little(DataOutputStream out, int value) throws Exception
    {
        out.writeByte(value);
        out.writeByte(value >> 8);
    }

    // A count, then classId, id, x, y, flags and the other props as little-endian shorts.
    static void entity(ByteArrayOutputStream out, int... values)
    {
        // The count is one byte, so an entity holds at most 255 values;
        // ByteArrayOutputStream.write keeps the low 8 bits, so each value becomes a two-byte
        // little-endian short.
        out.write(values.length);
        for (int value : values)
        {
            out.write(value);
            out.write(value >> 8);
        }
    }

    static void script(ByteArrayOutputStream out, int id, int tracks)
    {
        out.write(id);
        out.write(id >> 8);
        out.write(tracks);
        out.write(0);
        out.write(0);
    }

    // type 1 = the camera, 2 = the entity `object`
    static void track(ByteArrayOutputStream out, int type, int object, int keys)
    {
        // Type and key count each go out as a low byte and a zero, so both must stay under 256;
        // only an entity track (type 2) stores its object id.
        out.write(type);
        out.write(0);
        if (type == 2)
        {
            out.write(object);
            out.write(object >> 8);
        }
        out.write(keys);
        out.write(0);
    }

    // A key frame: its time, then commands; a command is its code and its arguments, as listed by
    // GameCanvas.parseScripts (byte for 22, little-endian shorts for the others).
    static void key(ByteArrayOutputStream out, int time, int[]... commands)
    {
        // Commands follow each other with no length or end mark, so a reader must know each code's
        // argument count and width.
        out.write(time);
        out.write(time >> 8);
        out.write(commands.length);
        for (int[] command : commands)
        {
            out.write(command[0]);
            for (int i = 1; i < command.length; i++)
            {
                out.write(command[i]);
                if (command[0] != 22)
                {
                    out.write(command[i] >> 8);
                }
            }
        }
    }

    // The dialog box with text `text` and speaker name `name`.
    static int[] say(int text, int name)
    {
        return new int[] {39, 1, text, name};
    }

    static int[] move(int command, int x, int y)
    {
        return new int[] {command, x, y};
    }

    // Sprite 0: the hero (blue). Anims 0 idle, 1 walk, 2 attack, 3 hurt, 4 heavy blow, 5 dying, 198 the
    // level clear pose; the others repeat idle.
    static byte[] hero() throws Exception
    {
        BufferedImage image = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        figure(g, 0, 0, 0xff3060d0);
        figure(g, 12, 0, 0xff3060d0);
        fill(g, 24, 11, 14, 3, 0xffe0e0e0);
        figure(g, 38, 0, 0xffd04040);
        figure(g, 50, 0, 0xff3060d0);
        fill(g, 62, 10, 18, 5, 0xfff0d040);
        fill(g, 80, 2, 24, 8, 0xff3060d0);
        fill(g, 80, 2, 7, 8, 0xfff0c090);
        figure(g, 104, 8, 0xff3060d0);
        fill(g, 113, 0, 3, 14, 0xfff0d040);
        int[][] modules = {{0, 0, 12, 24}, {12, 0, 26, 24}, {38, 0, 12, 24}, {50, 0, 30, 24}, {80, 0, 24, 10}, {104, 0, 16, 32}};
        int[][][] anims = new int[199][][];
        for (int i = 0; i < anims.length; i++)
        {
            anims[i] = frames(0, -6, -24, 1);
        }
        anims[1] = join(frames(0, -6, -24, 3), frames(0, -6, -25, 3));
        // Frame counts match the state lengths of GameplayData.valueList: attack 2 + 6 = 8, heavy
        // blow 4 + 8 = 12, dying 6 + 10 = 16.
        anims[2] = join(frames(0, -6, -24, 2), frames(1, -6, -24, 6));
        anims[3] = frames(2, -6, -24, 1);
        anims[4] = join(frames(0, -6, -24, 4), frames(3, -6, -24, 8));
        // The lying module is 24 by 10, so dx -12 and dy -10 centre it with its bottom on the draw
        // point; the 16 by 32 raised-blade module of anim 198 uses dy -32 the same way.
        anims[5] = join(frames(2, -6, -24, 6), frames(4, -12, -10, 10));
        anims[198] = join(frames(5, -6, -32, 4), frames(0, -6, -24, 4));
        return SpriteGen.sprite(modules, anims, new BufferedImage[] {image});
    }

    // Sprite 2: the hero's friend (green). Anims 0 idle, 1 walk.
    static byte[] friend() throws Exception
    {
        BufferedImage image = new BufferedImage(12, 24, BufferedImage.TYPE_INT_ARGB);
        figure(image.createGraphics(), 0, 0, 0xff30a050);
        int[][][] anims = {frames(0, -6, -24, 1), join(frames(0, -6, -24, 3), frames(0, -6, -25, 3))};
        return SpriteGen.sprite(new int[][] {{0, 0, 12, 24}}, anims, new BufferedImage[] {image});
    }

    // Sprite 5: the enemies, palette 0 purple, palette 1 red. Anims 0 idle, 1 walk, 2 attack, 3 hurt, 4 dying.
    static byte[] enemy() throws Exception
    {
        BufferedImage[] palettes = new BufferedImage[2];
        int[] colours = {0xff8040a0, 0xffb02020};
        for (int p = 0; p < 2; p++)
        {
            palettes[p] = new BufferedImage(80, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = palettes[p].createGraphics();
            for (int m = 0; m < 3; m++)
            {
                int x = m * 16;
                fill(g, x, 4, 14, 20, colours[p]);
                fill(g, x + 1, 0, 3, 4, 0xffe0e0c0);
                fill(g, x + 10, 0, 3, 4, 0xffe0e0c0);
                fill(g, x + 9, 8, 3, 3, 0xffffff40);
            }
            fill(g, 16, 4, 14, 20, 0xfff0f0f0);
            fill(g, 38, 2, 8, 4, 0xffe0e0c0);
            fill(g, 48, 10, 26, 14, colours[p]);
            fill(g, 48, 10, 6, 6, 0xffe0e0c0);
        }
        int[][] modules = {{0, 0, 14, 24}, {16, 0, 14, 24}, {32, 0, 14, 24}, {48, 8, 26, 16}};
        // Attack is four frames one pixel up, then module 2 two pixels further right for four (8
        // in all); dying is four hurt frames, then the 26 by 16 lying module centred by -13, -16
        // for twelve (16 in all).
        int[][][] anims =
        {
            frames(0, -7, -24, 1), join(frames(0, -7, -24, 3), frames(0, -7, -23, 3)),
            join(frames(0, -7, -25, 4), frames(2, -5, -24, 4)), frames(1, -7, -24, 1),
            join(frames(1, -7, -24, 4), frames(3, -13, -16, 12))
        };
        return SpriteGen.sprite(modules, anims, palettes);
    }

    // Sprite 19: faces of the dialogs, drawn left of the text; anim 36 is the hero.
    static byte[] portraits() throws Exception
    {
        BufferedImage image = new BufferedImage(14, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        fill(g, 0, 0, 14, 16, 0xff3060d0);
        fill(g, 2, 3, 10, 12, 0xfff0c090);
        fill(g, 2, 1, 10, 4, 0xff603010);
        fill(g, 4, 7, 2, 2, 0xff000000);
        fill(g, 9, 7, 2, 2, 0xff000000);
        // Anims 0 to 35 get no frames, and Sprite.draw returns at once for an anim of length 0, so
        // only anim 36 shows a face.
        int[][][] anims = new int[37][][];
        for (int i = 0; i < anims.length; i++)
        {
            anims[i] = new int[0][];
        }
        anims[36] = frames(0, 0, 0, 1);
        return SpriteGen.sprite(new int[][] {{0, 0, 14, 16}}, anims, new BufferedImage[] {image});
    }

    // A 12x24 figure facing right: head, eye, body.
    static void figure(Graphics2D g, int x, int y, int body)
    {
        fill(g, x + 2, y, 8, 8, 0xfff0c090);
        fill(g, x + 7, y + 3, 2, 2, 0xff000000);
        fill(g, x, y + 8, 12, 16, body);
    }

    static void fill(Graphics2D g, int x, int y, int width, int height, int argb)
    {
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, width, height);
    }

    static int[][] frames(int module, int dx, int dy, int count)
    {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++)
        {
            frames[i] = new int[] {module, dx, dy};
        }
        return frames;
    }

    static int[][] join(int[][] a, int[][] b)
    {
        int[][] all = new int[a.length + b.length][];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
