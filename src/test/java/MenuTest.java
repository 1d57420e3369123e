/*
 * Drives the main menu and its screens through one emulated phone shared by every test, reading
 * and writing GameScreen fields between frames. Before each test the game is forced back to state
 * 2, the main menu, with enteringState set so the menu's entry step runs again. Each test then
 * walks a screen by tapping keys and checks fields, pixels or the bytes of the RUSH1 record.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, options, help and the high score. */
public class MenuTest {
    /**
     * Static because the emulator starts once per class, so tests share one game and rely on
     * backToMenu to reset it.
     */
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.atMenu();
    }

    @Before
    public void backToMenu() {
        phone.set("gameState", 2, "enteringState", true);
        // Two frames let the game run the menu's entry step before any key arrives.
        phone.waitFrames(2);
    }

    @Test
    public void menuWrapsAndStartBlinksPlaysTrack0AndOpensTheStory() {
        // Up from entry 0 wraps to entry 3, so the menu has four entries; '2' and '8' act as up
        // and down.
        phone.tap(Phone.UP);
        assertEquals(3, phone.get("menuIndex"));
        phone.tap('8');
        assertEquals(0, phone.get("menuIndex"));
        phone.tap('2');
        assertEquals(3, phone.get("menuIndex"));
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
        phone.tap('5');
        Set<Integer> label = new HashSet<Integer>();
        Set<Integer> tracks = new HashSet<Integer>();
        // Samples the label pixel and the track on each poll until the state leaves the menu;
        // blinking shows as the pixel taking both the lit colour and black.
        while (phone.get("gameState") == 2) {
            label.add(phone.pixel(120, 174));
            tracks.add(phone.get("currentTrack"));
        }
        assertEquals(5, phone.get("gameState"));
        assertTrue("Start blinks", label.contains(0xdcc83c) && label.contains(0));
        assertTrue(tracks.contains(0));
    }

    @Test
    public void optionsChangeAndAreWrittenToRush1() {
        // The second entry opens state 3; three down-and-fire pairs change three options before
        // right soft goes back.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitState(3, 2000));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(2, 2000));
        // Bytes 4 to 7 of record 1 hold the options as saved on leaving the screen.
        byte[] record = phone.record();
        assertArrayEquals(new byte[] {1, 1, 9, 0}, new byte[] {record[4], record[5], record[6], record[7]});
    }

    @Test
    public void difficultyForcesAutoAimAndHealthCycles() {
        // A known start of difficulty 0, auto-aim on and maxHealth 6, so each step below has a
        // fixed expected value.
        phone.set("gameState", 3, "enteringState", true, "difficulty", 0, "autoAim", true, "maxHealth", 6);
        phone.waitFrames(2);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.get("difficulty"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("auto-aim toggles at the middle difficulty", 0, phone.get("autoAim"));
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        // Each fire on the difficulty row steps it 1, 2, then wraps to 0.
        assertEquals(2, phone.get("difficulty"));
        phone.set("autoAim", true);
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.get("difficulty"));
        assertEquals("forced on at the first", 1, phone.get("autoAim"));
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        assertEquals("forced off at the third", 0, phone.get("autoAim"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.get("autoAim"));
        phone.tap(Phone.UP);
        int[] health = new int[3];
        // Each fire on the health row steps maxHealth 6 to 9, 3 and back to 6.
        for (int i = 0; i < 3; i++) {
            phone.tap(Phone.FIRE);
            health[i] = phone.get("maxHealth");
        }
        assertArrayEquals(new int[] {9, 3, 6}, health);
    }

    @Test
    public void helpScrollsAndSwitchesPages() {
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitState(4, 2000));
        phone.waitFrames(2);
        assertEquals(0x3c5a3c, phone.pixel(120, 160));
        // Holding down ten frames scrolls the text, seen as counter going below -10; up moves it
        // back.
        phone.hold(Phone.DOWN, 10);
        int scrolled = phone.get("counter");
        assertTrue(scrolled < -10);
        phone.hold(Phone.UP, 3);
        assertTrue(phone.get("counter") > scrolled);
        // Right switches the page, seen as a new colour and counter reset to 0; left returns.
        phone.hold(Phone.RIGHT, 2);
        phone.waitFrames(2);
        assertEquals(0x5a3c5a, phone.pixel(120, 160));
        assertEquals(0, phone.get("counter"));
        phone.hold(Phone.LEFT, 2);
        phone.waitFrames(2);
        assertEquals(0x3c5a3c, phone.pixel(120, 160));
        phone.tap(Phone.RIGHT_SOFT);
        assertTrue(phone.waitState(2, 2000));
    }

    @Test
    public void highScoreIsKeptInHundreds() throws Exception {
        // 23456 is kept rounded down to hundreds, 23400, and byte 0 of the record holds 234,
        // written as (byte) 234 because it exceeds the signed byte range.
        phone.set("score", 23456, "hiScore", 23456, "gameState", 2, "enteringState", true);
        phone.waitFrames(2);
        assertEquals(23400, phone.get("hiScore"));
        byte[] record = phone.record();
        assertArrayEquals(new byte[] {(byte) 234, 0, 0, 0}, new byte[] {record[0], record[1], record[2], record[3]});
        // read again by the loading screen's last step
        phone.set("hiScore", 0, "gameState", 0, "counter", 2);
        assertTrue(phone.waitState(2, 2000));
        assertEquals(23400, phone.get("hiScore"));
        // below 20000 shows as 20000
        phone.invoke("transferIntRecord", false, "RUSH1", 150, 0, 4);
        phone.set("gameState", 0, "counter", 2);
        assertTrue(phone.waitState(2, 2000));
        assertEquals(20000, phone.get("hiScore"));
    }
}
