import javax.microedition.lcdui.Graphics;

// SKELETON: to be written.
public class Notifier
{
    public static boolean available;
    public static boolean needsRedraw;

    public static void init() {}
    public static void open(String text) {}
    public static void show(String text) {}
    public static boolean update(int key) { return true; }
    public static void paint(Graphics g) {}
}
