import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main Canvas. It starts the game, loads the screen and the levels on a GClosure
 * thread, runs the frame loop, keeps the keys and holds the helpers the other classes share.
 */
public class GameUtils extends Canvas implements Runnable {
    /** The main canvas, made by BaseMidlet.setUp. */
    static GameUtils app;
    /** What the next GClosure loads: 0 the screen and the first level, 1 the current level. */
    static int state;
    /** 0 while playing, 3 game over, 4 the ending. */
    static int mode;
    /** Keys held, as bits. */
    static int tapped;
    /** Keys pressed since the last frame, as bits. */
    static int pressedKeys;
    /** Bit 0 is #; every other bit is 1 << a game action. */
    private static final int BACK = 1;
    /**
     * Shared by randomRange and randomChance.
     */
    private static final Random random = new Random();
    private static BaseMidlet midlet;
    static GameScreen screen;
    private static boolean busy;
    private static int progress;

    /**
     * The canvas that becomes app: run, paint, isPaused and the tests all act on app.
     */
    public GameUtils() {
        setFullScreenMode(true);
        app = this;
    }

    /**
     * Only keeps the MIDlet for launch; app is left as it was.
     */
    public GameUtils(BaseMidlet midlet) {
        GameUtils.midlet = midlet;
    }

    /**
     * setUp comes first because it makes app, on which the load and the loop run. The loop starts
     * while GClosure may still be loading; busy keeps it from updating until apply ends.
     */
    public final void launch() {
        midlet.setUp();
        app.load(0);
        midlet.showMainScreen();
        new Thread(app).start();
    }

    private void load(int what) {
        // busy is set before the thread starts, so neither run nor paint ever sees a half-loaded
        // level.
        busy = true;
        progress = 0;
        state = what;
        new GClosure(this).start();
    }

    /**
     * The first call must pass 0, or screen is still null. busy is cleared last, after the level
     * is fully built.
     */
    final void apply(int state) {
        if (state == 0) {
            screen = new GameScreen();
        }
        GameScreen.loadMaps();
        screen.loadLevel();
        busy = false;
    }

    /** About 10 frames a second while this is the main canvas. */
    public final void run() {
        // Ends once app is set to another canvas or to null.
        while (app == this) {
            long start = System.currentTimeMillis();
            // a key pressed while this frame is drawn counts in the next one
            int frameKeys = pressedKeys;
            // While hidden or loading, nothing updates or repaints, and presses are kept for a
            // later frame.
            if (!isPaused() && !busy) {
                if (mode == 0) {
                    screen.update();
                } else if (confirmPressed()) {
                    if (mode == 3) {
                        mode = 0;
                        load(1);
                    } else {
                        BaseMidlet.quitApp();
                    }
                } else if (backPressed() && mode == 3) {
                    BaseMidlet.quitApp();
                }
                repaint();
                serviceRepaints();
                // Only the keys seen at the frame's start are cleared, so a press made during the
                // frame is kept.
                pressedKeys &= ~frameKeys;
            }
            // A 100 ms frame with a 10 ms floor: a frame of 30 ms sleeps 70, one of 130 ms still
            // sleeps 10.
            sleep(Math.max(10, 100 - (System.currentTimeMillis() - start)));
        }
    }

