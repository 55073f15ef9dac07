import javax.microedition.midlet.MIDlet;

// SKELETON: to be written.
public class GloftMAM2 extends MIDlet
{
    public static GloftMAM2 instance;

    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
}
