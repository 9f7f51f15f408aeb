/*
 * Checks how the MIDlet starts and ends. startApp shows the AdvertTorpedoLi screen, and confirming
 * it gives the display to the game and loads level 0. The advert's #, game over's # and the
 * ending's 5 each destroy the MIDlet. The real game loop runs on its own thread here, so the tests
 * wait with GameUtils.sleep and polling instead of stepping frames. Whether the MIDlet was
 * destroyed is read from MIDlet's private destroyed field by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class StartTest {
    @Test
    public void advertConfirmLoadsAndPlaysLevelZero() {
        Game.host().startApp();
        AdvertTorpedoLi advert = Game.advert();
        assertSame(advert, Display.getDisplay(Game.midlet).getCurrent());
        // Confirming shows GameUtils.app with level 0 loaded: the player starts at (248, 928), and
        // there are five actors and 30 map columns.
        Game.enter(advert);
        assertSame(GameUtils.app, Display.getDisplay(Game.midlet).getCurrent());
        assertEquals(0, GameScreen.level);
        assertEquals(248, GameScreen.player.x);
        assertEquals(928, GameScreen.player.y);
        assertEquals(5, GameScreen.actorCount);
        assertEquals(30, Camera.mapCols);

        // the loop plays: the first step up opens the level's first dialog
        Game.press(Canvas.UP);
        // Polls up to 40 times, 50 ms apart, for the dialog, which must open only after the player
        // has moved up.
        for (int i = 0; i < 40 && !GameScreen.dialogOpen; i++) {
            GameUtils.sleep(50);
        }
        assertTrue(GameScreen.dialogOpen);
        assertTrue(GameScreen.player.y < 928);
    }

    /**
     * Waits up to about 5 seconds until GameUtils is in the given mode and not busy, then returns
     * either way; callers assert the mode afterwards.
     */
    private static void waitForMode(int mode) {
        for (int i = 0; i < 100 && (GameUtils.mode != mode || GameUtils.isBusy()); i++) {
            GameUtils.sleep(50);
        }
    }

    @Test
    public void gameOverConfirmReplaysTheLevel() {
        Game.play();
        // Marks the first dialog as seen so it does not open during the walk; the replay must
        // reset this flag.
        GameScreen.dialogSeen[0] = true;
        Game.press(Canvas.RIGHT);
        GameUtils.sleep(300);
        Game.release(Canvas.RIGHT);
        // Damage of 100 leads to mode 3, where 5 reloads level 0 with full health, the start
        // position and cleared dialog flags.
        GameScreen.player.damage(100);
        waitForMode(3);
        assertEquals(3, GameUtils.mode);
        Game.key(Canvas.KEY_NUM5);
        waitForMode(0);
        assertEquals(0, GameUtils.mode);
        assertEquals(0, GameScreen.level);
        assertEquals(100, GameScreen.player.health);
        assertEquals(248, GameScreen.player.x);
        assertEquals(928, GameScreen.player.y);
        assertFalse(GameScreen.dialogSeen[0]);
    }

    private static boolean destroyed() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(Game.midlet);
    }

    @Test
    public void poundOnTheAdvertLeaves() throws Exception {
        Game.host().startApp();
        // # calls destroyOriginApp directly on the key event thread, so the result can be checked
        // at once, with GameUtils.app cleared.
        Game.advert().keyPressed(Canvas.KEY_POUND);
        assertTrue(destroyed());
        assertNull(GameUtils.app);
    }

    @Test
    public void aLaterStartShowsTheAdvertThenTheSameGame() throws Exception {
        Game.play();
        GameUtils game = GameUtils.app;
        GameScreen screen = GameUtils.screen;
        // Starting a running game again shows the advert with the game paused; confirming brings
        // back the same GameUtils and GameScreen objects, and startCount stays 1.
        Game.midlet.startApp();
        AdvertTorpedoLi advert = Game.advert();
        assertTrue(GameUtils.isPaused());
        Game.enter(advert);
        assertSame(game, Display.getDisplay(Game.midlet).getCurrent());
        assertSame(screen, GameUtils.screen);
        assertEquals(1, BaseMidlet.startCount);
        assertFalse(destroyed());
        BaseMidlet.quitApp();
        assertTrue(destroyed());
    }

    @Test
    public void nothingMovesWhileTheGameIsHidden() {
        Game.play();
        GameScreen.dialogSeen[0] = true;
        Game.press(Canvas.UP);
        // Holding UP while the advert is shown must not move the player; once the game is shown
        // again, movement resumes.
        Display.getDisplay(Game.midlet).setCurrent(AdvertTorpedoLi.Instance(Game.midlet));
        Game.waitUntilShown(AdvertTorpedoLi.Instance(Game.midlet));
        int y = GameScreen.player.y;
        GameUtils.sleep(500);
        assertEquals(y, GameScreen.player.y);
        Display.getDisplay(Game.midlet).setCurrent(GameUtils.app);
        Game.waitUntilShown(GameUtils.app);
        GameUtils.sleep(500);
        assertTrue(GameScreen.player.y < y);
    }

    @Test
    public void gameOverPoundQuits() throws Exception {
        Game.play();
        // Sets game-over mode 3 directly; # there quits once the loop has handled the key.
        GameUtils.setMode(3);
        Game.key(Canvas.KEY_POUND);
        GameUtils.sleep(300);
        assertTrue(destroyed());
    }

    @Test
    public void endingConfirmQuits() throws Exception {
        Game.play();
        // showEnding alone does not quit; only confirming with 5 does.
        GameUtils.app.showEnding();
        GameUtils.sleep(300);
        assertFalse(destroyed());
        Game.key(Canvas.KEY_NUM5);
        GameUtils.sleep(300);
        assertTrue(destroyed());
    }
}
