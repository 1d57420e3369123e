import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: started from a descriptor with Media-Price, the game runs its intro and loads. */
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
        while (!seen.containsKey(2)) {
            int[] frame = (int[]) phone.between(() -> {
                int state = Phone.number(Phone.read("gameState"));
                return new int[] {state, phone.pixel(120, state == 0 ? 268 : 160)};
            });
            if (frame[1] != 0xffffff && frame[1] != 0) {
                seen.put(frame[0], frame[1]);
            } else if (frame[0] == 2) {
                seen.put(2, 0);
            }
        }
        assertArrayEquals(new Object[] {50, 51, 1, 0, 2}, seen.keySet().toArray());
        assertEquals(0xc82828, (int) seen.get(50));
        assertEquals(0x2828c8, (int) seen.get(51));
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
        assertTrue("25 frames took " + took + " ms", took > 1800 && took < 3000);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GreenBeret);
    }
}
