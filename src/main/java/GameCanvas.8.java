import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int canvasHeight;
    public static int scrollOffset;
    public static int frame;
    public static int stageWorld;
    public static Sprite[] fontSets = new Sprite[2];
    public static int menuIndex;
    public static int currentLevel = -1;
    public static String[] labels;
    public static String[] dialogStrings;
    public static int gameMode;
    public static String lastLevelName;
    public static DataInputStream dataStream;
    public static Image background;
    public static MIDlet midlet;
    public static Image[] images = new Image[1];
    public static Painter[] layers = new Painter[1];
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraMaxX;
    public static Entity focusEntity;
    public static int cameraOriginY;
    public static int[] enemyHitCounts = new int[4];
    public static Entity[] entities;
    private static boolean musicEnabled = true;
    private static Player currentPlayer;
    private static int currentSound = -1;
    private static int lastCommand = -1;
    private static byte[][] soundClips;
    private static Player[] players;
    public static final int[] bonusValues = { 10, 20 };
    public static int charSpacing = -1;
    public static char[] charBuffer = new char[16];
    public static int[] lineBreaks = new int[400];
    public static int lineBreakCount;
    public static String currentText;
    public static int currentColor;
    public static int previousColor = 2;
    private static final int DEBUG_LIMIT = 20;
    private static String[] debugStrings = new String[DEBUG_LIMIT];
    public static int[] configInts;
    public static int[] configIndices;
    public static String currentResource;
    public static int levelRetries;
    public static int[] resourceOffsets;
    public static byte[][] packedImages;
    public static boolean bottomLineOnly;
    public static String[] resourceNames;
    public static byte[][] resourceCache;

    private static final int RESOURCE_MAX = 100000;

    private static void loadSounds() {
        try {
            resetSoundData();
            DataInputStream stream = new DataInputStream(openResource("/sound"));
            int soundClipCount = stream.readUnsignedByte();
            soundClips = new byte[soundClipCount + 2][];
            players = new Player[soundClipCount + 2];
            for (int i = 0; i < soundClipCount; i++) {
                int size = stream.readInt();
                soundClips[i] = new byte[size];
                stream.read(soundClips[i], 0, size);
                InputStream clipStream = new ByteArrayInputStream(soundClips[i]);
                if (i < 2) {
                    players[i] = Manager.createPlayer(clipStream, "audio/x-wav");
                } else {
                    players[i] = Manager.createPlayer(clipStream, "audio/midi");
                }
                players[i].realize();
            }
            soundClips[soundClipCount] = null;
            soundClips[soundClipCount + 1] = null;
            stream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void loadExtraSounds() {
        int n = soundClips.length;
        if (soundClips[n - 1] != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(openResource("/sound1"));
            int size = stream.readInt();
            soundClips[n - 1] = new byte[size];
            stream.read(soundClips[n - 1], 0, size);
            if (soundClips[n - 2] == null) {
                size = stream.readInt();
                soundClips[n - 2] = new byte[size];
                stream.read(soundClips[n - 2], 0, size);
            }
            stream.close();
            currentSound = -1;
            for (int i = soundClips.length - 1; i >= soundClips.length - 2; i--) {
                InputStream clipStream = new ByteArrayInputStream(soundClips[i]);
                if (i < 2) {
                    players[i] = Manager.createPlayer(clipStream, "audio/x-wav");
                } else {
                    players[i] = Manager.createPlayer(clipStream, "audio/midi");
                }
                players[i].realize();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearSoundSlots() {
        soundClips[soundClips.length - 1] = null;
        if (gameMode != 1 && gameMode != 0x9) {
            soundClips[soundClips.length - 2] = null;
        }
    }

    private static void resetSoundData() {
        soundClips = null;
        currentPlayer = null;
    }

    public static void playSound(int soundIndex) {
        playTrack(soundIndex);
    }

    public static int stopCurrent() {
        try {
            if (currentPlayer == null) {
                return -1;
            }
            if (currentSound >= 2 && currentPlayer.getState() == 400) {
                currentPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static void playTrack(int soundIndex) {
        if (musicEnabled && soundIndex >= 0) {
            try {
                if (lastCommand == 0x5 && soundIndex != 0x5) {
                    soundClips[soundClips.length - 2] = null;
                }
                lastCommand = currentSound;
                if (soundClips[soundIndex] == null) {
                    return;
                }
                if (currentPlayer != null && currentPlayer.getState() == 400 && currentSound >= soundIndex && soundIndex != 0x5 && soundIndex != 0x6) {
                    return;
                }
                if (currentPlayer != null) {
                    stopCurrent();
                    currentPlayer = null;
                    currentSound = -1;
                }
                currentPlayer = players[soundIndex];
                currentPlayer.start();
                currentSound = soundIndex;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public static int drawString(Painter painter, String text, int x, int y, int anchor, int font, int color) {
        if (text == null) {
            return x;
        }
        return drawSubstring(painter, text, x, y, anchor, font, color, 0, text.length());
    }

    // '`' starts a new line; "\Cd" switches to color d ("\CR" restores the previous one); "\Nd" prints enemyHitCounts[d]
    private static int drawSubstring(Painter painter, String text, int x, int y, int anchor, int font, int color, int start, int end) {
        if (text != null && color >= 0) {
            try {
                if ((anchor & 9) != 0) {
                    int width = measureString(text, start, end, font);
                    if ((anchor & 1) != 0) {
                        x -= width + 1 >> 1;
                    } else {
                        x -= width;
                    }
                }
                if ((anchor & 0x20) != 0) {
                    y -= bonusValues[font];
                }
                int lineStartX = x;
                fontSets[font].color = color;
                currentColor = color;
                for (int i = start; i < end; i++) {
                    char ch = text.charAt(i);
                    if (ch == '`') {
                        x = lineStartX;
                        y += bonusValues[font] + 2;
                    } else {
                        if (ch == '\\') {
                            i++;
                            char command = text.charAt(i);
                            i++;
                            char argument = text.charAt(i);
                            if (command == 'C' || command == 'c') {
                                int newColor;
                                if (argument != 'R' && argument != 'r') {
                                    newColor = argument - 48;
                                } else {
                                    newColor = previousColor;
                                }
                                previousColor = currentColor;
                                currentColor = newColor;
                                fontSets[font].color = currentColor;
                                continue;
                            }
                            if (command == 'N' || command == 'n') {
                                ch = (char) (enemyHitCounts[argument - 48] + 48);
                            }
                        }
                        if (ch != ' ' && ch != '_') {
                            if (ch >= '!' && ch < '\u007f') {
                                fontSets[font].drawGlyph(painter, ch - 33, x, y, 0);
                            } else {
                                int index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
                                        .indexOf(ch);
                                if (index >= 0) {
                                    fontSets[font].drawGlyph(painter, index + 126 - 33 + 1, x, y, 0);
                                } else {
                                    System.out.println(new StringBuffer().append("Counld not find the character: ")
                                            .append(Integer.toHexString(ch)).toString());
                                }
                            }
                        }
                        x += charWidth(ch, font);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return x;
        }
        return x;
    }

    private static int drawNumber(Painter painter, int value, int x, int y, int anchor, int font, int color) {
        if (color < 0) {
            return x;
        }
        int digitCount = 0;
        int rest = value;
        if (value < 0) {
            rest = -value;
        }
        do {
            charBuffer[digitCount++] = (char) (48 + rest % 10);
        } while ((rest /= 10) > 0);
        int width = 0;
        try {
            if ((anchor & 9) != 0) {
                if (value < 0) {
                    width = 0 + charWidth(45, font);
                }
                for (int i = 0; i < digitCount; i++) {
                    width += charWidth(charBuffer[i], font);
                }
                if ((anchor & 1) != 0) {
                    x -= width + 1 >> 1;
                } else {
                    x -= width;
                }
            }
            if ((anchor & 0x20) != 0) {
                y -= bonusValues[font];
            }
            Sprite sprite = fontSets[font];
            sprite.color = color;
            if (value < 0) {
                // glyph of '-'
                sprite.drawGlyph(painter, 12, x, y, 0);
                x += charWidth(45, font);
            }
            for (int i = digitCount - 1; i >= 0; i--) {
                sprite.drawGlyph(painter, charBuffer[i] - 33, x, y, 0);
                x += charWidth(charBuffer[i], font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    private static int measureString(String text, int start, int end, int font) {
        int width = 0;
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i += 2;
            } else {
                width += charWidth(ch, font);
            }
        }
        return width;
    }

    private static int charWidth(int ch, int font) {
        if (ch != 32 && ch != 95) {
            if (ch >= 33 && ch < 127) {
                return fontSets[font].glyphWidth(ch - 33) + charSpacing;
            }
            int index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
                    .indexOf(ch);
            if (index >= 0) {
                return fontSets[font].glyphWidth(index + 126 - 33 + 1) + charSpacing;
            }
        }
        return 3;
    }

    private static String[] split(String text, int separator) {
        int count = 0;
        int length = text.length();
        int index;
        for (int from = 0; from < length; from = index + 1) {
            index = text.indexOf(separator, from);
            count++;
            if (index == -1) {
                break;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int from = 0;
        int part = 0;
        while (from < length) {
            int end = text.indexOf(separator, from);
            if (end < start) {
                end = length;
            }
            parts[part] = text.substring(start, end);
            start = from = end + 1;
            part++;
        }
        return parts;
    }

    // Fills lineBreaks with start/end character pairs of each wrapped row
    private static void wrapText(String text, int width, int font) {
        if (currentText != text && text != null) {
            currentText = text;
            String upper = text.toUpperCase();
            String[] lines = split(upper, 96);
            int offset = 0;
            int count = 0;
            int lineCount = lines.length;
            for (int line = 0; line < lineCount; line++) {
                if (lines[line].length() == 0) {
                    lineBreaks[count] = -2;
                    lineBreaks[count + 1] = -2;
                    count += 2;
                } else {
                    String[] words = split(lines[line], 32);
                    int rowStart = 0;
                    if (lines[line].charAt(0) == ' ') {
                        rowStart = -1;
                    }
                    int rowWidth = 0;
                    int chars = 0;
                    int wordCount = words.length;
                    for (int word = 0; word < wordCount; word++) {
                        chars += words[word].length();
                        rowWidth += charWidth(32, font) + measureString(words[word], 0, words[word].length(), font);
                        if (word < words.length - 1) {
                            if (rowWidth + charWidth(32, font) + measureString(words[word + 1], 0, words[word + 1].length(), font) > width) {
                                rowWidth = 0;
                                lineBreaks[count] = offset + line + rowStart;
                                lineBreaks[count + 1] = offset + line + chars + word;
                                rowStart = chars + word + 1;
                                count += 2;
                            }
                        } else {
                            if (lines[line].length() > 1 && lines[line].charAt(lines[line].length() - 1) == ' ') {
                                chars++;
                            }
                            lineBreaks[count] = offset + line + rowStart;
                            lineBreaks[count + 1] = offset + line + chars + word;
                            count += 2;
                        }
                    }
                    offset += lines[line].length();
                }
            }
            lineBreakCount = count;
            return;
        }
    }

    public static String getText(int id) {
        if (id >= 1000) {
            int index = id - 1000;
            if (index < dialogStrings.length) {
                return dialogStrings[index];
            }
        } else if (id >= 0 && id < labels.length) {
            return labels[id];
        }
        return null;
    }

    private static int updateTextBox(int page, int element, int textId) {
        wrapText(getText(textId), getAttribute(page, element, 7), getAttribute(page, element, 5));
        setAttribute(page, element, 1, textId);
        if (checkInput(32116)) {
            short step = getAttribute(page, element, 9);
            short scroll = getAttribute(page, element, 8);
            if ((scroll + step) * 2 >= lineBreakCount) {
                setAttribute(page, element, 8, 0);
                setInput(16416, 4);
                return 1;
            }
            addAttribute(page, element, 8, step);
            setInput(32116, 2);
        }
        return 0;
    }

    private static boolean drawWrappedText(Painter painter, String text, int x, int y, int anchor, int font, int color, int width, int firstLine, int lineCount) {
        if (text == null) {
            return true;
        }
        wrapText(text, width, font);
        if (lineBreakCount <= 0) {
            return true;
        }
        if ((anchor & 2) != 0) {
            y -= (bonusValues[font] + 2) * lineBreakCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= (bonusValues[font] + 2) * lineBreakCount / 2;
        }
        int lastIndex = Math.min(firstLine + lineCount - 1 << 1, lineBreakCount - 1);
        int remaining = lineBreaks[lineBreakCount - 1];
        int result = 0;
        currentColor = color;
        int i = firstLine << 1;
        while (i <= lastIndex) {
            if (lineBreaks[i + 1] - lineBreaks[i] + 1 < remaining) {
                if (y >= 0 && y <= 208 && !bottomLineOnly || bottomLineOnly && y > 162 && y < 182) {
                    result = drawSubstring(painter, text, x, y, anchor, font, currentColor, lineBreaks[i], lineBreaks[i + 1]);
                    remaining -= lineBreaks[i + 1] - lineBreaks[i] + 1;
                }
                if (result != -1) {
                    y += bonusValues[font] + 2;
                }
                i += 2;
                continue;
            }
            if (y >= 0 && y <= 208 && !bottomLineOnly || bottomLineOnly && y > 162 && y < 182) {
                drawSubstring(painter, text, x, y, anchor, font, currentColor, lineBreaks[i], lineBreaks[i] + remaining);
            }
            return false;
        }
        return true;
    }

    private static boolean drawScrollingLine(Painter painter, String text, int position, int width, int font, int top, int bottom) {
        int wrapHeight = (canvasHeight / 15 + 1) * 15;
        wrapText(text, width, font);
        int line = (scrollOffset - position) / 15 * 2;
        if (line >= lineBreakCount) {
            return true;
        }
        int rowY = line / 2 * 15 % wrapHeight;
        layers[0].setColor(0);
        layers[0].fillRect(0, rowY, 176, 15);
        drawSubstring(layers[0], text, 88, rowY + 2, 17, font, 0, lineBreaks[line], lineBreaks[line + 1]);
        int offsetY = (position - top) % wrapHeight;
        painter.drawImage(images[0], 0, offsetY + top, 20);
        if (offsetY + wrapHeight < bottom) {
            painter.drawImage(images[0], 0, offsetY + top + wrapHeight, 20);
        }
        return false;
    }

    public static int addString(String str) {
        int slot;
        for (slot = 0; slot < debugStrings.length; slot++) {
            if (debugStrings[slot] == null) {
                debugStrings[slot] = str.toUpperCase();
                break;
            }
        }
        return slot;
    }

    private static void removeString(int slot) {
        debugStrings[slot] = null;
    }

    public static int getSine(int angle, boolean isCosine) {
        int sign = 1;
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (isCosine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
            return configInts[angle] * sign;
        }
        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return configInts[90 - angle] * sign;
    }

    public static int getAngle(int dx, int dy) {
        int negX = 0;
        int negY = 0;
        if (dx < 0) {
            dx = 0 - dx;
            negX = 1;
        }
        if (dy < 0) {
            dy = 0 - dy;
            negY = 1;
        }
        if (dx == 0) {
            return negY == 1 ? 270 : 90;
        }
        if (dy == 0) {
            return negX == 1 ? 180 : 0;
        }
        int ratio = (dy << 16) / dx;
        int angle = 1;
        while (angle < 90 && ratio >= configIndices[angle]) {
            ++angle;
        }
        if (negX == 0) {
            return negY == 0 ? angle : 360 - angle;
        }
        return negY == 0 ? 180 - angle : 180 + angle;
    }

    private static void drawCircleMask(Painter painter, int cx, int cy, int radius) {
        radius = Math.max(radius, 0);
        int chamfer = 150 * radius >> 8;
        painter.setColor(0xFF000000);
        for (int r = radius; r < radius * 277 >> 8; r++) {
            painter.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
        }
        for (int r = radius; r <= radius * 277 >> 8; r++) {
            painter.fillArc(cx - r - 1, cy - r, 2 * r, 2 * r, 0, 360);
        }
        for (int r = radius; r <= radius * 277 >> 8; r++) {
            painter.fillArc(cx - r + 1, cy - r, 2 * r, 2 * r, 0, 360);
        }
        painter.fillTriangle(cx + radius - chamfer, cy - radius, cx + radius, cy - radius, cx + radius, cy - radius + chamfer);
        painter.fillTriangle(cx + radius - chamfer, cy + radius, cx + radius, cy + radius, cx + radius, cy + radius - chamfer);
        painter.fillTriangle(cx - radius + chamfer, cy + radius, cx - radius, cy + radius, cx - radius, cy + radius - chamfer);
        painter.fillTriangle(cx - radius + chamfer, cy - radius, cx - radius, cy - radius, cx - radius, cy - radius + chamfer);
        if (cy - radius > 0) {
            painter.fillRect(0, 0, 176, cy - radius);
        }
        if (cx - radius > 0) {
            painter.fillRect(0, 0, cx - radius, 208);
        }
        if (176 - cx + radius > 0) {
            painter.fillRect(cx + radius, 0, 176 - cx + radius, 208);
        }
        if (208 - cy + radius > 0) {
            painter.fillRect(0, cy + radius, 176, 208 - cy + radius);
        }
    }

    public static boolean loadResourceFile(String path, boolean keepCache) {
        clearResources();
        currentResource = path;
        try {
            InputStream stream = openResource(path);
            levelRetries = stream.read() & 0xFF;
            levelRetries += (stream.read() & 0xFF) << 8;
            resourceOffsets = new int[levelRetries];
            for (int i = 0; i < levelRetries; i++) {
                resourceOffsets[i] = stream.read() & 0xFF;
                resourceOffsets[i] += (stream.read() & 0xFF) << 8;
                resourceOffsets[i] += (stream.read() & 0xFF) << 16;
                resourceOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (keepCache) {
                packedImages = new byte[levelRetries][];
                for (int i = 0, size; i < levelRetries - 1; i++) {
                    size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (size > 0) {
                        packedImages[i] = new byte[size];
                        stream.read(packedImages[i]);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void clearResources() {
        currentResource = null;
        resourceOffsets = null;
        packedImages = null;
        levelRetries = 0;
    }

    public static byte[] getResource(int index, boolean copy) {
        if (index >= 0 && index < levelRetries - 1) {
            int size = resourceOffsets[index + 1] - resourceOffsets[index];
            if (size == 0) {
                return null;
            }
            if (packedImages != null) {
                if (copy) {
                    byte[] copyBuffer = new byte[size];
                    System.arraycopy(packedImages[index], 0, copyBuffer, 0, size);
                    return copyBuffer;
                }
                return packedImages[index];
            }
            byte[] result = null;
            try {
                InputStream stream = null;
                stream = openResource(currentResource);
                stream.skip(2 + 4 * levelRetries + resourceOffsets[index]);
                result = new byte[size];
                stream.read(result);
                stream.close();
            } catch (Exception e) {
            }
            return result;
        }
        return null;
    }

    private static void drawBox(Painter painter, int x, int y, int width, int height) {
        painter.clipRect(x, y, width, height);
        painter.drawRect(x, y, width, height);
    }

    public static InputStream openResource(String path) {
        for (int i = 0; i < resourceNames.length; i++) {
            if (path.equals(resourceNames[i])) {
                try {
                    if (null != resourceCache[i]) {
                        return new ByteArrayInputStream(resourceCache[i]);
                    }
                    resourceCache[i] = readResourceBytes(path);
                    return new ByteArrayInputStream(resourceCache[i]);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    private static byte[] readResourceBytes(String path) {
        InputStream source = "".getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(source);
        byte[] buffer = new byte[RESOURCE_MAX];
        int count = 0;
        try {
            int value;
            for (value = stream.read(); value != -1; value = stream.read()) {
                buffer[count++] = (byte) value;
            }
        } catch (Exception e) {
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
}
