import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

// Writes /config (default sprite of each entity kind, the global texts, the actor tables, the GUI scripts,
// the sine and tangent tables), /sprites10, /sound, /sound1, /logo.png and /splash.png.
public final class BootData
{
    // Global texts: text id 1000 + index. "\P1" is the hero's name, '`' starts a new line; text 1075 gets
    // the MIDlet version in place of "X.X.X".
    static final String[] TEXTS =
    {
        // 1000
        "", "Main menu", "Retry", "Exit", "Yes", "No", "Paused", "Resume", "Sound: on", "Sound: off",
        // 1010
        "Enable sound?", "HP", "EN", "XP", "Checkpoint!", "Stronger!", "Your health and energy are higher.",
        "Your blows hit harder.", "Well done, \\P1!", "",
        // 1020
        "Health potion", "Energy potion", "", "", "", "", "Restores health.", "Restores energy.", "", "",
        // 1030
        "Back", "Press any key", "", "", "", "Select", "", "", "You found every hidden treasure!", "",
        // 1040
        "Nothing can stop \\P1 now!", "", "", "", "Press 0 to skip", "", "Continue", "New game", "More games", "",
        // 1050
        "About", "", "Super bonus!", "Elixir", "", "", "", "", "",
        "For a hundred years the valley of Arden lived in peace.``"
            + "Then the Shadow Lord came back. His army burned the old harbour, and his beasts now roam "
            + "the roads, the forests and the mountains.``"
            + "\\P1, a young guard of the harbour, is the last one standing. With his sword and his courage "
            + "he sets out to reach the Dark Tower and end the Shadow Lord's reign.``"
            + "The road is long. Fight well, grow stronger and never give up!",
        // 1060
        "", "", "", "", "Help", "Level up!", "The Old Harbour", "Smugglers' Caves", "The Forest Road",
        "The Ruined Fort",
        // 1070
        "The Marsh", "The Mountain Pass", "The Frozen Lake", "The Castle Gates", "The Dark Tower",
        "ABOUT``Version X.X.X``An action game for Java ME phones.``"
            + "Guide \\P1 through nine levels, defeat the Shadow Lord's army and grow stronger on the way.``"
            + "Thanks for playing!",
        "\\C1GOAL\\C0`Guide \\P1 through nine levels and defeat the Shadow Lord.``"
            + "\\C1CONTROLS\\C0`Move: arrows or 2, 4, 6, 8.`Attack: 5 or the fire key.`"
            + "Heavy blow: every third blow of a quick run.`"
            + "Pause: right soft key.`Skip a scene: 0.``"
            + "\\C1THE BARS\\C0`HP: your health. When it runs out, retry from the last checkpoint.`"
            + "EN: energy for heavy blows. It fills up again over time.`"
            + "XP: experience. Fill it to reach the next level: more health, more energy, harder blows.``"
            + "\\C1TIPS\\C0`Defeat enemies to gain experience. A heavy blow costs energy but hits much harder: "
            + "keep some energy for the strong enemies. The game is saved at the start of each level: choose Continue "
            + "in the main menu to go on.",
        "", "Continue?", "",
        // 1080
        "", "", "Start a new game? Your saved game will be lost.", "Quit to the main menu?", "\\P1",
        "Restart from the last checkpoint?", "Exit the game?", "", "", "",
        // 1090
        "", "Level", "", "", "", "", "", "", "", "",
        // 1100
        "", "Skip", "", "", "", "Your power is at its peak.", "",
        "Congratulations!``The Shadow Lord is defeated and peace comes back to the valley.``Well done, \\P1!",
        "Please wait...", "Thanks for playing!"
    };

    /**
     * guiData holds every GUI script as one list of shorts; guiOffsets gives each of the 54 GUI
     * ids its start in that list.
     */
    private static final List<Integer> guiData = new ArrayList<Integer>();
    private static final int[] guiOffsets = new int[54];

