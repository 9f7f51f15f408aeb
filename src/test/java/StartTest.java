import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
        Game.enter(advert);
        assertSame(GameUtils.app, Display.getDisplay(Game.midlet).getCurrent());
        assertEquals(0, GameScreen.level);
        assertEquals(248, GameScreen.player.x);
        assertEquals(928, GameScreen.player.y);
        assertEquals(5, GameScreen.actorCount);
        assertEquals(30, Camera.mapCols);

        // the loop plays: the first step up opens the level's first dialog
        Game.press(Canvas.UP);
        for (int i = 0; i < 40 && !GameScreen.dialogOpen; i++) {
            GameUtils.sleep(50);
        }
        assertTrue(GameScreen.dialogOpen);
        assertTrue(GameScreen.player.y < 928);
    }

    private static void waitForMode(int mode) {
        for (int i = 0; i < 100 && (GameUtils.mode != mode || GameUtils.isBusy()); i++) {
            GameUtils.sleep(50);
        }
    }

    @Test
    public void gameOverConfirmReplaysTheLevel() {
        Game.play();
        GameScreen.levelCleared[0] = true;
        Game.press(Canvas.RIGHT);
        GameUtils.sleep(300);
        Game.release(Canvas.RIGHT);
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
        assertFalse(GameScreen.levelCleared[0]);
    }
}
