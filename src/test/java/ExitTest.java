/*
 * Taps back from the menu and follows the exit: screen 8 comes up while the MIDlet context still
 * exists, the frame loop reaches screen 16 only after the effect has had time to play, and the
 * context is then removed.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theBackButtonPlaysTheExitEffectOnceAndTheMidletIsDestroyed() throws Exception {
        Emulator.start();
        Emulator.tap("backButton");
        Emulator.waitFor("the exit screen", () -> Emulator.shown(8));
        long effectStart = System.currentTimeMillis();
        assertNotNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
        Emulator.waitFor("the end of the frame loop", () -> Emulator.screen() == 16);
        // 24 more pictures at one a frame of at least 33 ms
        assertTrue(System.currentTimeMillis() - effectStart >= 750);
        Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(MainCanvas.midlet) == null);
    }
}
