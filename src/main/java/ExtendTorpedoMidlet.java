/*
 * Puts an AdvertTorpedoLi screen in front of the base game. startApp shows it while it reports a
 * start screen and otherwise starts the game. originCanvas keeps the game's own Displayable so
 * startOriginApp can return to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends BaseMidlet {
    Displayable originCanvas;
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public ExtendTorpedoMidlet() {
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable curr = Display.getDisplay(this).getCurrent();
        // Once originCanvas is the advert screen, every start goes straight to the base game.
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        }
        if (curr != null && originCanvas == null) {
            originCanvas = curr;
        }
        if (advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advSlip);
        }
        else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Polls the display until its current screen is no longer the advert.
            while(originCanvas == advSlip){
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
