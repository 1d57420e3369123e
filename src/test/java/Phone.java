import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator set up as its Headless starter does, on the 240x320
 * device, with the records in memory and the MIDlet from the system class loader, started from a
 * descriptor among the tests. Each painted frame is copied, and queued actions run between frames
 * on the painting thread, so that they never race with paint.
 */
final class Phone implements DisplayRepaintListener {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final ConcurrentLinkedQueue<FutureTask<Object>> actions = new ConcurrentLinkedQueue<FutureTask<Object>>();
    private volatile BufferedImage screen;
    private volatile int frames;

    static Phone start(String jad) {
        Phone phone = new Phone();
        phone.display.addDisplayRepaintListener(phone);
        EmulatorContext context = new EmulatorContext() {
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return phone.display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "GreenBeret", "--propertiesjad",
                new File("src/test/resources/" + jad).getAbsolutePath()));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        return phone;
    }

    /** Starts the game from the descriptor with Media-Price and waits for its main menu. */
    static Phone atMenu() {
        Phone phone = start("paid.jad");
        if (!phone.waitState(2, 20000)) {
            throw new AssertionError("no main menu");
        }
        return phone;
    }

    public void repaintInvoked(MutableImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(((org.microemu.device.j2se.J2SEMutableImage) image).getImage(), 0, 0, null);
        screen = copy;
        frames++;
        for (FutureTask<Object> action; (action = actions.poll()) != null;) {
            action.run();
        }
    }

    /** Runs the action between two frames and returns what it returns. */
    Object between(java.util.concurrent.Callable<Object> action) {
        FutureTask<Object> task = new FutureTask<Object>(action);
        actions.add(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void press(int keyCode) {
        invoke("keyPressed", keyCode);
    }

    void release(int keyCode) {
        invoke("keyReleased", keyCode);
    }

    /** Presses the key for one frame and lets it go. */
    void tap(int keyCode) {
        hold(keyCode, 2);
    }

    /** Holds the key for the given frames. */
    void hold(int keyCode, int count) {
        press(keyCode);
        waitFrames(count);
        release(keyCode);
    }

    /** Calls a method of the game between frames. */
    Object invoke(String name, Object... args) {
        return between(() -> call(name, args));
    }

    /** A field of the game, read between frames; booleans read as 0 or 1. */
    int get(String name) {
        return number(between(() -> read(name)));
    }

    /** Sets fields of the game between frames: name, value, name, value... */
    void set(Object... namesAndValues) {
        between(() -> {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                write((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return null;
        });
    }

    /** Calls a method of the running GameScreen, on the calling thread. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object game() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Object read(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game());
    }

    static void write(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game(), value);
    }

    static int number(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    void waitFrames(int count) {
        int end = frames + count;
        waitFor(() -> frames >= end, count * 500L);
    }

    boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Waits until gameState has the value. */
    boolean waitState(int state, long millis) {
        return waitFor(() -> get("gameState") == state, millis);
    }

    /** The RGB of a pixel of the last frame. */
    int pixel(int x, int y) {
        return screen.getRGB(x, y) & 0xffffff;
    }

    /** The bytes of record 1 of RUSH1, or null. */
    byte[] record() {
        return (byte[]) between(() -> {
            RecordStore store = RecordStore.openRecordStore("RUSH1", true);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        });
    }
}
