/*
 * Checks the game screen through the MidletRunner harness. Every test first loads a level with
 * Game.level, then drives input with press, release and key, and advances the game one step at a
 * time with Game.frames. It then reads GameScreen's static state directly, or reads private fields
 * by reflection through Game.field. The tests cover dialog typing and paging, closing a dialog
 * with #, the barracks countdown, loading the next level, target markers, draw order by screen
 * height and the explosion pool.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class ScreenTest {
    /**
     * Reads GameScreen's private static dialog field by reflection, so the tests can watch its
     * typing and page counters.
     */
    private static GameScreen.Dialog dialog() throws Exception {
        return (GameScreen.Dialog) Game.field(GameScreen.class, "dialog");
    }

    /**
     * Index of the speech the open dialog is showing, read by reflection and unboxed; 0 is the
     * level's first speech.
     */
    private static int speech() throws Exception {
        return ((Integer) Game.field(GameScreen.class, "speechIndex")).intValue();
    }

    @Test
    public void dialogTypesPagesThroughItsSpeechesAndOpensOncePerLevel() throws Exception {
        Game.level(0);
        Submarine enemy = Game.enemyAt(120, 400);
        // In level 0 the first step up opens the first dialog within one frame, and the screen
        // reports state 4 while it is open.
        Game.press(Canvas.UP);
        Game.frames(1);
        Game.release(Canvas.UP);
        assertTrue(GameScreen.dialogOpen);
        assertEquals(4, GameScreen.state);
        GameScreen.Dialog d = dialog();
        // The enemy's position is kept so the loop below can check that actors stay still while
        // the dialog runs.
        int x = enemy.x;
        int y = enemy.y;
        Game.frames(2);
        // After the opening frame and two more, three characters are shown and typing is still
        // going.
        assertEquals(3, d.charIndex);
        assertTrue(d.typing);
        // Pressing 5 during typing finishes the page instead of advancing, so the speech index
        // stays 0.
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        assertFalse(d.typing);
        assertEquals(0, speech());

        // Counts the pages of speech 1 as its highest pageIndex plus one; the 40-press cap stops a
        // dialog that never closes from hanging the test.
        int pagesOfSecond = 0;
        for (int i = 0; i < 40 && GameScreen.dialogOpen; i++) {
            Game.key(Canvas.KEY_NUM5);
            Game.frames(1);
            if (GameScreen.dialogOpen && speech() == 1) {
                pagesOfSecond = Math.max(pagesOfSecond, d.pageIndex + 1);
            }
            if (GameScreen.dialogOpen) {
                assertTrue(speech() <= 2);
                assertEquals(x, enemy.x);
                assertEquals(y, enemy.y);
            }
        }
        // Speech 1 needed more than one page, and after the last speech the dialog closed and the
        // state went back to 0.
        assertTrue(pagesOfSecond > 1);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(0, GameScreen.state);
        assertEquals(30, GameScreen.player.ammo);

        // Another step in the same level must not reopen the dialog, because it opens once per
        // level.
        Game.press(Canvas.DOWN);
        Game.frames(2);
        assertFalse(GameScreen.dialogOpen);
    }

    @Test
    public void poundClosesTheDialogAtOnce() {
        Game.level(0);
        Game.press(Canvas.UP);
        Game.frames(1);
        assertTrue(GameScreen.dialogOpen);
        // # ends the whole dialog in one frame, whatever page or typing point it is at.
        Game.key(Canvas.KEY_POUND);
        Game.frames(1);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void countdownStartsInTheBarracksAndItsEndEndsTheGame() {
        Game.level(2);
        Game.clearDialogs();
        // With dialogs cleared, standing at (320, 188) in level 2 shows the countdown at 1000 but
        // keeps it paused.
        GameScreen.player.setPosition(320, 188);
        Game.frames(5);
        assertTrue(GameScreen.countdownPaused);
        assertEquals(1000, GameScreen.countdown);
        // The countdown only starts to fall once the player moves.
        Game.press(Canvas.UP);
        Game.frames(3);
        assertFalse(GameScreen.countdownPaused);
        assertTrue(GameScreen.countdown < 1000);
        // Setting the counter to 2 makes it run out within two frames; time up keeps level 2 and
        // puts GameUtils into mode 4.
        GameScreen.countdown = 2;
        Game.frames(2);
        assertTrue(GameScreen.timeUp);
        assertEquals(2, GameScreen.level);
        assertEquals(4, GameUtils.mode);
    }

    @Test
    public void exitLoadsTheNextLevelWithItsOwnMapAndDialogs() {
        Game.level(0);
        Game.clearDialogs();
        // Holding UP from (240, 60) in level 0, for at most 10 frames, walks the player to the
        // exit until GameUtils reports it is busy loading.
        GameScreen.player.setPosition(240, 60);
        Game.press(Canvas.UP);
        for (int i = 0; i < 10 && !GameUtils.isBusy(); i++) {
            Game.frames(1);
        }
        Game.release(Canvas.UP);
        assertEquals(1, GameScreen.level);
        // The next level loads in the background, so this polls every 20 ms for up to about 2
        // seconds.
        for (int i = 0; i < 100 && GameUtils.isBusy(); i++) {
            GameUtils.sleep(20);
        }
        assertFalse(GameUtils.isBusy());
        assertFalse(GameScreen.timeUp);
        // Level 1 brings its own data: 50 map rows, five actors, a start at (248, 768) and unseen
        // dialog flags.
        assertEquals(50, Camera.mapRows);
        assertEquals(5, GameScreen.actorCount);
        assertEquals(248, GameScreen.player.x);
        assertEquals(768, GameScreen.player.y);
        assertFalse(GameScreen.dialogSeen[0]);
    }

    @Test
    public void targetMarkersGoToTheNearestEnemiesUpToThePlayersCount() {
        Game.level(1);
        // sleeping soldiers at (120, 480) and (168, 464)
        GameScreen.player.setPosition(190, 560);
        // From (190, 560) the soldier at (168, 464) is at squared distance 22²+96² = 9700 and the
        // one at (120, 480) at 70²+80² = 11300, so it comes first.
        Game.frames(1);
        assertEquals(2, GameScreen.nearbyActors.size());
        assertSame(Game.enemyAt(168, 464), GameScreen.nearbyActors.elementAt(0));
        assertSame(Game.enemyAt(120, 480), GameScreen.nearbyActors.elementAt(1));
        assertEquals(1, GameScreen.player.unitCount);
    }

    @Test
    public void actorsLowerOnScreenAreDrawnOverHigherOnes() throws Exception {
        Game.level(0);
        Game.clearDialogs();
        // no tile objects to merge with: every actor is drawn after that merge
        ((Vector) Game.field(GameScreen.class, "effects")).removeAllElements();
        Submarine s = Game.enemyAt(120, 400);
        Player p = GameScreen.player;
        // Putting the player 12 pixels below the submarine makes their sprites overlap; the lower
        // player must be drawn on top.
        p.setPosition(s.x, s.y + 12);
        Image image = Image.createImage(240, 320);
        GameUtils.screen.render(image.getGraphics());
        int[] overlap = new int[1];
        int[] playerOnly = new int[1];
        // A pixel in the overlap and a pixel only the player covers, both turned into screen
        // coordinates by subtracting the camera, must have the same colour.
        image.getRGB(overlap, 0, 1, p.x - Camera.camX, s.y - 10 - Camera.camY, 1, 1);
        image.getRGB(playerOnly, 0, 1, p.x - Camera.camX, p.y - 2 - Camera.camY, 1, 1);
        assertEquals(playerOnly[0], overlap[0]);
    }

    @Test
    public void explosionPoolTakesFreeSlotsDropsTheRestAndFreesThem() throws Exception {
        Game.level(0);
        Object[] pool = (Object[]) Game.field(GameScreen.class, "explosions");
        // Spawns one more explosion than the pool holds; each slot takes one spawn at phase 0 with
        // x equal to its index, and the last spawn is dropped.
        for (int i = 0; i < pool.length + 1; i++) {
            GameScreen.spawnExplosion(i, 100);
        }
        for (int i = 0; i < pool.length; i++) {
            assertEquals(0, ((Integer) Game.field(pool[i], "phase")).intValue());
            assertEquals(i, ((Sprite) pool[i]).x);
        }
        // After three frames each explosion has finished, and phase -1 marks its slot as free
        // again.
        Game.frames(3);
        for (int i = 0; i < pool.length; i++) {
            assertEquals(-1, ((Integer) Game.field(pool[i], "phase")).intValue());
        }
    }
}
