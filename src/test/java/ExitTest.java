/*
 * Starts the game at its main menu, checks GreenBeret is the current MIDlet, presses right soft
 * and expects another MIDlet within five seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Right soft in the main menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void rightSoftInTheMenuEndsTheMidlet() {
        Phone phone = Phone.atMenu();
        phone.waitFrames(2);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GreenBeret);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GreenBeret), 5000));
    }
}
