/*
 * Starts the game: the first startApp builds the canvas, gives it this MIDlet, shows it and runs
 * it on a new thread; a later startApp finds the canvas and does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMAM2 extends MIDlet
{
    public static GloftMAM2 instance;
    private GameCanvas canvas;

    public GloftMAM2()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
            GameCanvas.midlet = this;
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
