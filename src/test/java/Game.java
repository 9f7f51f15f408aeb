import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Test helper: the game joined as the host and the MIDlet join it. level() loads a level the way
 * the game does and shows its canvas, with no loop thread, so frame() plays the loop's frames by
 * hand and a test sees each tick.
 */
class Game {
    static ExtendTorpedoMidlet midlet;
    private static final Graphics graphics = Image.createImage(240, 320).getGraphics();

    /** The MIDlet as the host makes it and makes current; the game's resources are found through it. */
    static ExtendTorpedoMidlet host() {
        midlet = new ExtendTorpedoMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    static GameScreen level(int n) {
        host().setUp();
        GameScreen.level = n;
        GameUtils.app.apply(0);
        midlet.showMainScreen();
        waitUntilShown(GameUtils.app);
        return GameUtils.screen;
    }

    /** Waits until the display shows the screen and has painted it. */
    static void waitUntilShown(Canvas screen) {
        for (int i = 0; i < 100 && !screen.isShown(); i++) {
            GameUtils.sleep(20);
        }
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            GameUtils.sleep(20);
        }
    }

    /** As the loop does: update, render (which ticks the actors), then this frame's presses go. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameUtils.screen.update();
            GameUtils.screen.render(graphics);
            GameUtils.pressedKeys = 0;
        }
    }

    static void press(int gameAction) {
        GameUtils.app.keyPressed(GameUtils.app.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        GameUtils.app.keyReleased(GameUtils.app.getKeyCode(gameAction));
    }

    static void key(int keyCode) {
        GameUtils.app.keyPressed(keyCode);
        GameUtils.app.keyReleased(keyCode);
    }
}
