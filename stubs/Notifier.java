import javax.microedition.lcdui.Graphics;

// Stand-in for the maker's promotion library ("more games"), which isn't available:
// no promotion is offered; its screen only shows a text until a soft key, fire or '#' closes it.
public class Notifier
{
    public static boolean available;
    public static boolean needsRedraw;
    private static String text = "";

    public static void init()
    {
    }

    public static void open(String message)
    {
        text = message;
    }

    public static void show(String message)
    {
        text = message;
    }

    // key: 25 = right soft key, 26 = fire or left soft key, 11 = '#'
    public static boolean update(int key)
    {
        return key == 25 || key == 26 || key == 11;
    }

    public static void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(text, 88, 104, Graphics.TOP | Graphics.HCENTER);
    }
}
