import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application's MAIN MIDLET.
 *
 * Kind of governs the entire program's parts.
 */
public final class cMIDlet extends MIDlet {
    /** The instance. */
    public static cMIDlet instance;

    /** The canvas. */
    public static GameCanvas canvas = null;

    /** The display. */
    public static Display display = null;

    public cMIDlet() {
        // Static handle so other classes can reach the MIDlet.
        instance = this;
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // startApp runs again after every pause. The canvas and its thread are created only once;
        // later calls just reshow it and resume.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            canvas.resumeGame();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public final void pauseApp() {
        // pauseGame is static on GameCanvas, so this works even if the canvas was never created.
        GameCanvas.pauseGame();
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
