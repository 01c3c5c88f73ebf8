import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the one MainCanvas and runs its frame loop on a thread of its own.
 */
public final class TwoZeroFourEightSaga extends MIDlet {

    // Texts of the continue offer, filled by Intro
    public static String[] labels;

    /**
     * The first call starts the canvas and its loop; a call after a pause only shows it again.
     */
    public void startApp() {
        if (MainCanvas.midlet == null) {
            MainCanvas.midlet = this;
            MainCanvas canvas = MainCanvas.getInstance();
            canvas.initCommands();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        }
    }

    public void pauseApp() {
        MainCanvas.stopAll();
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.stopAll();
    }

    /**
     * Called once run() has ended: the MIDlet is destroyed.
     */
    public static void quit() {
        MainCanvas.midlet.destroyApp(true);
        MainCanvas.midlet.notifyDestroyed();
    }

    /**
     * Asks the device to open the app's Continue-URL with the code appended.
     */
    public void openLink(String code) {
        try {
            this.platformRequest(this.getAppProperty("Continue-URL") + code);
        } catch (Exception e) {
        }
    }
}
