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
    /**
     * An off-screen image the size of the canvas, so render draws with no display.
     */
    private static final Graphics graphics = Image.createImage(240, 320).getGraphics();

    /** The MIDlet as the host makes it and makes current; the game's resources are found through it. */
    static ExtendTorpedoMidlet host() {
        midlet = new ExtendTorpedoMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /**
     * GameScreen.level is set before apply(0), which loads that level. apply runs on the test
     * thread, so the level is built before it returns.
     */
    static GameScreen level(int n) {
        host().setUp();
        GameScreen.level = n;
        GameUtils.app.apply(0);
        midlet.showMainScreen();
        // Until the canvas is shown, isPaused is true.
        waitUntilShown(GameUtils.app);
        return GameUtils.screen;
    }

    /** Starts the game as a player does: the host starts the MIDlet, 5 on the advert screen. */
    static void play() {
        host().startApp();
        enter(advert());
    }

    /** The advert screen, once the host has started the MIDlet and the display shows it. */
    static AdvertTorpedoLi advert() {
        AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
        waitUntilShown(advert);
        return advert;
    }

    /** 5 on the advert screen; waits for the game's screen, loaded and playing. */
    static void enter(AdvertTorpedoLi advert) {
        advert.keyPressed(Canvas.KEY_NUM5);
        // Waits at most 200 × 50 ms, or 10 s.
        for (int i = 0; i < 200 && (GameUtils.app == null || !GameUtils.app.isShown()
                || GameUtils.screen == null || GameUtils.isBusy()); i++) {
            GameUtils.sleep(50);
        }
    }

    /** Marks every dialog of the level as seen, so that walking opens none. */
    static void clearDialogs() {
        for (int i = 0; i < 10; i++) {
            GameScreen.dialogSeen[i] = true;
        }
    }

    /** Waits until the display shows the screen and has painted it. */
    static void waitUntilShown(Canvas screen) {
        // At most 100 × 20 ms for the screen to show.
        for (int i = 0; i < 100 && !screen.isShown(); i++) {
            GameUtils.sleep(20);
        }
        screen.serviceRepaints();
        final boolean[] done = new boolean[1];
        // callSerially runs after the repaints already queued, so done means the display has
        // caught up.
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
            // All presses are cleared; in a test no key arrives during a frame.
            GameUtils.pressedKeys = 0;
        }
    }

    static void press(int gameAction) {
        // The key stays held until release is called.
        GameUtils.app.keyPressed(GameUtils.app.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        GameUtils.app.keyReleased(GameUtils.app.getKeyCode(gameAction));
    }

    static void key(int keyCode) {
        // Held is cleared at once, but the press stays until the next frame ends.
        GameUtils.app.keyPressed(keyCode);
        GameUtils.app.keyReleased(keyCode);
    }

    /** A field the game keeps to itself, read for a test's check: a class's or an object's. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return f.get(owner instanceof Class ? null : owner);
    }

    /** The enemy nearest to x, y. */
    static Submarine enemyAt(int x, int y) {
        Submarine nearest = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a instanceof Submarine && (nearest == null
                    || Math.abs(a.x - x) + Math.abs(a.y - y) < Math.abs(nearest.x - x) + Math.abs(nearest.y - y))) {
                nearest = (Submarine) a;
            }
        }
        return nearest;
    }

}
