/*
 * Checks the player on level 0, and on level 1 for the knife. Each test presses or taps keys
 * through Game, steps frames by hand, and reads position, state, ammo, health, the camera and
 * GameUtils.mode.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class PlayerTest {
    /** Level 0 with its dialogs already seen, the player put at x, y. */
    private static Player at(int x, int y) {
        Game.level(0);
        Game.clearDialogs();
        GameScreen.player.setPosition(x, y);
        return GameScreen.player;
    }

    @Test
    public void walksFourPixelsATickAndTheCameraFollowsAhead() {
        Player p = at(248, 880);
        Game.press(Canvas.RIGHT);
        // One frame right moves 4 pixels, from 248 to 252, in state 1; five more frames reach 272.
        Game.frames(1);
        assertEquals(252, p.x);
        assertEquals(1, p.state);
        Game.frames(5);
        assertEquals(272, p.x);
        assertEquals(50, p.offsetX);
        // With offsetX at 50, camX is 272 - 120 + 50 = 202.
        assertEquals(272 - 120 + 50, Camera.camX);
        Game.release(Canvas.RIGHT);
        // After the release, the next frame moves nothing and returns the player to state 0.
        Game.frames(1);
        assertEquals(272, p.x);
        assertEquals(0, p.state);
    }

    @Test
    public void wallPushesOutByTheFeetBox() {
        Player p = at(40, 880);
        Game.press(Canvas.LEFT);
        // Five frames left would reach x 20, putting the feet box's left edge at 10, inside the
        // wall. The player is pushed out to 16 + 10 + 1 = 27.
        Game.frames(5);
        // the left border wall ends at 16; the feet box is 20 wide
        assertEquals(16 + 10 + 1, p.x);
    }

    @Test
    public void slipsRoundTheCornerOfAWall() {
        // the wall at x 320..416, y 608..640; walking up against its left end
        Player p = at(322, 660);
        Game.press(Canvas.UP);
        Game.frames(4);
        // Held below the wall at 640 + 8 + 1 = 649, the player slides left by an even number of
        // pixels.
        assertEquals(640 + 8 + 1, p.y);
        assertTrue(p.x < 322);
        assertEquals(0, (322 - p.x) % 2);
        Game.frames(20);
        assertTrue(p.y < 608);
        // Once past the wall it ends at x 310, where a feet box reaching 10 to the right stops at
        // 320, the wall's left edge; the overlap test is strict, so touching does not count.
        assertEquals(310, p.x);
    }

    @Test
    public void mapEdgeClampsAMoveThatNoWallStops() {
        Player p = at(240, 500);
        Game.press(Canvas.RIGHT);
        Game.frames(1);
        Game.release(Canvas.RIGHT);
        // a vault moves with no wall check; only the map's width holds it
        p.setPosition(450, 500);
        p.setState(5);
        Game.frames(3);
        // Three frames in state 5 from x 450 would pass the right edge, so the player stops at 30
        // columns of 16 pixels, which is 480, less 20.
        assertEquals(480 - 20, p.x);
    }

    @Test
    public void coverCrouchesAndStopsTheWalk() {
        Player p = at(240, 840);
        Game.press(Canvas.UP);
        Game.frames(8);
        assertEquals(3, p.state);
        // Entering cover clears tapped, so the held UP is dropped and y holds still. A fresh UP
        // then goes to state 12 and moves 3 pixels up.
        assertEquals(0, GameUtils.tapped);
        int y = p.y;
        Game.frames(3);
        assertEquals(y, p.y);
        Game.press(Canvas.UP);
        Game.frames(1);
        assertEquals(12, p.state);
        assertEquals(y - 3, p.y);
    }

    @Test
    public void vaultsALowWallBehindCoverDrawnOnTop() {
        Player p = at(240, 840);
        Game.press(Canvas.UP);
        Game.frames(8);
        Game.press(Canvas.UP);
        for (int i = 0; i < 20 && p.state != 5; i++) {
            Game.frames(1);
        }
        // A further UP from cover reaches state 5 within 20 frames, with turning set. Twelve
        // frames after the release, the player is in state 0 again, 63 pixels higher and above the
        // wall top at 768.
        assertEquals(5, p.state);
        assertTrue(p.turning);
        int y = p.y;
        Game.release(Canvas.UP);
        Game.frames(12);
        assertEquals(0, p.state);
        assertFalse(p.turning);
        assertEquals(y - 63, p.y);
        assertTrue(p.y < 768);
    }

    @Test
    public void jumpsFromCoverToTheCoverAhead() {
        // cover at y 656..672, more cover at 592..624
        Player p = at(96, 700);
        Game.press(Canvas.UP);
        Game.frames(8);
        assertEquals(3, p.state);
        int y = p.y;
        Game.press(Canvas.UP);
        Game.frames(1);
        assertEquals(4, p.state);
        Game.release(Canvas.UP);
        Game.frames(15);
        assertEquals(3, p.state);
        // A new UP gives state 4 at once; 15 frames later the player is in cover again, 3 + 63 =
        // 66 pixels higher.
        assertEquals(y - 3 - 63, p.y);
    }

    @Test
    public void shotHitsTheNearestEnemyInRangeAndSpendsARound() {
        Player p = at(120, 500);
        Submarine near = Game.enemyAt(120, 400);
        Submarine far = Game.enemyAt(344, 288);
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        // One tap of 5 and one frame: state 2, one round spent, 20 health off the nearest enemy
        // and its alert at 100, while the farther enemy is untouched.
        assertEquals(2, p.state);
        assertEquals(29, p.ammo);
        assertEquals(80, near.health);
        assertEquals(100, far.health);
        assertEquals(100, near.alert);
    }

    @Test
    public void shotWithNobodyInRangeLandsAtTheViewEdgeAhead() throws Exception {
        Player p = at(248, 880);
        p.setDirection(0);
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        Sprite shot = null;
        // An entry whose private phase is not -1 is taken as the shot just fired; the last such
        // entry is kept.
        for (Object e : (Object[]) Game.field(GameScreen.class, "explosions")) {
            if (((Integer) Game.field(e, "phase")).intValue() != -1) {
                shot = (Sprite) e;
            }
        }
        assertTrue(Math.abs(shot.x - 248) <= 10);
        assertTrue(Math.abs(shot.y - (Camera.camY + 10)) <= 10);
    }

    @Test
    public void reloadsAfterTheLastRoundOrTwentyTicksAfterAShot() {
        Player p = at(248, 880);
        p.ammo = 1;
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        assertEquals(0, p.ammo);
        assertTrue(Player.reloading);
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        // A shot while reloading spends nothing; 20 frames later the clip is full at 30.
        assertEquals(0, p.ammo);
        Game.frames(20);
        assertEquals(30, p.ammo);

        Game.key(Canvas.KEY_NUM5);
        Game.frames(30);
        assertEquals(29, p.ammo);
        // After one shot from 30, ammo is still 29 after 30 frames and back to 30 by 42.
        Game.frames(12);
        assertEquals(30, p.ammo);
    }

    @Test
    public void knifeKillsTheEnemyTouchedAndDashesToTheNextOne() {
        Game.level(1);
        Player p = GameScreen.player;
        Submarine first = Game.enemyAt(120, 480);
        Submarine second = Game.enemyAt(168, 464);
        Submarine third = Game.enemyAt(360, 400);
        p.setPosition(120, 495);
        Game.frames(1);
        // At 120,495, one frame marks the two nearest enemies as attacking, but not the one at
        // 360,400.
        assertTrue(first.attacking && second.attacking);
        assertFalse(third.attacking);
        Game.key(Canvas.KEY_NUM5);
        Game.frames(1);
        assertEquals(11, p.state);
        assertTrue(first.health <= 0);
        boolean dashed = false;
        for (int i = 0; i < 20 && second.health > 0; i++) {
            Game.frames(1);
            // State 8 must appear in some frame before the second enemy falls; 30 frames later
            // both dead enemies are in state 9.
            dashed |= p.state == 8;
        }
        assertTrue(dashed);
        assertTrue(second.health <= 0);
        assertEquals(100, third.health);
        Game.frames(30);
        assertEquals(9, first.state);
        assertEquals(9, second.state);
    }

    @Test
    public void hurtPlaysTheHitAndDeathEndsInGameOver() {
        Player p = at(248, 880);
        p.damage(20);
        assertEquals(9, p.state);
        assertEquals(80, p.health);
        p.damage(20);
        // A second hit during state 9 takes nothing, and 8 frames end that state.
        assertEquals(80, p.health);
        Game.frames(8);
        assertEquals(0, p.state);
        p.damage(80);
        assertEquals(10, p.state);
        Game.frames(15);
        assertEquals(0, GameUtils.mode);
        Game.frames(10);
        // After the fatal 80, mode is still 0 at 15 frames and 3 by 25.
        assertEquals(3, GameUtils.mode);
    }
}
