import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Without Media-Price in the descriptor the game ends itself at once. */
public class PurchaseCheckTest {
    @Test
    public void gameEndsItselfWithoutMediaPrice() {
        Phone phone = Phone.start("unpaid.jad");
        assertTrue(phone.waitFor(() -> GreenBeret.midlet != null, 5000));
        assertTrue(phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GreenBeret), 5000));
    }
}
