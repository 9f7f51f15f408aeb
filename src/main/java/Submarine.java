/*
 * Runs one enemy submarine as a small state machine that is shared by update, draw, moveBy, damage
 * and attract. The constructor picks speed, detection and alert rates from kind % 3. update moves
 * the sub, waits out timed states and then runs patrol or attack logic: alert drifts between 0 and
 * 99 while patrolling, and 100 means attacking. moveBy clamps the sub to the map, resolves tile
 * hits and enforces the patrol box. damage and attract raise alert and cut health, and draw shows
 * the frame, blinks the explosion out and paints a health bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Submarine extends Actor {

    /**
     * Indexed as STEPS[state][direction] with directions 0-3 as up, down, left, right, matching
     * the switch cases in update and moveBy. calcStepLength turns a negative entry into a positive
     * animIndex with mirrored set, so right reuses the left number.
     */
    private static int[][] STEPS = {
        // Rows are states, columns are directions. If the step
        // length is negative, the animation will display backwards.
        // The length is stored as an absolute value.

        //  up, down,      left             right
        {      2,  0,         1,               -1 },
        {      5,  3,         4,               -4 },
        {      8,  6,         7,               -7 },
        {     11,  9,        10,              -10 },
        {     14, 12,        13,              -13 },
        {     17, 15,        16,              -16 },
        {     20, 18,        19,              -19 },
        {     23, 21,        22,              -22 },
        {     26, 24,        25,              -25 },
        {     23, 21,        22,              -22 },  // Note this is a copy of row 7.

    };


    // Measured from the hit box on the first collision check.
    private int width = -1;
    /**
     * Until moveBy measures them, draw passes -1 for both sizes to Camera.inView.
     */
    private int height = -1;


    /**
     * Spawn point that kinds above 5 return to after exploding while GameScreen.countdown is
     * positive.
     */
    private int respawnX;
    private int respawnY;

    /**
     * Every setState resets this. It counts blink ticks in state 5 and in-range ticks between
     * shots while attacking.
     */
    private int stateTimer;
    /**
     * Side of a square centred 20 pixels above the sub. An alerted sub fires while the player is
     * inside it, and attract raises alert for points inside it.
     */
    private int detectRange;
    /**
     * Number of in-range ticks stateTimer must reach before another shot is traced.
     */
    private int ticksBetweenRefocus;
    private Player player;

    // Determines whether to stay VERY ALERT or slowly turn down the alert.
    private int alertDecrement;
    /**
     * Added to alert on each state 6 tick until alert reaches 99.
     */
    private int alertIncrement;

    /**
     * Patrol rectangle as left, top, right, bottom. moveBy clamps to it and turns the sub only
     * while alert is below 100.
     */
    private int[] mapBounds = new int[4];
    /**
     * True when the horizontal run is longer, so the trace steps along x; otherwise it steps along
     * y.
     */
    private boolean doDiagonal;
    /**
     * End point of the traced shot; the explosion spawns here and the player is tested here for a
     * hit.
     */
    private int beamX;
    private int beamY;
    /**
     * Pixels the beam advances along its main axis before each Camera.hits test.
     */
    private static int MAX_DISTANCE_TO_BEAM_CHECK = 10;
    /**
     * Aim point, picked within 30 pixels of the player's point 20 above their y.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Top-left corner of the last detection square built by collidesWithPlayer, update or attract.
     */
    private int orgAlertX;
    private int orgAlertY;



    /**
     * getBox fills this with the first collision box. moveBy uses the entries in order as left,
     * top, width and height.
     */
    private int[] boundingBox = new int[4];
    private int touching;
    /**
     * Ticks since moveBy last hit a tile, capped at 5. At 5, an alerted sub re-aims along its
     * larger gap to the player.
     */
    private int seemsToBeStuck;
    private int healthBarLeft;
    private int healthBarTop;
    /**
     * The bar is 30 by 4 pixels, and its red fill is scaled by health out of 100.
     */
    private int healthBarWidth = 30;
    private int healthBarHeight = 4;

    /**
     * Places the sub facing down in state 0 and takes the shared player from GameScreen. type % 3
     * selects the profile: 0 has speed 3 and refocuses after 0-3 ticks, 1 has speed 3 and
     * refocuses after 10-13 ticks, and 2 has speed 7 with a shorter detection range.
     */
    public Submarine(Level m, Image[] frameStrip, int x, int y, int type) {
            super(m, frameStrip);
            this.x = x;
            this.y = y;
            setDirection(1);
            setState(0);

            player = GameScreen.player;
            kind = type;

            // 99 is the top patrol alert; only 100 switches update to attack logic.
            alert = 99;
            switch (type % 3) {
                case 0:
                    detectRange = 284;
                    speed = 3;
                    ticksBetweenRefocus = GameUtils.randomRange(0, 3);
                    alertDecrement = 1;
                    alertIncrement = 3;

                    // The patrol box reaches 80-100 pixels right and 40-50 pixels down from the
                    // spawn point. For example, a spawn at (200,100) with rolls of 90 and 45
                    // patrols x 200-290 and y 100-145.
                    mapBounds[0] = x;
                    mapBounds[1] = y;
                    mapBounds[2] = x + GameUtils.randomRange(80, 100);
                    mapBounds[3] = y + GameUtils.randomRange(40, 50);
                    break;

                case 1:
                    detectRange = 300;
                    speed = 3;
                    ticksBetweenRefocus = GameUtils.randomRange(10, 13);
                    alertDecrement = 2;
                    alertIncrement = 2;

                    mapBounds[0] = x;
                    mapBounds[1] = y;
                    mapBounds[2] = x + GameUtils.randomRange(80, 100);
                    mapBounds[3] = y + GameUtils.randomRange(40, 50);
                    break;

                case 2:
                    detectRange = 236;
                    speed = 7;
                    ticksBetweenRefocus = 0;
                    alertDecrement = 3;
                    alertIncrement = 1;

                    mapBounds[0] = x;
                    mapBounds[1] = y;
                    mapBounds[2] = x + GameUtils.randomRange(80, 100);
                    mapBounds[3] = y + GameUtils.randomRange(40, 50);
                    break;

                default:
                    break;
            }
            // Kinds 3-5 start in state 6, where alert climbs back toward 99. Taking damage turns
            // them into kinds 0-2.
            if (kind > 2 && kind < 6) {
                setState(6);
            }
            // Kinds above 5 remember their spawn for respawning and start fully alerted.
            if (kind > 5) {
                respawnX = x;
                respawnY = y;
                alert = 100;
            }
        }

        /**
         * Tests whether the player's point, 20 above their y, lies in a fixed 320 by 320 square
         * centred 20 above the sub. For example, a sub at (500,300) covers x 340-660 and y
         * 120-440.
         */
        private boolean collidesWithPlayer() {
          orgAlertX = x - 160;
          orgAlertY = (y - 20) - 160;
          return GameUtils.overlaps(orgAlertX, orgAlertY, 320, 320,
                                  player.x, player.y - 20, 1, 1);
        }

        /**
         * Turns a quarter toward the player on the other axis: a vertical mover chooses left or
         * right by x, and a horizontal mover chooses up or down by y. It then sets state 1 so the
         * sub moves, and it does nothing while the game is paused.
         */
        private void aimAtPlayer() {
          if (GameUtils.isPaused()) {
            return;
          }
          switch (direction) {
            case 0: // up
            case 1: // down
              if (x > player.x) {
                setDirection(2);
              }
              else {
                setDirection(3);
              }
              break;
            case 2: // left
            case 3: // right
              if (y > player.y) {
                setDirection(0);
              }
              else {
                setDirection(1);
              }
              break;
            default:
              break;
          }
          setState(1);
        }

        /**
         * Acts only on a real change. It restarts the animation with the step for the current
         * state and the new direction.
         */
        private void setDirection(int i) {
          if (direction != i) {
            direction = i;
            calcStepLength(STEPS[state][direction]);
          }
        }
        /**
         * A real change resets stateTimer and restarts the animation. State 9 skips the STEPS
         * lookup and leaves the animation values as they were.
         */
        public final void setState(int i) {
          if (state != i) {
            state = i;
            stateTimer = 0;
            if (state == 9) return;
            calcStepLength(STEPS[state][direction]);
          }
        }

        /**
         * Restarts at frame 0 with the step's absolute value as animIndex and mirrored set for
         * negative steps. For example, -4 gives animIndex 4 with mirrored true.
         */
        private void calcStepLength(int step) {
          frameIndex = 0;
          animIndex = Math.abs(step);
          frameTick = 0;
          ended = false;
          mirrored = step < 0;
        }

        /**
         * States 4 and 5 draw whether or not the sub is on screen; other states draw only when
         * Camera.inView agrees. State 9 draws nothing, and the health bar and knife appear only in
         * live states that are on screen.
         */
        public final void draw(Graphics g) {
            // Respawning kinds are hidden while the countdown is paused.
            if (kind > 5 && GameScreen.countdownPaused) {
                return;
            }
            if(state == 9){
                return;
            }
            else if (state == 5) {
                // After the explosion animation ends, stateTimer counts draw calls. Ticks 0-5
                // always draw, then only 6, 9 and 12 draw, and at 15 the sub leaves state 5.
                if (isEnded()) {
                    //Blink before disappearing
                    if((stateTimer <= 5) || ((stateTimer % 3) == 0)) {
                        drawFrame(g, true);
                    }
                    stateTimer++;
                    if (stateTimer >= 15) {
                        stateTimer = 0;
                        // Kinds above 5 come back at their spawn with full health while the
                        // countdown is positive; otherwise they, like every other kind, go to
                        // state 9.
                        if (kind > 5) {
                            if (GameScreen.countdown > 0) {
                            x = respawnX;
                            y = respawnY;
                            health = 100;
                            setState(0);
                            }
                            else {
                                setState(9);
                            }
                        }
                        else {
                            setState(9);
                        }
                    }
                }
                else {
                    drawFrame(g, false);
                }
            } else if (state == 4) {
                drawFrame(g, false);
            } else if (Camera.inView(x - (width/2), y - height, width, height)) {
                // The visibility box is centred on x with y as its bottom edge.
                drawFrame(g, false);
            }
            // State 7, the random detour set in update, returns to moving once its animation ends.
            if ((state == 7) && (ended)) {
                setState(1);
            }

            if(state == 5 || state == 9){
                return;
            }

            // The health bar and knife are skipped when the sub is off screen.
            if (!Camera.inView(x - (width/2), y - height, width, height)) {
                return;
            }

            //### Health Bar
            healthBarLeft = x - ((healthBarWidth >> 1)) - Camera.camX;
            // The bar sits 40 pixels above y plus its own height. Both corners are made screen
            // coordinates by subtracting the camera offset.
            healthBarTop = y - 40 - healthBarHeight - Camera.camY;
            GameUtils.resetClip(g);
            g.setColor(255, 0, 0);
            // The fill is health percent of 30 pixels, truncated. For example, health 60 gives 18
            // pixels.
            g.fillRect(healthBarLeft, healthBarTop, (healthBarWidth * health / 100), healthBarHeight);
            //Border
            g.setColor(0, 0, 0);
            // drawRect covers one pixel more than its size, so subtracting 1 makes the border
            // match the 30 by 4 fill.
            g.drawRect(healthBarLeft, healthBarTop, healthBarWidth - 1, healthBarHeight - 1);


            //### Knife Animation
            if (attacking) {
                    GameUtils.resetClip(g);
                    // Anchored at its bottom centre, 40 pixels above the sub's position.
                    g.drawImage(GameScreen.knifeImage, x - Camera.camX, (y - 40) - Camera.camY, Graphics.BOTTOM | Graphics.HCENTER);

                    // Subs with kind % 3 == 1 that are not in state 6 get a second image over the
                    // first.
                    if(kind % 3 == 1 && state != 6){
                      g.drawImage(GameScreen.altKnifeImage, x - Camera.camX, (y - 40) - Camera.camY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
          }
        }

    /**
     * Returns at once while GameScreen.state is 4, while the sub is exploding or gone, or for
     * respawning kinds during a countdown pause. Movement happens first, then timed states 4, 3
     * and 8 wait for their animations to end, and only then does the per-kind alert logic run.
     */
    public final void update() {

        if(GameScreen.state == 4){
            return;
        }

        //Not exploding and not exploded
        if(state != 5 && state != 9) {

            if(kind > 5 && GameScreen.countdownPaused){
                return;
            }

            if(kind % 3 == 2){
                //This type only moves in state 2.
                if (state == 2){
                    switch (direction) {
                        case 0: // up
                          moveBy(0, -speed);
                          break;
                        case 1: // down
                            moveBy(0, speed);
                            break;
                        case 2: // left
                          moveBy(-speed, 0);
                          break;
                        case 3: // right
                          moveBy(speed, 0);
                          break;
                        default:
                          break;
                    }
                }
            } else {
                // The other types move only in state 1, one speed step in the facing direction;
                // moveBy then handles edges and tiles.
                if (state == 1) {
                switch (direction) {
                  case 0: // up
                    moveBy(0, -speed);
                    break;
                  case 1: // down
                      moveBy(0, speed);
                      break;
                  case 2: // left
                    moveBy(-speed, 0);
                    break;
                  case 3: // right
                    moveBy(speed, 0);
                    break;
                  default:
                    break;
                }
              }
              // For these types state 2 plays once and then drops back to 0.
              if (state == 2 && ended) {
                setState(0);
                return;
              }
            }


            // State 4 is the hit reaction. When its animation ends, the sub explodes if health is
            // 0 or less and otherwise resumes in state 0, and no other logic runs until then.
            if (state == 4) {
                if (ended) {
                    if (health <= 0) {
                      setState(5);
                      return;
                    }
                  else {
                    setState(0);
                  }
                }
                return;
              }
            else if (state == 3) {
                if (ended) {
                    setState(0);
                }
                return;
            }
            else if (kind % 3 == 1 && state == 8) {
                if (ended) {
                    setState(0);
                }
                return;
            }


            attacking = false;
            // Counts up to 5 each tick, and moveBy resets it whenever the sub hits a tile.
            if (seemsToBeStuck < 5) {
                seemsToBeStuck++;
            }


            // Only kinds 0, 6, 2 and 8 have cases here. The other kinds only move and finish their
            // timed states.
            switch (kind) {

              case 0:
              case 6:
                  // While alert is below 100 the sub patrols: state 1 drains alert by
                  // alertDecrement until 0 switches to state 6, which refills by alertIncrement up
                  // to 99 and returns to state 1. For kind 0, draining from 99 at 1 per tick takes
                  // 99 ticks, and refilling at 3 takes 33.
                  if(alert != 100){//Not attacking, decrease alert level.
                    if(collidesWithPlayer()){
                        //Player spotted, start attacking.
                        alert = 100;
                        return;
                    }
                    if (state == 0) {
                        setState(1);
                    }

                    if(state == 1){
                      //Randomly go off course.
                      if(GameUtils.randomChance(5)){
                        // State 7 does not move, and draw returns it to state 1 when its animation
                        // ends.
                        setState(7);
                        return;
                      }
                      if(alert > 0){
                        alert -= alertDecrement;
                        if(alert <= 0){
                            alert = 0;
                            setState(6);
                            return;
                        }
                      }
                    }
                    else if(state == 6){
                      if(alert < 99){
                        alert += alertIncrement;
                        if(alert >= 99){
                            alert = 99;
                            setState(1);
                            return;
                        }
                      }
                    }
                } else {
                    // While attacking, a player inside the detectRange square advances stateTimer,
                    // and a shot fires each time it reaches ticksBetweenRefocus unless the sub is
                    // already in state 2. For kind 0 the square is 284 pixels across, reaching 142
                    // each way.
                    orgAlertX = x - detectRange / 2;
                    orgAlertY = (y - 20) - detectRange / 2;
                    if(GameUtils.overlaps(orgAlertX, orgAlertY, detectRange, detectRange, player.x, player.y - 20, 1, 1)){
                        stateTimer++;
                        if(stateTimer >= ticksBetweenRefocus){
                            stateTimer = 0;

                            if(state != 2){

                                //Aim somewhere around the player.
                                deltaX = player.x + GameUtils.randomRange(-30,30);
                                deltaY = (player.y - 20) + GameUtils.randomRange(-30,30);

                               // The shot starts 20 pixels above the sub. It is traced against
                               // tiles only when player.state is 3 or 12; otherwise it lands on
                               // the aim point unchecked.
                               int fromX = x;
                               int fromY = y - 20;
                               int toX = deltaX;
                               int toY = deltaY;

                               //Trace the beam towards the target, stopping at blocking tiles.
                               if (player.state == 3 || player.state == 12) {
                                       beamX = fromX;
                                       beamY = fromY;
                                       // Stepping along the longer axis keeps each 10-pixel step
                                       // to at most 10 pixels on the other axis.
                                       doDiagonal = Math.abs(fromX - toX) > Math.abs(fromY - toY);
                                       if (doDiagonal) {
                                           if (fromX > toX) {
                                               while (beamX > toX) {
                                                 beamX -= MAX_DISTANCE_TO_BEAM_CHECK;
                                                 // The slope is scaled by 1000 to keep it in integer
                                                 // math. For example, from (100,80) to (40,50) the
                                                 // first step gives beamX 90, slope 500 and beamY 80
                                                 // + 500 * -10 / 1000 = 75.
                                                 beamY = (toY -  fromY) * 1000 / (toX - fromX) * (beamX - fromX) / 1000 + fromY;
                                                 // The last step snaps onto the target so the beam
                                                 // never passes it.
                                                 if(beamX <= toX){
                                                    beamX = toX;
                                                    beamY = toY;
                                                 }

                                                 // The beam stops at the first sampled point where
                                                 // Camera.hits returns true, and the shot ends there.
                                                 if (Camera.hits(beamX, beamY, 1, 1, 0)){
                                                    break; //collide on ground
                                                 }
                                            }
                                           } else if (fromX < toX) {
                                               while (beamX < toX) {
                                                   beamX += MAX_DISTANCE_TO_BEAM_CHECK;
                                                   beamY = (toY -  fromY) * 1000 / (toX - fromX) * (beamX - fromX) / 1000 + fromY;
                                                   if(beamX >= toX){
                                                       beamX = toX;
                                                       beamY = toY;
                                                    }

                                                   if (Camera.hits(beamX, beamY, 1, 1, 0)){
                                                       break; //collide on ground
                                                   }
                                                }
                                            }
                                       } else {
                                           if (fromY > toY) {
                                               while (beamY > toY) {
                                                   beamY -= MAX_DISTANCE_TO_BEAM_CHECK;
                                                   // Multiplying before dividing keeps the integer x
                                                   // offset close to the exact ratio of the two runs.
                                                   beamX = (beamY -  fromY) * (toX - fromX) * 1000 / (toY - fromY) / 1000 + fromX;
                                                   if(beamY <= toY){
                                                       beamX = toX;
                                                       beamY = toY;
                                                        }
                                                   if (Camera.hits(beamX, beamY, 1, 1, 0)) {
                                                       break; //collide on ground
                                                      }
                                                    }
                                               } else if (fromY < toY) {
                                                   while (beamY < toY) {
                                                       beamY += MAX_DISTANCE_TO_BEAM_CHECK;
                                                       beamX = (beamY -  fromY) * (toX - fromX) * 1000 / (toY - fromY) / 1000 + fromX;
                                                       if(beamY >= toY){
                                                             beamX = toX;
                                                             beamY = toY;
                                                         }
                                                       if (Camera.hits(beamX, beamY, 1, 1, 0)) {
                                                             break; //collide on ground
                                                        }
                                                  }
                                             } else {
                                                 // This branch is reached only when the aim point
                                                 // equals the start point.
                                                 beamX = toX;
                                                 beamY = toY;
                                             }
                                        }
                                } else {
                                  beamX = toX;
                                  beamY = toY;
                                }



                               // The explosion appears where the beam ended, whether a tile
                               // stopped it or it reached the aim point.
                               GameScreen.spawnExplosion(beamX, beamY);


                                //Force turn.
                                if(Math.abs(y - (player.y - 20)) > Math.abs(x - player.x)){
                                if(y < player.y - 20){
                                    setDirection(1);
                                } else {
                                    setDirection(0);
                                }
                                } else {
                                    if(x < player.x){
                                        setDirection(3);
                                    } else {
                                        setDirection(2);
                                    }
                                }

                                // State 2 blocks further shots until its animation ends and update
                                // resets the sub to 0.
                                setState(2);
                                    // The player takes 5 damage only when collidesWith reports the
                                    // beam's end point.
                                    if (player.collidesWith(1, beamX, beamY, 1, 1)){
                                        player.damage(5);
                                        return;
                                    }
                            }
                        }
                        // While the player is in range, the tick ends here, skipping the chase
                        // turn and setState(1) below.
                        break;
                    }
                    // Out of range, and after 5 ticks without a tile hit, the sub turns toward the
                    // player along the larger gap and then moves in state 1.
                    if(seemsToBeStuck == 5){
                        if(Math.abs(x - player.x) > Math.abs(y - player.y)){
                            if(x > player.x){
                                setDirection(2);
                            } else {
                                setDirection(3);
                            }

                        } else {
                            if(y > player.y){
                                setDirection(0);
                            } else {
                                setDirection(1);
                            }
                        }
                    }
                    setState(1);
                    return;
                }
              break;



              // These kinds follow the same patrol cycle as kinds 0 and 6, without the random
              // detour. Once alerted they never fire; instead they turn toward the player and hold
              // state 2, the only moving state for kind % 3 == 2, so this becomes a charge at
              // speed 7.
              case 2:
              case 8:
                  if(alert != 100){//Not attacking, decrease alert level.
                    if(collidesWithPlayer()){
                        //Player spotted, start attacking.
                        alert = 100;
                        return;
                    }
                    if (state == 0) {
                        setState(1);
                    }
                    if(state == 1){
                      if(alert > 0){
                        alert -= alertDecrement;
                        if(alert <= 0){
                            alert = 0;
                            setState(6);
                            return;
                        }
                      }
                    }
                    else if(state == 6){
                      if(alert < 99){
                        alert += alertIncrement;
                        if(alert >= 99){
                            alert = 99;
                            setState(1);
                            return;
                        }
                      }
                    }
                } else {
                    if(seemsToBeStuck == 5){
                        if(Math.abs(x - player.x) > Math.abs(y - player.y)){
                            if(x > player.x){
                                setDirection(2);
                            } else {
                                setDirection(3);
                            }

                        } else {
                            if(y > player.y){
                                setDirection(0);
                            } else {
                                setDirection(1);
                            }
                        }
                    }
                    // Each alerted tick sets state 2 again, so the charge continues until a hit
                    // moves the sub into state 4.
                    setState(2);
                }
            break;



              default:
                  break;
            }
        }
    }

    /**
     * Applies one step, keeps the sub inside the map, resolves tile hits and enforces the patrol
     * box, and for kind % 3 == 2 checks whether the sub rams the player.
     */
    private void moveBy(int dx, int dy) {
        x += dx;
        y += dy;

        // Reaching a map edge clamps the position and picks a random direction from 0-3, which may
        // be the same direction.
        if(x < 0){
            x = 0;
            setDirection(GameUtils.randomRange(0,3));
        }
            // The right edge is the map width in pixels minus the measured width. y is the sub's
            // bottom, so it may reach the full map height.
            if(x > (Camera.tileW * Camera.mapCols) - width){
                x = (Camera.tileW * Camera.mapCols) - width;
                setDirection(GameUtils.randomRange(0,3));
            }
            if(y < 0){
            y = 0;
            setDirection(GameUtils.randomRange(0,3));
            }
            if(y > (Camera.mapRows * Camera.tileH)){
            y = (Camera.mapRows * Camera.tileH);
            setDirection(GameUtils.randomRange(0,3));
            }

        // Tile and patrol box checks run only when the frame has a collision box. The first box
        // also supplies the width and height used by draw and by the right edge clamp.
        touching = getFrameBoxCount(0);
        if (touching != 0) {

            //Find out where it hit.
            getBox(0, 0, boundingBox);
            if (width == -1) {//not measured yet.
                width = boundingBox[2];
                height = boundingBox[3];
            }

            // A tile hit pushes the sub 1 pixel clear of the tile on the side it came from and
            // resets the stuck counter. Alerted subs other than kind 1 re-aim at the player; the
            // rest turn a quarter: up to left, left to down, down to right and right to up.
            if (Camera.hits(boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3], 0)) {
                seemsToBeStuck = 0;
                switch (direction) {
                  case 0: // up
                    // y is the bottom, so the tile bottom plus the box height plus 1 puts the box
                    // top just below the tile.
                    y = Camera.hitY + Camera.hitH + boundingBox[3] + 1;
                    if (alert == 100 && kind != 1) {
                        aimAtPlayer();
                        break;
                    }
                    setDirection(2);
                    break;
                  case 1: // down
                      y = Camera.hitY - 1;
                      if (alert == 100 && kind != 1) {
                          aimAtPlayer();
                          break;
                      }
                      setDirection(3);
                      break;
                  case 2: // left
                    // x is the horizontal centre, so half the box width is added to clear the
                    // tile's right edge by 1 pixel.
                    x = Camera.hitX + Camera.hitW + (boundingBox[2] >> 1) + 1;
                    if (alert == 100 && kind != 1) {
                        aimAtPlayer();
                        break;
                    }
                    setDirection(1);
                    break;
                  case 3: // right
                    x = Camera.hitX - (boundingBox[2] >> 1) - 1;
                    if (alert == 100 && kind != 1) {
                        aimAtPlayer();
                        break;
                    }
                    setDirection(0);
                    break;
                  default:
                    break;
                }
            }

            // Patrolling subs that reach the patrol box edge are clamped to it and turn in the
            // same order as on a tile hit.
            if (alert != 100) {
                switch (direction) {
                  case 0: // up
                    if (y < this.mapBounds[1]) {
                        y = mapBounds[1];
                        setDirection(2);
                    }
                    break;
                  case 1: // down
                    if (y > this.mapBounds[3]) {
                        y = mapBounds[3];
                        setDirection(3);
                    }
                    break;
                  case 2: // left
                    if (x < this.mapBounds[0]) {
                        x = mapBounds[0];
                        setDirection(1);
                    }
                    break;
                  case 3: // right
                    if (x > this.mapBounds[2]) {
                        x = mapBounds[2];
                        setDirection(0);
                    }
                    break;
                  default:
                    break;
                }
            }


        }



        // Only called while moving, so this type can ram only in state 2. Touching the player's 30
        // by 40 area above x,y deals 50 damage to the player and 100 to the sub.
        if (kind % 3 == 2) {
          //Check if hit the player.
            if(state == 4 || state == 5 || state == 9){
                return;
            }

            if (player.collidesWith(1, x - 15, y - 40, 30, 40)) {
              player.damage(50);
              //Instant kill
              damage(100);
          }
          return;
      }
    }

    /**
     * Ignored while paused or while the sub is hit, exploding or gone. Otherwise it sets full
     * alert, turns kinds 3-5 into 0-2, subtracts mod and enters state 4; update checks health when
     * that animation ends.
     */
    public final void damage(int mod) {
        if (GameUtils.isPaused()) {
            return;
        }

        if(state == 4 || state == 5 || state == 9){
            return;
        }

        alert = 100;
        if(kind > 2  && kind < 6){
            kind = kind - 3;
        }

        // A sub hit in state 6 does not alert its neighbours.
        if(state != 6){
            //Alert the others nearby.
            for (int i = 0; i < GameScreen.actorCount; i++) {
                // Any actor other than this sub and the player gets alert 100 and the kind shift
                // when its point 20 above y lies in a 300 by 300 square centred 20 above this sub.
                if (GameScreen.actors[i] != this
                    && GameScreen.actors[i] != player
                    && GameUtils.overlaps(x - 150, (y - 20) - 150, 300, 300, GameScreen.actors[i].x, GameScreen.actors[i].y - 20, 1, 1)) {
                    GameScreen.actors[i].alert = 100;
                    if(GameScreen.actors[i].kind > 2  && GameScreen.actors[i].kind < 6){
                        GameScreen.actors[i].kind = GameScreen.actors[i].kind - 3;
                    }
                }
            }
        }
        health -= mod;
        setState(4);
    }

    /**
     * The parameters shadow the fields. A point inside the 30 by 30 box above the sub damages it,
     * by 5 for kind % 3 == 2 and by 20 otherwise. A point elsewhere in the detectRange square sets
     * alert to 100 if it is not already.
     */
    public final void attract(int x, int y) {
        if (GameUtils.overlaps(this.x - 15, (this.y - 30), 30, 30, x, y, 1, 1)) {
            if (kind % 3 == 2) {
                damage(5);
                return;
            }
            damage(20);
            return;
        }
        else {
            //Partial awareness.
            if(alert != 100){
                orgAlertX = this.x - detectRange / 2;
                orgAlertY = (this.y - 20) - detectRange / 2;

                if(GameUtils.overlaps(orgAlertX, orgAlertY, detectRange, detectRange, x, y, 1, 1)){
                    alert = 100;
                }
                else{
                    return;
                }
            }
            else{
                return;
            }
        }
    }

}
