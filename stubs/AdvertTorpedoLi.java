import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advertising library's start screen, which can't be had: a plain Canvas that
 * shows an advert placeholder. 5 or FIRE goes on into the game through the MIDlet's
 * startOriginApp, # leaves through its destroyOriginApp. startOriginApp waits for the display to
 * change, so it runs on a thread of its own, not on the key event thread.
 */
public class AdvertTorpedoLi extends Canvas implements Runnable {
    private static AdvertTorpedoLi instance;
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("ADVERT", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("5: start   #: quit", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void run() {
        midlet.startOriginApp();
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            new Thread(this).start();
        } else if (keyCode == KEY_POUND) {
            midlet.destroyOriginApp();
        }
    }
}