    public static void writeAll(File dir) throws Exception
    {
        writeGuis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] kinds = GameplayData.kindSprites();
        // One byte for the count, so at most 255 kinds.
        out.writeByte(kinds.length);
        out.write(kinds);
        // Text count as two bytes, low byte first: 110 texts give 110, 0. writeUTF then puts a
        // two-byte length before each text, so no text may exceed 65535 encoded bytes.
        out.writeByte(TEXTS.length);
        out.writeByte(TEXTS.length >> 8);
        for (String text : TEXTS)
        {
            out.writeUTF(text);
        }
        writeTable(out, GameplayData.animTable());
        writeTable(out, GameplayData.extraTable());
        writeTable(out, GameplayData.linkTable());
        writeList(out, GameplayData.valueList());
        writeList(out, GameplayData.indexList());
        out.writeShort(guiOffsets.length);
        for (int offset : guiOffsets)
        {
            out.writeShort(offset);
        }
        // Values go out as shorts, so only their low 16 bits survive; this is why color splits an
        // RGB value in two.
        out.writeShort(guiData.size());
        for (int value : guiData)
        {
            out.writeShort(value);
        }
        // sin(i degrees) for i = 0..90, then tan(i + 1/2 degrees) * 65536 for i = 0..89: getAngle rounds
        // to the nearest degree.
        out.writeByte(91);
        for (int i = 0; i <= 90; i++)
        {
            // Scaled by SINE_ONE and rounded to the nearest int.
            out.writeInt((int) Math.round(Math.sin(Math.toRadians(i)) * GameplayData.SINE_ONE));
        }
        out.writeByte(90);
        for (int i = 0; i < 90; i++)
        {
            // Midpoints between whole degrees: tan(0.5°) * 65536 gives 572, and the last,
            // tan(89.5°) * 65536, is about 7.5 million, well inside an int.
            out.writeInt((int) Math.round(Math.tan(Math.toRadians(i + 0.5)) * 65536));
        }
        write(dir, "config", bytes.toByteArray());

        // The menus draw only fonts and symbols, which come with /fonts: the boot sprite bank is empty.
        write(dir, "sprites10", new byte[] {-1});
        writeSounds(dir);