    protected void paint(Graphics g) {
        resetClip(g);
        if (!busy && mode == 0) {
            screen.render(g);
            return;
        }
        fillBackground(g, 0);
        g.setColor(0xFFFFFF);
        if (busy) {
            g.drawRect(20, 200, 200, 8);
            // progress runs 0..100 and is doubled to fill the 200-wide bar: 50 gives 100 px.
            g.fillRect(20, 200, 2 * progress, 8);
        } else {
            g.drawString(mode == 3 ? "游戏结束" : "任务完成", 120, 140, Graphics.TOP | Graphics.HCENTER);
            // Only game over offers #, as in run; the ending takes 5 alone.
            g.drawString(mode == 3 ? "5 重玩    # 退出" : "5 退出", 120, 170, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // An unknown key gives 0 and changes nothing.
        int bit = keyBit(keyCode);
        tapped |= bit;
        pressedKeys |= bit;
    }

    /**
     * MicroEmulator reports the release of # (shift+3 on a keyboard) as the release of 3, so it
     * takes every later # for a repeat of the first: such a repeat counts as a press.
     */
    protected void keyRepeated(int keyCode) {
        if (keyCode == KEY_POUND) {
            keyPressed(keyCode);
        }
    }

    /**
     * Only the held bit is cleared. A tap shorter than a frame still counts once, through
     * pressedKeys.
     */
    protected void keyReleased(int keyCode) {
        tapped &= ~keyBit(keyCode);
    }

    /** 2/4/6/8 and 5 are the directions and FIRE also where the device gives them no game action. */
    private int keyBit(int keyCode) {
        // Number keys come before getGameAction, so they map the same on every device.
        switch (keyCode) {
            case KEY_POUND:
                return BACK;
            case KEY_NUM2:
                return 1 << UP;
            case KEY_NUM4:
                return 1 << LEFT;
            case KEY_NUM5:
                return 1 << FIRE;
            case KEY_NUM6:
                return 1 << RIGHT;
            case KEY_NUM8:
                return 1 << DOWN;
        }
        int action = getGameAction(keyCode);
        // getGameAction returns 0 for no action, and that key is dropped.
        return action == 0 ? 0 : 1 << action;
    }

    static boolean up() {
        return (tapped & 1 << UP) != 0;
    }

    static boolean down() {
        return (tapped & 1 << DOWN) != 0;
    }

    static boolean left() {
        return (tapped & 1 << LEFT) != 0;
    }

    static boolean right() {
        return (tapped & 1 << RIGHT) != 0;
    }

    static boolean confirmPressed() {
        return (pressedKeys & 1 << FIRE) != 0;
    }

    static boolean backPressed() {
        return (pressedKeys & BACK) != 0;
    }

    static boolean isBusy() {
        return busy;
    }

    /**
     * True while the main canvas is hidden. It asks isShown rather than counting hideNotify and
     * showNotify: MicroEmulator sends hideNotify after showNotify when the current screen is set
     * again, as startOriginApp does.
     */
    static boolean isPaused() {
        return !app.isShown();
    }

    static void setMode(int newMode) {
        mode = newMode;
    }

    final void showEnding() {
        mode = 4;
    }

    /** Loads the level that GameScreen has counted up to, once. */
    final void startNextLevel() {
        // Calls made while a load runs start no second GClosure.
        if (!busy) {
            load(1);
        }
    }

    static void setProgress(int percent) {
        progress = percent;
        // app is null until the first canvas is made.
        if (app != null) {
            app.repaint();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Returns null when the image is missing or broken. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    static InputStream openStream(Class cls, String path) {
        return cls.getResourceAsStream(path);
    }

    static int stringWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    static int fontHeight() {
        return Font.getDefaultFont().getHeight();
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    /** Breaks the text between characters into lines no wider than width. */
    static String[] wrapText(String text, int width) {
        // end starts two past start, so every line holds at least one character, even one wider
        // than width. Empty text gives no lines; one character gives one line.
        Vector lines = new Vector();
        int start = 0;
        for (int end = start + 2; end <= text.length(); end++) {
            if (stringWidth(text.substring(start, end)) > width) {
                lines.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons: boxes that only touch do not overlap. With x1 0, w1 10 and x2 10,
        // the result is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Both ends included. */
    static int randomRange(int min, int max) {
        // randomRange(3, 5) gives 3, 4 or 5. With max below min, nextInt gets a bound of 0 or less
        // and throws.
        return min + random.nextInt(max - min + 1);
    }

    static boolean randomChance(int percent) {
        // 0 is never true, 100 always.
        return random.nextInt(100) < percent;
    }
}
