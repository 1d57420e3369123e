/*
 * Starts the game once from a descriptor and shares the static phone across the three tests, so
 * each test samples or waits on the game as it runs rather than restarting it. The first test
 * records one colour per gameState until state 2. The second times 25 frames. The third loads
 * fresh copies of the game classes through a loader whose resource streams return at most 1000
 * bytes per read, paints once, and compares the loaded arrays with the file sizes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Started from a descriptor with Media-Price, the game runs its intro and loads. */
public class StartTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("paid.jad");
    }

    @Test
    public void introShowsSplashesLogoAndLoadingThenTheMenu() throws Exception {
        // the colour seen mid-screen (or under the loading animation) in each state, last frame kept
        Map<Integer, Integer> seen = new LinkedHashMap<Integer, Integer>();
        // White and black pixels are skipped, except in state 2, where a black frame is stored as
        // 0 so that the loop can end.
        while (!seen.containsKey(2)) {
            int[] frame = (int[]) phone.between(() -> {
                int state = Phone.number(Phone.read("gameState"));
                // State 0 samples at y 268 instead of the centre, which lies under the loading
                // animation.
                return new int[] {state, phone.pixel(120, state == 0 ? 268 : 160)};
            });
            if (frame[1] != 0xffffff && frame[1] != 0) {
                seen.put(frame[0], frame[1]);
            } else if (frame[0] == 2) {
                seen.put(2, 0);
            }
        }
        // A LinkedHashMap keeps the order in which keys were first added; a later put on the same
        // key replaces the colour but keeps its place. So 50, 51, 1, 0, 2 is the order in which
        // states first showed a colour.
        assertArrayEquals(new Object[] {50, 51, 1, 0, 2}, seen.keySet().toArray());
        assertEquals(0xc82828, (int) seen.get(50));
        assertEquals(0x2828c8, (int) seen.get(51));
        // Any one of three pure colours passes, because the animation frame being sampled varies.
        assertTrue(seen.get(0) == 0xff0000 || seen.get(0) == 0x00ff00 || seen.get(0) == 0x0000ff);
        assertEquals(20000, phone.get("hiScore"));
        assertTrue(phone.between(() -> Phone.read("musicPlayer")) instanceof Player);
        assertNotNull(phone.between(() -> Phone.read("dataBin")));
    }

    @Test
    public void frameLoopPaintsEvery80ms() {
        assertTrue(phone.waitState(2, 20000));
        long start = System.currentTimeMillis();
        phone.waitFrames(25);
        long took = System.currentTimeMillis() - start;
        // 25 frames at 80 ms each is 2000 ms; the 1800 to 3000 window allows for timing slack.
        assertTrue("25 frames took " + took + " ms", took > 1800 && took < 3000);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GreenBeret);
    }

    @Test
    public void loadingKeepsResourcesThatArriveInPieces() throws Exception {
        assertTrue(phone.waitState(2, 20000));
        // the game once more, from a loader whose resource streams give at most 1000 bytes a read
        ClassLoader pieces = new URLClassLoader(new URL[] {new File("target/classes/").toURI().toURL()},
                StartTest.class.getClassLoader()) {
            // Classes whose names start with G are defined afresh from target/classes, so the
            // copies get their own static fields. All other classes come from the parent. The
            // per-name lock matches the locking that ClassLoader itself does.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : name.startsWith("G") ? findClass(name) : super.loadClass(name, resolve);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each bulk read at 1000 bytes, so a loader that expects one read to
                        // fill its buffer would end up with a short array.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        };
        Class<?> game = pieces.loadClass("GameScreen");
        Class<?> midlet = pieces.loadClass("GreenBeret");
        // built on a thread of its own, so that the copy of the MIDlet gets a context of its own
        FutureTask<Object> load = new FutureTask<Object>(() -> {
            Field current = midlet.getDeclaredField("midlet");
            current.setAccessible(true);
            current.set(null, midlet.getDeclaredConstructor().newInstance());
            Constructor<?> make = game.getConstructor(midlet);
            make.setAccessible(true);
            Object screen = make.newInstance(current.get(null));
            for (String name : new String[] {"starting", "gameState", "counter"}) {
                Field field = game.getDeclaredField(name);
                field.setAccessible(true);
                // Resets these statics on the copy before painting; starting becomes false and
                // gameState and counter become 0.
                field.set(null, name.equals("starting") ? (Object) false : (Object) 0);
            }
            Method paint = game.getMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(screen, Image.createImage(240, 320).getGraphics());
            return screen;
        });
        new Thread(load).start();
        // Blocks until the thread finishes; an exception there is thrown here wrapped in an
        // ExecutionException.
        Object copy = load.get();
        Field picBin = game.getDeclaredField("picBin");
        Field dataBin = game.getDeclaredField("dataBin");
        picBin.setAccessible(true);
        dataBin.setAccessible(true);
        // The arrays read after a single paint must be as long as the files, which shows that the
        // piecewise reads were all kept.
        assertEquals(new File("target/classes/pic.bin").length(), ((byte[]) picBin.get(copy)).length);
        assertEquals(new File("target/classes/data.bin").length(), ((byte[]) dataBin.get(copy)).length);
    }
}
