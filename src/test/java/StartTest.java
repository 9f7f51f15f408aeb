import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class StartTest {
    private static void waitForGame() {
        for (int i = 0; i < 200 && (GameUtils.app == null || !GameUtils.app.isShown()
                || GameUtils.screen == null || GameUtils.isBusy()); i++) {
            GameUtils.sleep(50);
        }
    }

    @Test
    public void advertConfirmLoadsAndPlaysLevelZero() {
        ExtendTorpedoMidlet midlet = Game.host();
        midlet.startApp();
        AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
        Game.waitUntilShown(advert);
        assertSame(advert, Display.getDisplay(midlet).getCurrent());

        advert.keyPressed(Canvas.KEY_NUM5);
        waitForGame();
        assertSame(GameUtils.app, Display.getDisplay(midlet).getCurrent());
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
}
