/*
 * Ties the MIDlet lifecycle to one BrainGameCanvas, created on first start and then reused, with
 * later starts and pauses forwarded to its show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BC2MIDlet extends MIDlet {
    /**
     * The root GameDisplay for this MIDlet.
     */
    private GameDisplay display;

    public void startApp() {
        // A null display marks the first start.
        if (display == null) {
            display = new BrainGameCanvas(this);
            Display.getDisplay(this).setCurrent(display);
        } else {
            display.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        display.exitApp(3);
    }

    public void pauseApp() {
        display.hideNotify();
    }
}
