/*
 * Runs one level of play. loadLevel fills the shared static actor array from the spawn tiles of
 * the current map and picks that level's dialogue scripts. render does one frame's work: it
 * updates every actor, paints actors and effects in y order, then draws explosions, target
 * markers, the dialogue panel and the HUD, and finally ticks the timer. update handles keys only
 * while a dialogue is open. Most state lives in static fields, so openDialog, spawnExplosion and
 * addEffect work without an instance, but the constructor must run first because it creates the
 * camera, player, dialog and explosion pool.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Screen mode is 4 while a dialogue is open; closeDialog and loadLevel set it back to 0.
     * update acts only in mode 4, and in that mode render skips collecting targets and skips the
     * countdown.
     */
    public static int state;
    /**
     * Holds everything that is updated and drawn each frame, and only indices below actorCount are
     * valid. loadLevel refills it from 0 and appends the player last, and render re-sorts it by y
     * every frame, so an actor's index is not stable.
     */
    public static Actor[] actors = new Actor[50];
    public static int actorCount = 0;

    /**
     * Writes at actorCount and then advances it. The array has 50 slots, so a level may place at
     * most 50 actors, the player included.
     */
    private static void addActor(Actor newActor) {
        actors[actorCount] = newActor;
        actorCount = actorCount + 1;
    }
    /**
     * These are the two frames of the target marker; render alternates between them through
     * frameTick.
     */
    private Image markerFrameA;
    private Image markerFrameB;
    private int frameTick;
    /**
     * Rebuilt at the start of each render from the actors that player.inRange accepts, then sorted
     * nearest first. It is left empty while a dialogue is open or while player.state is 10.
     */
    static Vector nearbyActors = new Vector();
    private Image breakImage;
    static Image knifeImage;
    static Image altKnifeImage;
    /**
     * Frames left on the level timer. loadLevel sets it to 1000 and render subtracts one per
     * unpaused frame.
     */
    static int countdown;
    /**
     * Each row is one conversation, opened by openDialog with its row index, and each string in a
     * row is one speech shown in turn.
     */
    private static String[][] levelTexts0 = {{"黄河、黄河，我是东方，已经到达目的地，请部署任务。", "东方，我们的情报是这个区域有可疑人员活动迹象，你的任务是对此地进行深入搜索。注意方向键控制活动方向，“5”键开枪，靠近你面前的掩体会蹲下，可以阻挡敌人的子弹，再按下方向键“上”可以越过掩体。", "好的，明白。"}, {"拾取手雷，按“*”键调出抛物线，确定目标后，按确定键掷出。手雷可以炸毁敌人的油桶，重机枪等武器，也可以对各种敌人造成伤害。"}, {"沉睡的敌人不会主动攻击你，靠近他们按确定键，可以一击必杀敌人，如果有多个敌人，而且他们的距离比较近的话，你还可以连续击杀他们。"}, {"雷兵！会投掷手雷的敌人，手雷将对你造成很大伤害，不过别担心，当手雷靠近你的时候按确定键，可以把手雷踢回到投掷者身边。注意冷静判断时机。"}, {"拾取可以回复生命值的血包，是可以补充生命值的。"}, {"你已经被敌人狙击手的瞄准镜锁定了！你需要不停的移动或者躲在掩体后躲避他的攻击。"}, {"前方是重机枪，它威力非常大，通过掩体躲避它的攻击，你只能用手雷炸死机枪上面的敌人，空的机枪你应该可以使用。"}, {"狙击枪的子弹，你装备的狙击枪可以派上用场了，靠近掩体按“#”键可以直接瞄准到敌人的狙击手，在瞄准镜瞄准敌人头部的时候按确定键击毙敌人。"}, {"这是可以打开机关门的钥匙啊。", "......黄河，我觉得这个区域的敌人和装备超过我们的情报，我想这可能是一批有组织的武装恐怖份子，我将继续深入调查。", "恩，可是后面的路可能相当危险......", "明白，我会小心的。", "好，你注意安全，我们随时联系。"}};
    /**
     * Parallel to levelTexts0: row i needs one entry per speech in levelTexts0 row i. A value of 0
     * selects speakerNames[0] and its name color; any other value selects speakerNames[1].
     */
    private static int[][] layout0 = {{0, 1, 0}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1, 0, 1, 0, 1}};
    private static String[][] levelTexts1 = {{"东方，前面可能是生化兵，没想到敌人的装备这么先进，注意他们的状态不要惊醒他们，被他们发现可能会九死一生，趁他们在沉睡的时候近身刀杀他们吧。"}};
    /**
     * Parallel to levelTexts1, with one speaker value per speech.
     */
    private static int[][] layout1 = {{1}};
    private static String[][] levelTexts2 = {{"呃，我闻到爆炸物的味道了，难道前面有地雷，这个是探雷器么？"}, {"巡逻车？？我的天，这些人打算做什么？", "我有不好的预感了，尽可能多观察车的行动轨迹吧，很显然被他碰到就只有死了。"}, {"死路了？？", "上面的是爆破包，快，在车巡逻回来前，把它埋设在这里的门旁边吧，埋好后注意隐蔽。"}, {"兵营？到底有多少敌人？", "不清楚，我只是知道敌人已经被惊动了，你得背水一战了......", "呵呵，小意思。"}};
    /**
     * Parallel to levelTexts2 row by row, in the same way layout0 pairs with levelTexts0.
     */
    private static int[][] layout2 = {{0}, {0, 1}, {0, 1}, {0, 1, 0}};
    /**
     * Marks which conversations have been opened this level. loadLevel allocates 10 entries, more
     * than the 9 rows of the largest script.
     */
    static boolean[] dialogSeen;
    private static String[] speakerNames = {"东方", "黄河"};
    private Image fivePanel;
    private Image fiveAnim;
    private Image poundPanel;
    private Image poundAnim;
    /**
     * The camera owns the map layers: loadLevel loads tiles into layer 1 and reads spawn codes
     * from layer 2.
     */
    private static Camera tileMap;
    static Player player;
    private static Level enemySheet;
    private static Level enemySheet2;
    private static Image[] enemyFrames;
    private static Image[] enemyFrames2;
    private static Level bulletSheet;
    private static Image[] bulletFrames;
    /**
     * Fixed pool of explosions. A phase of -1 marks a free slot, and spawnExplosion reuses free
     * slots rather than allocating.
     */
    private static Explosion[] explosions;
    /**
     * Static sprites merged into the actor draw order. render expects them sorted by ascending y,
     * which loadLevel's sort establishes; addEffect only appends to the end.
     */
    private static Vector effects = new Vector();

    public static void addEffect(StaticSprite e) {
        effects.addElement(e);
    }
    private Actor currentActor;
    private Actor otherActor;
    /**
     * Used inverted in render's target sort: true means a whole pass made no swap, which ends the
     * loop.
     */
    private boolean swapped;
    private Sprite swapTemp;
    /**
     * Position within speeches. speeches and speakerIndices are the rows of texts and layout that
     * openDialog picked for the current conversation.
     */
    private static int speechIndex;
    private static String[] speeches;
    static boolean dialogOpen;
    private static int[] speakerIndices;
    private static int[][] layout;
    private static String[][] texts;
    private static int panelWidth = 240;
    private static int panelHeight = 50;
    /**
     * Subtraction binds tighter than the shift, so panelX is (240 - 240) >> 1 = 0 and panelY is
     * (320 - 50) >> 1 = 135. This centers the panel in the 240 by 320 area the code draws into.
     */
    private static int panelX = 240 - panelWidth >> 1;
    private static int panelY = 320 - panelHeight >> 1;
    private static int boxHeight;
    /**
     * boxHeight is assigned inside the expression, so both sizes are 50 - 6 = 44 and the speaker
     * box is square. With boxX 3 and boxY 138, it sits 3 pixels inside the panel.
     */
    private static int boxWidth = boxHeight = panelHeight - 6;
    private static int boxX = panelX + 3;
    private static int boxY = panelY + 3;
    /**
     * Pixel offsets that nudge the key hint images right and back, advanced one step per frame
     * while a dialogue is open.
     */
    private static int[] animPattern = {0, 1, 2, 3, 2, 1};
    private int animStep;
    private Sprite nearest;
    private boolean sortChanged;
    /**
     * Index of the next actor to paint in render's merge. It walks from the last index (smallest
     * y) down to 0.
     */
    private int drawIndex;
    private StaticSprite currentEffect;
    /**
     * The HUD box is three digit-widths wide and one font-height tall, centered on the bottom edge
     * behind the ammo count drawn at x 120.
     */
    private int hudWidth = GameUtils.stringWidth("000");
    private int hudHeight = GameUtils.fontHeight();
    private int hudX = 240 - hudWidth >> 1;
    private int hudY = 320 - hudHeight;
    static boolean levelOver;
    static boolean timeUp;
    private static int lastLevel;
    static int level;
    /**
     * loadLevel sets this, so the timer stays stopped until it is cleared.
     */
    static boolean countdownPaused;
    private static Dialog dialog;

    static {
        lastLevel = 2;
        // level is the current level index; loadLevel, loadMaps and render's level advance all
        // read it.
        level = 0;
    }

    /**
     * Loads the screen's images and sprite data; the numbers passed to
     * setProgress report the loading progress.
     */
    public GameScreen() {
        GameUtils.setProgress(10);
        GameUtils.setProgress(12);
        markerFrameA = GameUtils.loadImage("/qm0.io");
        GameUtils.setProgress(13);
        markerFrameB = GameUtils.loadImage("/qm1.io");
        GameUtils.setProgress(15);
        GameUtils.setProgress(17);
        breakImage = GameUtils.loadImage("/break.io");
        GameUtils.setProgress(18);
        GameUtils.setProgress(20);
        GameUtils.setProgress(21);
        GameUtils.setProgress(22);
        GameUtils.setProgress(23);
        GameUtils.setProgress(24);
        GameUtils.setProgress(25);
        GameUtils.setProgress(26);
        knifeImage = GameUtils.loadImage("/knife.io");
        altKnifeImage = GameUtils.loadImage("/notKnife.io");
        GameUtils.setProgress(27);
        GameUtils.setProgress(28);
        GameUtils.setProgress(29);
        // Dialog and Explosion are inner classes, so they can only be created with an instance, as
        // here. Static methods reach the dialog through this static field.
        dialog = new Dialog();
        tileMap = new Camera();
        player = new Player("/hero.ct", "/hero.pkg");
        GameUtils.setProgress(30);
        // Both the sheet and its frames are kept, because loadLevel passes this pair to each enemy
        // it spawns.
        enemyFrames = Level.loadFrames(enemySheet = Level.load("/enemy.ct"), "/enemy.pkg");
        GameUtils.setProgress(40);
        GameUtils.setProgress(41);
        enemyFrames2 = Level.loadFrames(enemySheet2 = Level.load("/enemy2.ct"), "/enemy2.pkg");
        GameUtils.setProgress(42);
        GameUtils.setProgress(43);
        bulletFrames = Level.loadFrames(bulletSheet = Level.load("/zidanhuichen.ct"), "/zidanhuichen.pkg");
        GameUtils.setProgress(44);
        // Must come after the bullet sheet and frames load on the line above, because every
        // explosion is built from them.
        initExplosions(30);
        GameUtils.setProgress(45);
        fivePanel = GameUtils.loadImage("/fivePanel.io");
        GameUtils.setProgress(46);
        fiveAnim = GameUtils.loadImage("/fiveSJ.io");
        GameUtils.setProgress(47);
        poundPanel = GameUtils.loadImage("/poundPanel.io");
        GameUtils.setProgress(48);
        poundAnim = GameUtils.loadImage("/poundSJ.io");
        GameUtils.setProgress(49);
    }

    /**
     * Pooled explosion sprite, where phase -1 means free and 0 means playing. Because it is an
     * inner class, instances need a GameScreen, which is why the pool is built in the instance
     * method initExplosions.
     */
    final class Explosion extends Sprite {

        int phase = -1;
        int loopCount;

        public Explosion(Level sheet, Image[] frames) {
            super(sheet, frames);
        }
    }

    /**
     * Spawns an explosion effect at the given world coordinates.
     * If an explosion slot is free, it is positioned there. Otherwise nothing happens.
     */
    public static void spawnExplosion(int x, int y) {
        for (int index = 0; index < explosions.length; index++) {
            if (explosions[index].phase == -1) {
                Explosion explosion = explosions[index];
                if (explosion.phase != 0) {
                    // Restarting at frame 0 with ended cleared makes render play the whole
                    // animation. render sets phase back to -1 once ended is set.
                    explosion.phase = 0;
                    explosion.frameIndex = 0;
                    explosion.frameTick = 0;
                    explosion.loopCount = 0;
                    explosion.ended = false;
                }
                explosion.x = x;
                explosion.y = y;
                return;
            }
        }
    }

    /**
     * Allocates the explosion pool; each explosion uses the bullet dust
     * sprite data for its animation.
     */
    private void initExplosions(int count) {
        explosions = new Explosion[count];
        for (int i = 0; i < explosions.length; i++) {
            explosions[i] = new Explosion(bulletSheet, bulletFrames);
        }
    }

    /**
     * Works in a fixed order: collect and sort targets, update the player, paint the background,
     * update the other actors, sort actors by y, flag close pairs, paint actors and effects, then
     * explosions, markers, dialogue, HUD and timer. Anything painted later appears on top of what
     * came before.
     */
    public final void render(Graphics g) {
        nearbyActors.removeAllElements();
        // Targets are not collected while a dialog is open (state 4) or while player.state is 10,
        // so no target markers are drawn then.
        if (state != 4 && player.state != 10) {
            for (int i = 0; i < actorCount; ++i) {
                if (actors[i] != player && player.inRange(actors[i])) {
                    nearbyActors.addElement(actors[i]);
                }
            }
            // bubble sort by distance to the player, nearest first
            int swapCount = 0;
            swapped = false;
            while (!swapped) {
                swapped = true;
                for (swapCount = 0; swapCount < nearbyActors.size() - 1; swapCount++) {
                    Sprite near1 = (Sprite) nearbyActors.elementAt(swapCount);
                    Sprite near2 = (Sprite) nearbyActors.elementAt(swapCount + 1);
                    // Distance is Manhattan, |dx| + |dy|. For example, a target 30 to the right
                    // and 40 above is 70 away, so one 60 straight below sorts before it.
                    int d1 = Math.abs(near1.x - player.x) + Math.abs(near1.y - player.y);
                    int d2 = Math.abs(near2.x - player.x) + Math.abs(near2.y - player.y);
                    if (d1 > d2) {
                        swapped = false;
                        swapTemp = near1;
                        nearbyActors.setElementAt(near2, swapCount);
                        nearbyActors.setElementAt(swapTemp, swapCount + 1);
                    }
                }
            }
        }
        // The player is updated before the background is painted and the other actors after it.
        // All updates finish before any actor is drawn, so every draw uses this frame's positions.
        player.update();
        Camera.paintBackground(g);
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != player) {
                actors[i].update();
            }
        }
        // Bubble sort on descending y that stops after a pass with no swap. Index 0 ends up with
        // the largest y and the last index with the smallest, so the paint loops below walk from
        // the end to paint smaller y first.
        int n = actorCount - 1;
        for (int i = 0; i < n; i++) {
            sortChanged = false;
            for (int i2 = 0; i2 < n; i2++) {
                if (actors[i2].y < actors[i2 + 1].y) {
                    sortChanged = true;
                    Actor tmp = actors[i2];
                    actors[i2] = actors[i2 + 1];
                    actors[i2 + 1] = tmp;
                }
            }
            if (!sortChanged) {
                break;
            }
        }
        // Pairs each non-player actor with every other non-player actor. If GameUtils.overlaps
        // accepts the 1 by 1 area 20 pixels above the first actor's y and the 240 by 240 area
        // starting at (x - 135, y - 140) of the second, both get attacking set. This loop only
        // ever sets the flag to true.
        int j = 0;
        for (; j < actorCount; ++j) {
            if (actors[j] != player) {
                currentActor = actors[j];
                for (int k = 0; k < actorCount; ++k) {
                    otherActor = actors[k];
                    if (otherActor != player
                            && otherActor != currentActor
                            && GameUtils.overlaps(
                                    currentActor.x,
                                    currentActor.y - 20,
                                    1,
                                    1,
                                    otherActor.x - 15 - 120,
                                    otherActor.y - 20 - 120,
                                    240,
                                    240)) {
                        currentActor.attacking = true;
                        otherActor.attacking = true;
                    }
                }
            }
        }
        // Merges effects, in ascending y, with actors taken from the last index, so whichever has
        // the smaller y is painted first. On equal y, the effect goes first only when its x is
        // smaller. Example: actors at y 200 and 120 and an effect at y 150 paint as actor 120,
        // effect, actor 200.
        drawIndex = actorCount - 1;
        for (int effectIndex = 0; effectIndex < effects.size();) {
            currentEffect = (StaticSprite) effects.elementAt(effectIndex);
            // All actors are painted, so the remaining effects are painted in list order.
            if (drawIndex < 0) {
                currentEffect.paintSprite(g);
                ++effectIndex;
            } else {
                if (currentEffect.y < actors[drawIndex].y) {
                    currentEffect.paintSprite(g);
                } else if (currentEffect.y == actors[drawIndex].y
                        && currentEffect.x < actors[drawIndex].x) {
                    currentEffect.paintSprite(g);
                } else {
                    // When turning is set the player is skipped here and painted after
                    // everything else below.
                    if (!player.turning || actors[drawIndex] != player) {
                        actors[drawIndex].draw(g);
                    }
                    --drawIndex;
                    // Keeps the same effect so it is compared against the next actor, which has a
                    // larger y.
                    continue;
                }
                ++effectIndex;
            }
        }
        if (drawIndex >= 0) {
            // Actors still left over after all effects are drawn, walked down to 0 as in the merge
            // above.
            for (int lim = drawIndex; lim >= 0; lim--) {
                if (!player.turning || actors[lim] != player) {
                    actors[lim].draw(g);
                }
            }
        }
        // A turning player was skipped in both paint loops above, so painting it here puts it
        // above every actor and effect.
        if (player.turning) {
            player.draw(g);
        }
        // draw active explosions
        {
            // Each playing explosion draws and advances its frame. The slot is freed once its
            // animation reports ended, after that last frame has been drawn.
            for (int ei = 0; ei < explosions.length; ei++) {
                if (explosions[ei].phase == -1) continue;
                Explosion ex = explosions[ei];
                if (ex.phase != -1) {
                    ex.drawFrame(g, false);
                    if (ex.ended) ex.phase = -1;
                }
            }
        }
        if (!nearbyActors.isEmpty()) {
            // frameTick flips between 0 and 1 on each frame that has a target, so the marker
            // alternates between its two images.
            frameTick += 1;
            if (frameTick > 1) {
                frameTick = 0;
            }
            GameUtils.resetClip(g);
            // Markers are shown on at most player.unitCount of the nearest targets; loadLevel
            // sets unitCount to 1.
            for (int i = 0; i < player.unitCount && i < nearbyActors.size(); i++) {
                nearest = (Sprite) nearbyActors.elementAt(i);
                int drawX = nearest.x;
                // The marker sits 20 pixels above the target's y and is moved into screen space by
                // subtracting the camera position.
                int drawY = nearest.y - 20;
                if (frameTick == 0) {
                    g.drawImage(markerFrameA, drawX - Camera.camX, drawY - Camera.camY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(markerFrameB, drawX - Camera.camX, drawY - Camera.camY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        Graphics gDlg = g;
        // Draws the 240 by 50 panel at (0, 135), then the speaker's name centered in the 44-pixel
        // square box at (3, 138). The name color depends on whether the speaker value is 0.
        if (dialogOpen) {
            gDlg.setColor(0);
            gDlg.fillRect(panelX, panelY, panelWidth, panelHeight);
            gDlg.setColor(16777215);
            gDlg.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
            gDlg.setColor(3355443);
            gDlg.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            if (speakerIndices[speechIndex] == 0) {
                gDlg.setColor(65535);
                int nameX = boxX + boxWidth / 2;
                int nameY = boxY + boxHeight / 2 - GameUtils.fontHeight() / 2;
                gDlg.drawString(speakerNames[0], nameX, nameY, Graphics.TOP | Graphics.HCENTER);
            } else {
                gDlg.setColor(16711680);
                int nameX2 = boxX + boxWidth / 2;
                int nameY2 = boxY + boxHeight / 2 - GameUtils.fontHeight() / 2;
                gDlg.drawString(speakerNames[1], nameX2, nameY2, Graphics.TOP | Graphics.HCENTER);
            }
            GameUtils.resetClip(gDlg);
            animStep += 1;
            if (animStep == animPattern.length) {
                animStep = 0;
            }
            gDlg.setColor(3355443);
            // Key hints go just under the panel, from y 186: the pound and five images, whose
            // animated parts shift by animPattern.
            gDlg.fillRect(189, panelY + panelHeight + 1, 50, 4);
            gDlg.fillRect(189, panelY + panelHeight + 6, 50, 4);
            gDlg.drawImage(poundPanel, 197, panelY + panelHeight + 1, 0);
            gDlg.drawImage(poundAnim, 205 + animPattern[animStep], panelY + panelHeight + 2, 0);
            gDlg.drawImage(fivePanel, 220, panelY + panelHeight + 1, 0);
            gDlg.drawImage(fiveAnim, 228 + animPattern[animStep], panelY + panelHeight + 2, 0);
            int textColor = 16777214;
            Dialog d = dialog;
            gDlg.setColor(textColor);
            // Rows are indexed into lines as pageIndex * linesPerPage + row. While typing, rows
            // before lineIndex are drawn whole and the current row is drawn further down, cut to
            // charIndex characters. Once typing stops, rows 0 through lineIndex are all drawn
            // whole.
            if (d.typing) {
                for (int di = 0; di < d.lineIndex; di++) {
                    gDlg.drawString(d.lines[d.pageIndex * d.linesPerPage + di],
                            d.originX, d.originY + di * GameUtils.fontHeight(), 0);
                }
            } else {
                for (int di = 0; di <= d.lineIndex; di++) {
                    gDlg.drawString(d.lines[d.pageIndex * d.linesPerPage + di],
                            d.originX, d.originY + di * GameUtils.fontHeight(), 0);
                }
            }
            if (d.typing) {
                for (int ci = 0; ci < d.lines[d.pageIndex * d.linesPerPage + d.lineIndex].length(); ci++) {
                    gDlg.drawString(d.lines[d.pageIndex * d.linesPerPage + d.lineIndex].substring(0, d.charIndex),
                            d.originX, d.originY + d.lineIndex * GameUtils.fontHeight(), 0);
                }
                // Reveals one more character per frame. Past the end of a row, typing moves to the
                // next row, unless this row is the last of all the text or the last of its page;
                // then typing stops and update waits for confirm. With 3 rows per page, finishing
                // row 2 of page 0 stops typing even if more lines follow.
                d.charIndex += 1;
                if (d.charIndex > d.lines[d.pageIndex * d.linesPerPage + d.lineIndex].length()) {
                    if (d.lineIndex + d.pageIndex * d.linesPerPage != d.lines.length - 1
                            && d.lineIndex < d.linesPerPage - 1) {
                        d.charIndex = 0;
                        d.lineIndex += 1;
                    } else {
                        d.typing = false;
                    }
                }
            }
        }
        Graphics gHud = g;
        GameUtils.resetClip(gHud);
        gHud.setColor(3355443);
        gHud.fillRect(hudX, hudY, hudWidth, hudHeight);
        gHud.setColor(3847925);
        gHud.drawString(String.valueOf(player.ammo), 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        gHud.drawImage(breakImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        {
            int bx = 12;
            int by = 315;
            int bgW = 40;
            int barH = 5;
            gHud.setColor(3355443);
            gHud.fillRect(bx, by, bgW, barH);
            // Width scales 40 pixels to health out of 100; health 35 gives 40 * 35 / 100 = 14
            // pixels. The bar above it at y 310 is the reload bar.
            int healthW = bgW * player.health / 100;
            gHud.setColor(16711680);
            gHud.fillRect(bx, by, healthW, barH);
            gHud.setColor(0);
            gHud.drawRect(bx, by, bgW - 1, barH - 1);
        }
        {
            int bx = 12;
            int by = 310;
            int bgW = 40;
            int barH = 5;
            gHud.setColor(3355443);
            gHud.fillRect(bx, by, bgW, barH);
            {
                if (Player.reloading) {
                    gHud.setColor(65535);
                    // Multiplying by 100 and then dividing by 100 leaves the result unchanged;
                    // e.g. reloadTicks 3 of reloadTime 6 fills 20 of 40 pixels. Reaching reloadTime
                    // calls player.reset().
                    int reloadW = bgW * Player.reloadTicks * 100 / Player.reloadTime / 100;
                    gHud.fillRect(bx, by, reloadW, barH);
                    if (Player.reloadTicks == Player.reloadTime) {
                        player.reset();
                    }
                }
            }
            gHud.setColor(0);
            gHud.drawRect(bx, by, bgW - 1, barH - 1);
        }
        // The countdown runs only while unpaused and nonzero, and it is shown in tenths: 1000
        // frames display as 100. It stops during dialogs and while the player's state is 10.
        if (!countdownPaused && countdown != 0
                && player.state != 10 && state != 4) {
            countdown -= 1;
            g.setColor(16711680);
            String s = String.valueOf(countdown / 10);
            g.drawString(s, 5, 5, 0);
            // timeUp is set on the frame the counter reaches 0, and the check below then advances
            // the level on that same frame.
            if (countdown == 0) {
                timeUp = true;
            }
        }
        if (!timeUp) {
            return;
        }
        level += 1;
        // lastLevel is the index of the last level (2). Going past it clamps level and shows the
        // ending instead of loading another level.
        if (level > lastLevel) {
            level = lastLevel;
            GameUtils.app.showEnding();
        } else {
            GameUtils.app.startNextLevel();
        }
    }

    /**
     * Opens conversation textIndex of the current level and starts typing its first speech. Text
     * starts at x 50, right of the speaker box, is wrapped to 240 - 50 - 3 = 187 pixels, and is
     * paged by the 44-pixel box height.
     */
    public static void openDialog(int textIndex) {
        state = 4;
        dialogOpen = true;
        // textIndex indexes both layout and texts, and dialogSeen has 10 entries, so textIndex
        // must be valid for all three. loadLevel must have run first, otherwise layout and texts
        // are null.
        dialogSeen[textIndex] = true;
        speechIndex = 0;
        speakerIndices = layout[textIndex];
        speeches = texts[textIndex];
        Dialog d = dialog;
        int textX = boxX + boxWidth + 3;
        int textY = boxY;
        int textHeight = boxHeight;
        int lineWidth = 240 - (boxX + boxWidth + 3) - 3;
        String[] dialogLines = GameUtils.wrapText(speeches[0], lineWidth);
        d.start(textX, textY, textHeight, dialogLines);
    }

    /**
     * Only returns to mode 0. The speech and page positions are left as they are, and the next
     * openDialog resets them.
     */
    private static void closeDialog() {
        state = 0;
        dialogOpen = false;
    }

    /**
     * Does nothing when GameUtils.isBusy is true or when not in mode 4. Confirm first finishes
     * typing the current page, then turns pages, then moves to the next speech, and closes after
     * the last page of the last speech. Back closes the dialogue at once.
     */
    public final void update() {
        if (GameUtils.isBusy()) {
            return;
        }
        switch (state) {
            case 4:
                if (GameUtils.confirmPressed()) {
                    if (dialog.typing) {
                        // show the rest of the current page at once
                        if (dialog.pageIndex == dialog.pageCount - 1) {
                            // Jumps to the last row of the page. Earlier pages are full, so that
                            // row is linesPerPage - 1. On the last page it is (lines.length - 1) %
                            // linesPerPage; for example, 7 lines at 3 per page leave only row 0 on
                            // page 2.
                            dialog.lineIndex = (dialog.lines.length - 1) % dialog.linesPerPage;
                        } else {
                            dialog.lineIndex = dialog.linesPerPage - 1;
                        }
                        dialog.typing = false;
                        return;
                    }
                    if (speechIndex == speeches.length - 1) {
                        if (!advanceDialog()) {
                            closeDialog();
                            // Clearing pressedKeys keeps this same press from being seen again
                            // after the dialogue closes.
                            GameUtils.pressedKeys = 0;
                            return;
                        }
                        break;
                    }
                    // advanceDialog turns the page when one remains. Only when it returns false
                    // does the next speech begin, wrapped and laid out the same way as in
                    // openDialog.
                    if (!advanceDialog()) {
                        speechIndex++;
                        int textX = boxX + boxWidth + 3;
                        int maxWidth = 240 - (boxX + boxWidth + 3) - 3;
                        String newLine = speeches[speechIndex];
                        String[] wrappedLines = GameUtils.wrapText(newLine, maxWidth);
                        dialog.start(textX, boxY, boxHeight, wrappedLines);
                        return;
                    }
                    break;
                }
                if (GameUtils.backPressed()) {
                    closeDialog();
                    GameUtils.pressedKeys = 0;
                }
                break;
            default:
                break;
        }
    }

    public static void loadMaps() {
        // For level 2 this builds "/2.map" and "/2.dmap", and both are handed to the camera in one
        // call.
        String levelSuffix = new StringBuffer().append("/").append(level).append(".map").toString();
        String dmapSuffix = new StringBuffer().append("/").append(level).append(".dmap").toString();
        tileMap.load(levelSuffix, dmapSuffix);
    }

    /**
     * Resets the per-level state, picks the dialogue scripts for level, spawns enemies and places
     * the player from whatever tile ids camera layer 2 currently holds, then appends the player as
     * the last actor.
     */
    public final void loadLevel() {
        state = 0;
        effects.removeAllElements();
        layout = null;
        texts = null;
        dialogSeen = null;
        GameUtils.setProgress(10);
        GameUtils.setProgress(20);
        // All three known levels load the same /big0.pkg tiles into layer 1 and differ only in
        // their scripts.
        if (level == 0) {
            GameUtils.setProgress(30);
            tileMap.layers[1].loadTiles("/big0.pkg");
            layout = layout0;
            texts = levelTexts0;
        } else {
            if (level == 1) {
                GameUtils.setProgress(30);
                tileMap.layers[1].loadTiles("/big0.pkg");
                layout = layout1;
                texts = levelTexts1;
            } else if (level == 2) {
                GameUtils.setProgress(30);
                tileMap.layers[1].loadTiles("/big0.pkg");
                layout = layout2;
                texts = levelTexts2;
            }
        }
        // dialogSeen is only allocated for known levels; for any other level it stays null and
        // openDialog would throw.
        if (texts != null) {
            dialogSeen = new boolean[10];
        }
        GameUtils.setProgress(40);
        // 1000 frames shows as 100 on the timer, but it does not count down until countdownPaused
        // is cleared.
        countdown = 1000;
        actorCount = 0;
        levelOver = false;
        timeUp = false;
        dialogOpen = false;
        countdownPaused = true;
        player.turning = false;
        player.state = -1;
        player.grenades = 0;
        player.sniperRounds = 0;
        player.unitCount = 1;
        player.reset();
        player.health = 100;
        player.setState(0);
        player.setDirection(0);
        // Each cell of layer 2 other than -1 is a spawn code. 10, 12, 13, 15, 16 and 18 create a
        // Submarine from one of the two enemy sheets with a type number, 99 places the player, and
        // other codes are ignored. Positions are the bottom-center of the cell; col 3, row 5 with
        // 16-pixel tiles gives (56, 96).
        int[][] mapTiles = tileMap.layers[2].tileIds;
        for (int row = 0; row < mapTiles.length; ++row) {
            for (int col = 0; col < mapTiles[row].length; ++col) {
                if (mapTiles[row][col] != -1) {
                    switch (mapTiles[row][col]) {
                        case 10: {
                            Level level = enemySheet;
                            Image[] imgs = enemyFrames;
                            int centerX = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY = row * Camera.tileH + Camera.tileH;
                            Submarine sub = new Submarine(level, imgs, centerX, bottomY, 0);
                            addActor(sub);
                            break;
                        }
                        case 12: {
                            Level level2 = enemySheet2;
                            Image[] imgs2 = enemyFrames2;
                            int centerX2 = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY2 = row * Camera.tileH + Camera.tileH;
                            Submarine sub2 = new Submarine(level2, imgs2, centerX2, bottomY2, 2);
                            addActor(sub2);
                            break;
                        }
                        case 13: {
                            Level level3 = enemySheet;
                            Image[] imgs3 = enemyFrames;
                            int centerX3 = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY3 = row * Camera.tileH + Camera.tileH;
                            Submarine sub3 = new Submarine(level3, imgs3, centerX3, bottomY3, 3);
                            addActor(sub3);
                            break;
                        }
                        case 15: {
                            Level level4 = enemySheet2;
                            Image[] imgs4 = enemyFrames2;
                            int centerX4 = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY4 = row * Camera.tileH + Camera.tileH;
                            Submarine sub4 = new Submarine(level4, imgs4, centerX4, bottomY4, 5);
                            addActor(sub4);
                            break;
                        }
                        case 16: {
                            Level level5 = enemySheet;
                            Image[] imgs5 = enemyFrames;
                            int centerX5 = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY5 = row * Camera.tileH + Camera.tileH;
                            Submarine sub5 = new Submarine(level5, imgs5, centerX5, bottomY5, 6);
                            addActor(sub5);
                            break;
                        }
                        case 18: {
                            Level level6 = enemySheet2;
                            Image[] imgs6 = enemyFrames2;
                            int centerX6 = col * Camera.tileW + Camera.tileW / 2;
                            int bottomY6 = row * Camera.tileH + Camera.tileH;
                            Submarine sub6 = new Submarine(level6, imgs6, centerX6, bottomY6, 8);
                            addActor(sub6);
                            break;
                        }
                        case 99: {
                            Player p = player;
                            int startX = col * Camera.tileW + Camera.tileW / 2;
                            int startY = row * Camera.tileH + Camera.tileH;
                            p.setPosition(startX, startY);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // Sorts effects by ascending y, passing again until no swap happens, because render's
        // paint merge relies on that order.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < effects.size() - 1; ++i) {
                StaticSprite a = (StaticSprite) effects.elementAt(i);
                StaticSprite b = (StaticSprite) effects.elementAt(i + 1);
                if (a.y > b.y) {
                    swapped = true;
                    effects.setElementAt(b, i);
                    effects.setElementAt(a, i + 1);
                }
            }
        }
        // Added after the spawn loop, so the player takes the slot after every enemy and is
        // included in all of render's actor loops.
        addActor(player);
        GameUtils.setProgress(50);
        System.gc();
    }

    /**
     * Measures from the point 20 pixels above the player's y. Returns 0 when the target is mostly
     * above it, 1 when mostly below, 2 when left and 3 when right, with ties between |dy| and |dx|
     * going horizontal. Player (100, 200) and target (110, 150) give dy -30 and dx 10, so 0.
     */
    public static int directionTo(int dstX, int dstY) {
        int dy = dstY - (player.y - 20);
        int dx = dstX - player.x;
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dstY < player.y - 20) {
                return 0;
            }
            return 1;
        }
        if (dstX < player.x) {
            return 2;
        }
        return 3;
    }

    /**
     * Moves to the next page and restarts typing at its first character, returning true. On the
     * last page it changes nothing and returns false, which update treats as the end of the
     * speech.
     */
    private static boolean advanceDialog() {
        if (dialog.pageIndex < dialog.pageCount - 1) {
            dialog.charIndex = 0;
            dialog.lineIndex = 0;
            dialog.pageIndex += 1;
            dialog.typing = true;
            return true;
        }
        return false;
    }

    /**
     * Splits wrapped text into pages that fit the text area and reveals
     * the current line one character per frame.
     */
    final class Dialog {

        int originX;
        int originY;
        int lineIndex;
        int charIndex;
        int pageIndex;
        /**
         * Rows that fit in the given height. Together with pageIndex, it maps a page row to an
         * index in lines.
         */
        int linesPerPage;
        int pageCount;
        boolean typing;
        String[] lines;

        /**
         * Resets to the first character of page 0 and starts typing, with pageCount rounded up.
         * With height 44 and, say, a 14-pixel font, linesPerPage is 3, so 7 wrapped lines make 2
         * full pages plus 1, for 3 pages.
         */
        public final void start(int x, int y, int height, String[] wrapped) {
            int pagesNeeded = 0;
            originX = x;
            originY = y;
            charIndex = 0;
            lineIndex = 0;
            pageIndex = 0;
            linesPerPage = height / GameUtils.fontHeight();
            int fullPages = wrapped.length / linesPerPage;
            pagesNeeded = fullPages;
            if (wrapped.length % linesPerPage != 0) {
                pagesNeeded += 1;
            }
            pageCount = pagesNeeded;
            lines = wrapped;
            typing = true;
        }
    }
}
