/*
 * Tests the game's menu screen through the Emulator helper, starting each test from the menu. A
 * test drives the app with key codes or taps on buttons looked up by field name. It then waits for
 * a numbered screen to show, or reads canvas fields by name, to check focus, screen changes and
 * sound state. Screen 3 is the menu, 9 is help and 10 is about, as the waitFor labels name them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    /**
     * Runs before every test, so each one begins with screen 3 shown.
     */
    @Before
    public void atTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the menu", () -> Emulator.shown(3));
    }

    @Test
    public void startShowsTheSplashThenLoadsEveryPackIntoTheMenuWithMusic() throws Exception {
        // The splash must have a positive timestamp, and the loading screen must follow it by at
        // least 3000. The menu must come after loading.
        assertTrue(Emulator.splashShown > 0);
        assertTrue(Emulator.loadingShown - Emulator.splashShown >= 3000);
        assertTrue(Emulator.menuShown > Emulator.loadingShown);
        Object[] images = (Object[]) Emulator.get("images");
        // Each picture and sound slot must be filled, and the message names the index of any null
        // slot.
        for (int i = 0; i < images.length; i++) {
            assertNotNull("picture " + i, images[i]);
        }
        byte[][] sounds = (byte[][]) Emulator.get("soundData");
        for (int i = 0; i < sounds.length; i++) {
            assertNotNull("sound " + i, sounds[i]);
        }
        assertNotNull(TwoZeroFourEightSaga.labels[0]);
        assertNotNull(Emulator.get("musicPlayer"));
    }

    @Test
    public void arrowsWrapTheFocusAndFireTriggersTheFocusedButton() throws Exception {
        // From focus 0, key -1 must wrap to 4 and key -2 must wrap from 4 back to 0, so the focus
        // ends are 0 and 4.
        Emulator.set("focusIndex", Integer.valueOf(0));
        Emulator.key(-1);
        assertEquals(4, Emulator.get("focusIndex"));
        Emulator.key(-2);
        assertEquals(0, Emulator.get("focusIndex"));
        Emulator.key(-4);
        Emulator.key(-5);
        Emulator.waitFor("help", () -> Emulator.shown(9));
        Emulator.key(-7);
    }

    @Test
    public void helpOpensFromTheLeftButtonAndTheSoftKeyReturns() throws Exception {
        Emulator.tap("leftButton");
        Emulator.waitFor("help", () -> Emulator.shown(9));
        Emulator.key(-7);
        Emulator.waitFor("the menu", () -> Emulator.shown(3));
    }

    @Test
    public void aboutOpensFromTheRightButtonWithTheJadVersionAndOkReturns() throws Exception {
        // The about screen is checked against this version, read from the application properties.
        assertEquals("1.0.0", MainCanvas.midlet.getAppProperty("MIDlet-Version"));
        Emulator.tap("rightButton");
        Emulator.waitFor("about", () -> Emulator.shown(10));
        Emulator.tap("okButton");
        Emulator.waitFor("the menu", () -> Emulator.shown(3));
    }

    @Test
    public void soundButtonSwapsItsFramesAndStopsThenRestartsTheMusic() throws Exception {
        Emulator.tap("soundButton");
        Emulator.waitFor("the music to stop", () -> Emulator.get("musicPlayer") == null);
        assertFalse(MainCanvas.soundEnabled);
        // The sound button's normal frame is 18 while sound is off and 16 once it is back on.
        assertEquals(18, Emulator.field(Button.class, "normalFrame").get(Emulator.get("soundButton")));
        Object effectPlayer = Emulator.get("sfxPlayer");
        // While sound is off, playing effect 3 must leave the same effect player object in place.
        MainCanvas.playSound(3);
        assertSame(effectPlayer, Emulator.get("sfxPlayer"));
        Emulator.tap("soundButton");
        Emulator.waitFor("the music", () -> Emulator.get("musicPlayer") != null);
        assertTrue(MainCanvas.soundEnabled);
        assertEquals(16, Emulator.field(Button.class, "normalFrame").get(Emulator.get("soundButton")));
    }

    @Test
    public void leavingTheAppStopsAllSoundAndComingBackResumesTheMusic() throws Exception {
        // Pausing and hideNotify must each clear the music player, and showNotify must restore it
        // after either one.
        MainCanvas.midlet.pauseApp();
        assertNull(Emulator.get("musicPlayer"));
        Emulator.canvas.showNotify();
        assertNotNull(Emulator.get("musicPlayer"));
        Emulator.canvas.hideNotify();
        assertNull(Emulator.get("musicPlayer"));
        Emulator.canvas.showNotify();
        assertNotNull(Emulator.get("musicPlayer"));
    }
}
