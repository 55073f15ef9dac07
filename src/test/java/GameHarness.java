/*
 * Runs the game headless inside MicroEmulator so tests can step it one frame at a time. start
 * parks the emulator's event thread so the game's own thread stalls on its first repaint. After
 * that, frame paints the canvas into an off-screen image on the test thread. press, frames and
 * until drive input and time. The Fresh runner loads each test, the harness and the game into a
 * new class loader, so all static state starts over per test.
 */
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Hosts GloftMAM2 in MicroEmulator without a window and plays it frame by frame.
// The emulator starts the MIDlet as usual, then its event thread is held: the game thread waits
// for its first repaint for good, and each frame() paints the GameCanvas here instead.
// Every test runs in a class loader of its own, so the game and the emulator start afresh
// (records are kept in memory, the emulator's settings in a temporary folder;
// start() again in the same test is a quit and restart).
@RunWith(GameHarness.Fresh.class)
public abstract class GameHarness
{
    /**
     * Negative key codes as the canvas receives them. press(String) sends each char as its own
     * code.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static GameCanvas canvas;
    private static Common emulator;
    private static Image shot;
    private static Graphics screen;

    public static void start() throws Exception
    {
        // A second start() in the same test reuses the emulator and the screen image, and only
        // makes a new MIDlet.
        if (emulator == null)
        {
            // The emulator's settings go to a temporary folder instead of the real home directory.
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/gloftmam2-test");
            // Reads Headless's private emulator field by reflection to get an initialized Common
            // without a window.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // A resizable device of 176x208, with record stores held in memory.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "176", "208", "--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Same size as the device screen, since frame paints into it.
            shot = Image.createImage(176, 208);
            screen = shot.getGraphics();
        }
        MIDletResourceLoader.classLoader = GameHarness.class.getClassLoader();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = new GloftMAM2();
        MIDletBridge.setCurrentMIDlet(midlet);
        Display display = Display.getDisplay(midlet);
        final Semaphore held = new Semaphore(0), go = new Semaphore(0);
        // Parks the event thread: it signals held, then waits on go. held.acquire ensures it is
        // parked before frameCount is read.
        display.callSerially(() -> { held.release(); go.acquireUninterruptibly(); });
        held.acquire();
        // Read before the game thread starts: it may count its first frame before we look.
        int count = GameCanvas.frameCount;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Queued behind the first task. Once go is released, this one runs, signals held, then
        // blocks for good on a fresh semaphore, so the event thread stays held.
        display.callSerially(() -> { held.release(); new Semaphore(0).acquireUninterruptibly(); });
        go.release();
        held.acquire();
        // startApp has set the game canvas as the current displayable.
        canvas = (GameCanvas) display.getCurrent();
        // Polls every 5 ms until the game thread has counted a frame, with no timeout.
        while (count == GameCanvas.frameCount)
        {
            Thread.sleep(5);
        }
    }

    public static void frame()
    {
        // Painting happens here on the test thread, since the event thread never paints.
        canvas.paint(screen);
    }

    // The colour of a pixel of the last frame.
    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    public static void frames(int n)
    {
        while (n-- > 0)
        {
            frame();
        }
    }

    public static void press(int key)
    {
        // Every press costs two frames, one with the key down and one after release.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    public static void press(String keys)
    {
        for (char c : keys.toCharArray())
        {
            press(c);
        }
    }

    public static boolean until(int gameState, int maxFrames)
    {
        // The state is checked before each frame, so a state already reached uses no frames.
        // Returns false if maxFrames run out first.
        while (GameCanvas.gameState != gameState && maxFrames-- > 0)
        {
            frame();
        }
        return GameCanvas.gameState == gameState;
    }

    // Boots, answers yes to sound and leaves the title: the main menu is shown.
    public static void toMenu() throws Exception
    {
        start();
        // The result is not checked here; the assertion below catches a failed boot.
        until(7, 100);
        press(FIRE);
        press(FIRE);
        org.junit.Assert.assertEquals(0, GameCanvas.gameState);
    }

    public static class Fresh extends BlockJUnit4ClassRunner
    {
        public Fresh(Class<?> type) throws Exception
        {
            super(type);
        }

        protected Statement methodInvoker(final FrameworkMethod method, final Object test)
        {
            return new Statement()
            {
                public void evaluate() throws Throwable
                {
                    // Has no parent, so it finds only the game's own class files and is used just
                    // to locate them.
                    final URLClassLoader game = new URLClassLoader(new URL[] {where(GameCanvas.class)}, null);
                    URL[] urls = {where(GameHarness.class), where(test.getClass()), where(MIDlet.class)};
                    ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader())
                    {
                        // The game's classes are changed as MicroEmulator changes a MIDlet's classes.
                        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
                        {
                            Class<?> type = findLoadedClass(name);
                            // Each game class is run through MicroEmulator's ClassPreprocessor,
                            // with thread creation enhanced, before it is defined here.
                            URL code = game.findResource(name.replace('.', '/') + ".class");
                            if (type == null && code != null)
                            {
                                InstrumentationConfig config = new InstrumentationConfig();
                                config.setEnhanceThreadCreation(true);
                                try (InputStream in = code.openStream())
                                {
                                    byte[] bytes = ClassPreprocessor.instrument(in, config);
                                    type = defineClass(name, bytes, 0, bytes.length);
                                }
                                catch (IOException e)
                                {
                                    throw new ClassNotFoundException(name, e);
                                }
                            }
                            else if (type == null && !name.startsWith("java."))
                            {
                                try
                                {
                                    // The harness, test and MIDP classes are defined in this
                                    // loader too, so their statics start afresh. If that fails,
                                    // the parent is used.
                                    type = findClass(name);
                                }
                                catch (ClassNotFoundException e)
                                {
                                }
                            }
                            return type != null ? type : super.loadClass(name, resolve);
                        }
                    };
                    // The test class is loaded through the new loader, instantiated and invoked by
                    // reflection. The underlying exception is rethrown so JUnit reports the real
                    // failure.
                    Class<?> type = loader.loadClass(test.getClass().getName());
                    try
                    {
                        type.getMethod(method.getName()).invoke(type.getConstructor().newInstance());
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }
            };
        }

        private static URL where(Class<?> type)
        {
            // The jar or directory from which the class was loaded.
            return type.getProtectionDomain().getCodeSource().getLocation();
        }
    }
}
