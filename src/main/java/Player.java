/*
 * Runs the player character as an integer state machine: update is called each tick, reads input,
 * moves the player with tile collision against Camera, and handles the confirm action. The confirm
 * action can be a takedown on a touching actor, a shot that spends ammo, or a dash that chains
 * toward the next enemy. setState and setDirection pick an animation row from animFrames and
 * restart it through setVelocity. Most position changes end in Camera.follow with a look-ahead
 * offset. The static reload flag and counter are shared with the rest of the game, and draw
 * advances the game mode once the death animation has played out.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {
    // animation frames for each state and direction
    private static int[][] animFrames = {
     {2,0,1,-1}, {5,3,4,-4}, {8,6,7,-7}, {11,9,10,-10},
     {14,13,12,-12}, {17,15,16,-16}, {20,18,19,-19},
     {23,21,22,-22}, {26,24,25,-25}, {29,27,28,-28},
     {32,30,31,-31}, {35,33,34,-34}, {38,36,37,-37},
     {41,39,40,-40}, {42,42,42,42}
    };
    /**
     * Starts at -1 and takes the width from the first frame box read in moveBy or slide. It is
     * then used as the right-hand clamp margin. Until that first read, the clamp allows x up to
     * mapCols * tileW + 1.
     */
    private int baseWidth = -1;
    /**
     * Set when a blocked state-12 move switches to state 5, and cleared when the state 5 animation
     * ends.
     */
    boolean turning;
    /** Side of the square in which enemies count as in range. */
    int size = 240;
    int grenades;
    int sniperRounds;
    /**
     * Counts draw calls made after the death animation ends. It wraps to 0 at 12.
     */
    private int idleTicks;
    /**
     * Counts both the actors searched for contact and the nearby sprites used when acting. Only
     * when it equals 1 does acting spend ammo.
     */
    int unitCount = 1;
    /**
     * Pixels moved per tick along the leading axis during the state 8 dash.
     */
    private int moveStep = 10;
    /**
     * Camera look-ahead offsets. update moves them 10 per tick toward the facing side and clamps
     * them to -50..50.
     */
    int offsetX;
    int offsetY;
    /**
     * Shared by every Player. reset clears it, and running out of ammo or the cooldown reaching
     * 20 sets it again. While it is set, reloadTicks rises once per tick in play.
     */
    static boolean reloading;
    /**
     * Counts update ticks while reloading is set. Only reset and a shot fired during a reload
     * clear it.
     */
    static int reloadTicks;
    static int reloadTime = 20;
    /**
     * Rounds left. Only the confirm action spends them, one per shot and only when unitCount is 1.
     * In this class only reset refills them, to 30.
     */
    int ammo = 30;
    /**
     * Scratch corner of the last range square, written by inRange and by the state 11 target
     * search.
     */
    private int hitX;
    private int hitY;
    private int startX;
    private int startY;
    /**
     * Dash start and end points. The state 11 search sets them, and state 8 interpolates along the
     * line between them.
     */
    private int targetX;
    private int targetY;
    /**
     * Frame box as x, y, width, height, in the order passed to Camera.hits. getBox in moveBy and
     * slide refreshes it, and the state-end checks reuse the last value.
     */
    private int[] bounds = new int[4];
    private int hitCount;
    /**
     * Position before the current dash step, restored if that step lands in a wall.
     */
    private int savedX;
    private int savedY;
    /**
     * Actor chosen by the contact search or the state 11 range search. State 8 reads it every
     * tick.
     */
    private Actor target;
    private int pointX;
    private int pointY;
    /**
     * Ticks since the last shot, capped at 20. Reaching 20 sets the shared reloading flag.
     */
    private int cooldown;
    private Sprite item;

    /**
     * Refills ammo and sets cooldown to 20, the cap, so the cooldown counter cannot set reloading
     * again until another shot drops it to 0.
     */
    public final void reset() {
        this.ammo = 30;
        this.cooldown = 20;
        reloading = false;
        reloadTicks = 0;
    }

    /**
     * With speed 4, walking moves 4 px per tick and states 3 and 12 move 3 px.
     */
    public Player(String actorID, String image) {
        super(actorID, image);
        this.speed = 4;
    }

    /**
     * Passes true to drawFrame only while state 10's animation reports isEnded. Every other case
     * passes false.
     */
    public final void draw(Graphics gfx) {
        if (this.state == 10) {
            if (this.isEnded()) {
                if (GameUtils.mode != 3) {
                    this.idleTicks++;
                    if (this.idleTicks == 12) {
                        this.idleTicks = 0;
                        // Runs on the 12th draw after the death animation ends, and only while the
                        // mode is not already 3.
                        GameUtils.setMode(3);
                    }
                }
                this.drawFrame(gfx, true);
                return;
            }
            this.drawFrame(gfx, false);
            return;
        }
        this.drawFrame(gfx, false);
    }

    /**
     * Damage is ignored while in state 9, so the hurt animation cannot be interrupted. Any hit
     * that leaves health above 0 enters state 9, even a hit of 0. Health at or below 0 enters
     * state 10, and update stops doing anything in that state.
     */
    public final void damage(int damage) {
        if (this.state == 9) {
            return;
        }
        this.health -= damage;
        if (this.health > 0) {
            this.setState(9);
            return;
        }
        this.setState(10);
    }

    /**
     * Tests whether b's point 20 px above its feet lies in a size-by-size square centred 20 px
     * above the player's feet. Actors in state 9 or 5 never count, and kinds above 5 do not count
     * while the countdown is paused.
     */
    public final boolean inRange(Actor b) {
        if (b.state == 9 || b.state == 5) {
            return false;
        }
        if (b.kind > 5 && GameScreen.countdownPaused) {
            return false;
        }
        // For example, with size 240 and the player at (300, 400), the square starts at (180, 260)
        // and spans 240 by 240.
        this.hitX = this.x - this.size / 2;
        this.hitY = this.y - 20 - this.size / 2;
        return GameUtils.overlaps(this.hitX, this.hitY, this.size, this.size, b.x, b.y - 20, 1, 1);
    }

    public final void update() {
        // Nothing happens while GameScreen.state is 4 or the player is dead (state 10). Look-ahead
        // and the confirm action run in any other screen state, but state timers and movement
        // below need screen state 0.
        if (GameScreen.state == 4) {
            return;
        }
        if (this.state == 10) {
            return;
        }
        // Shifts the look-ahead offset 10 per tick toward the facing side. For example, offsetY
        // -45 facing up becomes -55 and is clamped to -50. The camera only re-follows while the
        // offset is still moving.
        if (this.direction == 0) {
            if (this.offsetY > -50) {
                this.offsetY -= 10;
                if (this.offsetY < -50) {
                    this.offsetY = -50;
                }
                // Subtracting 120 and 180 centres the view on the point 20 px above the feet.
                // These are half of the 240 by 320 span that the edge explosions below treat as
                // the view.
                Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
            }
        } else if (this.direction == 1) {
            if (this.offsetY < 50) {
                this.offsetY += 10;
                if (this.offsetY > 50) {
                    this.offsetY = 50;
                }
                Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
            }
        } else if (this.direction == 2) {
            if (this.offsetX > -50) {
                this.offsetX -= 10;
                if (this.offsetX < -50) {
                    this.offsetX = -50;
                }
                Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
            }
        } else if (this.direction == 3 && this.offsetX < 50) {
            this.offsetX += 10;
            if (this.offsetX > 50) {
                this.offsetX = 50;
            }
            Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
        }
        if (GameUtils.confirmPressed()) {
            // These states are busy: sliding, nudging, state 7, dashing, hurt, finishing a
            // takedown, and state 14. Confirm is ignored in all of them.
            switch (this.state) {
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 11:
                case 14: {
                    break;
                }
                default: {
                    // look for a living actor touching the player
                    Actor hit = null;
                    search:
                    for (int pass = 0; pass < this.unitCount; ++pass) {
                        for (int idx = 0; idx < GameScreen.actorCount; ++idx) {
                            Actor other = GameScreen.actors[idx];
                            // Both feet boxes are 30 by 30 and sit 30 px above x and y. Kinds
                            // above 5 are skipped while the countdown is paused, matching inRange.
                            if (other != this && (other.kind <= 5 || !GameScreen.countdownPaused) && other.health > 0
                                    && GameUtils.overlaps(this.x - 15, this.y - 30, 30, 30, other.x - 15, other.y - 30, 30, 30)) {
                                hit = other;
                                break search;
                            }
                        }
                    }
                    this.target = hit;
                    if (this.target != null) {
                        // Targets whose kind leaves remainder 1 when divided by 3, and that are
                        // not in state 6, are put in state 8 while the player plays state 13. They
                        // take no damage. Every other target takes 100 damage, and the player
                        // moves onto it.
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setDirection(GameScreen.directionTo(this.target.x, this.target.y - 20));
                            this.setState(13);
                            break;
                        }
                        this.setDirection(GameScreen.directionTo(this.target.x, this.target.y - 20));
                        // Snaps onto the target before damage, so the follow-up search in state 11
                        // measures range from the target's spot.
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    // With no ammo left, the action does nothing and the state is left
                    // unchanged.
                    if (this.ammo == 0) break;
                    // The shot state is entered even when unitCount is above 1, but ammo is only
                    // spent when it equals 1.
                    this.setState(2);
                    if (this.unitCount == 1) {
                        --this.ammo;
                        // Spending the last round starts the reload. Any other shot stops the
                        // reload and restarts reloadTicks. Both paths put the cooldown back to 0,
                        // so it counts back up to 20.
                        if (this.ammo == 0) {
                            reloading = true;
                        } else if (reloading) {
                            reloading = false;
                            reloadTicks = 0;
                        }
                        this.cooldown = 0;
                    }
                    // With nearby sprites, up to unitCount of them are shot in list order.
                    // Otherwise one shot goes toward the screen edge the player faces.
                    if (!GameScreen.nearbyActors.isEmpty()) {
                        int i2 = 0;
                        while (i2 < this.unitCount) {
                            if (i2 >= GameScreen.nearbyActors.size()) break;
                            this.item = (Sprite)GameScreen.nearbyActors.elementAt(i2);
                            // The impact point is jittered by up to 10 px on each axis, around the
                            // spot 20 px above the sprite's feet.
                            this.pointX = this.item.x + GameUtils.randomRange(-10, 10);
                            this.pointY = this.item.y - 20 + GameUtils.randomRange(-10, 10);
                            GameScreen.spawnExplosion(this.pointX, this.pointY);
                            if (i2 == 0) {
                                this.setDirection(GameScreen.directionTo(this.pointX, this.pointY));
                            }
                            int i = 0;
                            while (i < GameScreen.actorCount) {
                                if (GameScreen.actors[i] != this) {
                                    // Every other actor is told about each impact point, including
                                    // actors far from it.
                                    GameScreen.actors[i].attract(this.pointX, this.pointY);
                                }
                                ++i;
                            }
                            ++i2;
                        }
                        break;
                    }
                    // The impact lands 10 px inside the view edge ahead of the player, jittered by
                    // up to 10 px. Up uses camY, down uses camY + 320, left uses camX, and right
                    // uses camX + 240.
                    switch (this.direction) {
                        case 0: {
                            GameScreen.spawnExplosion(this.x + GameUtils.randomRange(-10, 10), Camera.camY + 10 + GameUtils.randomRange(-10, 10));
                            break;
                        }
                        case 1: {
                            GameScreen.spawnExplosion(this.x + GameUtils.randomRange(-10, 10), Camera.camY + 320 - 10 + GameUtils.randomRange(-10, 10));
                            break;
                        }
                        case 2: {
                            GameScreen.spawnExplosion(Camera.camX + 10 + GameUtils.randomRange(-10, 10), this.y - 20 + GameUtils.randomRange(-10, 10));
                            break;
                        }
                        case 3: {
                            GameScreen.spawnExplosion(Camera.camX + 240 - 10 + GameUtils.randomRange(-10, 10), this.y - 20 + GameUtils.randomRange(-10, 10));
                        }
                    }
                }
            }
        }
        // Hurt recovery runs before the screen-state gate, so it finishes even when the screen is
        // not in state 0. It returns to 0, or to 3 when the box still touches a type 2 tile.
        if (this.state == 9) {
            if (this.ended) {
                this.setState(0);
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
            }
            return;
        }
        // Everything below runs only while GameScreen.state is 0, including the cooldown and
        // reloadTicks counting.
        if (GameScreen.state != 0) {
            return;
        }
        // Counts up only in screen state 0. For example, a shot sets it to 0, and 20 ticks later
        // it reaches 20 and sets reloading.
        if (this.cooldown < 20) {
            ++this.cooldown;
            if (this.cooldown == 20) {
                reloading = true;
            }
        }
        if (reloading) {
            ++reloadTicks;
        }
        // States 2, 13, 6 and 7 all wait for the animation flag. They then fall back to 0, or to 3
        // if the last box touches a type 2 tile.
        if (this.state == 2) {
            if (this.ended) {
                this.setState(0);
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
            }
            return;
        }
        // Moves 7 px per tick in the facing direction, with wall push-out but no triggers. When
        // the ended flag is set it returns to 0.
        if (this.state == 4) {
            if (this.ended) {
                this.setState(0);
                return;
            }
            // While isEnded() reports true but the ended flag is not set, the player holds still.
            // It only checks for type 2 contact.
            if (this.isEnded()) {
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
                return;
            }
            switch (this.direction) {
                case 0: {
                    this.slide(0, -7);
                    return;
                }
                case 1: {
                    this.slide(0, 7);
                    return;
                }
                case 2: {
                    this.slide(-7, 0);
                    return;
                }
                case 3: {
                    this.slide(7, 0);
                    return;
                }
            }
            return;
        }
        // When the ended flag is seen, state 0 is set, but the switch below still nudges once more
        // on that same tick.
        if (this.state == 5) {
            if (this.ended) {
                this.turning = false;
                this.setState(0);
            }
            // Moves through walls, 7 px vertically or 8 px horizontally, until the animation ends.
            switch (this.direction) {
                case 0: {
                    this.nudge(0, -7);
                    return;
                }
                case 1: {
                    this.nudge(0, 7);
                    return;
                }
                case 2: {
                    this.nudge(-8, 0);
                    return;
                }
                case 3: {
                    this.nudge(8, 0);
                    return;
                }
            }
            return;
        }
        // Same ending rule as state 2.
        if (this.state == 13) {
            if (this.ended) {
                this.setState(0);
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
            }
            return;
        }
        if (this.state == 6) {
            if (this.ended) {
                this.setState(0);
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
            }
            return;
        }
        if (this.state == 7) {
            if (this.ended) {
                this.setState(0);
                if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(3);
                }
            }
            return;
        }
        // After a takedown animation ends, this looks for the first other actor in a 240-by-240
        // square centred 20 px above the feet. It skips actors in states 4, 5 and 9. A hit starts
        // a dash toward it, and no hit returns to state 0.
        if (this.state == 11) {
            if (this.ended) {
                int i = 0;
                while (i < GameScreen.actorCount) {
                    if (GameScreen.actors[i] != this) {
                        boolean self = false;
                        // Unlike inRange, this search ignores actor kind and the countdown pause,
                        // and the square is fixed at 240 rather than using size.
                        if (GameScreen.actors[i].state != 4 && GameScreen.actors[i].state != 5 && GameScreen.actors[i].state != 9) {
                            this.hitX = this.x - 120;
                            this.hitY = this.y - 20 - 120;
                            self = GameUtils.overlaps(this.hitX, this.hitY, 240, 240, GameScreen.actors[i].x, GameScreen.actors[i].y - 20, 1, 1);
                            if (self) {
                                this.target = GameScreen.actors[i];
                                this.setDirection(GameScreen.directionTo(this.target.x, this.target.y - 20));
                                this.startX = this.x;
                                this.startY = this.y;
                                // The dash stops 10 px short of the target on the side the player
                                // approaches from. For example, facing up toward a target at y 100
                                // ends the dash at y 110.
                                switch (this.direction) {
                                    case 0: {
                                        this.targetX = this.target.x;
                                        this.targetY = this.target.y + 10;
                                        break;
                                    }
                                    case 1: {
                                        this.targetX = this.target.x;
                                        this.targetY = this.target.y - 10;
                                        break;
                                    }
                                    case 2: {
                                        this.targetX = this.target.x + 10;
                                        this.targetY = this.target.y;
                                        break;
                                    }
                                    case 3: {
                                        this.targetX = this.target.x - 10;
                                        this.targetY = this.target.y;
                                        break;
                                    }
                                }
                            }
                        }
                        if (self) break;
                    }
                    ++i;
                }
                // The loop breaks only on a hit, so i below actorCount means a target was found.
                if (i < GameScreen.actorCount) {
                    this.setState(8);
                    return;
                }
                this.setState(0);
            }
            return;
        }
        // Returns to 0 when the animation ends. Type 2 contact is tested every tick, not just at
        // the end, and switches to 3.
        if (this.state == 14) {
            if (this.ended) {
                this.setState(0);
            }
            if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                this.setState(3);
            }
            return;
        }
        // Each tick steps moveStep px along the facing axis, derives the other coordinate from the
        // start-to-target line, then ends in a takedown or in state 13 as the contact branch does.
        if (this.state == 8) {
            this.savedX = this.x;
            this.savedY = this.y;
            switch (this.direction) {
                case 0: {
                    // A zero run on the leading axis would divide by zero below, so the dash
                    // resolves at once.
                    if (this.targetY == this.startY) {
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.y -= this.moveStep;
                    // Only passing the target point ends the dash. Landing exactly on it takes one
                    // more tick, which steps past and clamps back.
                    if (this.y < this.targetY) {
                        this.y = this.targetY;
                        this.x = (this.y - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    // For example, with start (100, 200) and target (130, 100), the first step
                    // gives y 190 and x = (-10 * 30 * 1000 / -100) / 1000 + 100 = 103.
                    this.x = (this.y - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
                    break;
                }
                case 1: {
                    if (this.targetY == this.startY) {
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.y += this.moveStep;
                    if (this.y > this.targetY) {
                        this.y = this.targetY;
                        this.x = (this.y - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.x = (this.y - this.startY) * (this.targetX - this.startX) * 1000 / (this.targetY - this.startY) / 1000 + this.startX;
                    break;
                }
                case 2: {
                    if (this.targetX == this.startX) {
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.x -= this.moveStep;
                    if (this.x < this.targetX) {
                        this.x = this.targetX;
                        // Horizontal dashes scale the slope by 1000 before multiplying, so
                        // rounding differs from the vertical form.
                        this.y = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.x - this.startX) / 1000 + this.startY;
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    // For example, with start (100, 200) and target (50, 230), the first step
                    // gives x 90 and y = (30 * 1000 / -50) * -10 / 1000 + 200 = 206.
                    this.y = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.x - this.startX) / 1000 + this.startY;
                    break;
                }
                case 3: {
                    if (this.targetX == this.startX) {
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.x += this.moveStep;
                    if (this.x > this.targetX) {
                        this.x = this.targetX;
                        this.y = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.x - this.startX) / 1000 + this.startY;
                        if (this.target.kind % 3 == 1 && this.target.state != 6) {
                            this.target.setState(8);
                            this.setState(13);
                            break;
                        }
                        this.setPosition(this.target.x, this.target.y);
                        this.target.damage(100);
                        this.setState(11);
                        break;
                    }
                    this.y = (this.targetY - this.startY) * 1000 / (this.targetX - this.startX) * (this.x - this.startX) / 1000 + this.startY;
                }
            }
            // If a wall overlaps the 30 by 30 box above the feet, the step is undone and the dash
            // is dropped to state 0 without a takedown.
            if (Camera.hits(this.x - 15, this.y - 30, 30, 30, 0)) {
                this.setPosition(this.savedX, this.savedY);
                this.setState(0);
            }
            Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
            return;
        }
        if (this.state == 10) {
            return;
        }
        if (this.state == 2) {
            return;
        }
        // Input priority is up, down, left, right. One step of speed px per tick goes through
        // moveBy. No key held drops to state 0.
        if (this.state == 0 || this.state == 1) {
            if (GameUtils.up()) {
                this.setDirection(0);
                this.setState(1);
                this.moveBy(0, -this.speed);
            } else if (GameUtils.down()) {
                this.setDirection(1);
                this.setState(1);
                this.moveBy(0, this.speed);
            } else if (GameUtils.left()) {
                this.setDirection(2);
                this.setState(1);
                this.moveBy(-this.speed, 0);
            } else if (GameUtils.right()) {
                this.setDirection(3);
                this.setState(1);
                this.moveBy(this.speed, 0);
            } else {
                this.setState(0);
            }
        }
        // This block also runs on the same tick that moveBy switched a walking player into state
        // 3. In that case a held key moves the player a second time.
        if (this.state == 3 || this.state == 12) {
            if (GameUtils.up()) {
                this.setDirection(0);
                this.setState(12);
                // Movement in states 3 and 12 is one px slower per tick than walking.
                this.moveBy(0, -(this.speed - 1));
                return;
            }
            if (GameUtils.down()) {
                this.setDirection(1);
                this.setState(12);
                this.moveBy(0, this.speed - 1);
                return;
            }
            if (GameUtils.left()) {
                this.setDirection(2);
                this.setState(12);
                this.moveBy(-(this.speed - 1), 0);
                return;
            }
            if (GameUtils.right()) {
                this.setDirection(3);
                this.setState(12);
                this.moveBy(this.speed - 1, 0);
                return;
            }
            // No key held leaves state 12 for the standing state 3.
            this.setState(3);
        }
    }

    /**
     * Clamps to the map first, then resolves tile contacts using bounds filled by getBox. Contacts
     * are handled in this order: type 2 starts a jump, type 3 ends time, type 4 starts the
     * countdown, types 5-14 open a dialog, and type 0 is a wall push-out.
     */
    private void moveBy(int dx, int dy) {
        // Moves first, then clamps x to 0..mapCols * tileW - baseWidth and y to 0..mapRows *
        // tileH, so triggers are tested at the clamped spot.
        this.x += dx;
        this.y += dy;
        this.x = this.x < 0 ? 0 : this.x;
        this.x = this.x > Camera.mapCols * Camera.tileW - this.baseWidth ? Camera.mapCols * Camera.tileW - this.baseWidth : this.x;
        this.y = this.y < 0 ? 0 : this.y;
        this.y = this.y > Camera.mapRows * Camera.tileH ? Camera.mapRows * Camera.tileH : this.y;
        // Without a frame box for frame 0, all triggers and push-out are skipped and only the
        // clamp and camera follow happen.
        this.hitCount = this.getFrameBoxCount(0);
        if (this.hitCount != 0) {
            this.getBox(0, 0, this.bounds);
            if (this.baseWidth == -1) {
                this.baseWidth = this.bounds[2];
            }
            // A walking player entering a type 2 tile switches to state 3 and clears
            // GameUtils.tapped.
            if (this.state == 1 && Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                GameUtils.tapped = 0;
                this.setState(3);
            }
            // Leaving type 2 ground in state 12 switches to walking, but the probe below still
            // runs with the current direction.
            if (this.state == 12) {
                if (!Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 2)) {
                    this.setState(1);
                }
                switch (this.direction) {
                    case 0: {
                        // Probes a 30 by 20 box 56 px ahead vertically, or 63 px ahead
                        // horizontally, for type 2 ground. The box just ahead must be free of
                        // walls. When both hold, state 4 starts.
                        if (Camera.hits(this.x - 15, this.y - 20 - 56, 30, 20, 2) && !Camera.hits(this.x - 15, this.y - 20 - 20, 30, 20, 0)) {
                            this.setState(4);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (Camera.hits(this.x - 15, this.y - 20 + 56, 30, 20, 2) && !Camera.hits(this.x - 15, this.y, 30, 20, 0)) {
                            this.setState(4);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (Camera.hits(this.x - 15 - 63, this.y - 20, 30, 20, 2) && !Camera.hits(this.x - 15 - 30, this.y - 20, 30, 20, 0)) {
                            this.setState(4);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (Camera.hits(this.x - 15 + 63, this.y - 20, 30, 20, 2) && !Camera.hits(this.x + 15, this.y - 20, 30, 20, 0)) {
                            this.setState(4);
                        }
                    }
                }
            }
            if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 3)) {
                GameScreen.timeUp = true;
            }
            // Only unpauses while the countdown still reads 1000.
            if (GameScreen.countdownPaused && GameScreen.countdown == 1000 && Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 4)) {
                GameScreen.countdownPaused = false;
            }
            if (GameScreen.dialogSeen != null) {
                // Tile types 5-14 map to dialog indices 0-9. A dialog opens only while its
                // dialogSeen entry is false, and a walking player is stopped first.
                for (int i = 0; i < 10; ++i) {
                    if (!Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], i + 5) || GameScreen.dialogSeen[i]) continue;
                    if (this.state == 1) {
                        GameUtils.tapped = 0;
                        this.setState(0);
                    }
                    GameScreen.openDialog(i);
                }
            }
            // The push-out reads Camera.hitX, hitY, hitW and hitH right after the wall test. It
            // places the box just past that rectangle on the side the player came from.
            if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0)) {
                switch (this.direction) {
                    case 0: {
                        // Feet go bounds[3] + 1 below the wall's bottom edge, so the box clears
                        // it.
                        this.y = Camera.hitY + Camera.hitH + this.bounds[3] + 1;
                        if (this.state == 12) {
                            if (Camera.hits(this.x - 15, this.y - 20 - 56, 30, 20, 0)) break;
                            this.turning = true;
                            this.setState(5);
                            break;
                        }
                        if (this.state != 1) break;
                        // Walking into a wall slips the player 2 px sideways around corners. It
                        // tries left first, when both probe points 2 px left of the box are free,
                        // and then right.
                        if (!Camera.hits(this.bounds[0] - 2, this.bounds[1], 1, 1, 0) && !Camera.hits(this.bounds[0] - 2, this.y, 1, 1, 0)) {
                            this.x -= 2;
                            break;
                        }
                        if (Camera.hits(this.bounds[0] + this.bounds[2] + 2, this.bounds[1], 1, 1, 0) || Camera.hits(this.bounds[0] + this.bounds[2] + 2, this.y, 1, 1, 0)) break;
                        this.x += 2;
                        break;
                    }
                    case 1: {
                        // Feet go 1 px above the wall's top edge.
                        this.y = Camera.hitY - 1;
                        if (this.state == 12) {
                            if (Camera.hits(this.x - 15, this.y - 20 + 56, 30, 20, 0)) break;
                            this.turning = true;
                            this.setState(5);
                            break;
                        }
                        if (this.state != 1) break;
                        if (!Camera.hits(this.bounds[0] - 2, this.y, 1, 1, 0) && !Camera.hits(this.bounds[0] - 2, this.bounds[1], 1, 1, 0)) {
                            this.x -= 2;
                            break;
                        }
                        if (Camera.hits(this.bounds[0] + this.bounds[2] + 2, this.y, 1, 1, 0) || Camera.hits(this.bounds[0] + this.bounds[2] + 2, this.bounds[1], 1, 1, 0)) break;
                        this.x += 2;
                        break;
                    }
                    case 2: {
                        // Since x is the box's horizontal centre, half the width plus 1 clears the
                        // wall's right edge.
                        this.x = Camera.hitX + Camera.hitW + this.bounds[2] / 2 + 1;
                        if (this.state == 12) {
                            if (Camera.hits(this.x - 15 - 63, this.y - 20, 30, 20, 0)) break;
                            this.turning = true;
                            this.setState(5);
                            break;
                        }
                        if (this.state != 1) break;
                        // Tries slipping 2 px up first, then 2 px down, when the matching probe
                        // points are free.
                        if (!Camera.hits(this.bounds[0], this.bounds[1] - 2, 1, 1, 0) && !Camera.hits(this.bounds[0] + this.bounds[2], this.bounds[1] - 2, 1, 1, 0)) {
                            this.y -= 2;
                            break;
                        }
                        if (Camera.hits(this.bounds[0], this.y + 2, 1, 1, 0) || Camera.hits(this.bounds[0] + this.bounds[2], this.y + 2, 1, 1, 0)) break;
                        this.y += 2;
                        break;
                    }
                    case 3: {
                        // Half the width plus 1 clears the wall's left edge.
                        this.x = Camera.hitX - this.bounds[2] / 2 - 1;
                        if (this.state == 12) {
                            if (Camera.hits(this.x - 15 + 63, this.y - 20, 30, 20, 0)) break;
                            this.turning = true;
                            this.setState(5);
                            break;
                        }
                        if (this.state != 1) break;
                        if (!Camera.hits(this.bounds[0] + this.bounds[2], this.bounds[1] - 2, 1, 1, 0) && !Camera.hits(this.bounds[0], this.bounds[1] - 2, 1, 1, 0)) {
                            this.y -= 2;
                            break;
                        }
                        if (Camera.hits(this.bounds[0] + this.bounds[2], this.y + 2, 1, 1, 0) || Camera.hits(this.bounds[0], this.y + 2, 1, 1, 0)) break;
                        this.y += 2;
                        break;
                    }
                }
            }
        }
        Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
    }

    /**
     * Same clamp and wall push-out as moveBy, but with no triggers.
     */
    private void slide(int dx, int dy) {
        // Used by state 4 with a fixed step of 7 px. Contact with type 2 ground, doors or dialogs
        // is never tested here.
        this.x += dx;
        this.y += dy;
        this.x = this.x < 0 ? 0 : this.x;
        this.x = this.x > Camera.mapCols * Camera.tileW - this.baseWidth ? Camera.mapCols * Camera.tileW - this.baseWidth : this.x;
        this.y = this.y < 0 ? 0 : this.y;
        this.y = this.y > Camera.mapRows * Camera.tileH ? Camera.mapRows * Camera.tileH : this.y;
        this.hitCount = this.getFrameBoxCount(0);
        if (this.hitCount != 0) {
            this.getBox(0, 0, this.bounds);
            if (this.baseWidth == -1) {
                this.baseWidth = this.bounds[2];
            }
            if (Camera.hits(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0)) {
                switch (this.direction) {
                    case 0: {
                        this.y = Camera.hitY + Camera.hitH + this.bounds[3] + 1;
                        break;
                    }
                    case 1: {
                        this.y = Camera.hitY - 1;
                        break;
                    }
                    case 2: {
                        this.x = Camera.hitX + Camera.hitW + this.bounds[2] / 2 + 1;
                        break;
                    }
                    case 3: {
                        this.x = Camera.hitX - this.bounds[2] / 2 - 1;
                    }
                }
                Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
            }
        }
        Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
    }

    /**
     * Does not collide with walls at all. It only clamps to the map, and while paused it does not
     * move.
     */
    private void nudge(int newX, int newY) {
        // Adds newX and newY as offsets. It may leave the player inside a wall.
        if (GameUtils.isPaused()) {
            return;
        }
        this.x += newX;
        this.y += newY;
        this.x = this.x < 0 ? 0 : this.x;
        this.x = this.x > Camera.mapCols * Camera.tileW - this.baseWidth ? Camera.mapCols * Camera.tileW - this.baseWidth : this.x;
        this.y = this.y < 0 ? 0 : this.y;
        this.y = this.y > Camera.mapRows * Camera.tileH ? Camera.mapRows * Camera.tileH : this.y;
        Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
    }

    /**
     * Only a real change restarts the animation. The row comes from the current state and the
     * column from the new direction.
     */
    public final void setDirection(int d) {
        if (this.direction != d) {
            this.direction = d;
            this.setVelocity(animFrames[this.state][this.direction]);
        }
    }

    /**
     * Only a real change restarts the animation. For example, state 1 with direction 3 reads -4,
     * giving animation 4 mirrored. The state must be 0 to 14, one row each.
     */
    public final void setState(int newState) {
        if (this.state != newState) {
            this.state = newState;
            this.setVelocity(animFrames[this.state][this.direction]);
        }
    }

    /**
     * A negative table entry means the same animation flipped, so the absolute value selects it
     * and the sign sets mirrored. Frame, tick and ended are reset.
     */
    private void setVelocity(int v) {
        this.frameIndex = 0;
        this.animIndex = Math.abs(v);
        this.frameTick = 0;
        this.ended = false;
        if (v < 0) {
            this.mirrored = true;
            return;
        }
        this.mirrored = false;
    }

    /**
     * Snaps without clamping or collision, then recentres the camera with the current look-ahead.
     */
    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
        Camera.follow(this.x - 120 + this.offsetX, this.y - 160 - 20 + this.offsetY);
    }
}
