import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a JVM in headless MicroEmulator on the 240 × 320 device, as the README's
 * start command does in a window, then sends it keys and taps and reads MainCanvas's state.
 */
final class Emulator {

    static MainCanvas canvas;
    // When the splash, the loading screen and the menu first showed
    static long splashShown, loadingShown, menuShown;

    static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
                "TwoZeroFourEightSaga", "--propertiesjad", "TwoZeroFourEightSaga.jad"});
            long deadline = System.currentTimeMillis() + 20000;
            while (screen() != 3 && System.currentTimeMillis() < deadline) {
                if (screen() == 0 && splashShown == 0) {
                    splashShown = System.currentTimeMillis();
                }
                if (screen() == 1 && loadingShown == 0) {
                    loadingShown = System.currentTimeMillis();
                }
                Thread.sleep(5);
            }
            menuShown = System.currentTimeMillis();
            canvas = MainCanvas.getInstance();
            waitFor("the menu", () -> shown(3));
        }
        return canvas;
    }

    static Object get(String name) throws Exception {
        return field(MainCanvas.class, name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(MainCanvas.class, name).set(canvas, value);
    }

    static Field field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int screen() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    /**
     * The screen is up: it has run its first frame.
     */
    static boolean shown(int screen) throws Exception {
        int phase = ((Integer) get("phase")).intValue();
        return screen() == screen && get("lastScreen").equals(Integer.valueOf(screen)) && (phase == 1 || phase == 2);
    }

    static int stage() throws Exception {
        return ((Integer) get("gameStage")).intValue();
    }

    /**
     * The open dialog (0 restart, 1 menu, 2 continue), or -1.
     */
    static int dialog() throws Exception {
        return ((Integer) get("optionPending")).intValue();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Holds the key until a frame has read it, as a person's key press does.
     */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        long deadline = System.currentTimeMillis() + 200;
        while (((Boolean) get("keyPressedFlag")).booleanValue() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        canvas.keyReleased(code);
    }

    static void tap(String button) throws Exception {
        Button target = (Button) get(button);
        canvas.pointerPressed(target.x + 1, target.y + 1);
        Thread.sleep(70);
        canvas.pointerReleased(target.x + 1, target.y + 1);
    }
}
