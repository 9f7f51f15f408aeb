/*
 * Drives the MIDlet lifecycle: the first startApp passes this MIDlet to a new GameUtils and calls
 * launch, and each later start shows the canvas made by initApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BaseMidlet extends MIDlet {
    private GameUtils mainCanvas;
    private static BaseMidlet instance;
    public static int startCount = 0;

    public BaseMidlet() {
    }

    protected void startApp() {
        if (startCount == 0) {
            new GameUtils(this).launch();
            startCount++;
        }
        else {
            resumeScreen();
        }

    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Uses the static instance that only initApp sets, so initApp or setUp must run before this is
     * called.
     */
    public static void quitApp() {
        instance.destroyApp(true);
    }

    public void initApp() {
        instance = this;
        mainCanvas = new GameUtils();
    }

    public void showMainScreen() {
        Display.getDisplay(this).setCurrent(mainCanvas);
    }

    public void setUp() {
        initApp();
    }

    public void resumeScreen() {
        showMainScreen();
    }
}