        // Plain placeholders for the logo and the title picture.
        ImageIO.write(SpriteGen.image(64, 32, 0xff8090c0), "png", new File(dir, "logo.png"));
        ImageIO.write(SpriteGen.image(176, 208, 0xff1c2a48), "png", new File(dir, "splash.png"));
    }

    private static void writeTable(DataOutputStream out, short[][] table) throws Exception
    {
        out.writeShort(table.length);
        // The column count comes from row 0 only, so every row must be as long; an empty table
        // throws here.
        out.writeShort(table[0].length);
        for (short[] row : table)
        {
            for (short value : row)
            {
                out.writeShort(value);
            }
        }
    }

    private static void writeList(DataOutputStream out, short[] list) throws Exception
    {
        out.writeShort(list.length);
        for (short value : list)
        {
            out.writeShort(value);
        }
    }

    private static void write(File dir, String name, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // GUI scripts. Each GUI is its item count, then per item its length L, its type and L - 1 parameters.
    // GameCanvas writes into some parameters (noted "set"); ids no code uses stay empty (offset 0).
    private static void writeGuis()
    {
        guiData.clear();
        // Entry 0 is an item count of 0, so every id left at offset 0 reads as a GUI with no
        // items.
        guiData.add(0);
        int panel = 0x1c2238;
        int edge = 0x8090c0;
        // 0: main menu item, drawn at (0, 175): 1 cursor sprite slot (param 4 = x set; no anim),
        //    2 the item (param 1 = text set, param 6 = colour set)
        gui(0, run(1), sprite(16, -1, 88, 11), text(1047, 88, 4, 17, 0, 0));
        // 1: menu bar with arrows at both ends
        gui(1, color(panel), fill(12, 2, 152, 18), color(edge), rect(12, 2, 151, 17),
            triangle(22, 6, 22, 16, 17, 11), triangle(154, 6, 154, 16, 159, 11));
        // 6: dialog box: 2 speaker name (param 1 set, param 2 = x set), 3 text box (param 1 text, 2 x,
        //    7 width, 8 first line set; 3 lines a page), 4 portrait (params 1, 2 = sprite, anim set)
        gui(6, color(0x101828), fill(2, 2, 172, 60), text(1084, 16, 5, 20, 0, 1),
            page(1084, 16, 18, 20, 0, 0, 144, 3), sprite(19, -1, 5, 18), color(edge), rect(2, 2, 171, 59));
        // 8: panel of the bonus screen and the questions: 5 fill colour (set for the super bonus)
        gui(8, color(0xd0a040), fill(16, 40, 144, 124), color(0x6a4a18), rect(16, 40, 143, 123),
            rect(18, 42, 139, 119), color(0x362916), fill(19, 43, 138, 118));
        // 17: bonus screen: items 2, 3, 5, 6 are texts (param 1 set for the super bonus)
        gui(17, run(8), color(0xd0a040), text(1015, 88, 52, 17, 1, 1), page(1016, 88, 80, 17, 0, 0, 128, 3),
            line(32, 112, 144, 112), page(1017, 88, 118, 17, 0, 2, 128, 2), page(1018, 88, 146, 17, 0, 0, 128, 1));
        // 18, 19, 20: the dialog box growing out of the speaker: 0 moves it (params 1, 2 set)
        for (int i = 0; i < 3; i++)
        {
            // Widths 40, 90, 140 and heights 12, 29, 46; x starting at -width / 2 centres each box
            // on the point that item 0 moves it to.
            int width = 40 + 50 * i;
            int height = 12 + 17 * i;
            gui(18 + i, new int[] {17, 88, 0}, color(0x101828), fill(-width / 2, 0, width, height), color(edge),
                rect(-width / 2, 0, width - 1, height - 1));
        }
        // 23: HUD: 3 frame (param 2 set to 1), 6 xp bar (param 3 = width set), 7 puts the hp and energy
        //    percentages of GameCanvas.guiValueStack into param 5 of the bars 7 + 5 and 7 + 7; hp and energy
        //    numbers (heroStats 3 and 4)
        gui(23, color(panel), fill(0, 0, 176, 35), color(0x5a6a9a), rect(1, 1, 173, 33), fill(24, 27, 137, 4),
            color(0xf0c040), fill(24, 27, 0, 4), new int[] {100, 5, 5, 7, 5}, color(0x0c1020),
            fill(24, 5, 100, 6), fill(24, 16, 100, 6), color(0xe04040), bar(24, 5, 100, 6), color(0x4080f0),
            bar(24, 16, 100, 6), text(1011, 5, 2, 20, 0, 3), text(1012, 5, 13, 20, 0, 2),
            text(1013, 5, 22, 20, 0, 1), number(3, 171, 2), number(4, 171, 13));
        // 43: "Checkpoint!" under the HUD
        gui(43, color(panel), fill(48, 40, 80, 16), color(0xf0c040), rect(48, 40, 79, 15),
            text(1014, 88, 42, 17, 0, 1));
        // 45: edge of the HUD, also drawn over the black bars of the scenes
        gui(45, color(edge), line(0, 35, 175, 35));
        // 53: question: 1 the question (param 1 set), 2 and 3 the answers centred on y (param 3), 4 the
        //    cursor (param 5 = y of the chosen answer, set)
        gui(53, run(8), page(1010, 88, 80, 3, 0, 0, 128, 6), page(1004, 88, 122, 3, 0, 0, 128, 1),
            page(1005, 88, 140, 3, 0, 0, 128, 1), sprite(16, 4, 70, 122));
    }

    private static void gui(int id, int[]... items)
    {
        // An id given twice points at its last script.
        guiOffsets[id] = guiData.size();
        guiData.add(items.length);
        for (int[] item : items)
        {
            guiData.add(item.length);
            for (int value : item)
            {
                guiData.add(value);
            }
        }
    }

    private static int[] color(int rgb)
    {
        // A 24-bit colour does not fit one short, so it is split: 0x8090c0 becomes 0x80 and
        // 0x90c0.
        return new int[] {1, rgb >> 16, rgb & 0xffff};
    }

    private static int[] line(int x1, int y1, int x2, int y2)
    {
        return new int[] {2, x1, y1, x2, y2};
    }

    private static int[] rect(int x, int y, int width, int height)
    {
        return new int[] {3, x, y, width, height};
    }

    private static int[] fill(int x, int y, int width, int height)
    {
        return new int[] {4, x, y, width, height};
    }

    private static int[] triangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        return new int[] {5, x1, y1, x2, y2, x3, y3};
    }

    private static int[] text(int id, int x, int y, int anchor, int font, int colour)
    {
        // Anchors are MIDP Graphics bits: 17 is TOP | HCENTER, 20 is TOP | LEFT and 3 is VCENTER |
        // HCENTER.
        return new int[] {6, id, x, y, anchor, font, colour};
    }

    // Animation `anim` of sprite `id` at (x, y); anim -1 draws nothing.
    private static int[] sprite(int id, int anim, int x, int y)
    {
        return new int[] {7, id, anim, 0, x, y, 0};
    }

    // Wrapped text: `lines` lines from the first (0) at most.
    private static int[] page(int id, int x, int y, int anchor, int font, int colour, int width, int lines)
    {
        // Param 8, the first line shown, starts at 0.
        return new int[] {12, id, x, y, anchor, font, colour, width, 0, lines};
    }

    // heroStats[stat], right-aligned on x
    private static int[] number(int stat, int x, int y)
    {
        // Anchor 24 is TOP | RIGHT.
        return new int[] {18, stat, x, y, 24, 0, 0};
    }

    private static int[] run(int gui)
    {
        return new int[] {19, gui};
    }

    // Bar `width` long when full; param 5 is the percentage shown.
    private static int[] bar(int x, int y, int width, int height)
    {
        // Param 5 starts at 100, a full bar.
        return new int[] {20, x, y, width, height, 100};
    }

    // /sound: clips 0 and 1 are WAV, 2.. MIDI; /sound1: the menu music (last slot), then the level music.
    private static void writeSounds(File dir) throws Exception
    {
        // The clip order is the sound index: 0 and 1 are WAV, 2 to 4 are MIDI.
        byte[][] clips =
        {
            wav(180, 60), wav(900, 1500), midi(9, 8, 72, 76, 79, 84), midi(115, 12, 84), midi(56, 12, 60, 64, 67, 72, 0, 67, 72)
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // /sound holds a clip count byte, then each clip after a four-byte length; /sound1 has no
        // count, only two length-prefixed files.
        out.writeByte(clips.length);
        for (byte[] clip : clips)
        {
            out.writeInt(clip.length);
            out.write(clip);
        }
        write(dir, "sound", bytes.toByteArray());
        // Reuse the buffer for /sound1.
        bytes.reset();
        byte[] menu = midi(0, 24, 60, 64, 67, 72, 71, 67, 64, 67, 65, 69, 72, 77, 76, 72, 67, 0, 60, 64, 67, 72, 74, 71,
            67, 74, 72, 0, 0, 0);
        byte[] level = midi(33, 12, 45, 0, 45, 52, 48, 0, 50, 52, 45, 0, 45, 52, 55, 53, 52, 50, 41, 0, 41, 48, 45, 0,
            47, 48, 40, 0, 40, 47, 44, 45, 47, 44);
        out.writeInt(menu.length);
        out.write(menu);
        out.writeInt(level.length);
        out.write(level);
        write(dir, "sound1", bytes.toByteArray());
    }

    // 0.1 s WAV, 8 kHz, 8 bits, mono: a square wave sliding from one frequency to the other, fading out.
    private static byte[] wav(int from, int to)
    {
        // 800 samples at 8000 a second give 0.1 s, at one byte each.
        int samples = 800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R');
        out.write('I');
        out.write('F');
        out.write('F');
        // The RIFF size counts what follows it: 4 for WAVE, 24 for the fmt chunk, 8 for the data
        // header, then the samples: 36 + 800 = 836.
        little(out, 36 + samples, 4);
        for (char c : "WAVEfmt ".toCharArray())
        {
            out.write(c);
        }
        // The fmt chunk is 16 bytes: PCM (1), one channel, 8000 Hz, 8000 bytes a second, 1-byte
        // blocks, 8 bits.
        little(out, 16, 4);
        little(out, 1, 2);
        little(out, 1, 2);
        little(out, 8000, 4);
        little(out, 8000, 4);
        little(out, 1, 2);
        little(out, 8, 2);
        for (char c : "data".toCharArray())
        {
            out.write(c);
        }
        little(out, samples, 4);
        double phase = 0;
        for (int i = 0; i < samples; i++)
        {
            // The frequency slides linearly from `from` to `to`; wav(180, 60) is at 120 Hz
            // halfway.
            phase += (from + (to - from) * i / (double) samples) / 8000;
            // The amplitude falls from 60 toward 0; 8-bit WAV samples are unsigned around 128, so
            // the bytes stay within 68..188.
            int level = 60 * (samples - i) / samples;
            out.write(128 + (phase % 1 < 0.5 ? level : -level));
        }
        return out.toByteArray();
    }

    private static void little(ByteArrayOutputStream out, int value, int size)
    {
        for (int i = 0; i < size; i++)
        {
            // Low byte first; write keeps only the low 8 bits of each shifted value.
            out.write(value >> 8 * i);
        }
    }

    // Type-0 MIDI file, 120 beats a minute, 96 ticks a beat: one instrument (General MIDI program) playing
    // the notes (0 = rest), each `ticks` long.
    private static byte[] midi(int program, int ticks, int... notes)
    {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, set tempo 0x07a120 = 500000 µs a beat (120 a minute), then delta 0 and a
        // program change on the first channel, so the program must be below 128.
        int[] head = {0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20, 0, 0xc0, program};
        for (int value : head)
        {
            track.write(value);
        }
        int wait = 0;
        for (int note : notes)
        {
            // Rests add their ticks to the delay before the next note, or to the end of the track.
            if (note == 0)
            {
                wait += ticks;
                continue;
            }
            // Each delay is written as one byte, which MIDI reads as a complete variable-length
            // value only below 128, so ticks and each run of rests must stay under 128.
            track.write(wait);
            track.write(0x90);
            track.write(note);
            track.write(100);
            // Note on at velocity 100, note off `ticks` later. At 96 ticks a beat and 120 beats a
            // minute, 24 ticks last 0.125 s.
            track.write(ticks);
            track.write(0x80);
            track.write(note);
            track.write(0);
            wait = 0;
        }
        int[] end = {wait, 0xff, 0x2f, 0};
        for (int value : end)
        {
            track.write(value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // MThd has header length 6, format 0, one track and 96 ticks a beat; the MTrk tag follows,
        // then its 4-byte length, high byte first.
        int[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        for (int value : header)
        {
            out.write(value);
        }
        int size = track.size();
        for (int i = 3; i >= 0; i--)
        {
            out.write(size >> 8 * i);
        }
        out.write(track.toByteArray(), 0, size);
        return out.toByteArray();
    }
}
