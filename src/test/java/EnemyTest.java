/*
 * Checks enemy behaviour on levels 0 to 2. Each test loads a level through Game.level and finds
 * Submarine actors in GameScreen.actors. It then places the player or an enemy by hand, steps
 * frames with Game.frames, and reads state, kind, alert, health and position.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class EnemyTest {
    /**
     * Returns the first Submarine in the actor array whose kind equals type, or null when there is
     * none; with several of that kind, the lowest index wins.
     */
    private static Submarine enemy(int type) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] instanceof Submarine && GameScreen.actors[i].kind == type) {
                return (Submarine) GameScreen.actors[i];
            }
        }
        return null;
    }

    @Test
    public void soldierPatrolsItsBoxDozesAndWakes() {
        Game.level(0);
        Game.clearDialogs();
        Submarine s = Game.enemyAt(120, 400);
        int x0 = s.x;
        int y0 = s.y;
        // in view, but out of the soldier's sight; an animation off the screen does not run on
        GameScreen.player.setPosition(x0, y0 + 215);
        boolean dozed = false;
        boolean woke = false;
        // For 300 frames the soldier must stay inside the box that runs from its start 100 right
        // and 50 down. woke is set only by a state 1 seen after some state 6.
        for (int i = 0; i < 300; i++) {
            Game.frames(1);
            assertTrue(s.x >= x0 && s.x <= x0 + 100);
            assertTrue(s.y >= y0 && s.y <= y0 + 50);
            dozed |= s.state == 6;
            woke |= dozed && s.state == 1;
        }
        assertTrue(dozed);
        assertTrue(woke);
        // It must also have left its start corner, so the patrol really moved.
        assertTrue(s.x > x0 || s.y > y0);
    }

    @Test
    public void soldierSpotsThePlayerFacesAndShootsIt() {
        Game.level(0);
        Game.clearDialogs();
        Submarine s = enemy(0);
        GameScreen.player.setPosition(s.x + 40, s.y + 100);
        // The loop stops at the first frame in which the player loses health, after at most 200
        // frames, so the checks see the soldier just after its first shot.
        for (int i = 0; i < 200 && GameScreen.player.health == 100; i++) {
            Game.frames(1);
        }
        assertEquals(100, s.alert);
        assertEquals(1, s.direction);
        assertTrue(GameScreen.player.health < 100);
        assertEquals(0, GameScreen.player.health % 5);
    }

    @Test
    public void wallShieldsACrouchingPlayer() {
        Game.level(0);
        Game.clearDialogs();
        // crouched in the cover under the low wall at y 768..784
        Player p = GameScreen.player;
        p.setPosition(240, 840);
        Game.press(javax.microedition.lcdui.Canvas.UP);
        Game.frames(8);
        assertEquals(3, p.state);
        Submarine s = enemy(0);
        // The soldier is put straight above the player at y 700, fully alert. After 200 frames the
        // player's health is still 100 and the soldier's x is still 240.
        s.x = 240;
        s.y = 700;
        s.alert = 100;
        Game.frames(200);
        assertEquals(100, p.health);
        assertEquals(240, s.x);
    }

    @Test
    public void sleeperWaitsUntilANeighbourIsHit() {
        Game.level(1);
        Submarine sleeper = Game.enemyAt(120, 480);
        GameScreen.player.setPosition(120, 630);
        Game.frames(50);
        // After fifty frames with the player close by, the sleeper is still in state 6, unmoved
        // and of kind 3. An attract 20 pixels above it turns it to kind 0 with alert 100.
        assertEquals(6, sleeper.state);
        assertEquals(120, sleeper.x);
        assertEquals(3, sleeper.kind);
        sleeper.attract(120, 460);
        assertEquals(0, sleeper.kind);
        assertEquals(100, sleeper.alert);
        // hit asleep, it alerted nobody; hit awake, it alerts its neighbours
        Submarine neighbour = Game.enemyAt(168, 464);
        assertEquals(3, neighbour.kind);
        Game.frames(20);
        assertTrue(sleeper.state != 6);
        // Once it is out of state 6, damage to it changes the neighbour from kind 3 to kind 0 with
        // alert 100.
        sleeper.damage(20);
        assertEquals(0, neighbour.kind);
        assertEquals(100, neighbour.alert);
    }

    @Test
    public void hitPointTakesTwentyFromSoldiersFiveFromVehiclesAndAlertsNearby() {
        Game.level(2);
        Submarine vehicle = enemy(2);
        vehicle.attract(vehicle.x, vehicle.y - 20);
        // An attract 20 pixels above the vehicle costs it 5 health; the same on a level 0 soldier
        // costs 20 and sets the soldier's state to 4.
        assertEquals(95, vehicle.health);
        Game.level(0);
        Submarine soldier = enemy(0);
        soldier.attract(soldier.x, soldier.y - 20);
        assertEquals(80, soldier.health);
        assertEquals(4, soldier.state);
        Submarine other = null;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] != soldier && GameScreen.actors[i] instanceof Submarine) {
                other = (Submarine) GameScreen.actors[i];
            }
        }
        other.alert = 50;
        // Starting from alert 50, an attract 100 pixels to the side leaves health at 100 but
        // raises alert to 100. At 200 pixels the alert stays at 50.
        other.attract(other.x + 100, other.y);
        assertEquals(100, other.health);
        assertEquals(100, other.alert);
        other.alert = 50;
        other.attract(other.x + 200, other.y);
        assertEquals(50, other.alert);
    }

    @Test
    public void vehicleChargesAndIsDestroyedOnTouchingThePlayer() {
        Game.level(2);
        Game.clearDialogs();
        Submarine v = enemy(2);
        GameScreen.player.setPosition(v.x, v.y + 120);
        // The player starts 120 pixels below the vehicle; within 60 frames the vehicle falls to 0
        // health and the player is left at 50.
        for (int i = 0; i < 60 && v.health > 0; i++) {
            Game.frames(1);
        }
        assertEquals(50, GameScreen.player.health);
        assertTrue(v.health <= 0);
    }

    @Test
    public void respawningEnemyActsOnlyWhileTheCountdownRunsAndComesBack() {
        Game.level(2);
        Submarine r = enemy(6);
        int x = r.x;
        int y = r.y;
        // Twenty frames before countdownPaused is cleared leave the kind 6 enemy in place; once
        // the flag is cleared, it moves.
        Game.frames(20);
        assertEquals(x, r.x);
        assertEquals(y, r.y);
        GameScreen.countdownPaused = false;
        Game.frames(20);
        assertTrue(r.x != x || r.y != y);
        r.damage(100);
        // After damage(100) it comes back within 40 frames in state 0, with full health, at its
        // spawn point.
        for (int i = 0; i < 40 && r.state != 0; i++) {
            Game.frames(1);
        }
        assertEquals(0, r.state);
        assertEquals(100, r.health);
        assertEquals(x, r.x);
        assertEquals(y, r.y);
    }
}
