import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling obstacle-course stage: the player steers past the planned
 * obstacles while the level timer runs down.
 */
public final class RaceLevel {

    /** Top of the playfield below the status line. */
    private static final int  HORIZON   = 20;

    /** First-time setup of the obstacle kind table has run. */
    public static boolean        initialized        = false;

    /** Height of the track between the top and bottom bands. */
    public static final int  TRACK_H   = GameCanvas.hudTop - HORIZON - 12;

    // ---- scene palette ------------------------------------------------

    /** Bands above the bottom water (RGB, height). */
    public static final int[][] LOWER_BANDS = {
        {13016173, 1}, {10713418, 1}, {9068593, 1},
        {13016173, 1}, {10713418, 6}
    };

    /** Bands below the top sky (RGB, height). */
    public static final int[][] SCENE_BANDS = {
        {10713418, 1}, {9068593, 2}, {9331765, 1}, {9660730, 1},
        {10121281, 1}, {10450246, 1}, {13016173, 1}, {9068593, 1}
    };

    // ---- scenery ------------------------------------------------------

    /** Animation ids of the background scenery pieces. */
    public static final int   SCENERY_ANIMS[] = { 85, 86, 87, 88, 89, 90 };
    /** Y position of each scenery piece. */
    public static final int   SCENERY_Y[] = {
        70, 26 + TRACK_H - 20 - 10 - 15, 105, 26 + TRACK_H - 20 + 2, 80, 26 + TRACK_H - 20 + 2
    };

    /** Ticks until the next collision test. */
    public static int         hitTestDelay     = 0;
    /** HUD marker animation frames while racing. */
    public static final int[] HUD_MARKER_ANIMS   = { 68, 69, 68, 70 };

    // ---- sprites --------------------------------------------------------

    public static int  spritePlayer    = -1;
    /** Follows the player at a fixed offset. */
    public static int  spriteFollower   = -1;
    /** Goal object at the end of the track. */
    public static int  spriteGoal    = -1;
    /**
     * Frame 55 at level start, 56 when the carried object lands and 57 while falling out. Its
     * timer 1 gates the next step.
     */
    public static int  spriteIcon      = -1;
    /** Carried by the player and dropped onto the goal object. */
    public static int  spriteCarried       = -1;
    /** Progress marker on the HUD. */
    public static int  spriteHUD       = -1;

    /** 0 = entry glide, 1 = racing, 2 = goal reached, 3 = falling out, 4 = sequence end, 5 = game over. */
    public static int  modePhase    = 0;
    /** Outcome decided this tick: -1 none, 0 goal reached, 1 hit, 2 out of time. */
    public static int  outcome = -1;

    /** Top band colours, outermost last. */
    public static final int[] SKY_COLORS = { 13430527, 12048101, 10731212 };
    /** Bottom band colours, innermost first. */
    public static final int[] WATER_COLORS = { 39321, 35209, 31354 };

    // ---- game state -----------------------------------------------------

    /** True while the fixed-table campaign is played. */
    public static boolean  isHard          = false;

    /** Current level index (-1 before the first level). */
    public static int      aScore         = -1;

    /** Lives remaining. */
    public static int      bForm             = 3;

    /** Distance scrolled along the track, in 1/1024px. */
    public static int      aSprite              = 0;

    /** Start distance of a level. */
    public static final int START_DISTANCE = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) << 10;

    /** Track distance at which the level ends. */
    public static int      trackEnd         = 0;

    /** The result message of this level was already shown. */
    public static boolean  resultShown         = false;

    /** Score. */
    public static int      aBase = 0;

    /** Distance credited towards the next distance bonus. */
    public static int      bonusDistance      = 0;

    /** Level stats: [obstacle count, max kind level, spacing, time]. */
    public static int[]    levelStats = new int[4];

    /** Level stats of the fixed campaign, one row per level. */
    public static final int[][] HARD_STATS = {
        {5, 1, 98, 7000}, {8, 2, 91, 6750}, {11, 3, 85, 6500}, {14, 4, 79, 6250}, {17, 5, 73, 6000}
    };

    /** Endless progression: base, step, step period in levels, limit. */
    public static final int[][] STAT_PROGRESSION = {
        {5, 1, 98, 6000}, {2, 1, -2, -200}, {1, 2, 1, 1}, {30, 5, 73, 3000}
    };

    /** Full time of the level. */
    public static int      fullTime = -1;

    // ---- spawn plan ------------------------------------------------------

    /** Planned obstacles: [kind, track distance]. */
    public static int[][]  spawnPlan = new int[30][2];
    /** Next plan row to spawn. */
    public static int      spawnPlanA = 0;
    /** Last plan row. */
    public static int      spawnPlanB = 29;

    /** Y of the bottom obstacles. */
    public static final int TRACK_BOTTOM = 26 + TRACK_H - 10;
    /** Right screen edge in 1/1024px. */
    public static final int RIGHT_EDGE = GameCanvas.screenWidth << 10;

    /** Sprite to obstacle kind mapping: [sprite, kind]. */
    public static int[][]  spriteKinds = new int[30][2];

    /**
     * Obstacle kinds: [0] side (0 top, 1 bottom), [1] first stat level,
     * [2] air stream (-1 up, 1 down, 0 none), [3] animation,
     * [4..7] hit box x, y, right and bottom inset (turned into width and
     * height on setup), [8] y offset.
     */
    public static final int[][] OBSTACLE_KINDS = {
        {1, 2, 0, 71, 1, 1, 2, 1, 0},
        {1, 2, -1, 72, 1, 1, 2, 1, 0},
        {1, 3, 0, 73, 1, 3, 2, 3, 0},
        {1, 3, 0, 74, 5, 4, 9, 4, 0},
        {0, 1, 0, 75, 3, 0, 6, 2, 0},
        {1, 4, 0, 76, 4, 3, 8, 3, 0},
        {1, 1, 0, 77, 2, 2, 4, 2, 0},
        {1, 1, 0, 78, 5, 2, 10, 2, 0},
        {0, 1, 0, 79, 2, 0, 4, 4, 0},
        {0, 4, 1, 80, 2, 0, 4, 11, 0},
        {0, 2, 0, 81, 8, 0, 12, 3, -13},
        {0, 5, 0, 82, 8, 0, 18, 0, -8},
        {0, 3, 1, 83, 2, 0, 4, 3, 0},
        {0, 2, 0, 84, 3, 0, 7, 4, -3}
    };

    /** Player velocity. */
    public static int spriteScrollSpeed = 0;
    /**
     * Vertical player speed. Positive moves down, as gravity adds 64 each tick.
     */
    public static int spriteFallSpeed = 0;

    /**
     * The left limit is (screenWidth - 49) / 2 px, because minus binds before the shifts; width
     * 176 gives 63px, or 64512. Going past it scrolls the track.
     */
    public static final int horizonMinX = GameCanvas.screenWidth - 49 >> 1 << 10;
    /**
     * Reaching the right limit stops horizontal speed.
     */
    public static final int horizonMaxX = GameCanvas.screenWidth - 49 << 10;
    /**
     * The bottom limit is 30px above TRACK_BOTTOM, and resting there disables steering.
     */
    public static final int horizonWarnY = TRACK_BOTTOM - 30 << 10;
    /**
     * The entry starts 49px beyond the right edge.
     */
    public static final int horizonStartX = GameCanvas.screenWidth + 49 << 10;
    /**
     * The start height is a third of the way from the top limit (53px, 54272) down to
     * horizonWarnY, because (range << 10) / 3072 equals range / 3.
     */
    public static final int horizonStartY = 54272 + (horizonWarnY - 54272 << 10) / 3072;
    /** X at which the entry glide ends. */
    public static final int planStartX = GameCanvas.screenWidth - 98 << 10;

    /** Vertical speed while falling out after a hit or time-out. */
    public static int      dropSpeed = 3072;
    /** Every planned obstacle has spawned; the goal is on the track. */
    public static boolean  goalOnTrack            = false;
    /** The carried object is dropping onto the goal. */
    public static boolean  carriedDropping = false;

    /**
     * The goal stands 54px above TRACK_BOTTOM, and its icon is 14px lower.
     */
    public static final int GOAL_TOP = TRACK_BOTTOM - 59 + 5;
    /** Track length after the last obstacle. */
    public static final int FINISH_MARGIN = GameCanvas.screenWidth * 3 >> 1 << 10;
    /**
     * The goal's x before placement centres a 93px-wide unit, so width 176 gives 41px. The icon
     * sits 53px further right.
     */
    public static final int GOAL_X = (GameCanvas.screenWidth - 93) / 2 << 10;
    public static final int GOAL_ICON_X = (GameCanvas.screenWidth - 93) / 2 + 53 << 10;

    /** The drop timer bar is drawn over the goal. */
    public static boolean  barVisible = false;

    public static final int HUD_Y = TRACK_BOTTOM + 5;
    /**
     * This quarter screen offsets the HUD marker so that it starts at half the screen.
     */
    public static final int HUD_MARKER_OFFSET = GameCanvas.screenWidth >> 2 << 10;
    /**
     * This is trimmed from the track length when mapping used time onto the marker's travel.
     */
    public static final int HUD_TRACK_TRIM = (GameCanvas.screenWidth >> 1) + 105 << 10;
    /** Height of an air stream. */
    public static final int STREAM_HEIGHT = TRACK_H * 3 >> 2 << 10;
    /**
     * These heights lie half the track above the bottom line and half the track below y 36.
     */
    public static final int BURST_LOW_Y = TRACK_BOTTOM - (TRACK_H >> 1) << 10;
    public static final int BURST_HIGH_Y = 36 + (TRACK_H >> 1) << 10;
    public static final int BURST_SPEED = (STREAM_HEIGHT << 10) / 29696;
    public static final int TITLE_BAR_Y = 53 + (horizonWarnY - 54272 >> 10) * 1 / 4;

    /** Scenery piece spawned last, not repeated twice in a row. */
    public static int            lastScenery         = -1;

    /**
     * The scenery gap is drawn between one and two screen widths of scrolling.
     */
    public static final int SCENERY_MIN_GAP = GameCanvas.screenWidth << 10;
    public static final int SCENERY_MAX_GAP = GameCanvas.screenWidth * 2 << 10;

    /** Distance until the next scenery piece. */
    public static int            sceneryGapLeft = 0;

    /** Warning lines flash over the track. */
    public static boolean        warningVisible       = false;

    public static final int CLIP_W = GameCanvas.screenWidth;
    /**
     * The clip covers the playfield from HORIZON to hudTop.
     */
    public static final int CLIP_H = GameCanvas.hudTop - HORIZON;

    /**
     * Clears the plan; on first use turns the kinds' hit box insets into
     * widths and heights from the animation frames, in 1/1024px.
     */
    public RaceLevel() {
        for (int k = 0; k < 4; k++) {
            levelStats[k] = 0;
        }
        for (int k = 0; k < 30; k++) {
            for (int c = 0; c < 2; c++) {
                spawnPlan[k][c] = -1;
            }
            spriteKinds[k][0] = -1;
            spriteKinds[k][1] = -1;
        }
        // OBSTACLE_KINDS is static and rewritten in place, so this conversion must run only once.
        // A second pass would subtract the frame sizes again and shift by 1024 twice. GameStage
        // frame data must be loaded before the first RaceLevel is made.
        if (!initialized) {
            initialized = true;
            for (int k = 0; k < 14; k++) {
                int frame = GameStage.spriteFrameIndex(26, OBSTACLE_KINDS[k][3], 0);
                // Width is the frame width minus the right inset, and height is the frame height
                // minus the bottom inset. For example, a frame 20 wide with inset 2 gives 18,
                // stored below as 18432.
                OBSTACLE_KINDS[k][6] = GameStage.frameRects[frame][4] - OBSTACLE_KINDS[k][6];
                OBSTACLE_KINDS[k][7] = GameStage.frameRects[frame][5] - OBSTACLE_KINDS[k][7];
                OBSTACLE_KINDS[k][4] <<= 10;
                OBSTACLE_KINDS[k][5] <<= 10;
                OBSTACLE_KINDS[k][6] <<= 10;
                OBSTACLE_KINDS[k][7] <<= 10;
            }
        }
    }

    /**
     * Enter the stage; {@code reset} creates the sprites and starts the
     * first level. Returns whether all sprites exist.
     */
    public static final boolean enter(boolean reset, boolean hard) {
        GameStage.depthSort = false;
        if (reset) {
            GameStage.resetSprites();
            spritePlayer = GameStage.addSprite(22, horizonStartX >> 10, horizonStartY >> 10, 53, 32, 0);
            spriteFollower = GameStage.addSprite(27, GameStage.spriteX[spritePlayer] + 32,
                    GameStage.spriteY[spritePlayer] + 8, 64, 32, 0);
            spriteHUD = GameStage.addSprite(31, GameCanvas.centerX, HUD_Y, 66, 0, 0);
            spriteCarried = GameStage.addSprite(25, GameCanvas.screenWidth, 0, 63, 56, 0);
            spriteIcon = GameStage.addSprite(23, GOAL_ICON_X >> 10, GOAL_TOP + 14, 55, 56, 0);
            spriteGoal = GameStage.addSprite(24, GOAL_X >> 10, GOAL_TOP, 58, 56, 0);
            bForm = 3;
            aBase = 0;
            int firstLevel;
            // The demo forces the campaign and starts at index 2, which startLevel raises to 3.
            if (GameCanvas.isDemo) {
                isHard = true;
                firstLevel = 2;
            } else {
                isHard = hard;
                firstLevel = -1;
            }
            aScore = firstLevel;
            startLevel(true);
        }
        GameCanvas.commandLabelIndex[1] = 0;
        GameStage.setLivesShown(isHard);
        GameStage.setIconState(true, 3);
        GameStage.setColors(2132000, 65280, 16711680);
        GameStage.setToggleState(true, 9);
        GameStage.setRect(2132000, -1, 10017257, 16711680);
        // Returns false when any addSprite returned -1.
        return spritePlayer >= 0 && spriteFollower >= 0 && spriteHUD >= 0 && spriteCarried >= 0
                && spriteIcon >= 0 && spriteGoal >= 0;
    }

    // ===================================================================
    // Render
    // ===================================================================

    /** Paint the backdrop, sprites, warnings, drop timer and HUD. */
    public static final void paint(Graphics g) {
        g.setClip(0, HORIZON, CLIP_W, CLIP_H);
        paintBackdrop(g, 6, HORIZON, 26, TRACK_H);
        GameStage.setClipRect(0, HORIZON, CLIP_W, CLIP_H);
        GameStage.drawSprites(g);
        // Widens the sprite clip again after the playfield sprites are drawn.
        GameStage.setClipRect(GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);

        // ---- warning lines across the track ---------------------
        if (warningVisible) {
            GameStage.drawFrame(g, 30, 0, 0,
                    26 + (TRACK_H >> 2), 6, true,
                    0, HORIZON, GameCanvas.screenWidth, GameCanvas.hudTop - HORIZON);
            GameStage.drawFrame(g, 30, 0, 0,
                    26 + (TRACK_H >> 1), 6, true,
                    0, HORIZON, GameCanvas.screenWidth, GameCanvas.hudTop - HORIZON);
            GameStage.drawFrame(g, 30, 0, 0,
                    26 + TRACK_H - (TRACK_H >> 2), 6, true,
                    0, HORIZON, GameCanvas.screenWidth, GameCanvas.hudTop - HORIZON);
        }

        // ---- drop timer bar over the goal ----------------
        if (barVisible) {
            final int FULL = 55;
            // Timer 2 counts down from 2000 while the carried object is over the goal, so the
            // orange part grows: 2000 gives 0px, 1000 gives 28px and 0 gives the full 55px.
            int lerp = FULL - (GameStage.getSpriteTimer(spritePlayer, 2) * FULL) / 2000;

            int lx = GameStage.spriteX[spriteGoal] + 21 * 1024 >> 10;
            int ly = GameStage.spriteY[spriteGoal] + 20 * 1024 >> 10;
            // The clip covers the bar and its 2px white frame.
            g.setClip(lx - 2, ly - 2, FULL + 4, 14);
            g.setColor(0xFF8800);
            g.fillRect(lx, ly, lerp, 10);
            g.setColor(0x000000);
            g.fillRect(lx + lerp, ly, FULL - lerp, 10);

            g.setColor(0xFFFFFF);
            g.fillRect(lx - 2, ly - 2, FULL + 4, 2);
            g.fillRect(lx - 2, ly + 10, FULL + 4, 2);
            g.fillRect(lx - 2, ly, 2, 10);
            g.fillRect(lx + FULL, ly, 2, 10);
        }

        // The title bar shows only during the entry glide.
        if (modePhase == 0) GameStage.drawTitleBar(g, TITLE_BAR_Y, !isHard);
        GameStage.drawHud(g);
        if (GameStage.isTimerRunning()) {
            GameStage.needsFlush = true;
            GameStage.drawTimer(g);
        }
    }

    /** Paint the top bands, the track and the bottom bands. */
    public static final void paintBackdrop(Graphics g, int tileY,
            int yTile, int top, int clipH) {
        int dim = top - tileY;
        // The top bands split yTile into 1/8, 3/8 and the rest, and the first band also takes
        // tileY. With yTile 20 the bands are 2 + 6 = 8, then 6, then 12 high.
        int icons = yTile >> 3;
        int bridge = (icons * 3);
        int water = yTile - icons - bridge;
        g.setColor(SKY_COLORS[2]);
        g.fillRect(0, dim, GameCanvas.screenWidth, icons + tileY);
        dim += icons + tileY;
        g.setColor(SKY_COLORS[1]);
        g.fillRect(0, dim, GameCanvas.screenWidth, bridge);
        dim += bridge;
        g.setColor(SKY_COLORS[0]);
        g.fillRect(0, dim, GameCanvas.screenWidth, water);
        dim += water;
        // ca is the middle fill. The three top bands and the three bottom bands each take yTile +
        // tileY, and 19 is the summed heights of SCENE_BANDS (9) and LOWER_BANDS (10). So the
        // backdrop spans clipH + 2*tileY, starting at top - tileY. With paint's arguments (6, 20,
        // 26, TRACK_H) that runs from 20 to 32 + TRACK_H, which is hudTop. Changing a band table
        // means changing 19.
        int ca = clipH - yTile * 2 - 10 - 9;
        for (int j = 0; j < SCENE_BANDS.length; j++) {
            g.setColor(SCENE_BANDS[j][0]);
            g.fillRect(0, dim, GameCanvas.screenWidth, SCENE_BANDS[j][1]);
            dim += SCENE_BANDS[j][1];
        }
        g.setColor(0x98D9E9);
        g.fillRect(0, dim, GameCanvas.screenWidth, ca);
        dim += ca;

        for (int j = 0; j < LOWER_BANDS.length; j++) {
            g.setColor(LOWER_BANDS[j][0]);
            g.fillRect(0, dim, GameCanvas.screenWidth, LOWER_BANDS[j][1]);
            dim += LOWER_BANDS[j][1];
        }
        g.setColor(WATER_COLORS[0]);
        g.fillRect(0, dim, GameCanvas.screenWidth, water);
        dim += water;
        g.setColor(WATER_COLORS[1]);
        g.fillRect(0, dim, GameCanvas.screenWidth, bridge);
        dim += bridge;
        g.setColor(WATER_COLORS[2]);
        g.fillRect(0, dim, GameCanvas.screenWidth, icons + tileY);
    }

    // ===================================================================
    // Update
    // ===================================================================

    /** Advance the stage by one tick. */
    public static final void update() {
        triggerAnimations();

        // track distance scrolled this tick
        int  scrolled = 0;

        switch (modePhase) {
        case 0: {
            // entry glide; the race starts once it reaches its position
            if (GameStage.spriteX[spritePlayer] <= planStartX) {
                GameStage.spriteX[spritePlayer] = planStartX;
                GameStage.spriteVelX[spritePlayer] = 0;
                GameStage.spriteVelY[spritePlayer] = 0;
                // The race begins only once no message is running. Timer 3 then drives the warning
                // flash.
                if (!GameStage.isTimerRunning()) {
                    GameStage.setSpriteTimer(spritePlayer, 1, 2000);
                    modePhase = 1;
                    GameStage.setSpriteTimer(spritePlayer, 3, 2500);
                }
            }
            break;
        }

        case 1: {
            // the player pushing past the left limit scrolls the track
            if (GameStage.spriteX[spritePlayer] < horizonMinX) {
                // Overshoot past the left limit becomes scroll. For example, a player at
                // horizonMinX - 2048 scrolls the track 2px and is put back on the limit.
                scrolled = horizonMinX - GameStage.spriteX[spritePlayer];
                GameStage.spriteX[spritePlayer] = horizonMinX;
                // Once the goal is on the track, scrolling stops exactly at trackEnd and any
                // excess moves the player instead. After the end the player moves freely left,
                // down to x 0.
                if (goalOnTrack) {
                    // no scrolling past the track end
                    if (aSprite < trackEnd) {
                        if (aSprite + scrolled > trackEnd) {
                            int  x = aSprite + scrolled - trackEnd;
                            scrolled -= x;
                            GameStage.spriteX[spritePlayer] -= x;
                        }
                    } else {
                        GameStage.spriteX[spritePlayer] -= scrolled;
                        scrolled = 0;
                        if (GameStage.spriteX[spritePlayer] < 0) {
                            GameStage.spriteX[spritePlayer] = 0;
                            spriteScrollSpeed = 0;
                        }
                    }
                }
            } else if (GameStage.spriteX[spritePlayer] > horizonMaxX) {
                GameStage.spriteX[spritePlayer] = horizonMaxX;
                spriteScrollSpeed = 0;
            }
            // 54272 is 53px, the top limit. Hitting it reverses the vertical speed at a third of
            // its size, so -900 becomes 300.
            if (GameStage.spriteY[spritePlayer] < 54272) {
                GameStage.spriteY[spritePlayer] = 54272;
                spriteFallSpeed = -spriteFallSpeed / 3;
            } else if (GameStage.spriteY[spritePlayer] > horizonWarnY) {
                GameStage.spriteY[spritePlayer] = horizonWarnY;
                spriteFallSpeed = 0;
            }

            // Collisions are tested every second tick. startLevel sets hitTestDelay to 0, so the first
            // racing tick tests.
            if (--hitTestDelay <= 0) {
                if (isPlayerHit()) {
                    outcome = 1;
                    GameCanvas.soundPlayer.play((byte) 7, 128, 1);
                    GameStage.setSpriteFrame(spriteHUD, 66, 0, true);
                }
                hitTestDelay = 2;
            }
            // warning lines flash while timer 3 runs
            int dieMs = GameStage.getSpriteTimer(spritePlayer, 3);
            // The lines show for 250 and hide for 250 while timer 3 runs. For example, 2000 gives
            // 8 (shown) and 2400 gives 9 (hidden).
            warningVisible = dieMs > 0 && (dieMs / 250) % 2 == 0;

            boolean breaking = GameStage.spriteY[spritePlayer] == horizonWarnY;
            boolean wallSlow = GameStage.spriteY[spritePlayer] == 54272;
            boolean steerUp = (GameCanvas.heldKeys & 0x1012) != 0;
            boolean steerDown = (GameCanvas.heldKeys & 0x2048) != 0;
            // Steering acts only when exactly one of the two key groups is held and the player is
            // not resting on the bottom limit; at the top limit the step is 170 instead of 512.
            // Otherwise speed eases toward 0 by 128 per tick and snaps to 0 within 128: 300, 172,
            // 44, 0.
            if (!breaking && (!steerUp || !steerDown) && (steerUp || steerDown)) {
                if (steerUp && !steerDown) {
                    spriteScrollSpeed -= (wallSlow ? 170 : 512);
                } else if (steerDown && !steerUp) {
                    spriteScrollSpeed += (wallSlow ? 170 : 512);
                }
            } else if (spriteScrollSpeed != 0) {
                // ease back to a stop
                spriteScrollSpeed += (spriteScrollSpeed < 0 && spriteScrollSpeed > -128)
                                    || (spriteScrollSpeed > 0 && spriteScrollSpeed < 128) ? -spriteScrollSpeed : (spriteScrollSpeed < 0 ? 128 : -128);
            }

            // thrust against gravity, plus the air streams
            if ((GameCanvas.heldKeys & 0x40e) != 0) {
                // Thrust of 256 against 64 of gravity nets -192 per tick while held. Each air
                // stream the player overlaps adds a further 170 up or down.
                spriteFallSpeed -= 256;
            }
            spriteFallSpeed += 64;
            spriteFallSpeed += computeLaneForce();

            // Both speeds are capped at 3072; the horizontal cap drops to 1024 while at the top
            // limit.
            spriteScrollSpeed = (spriteScrollSpeed < 0)
                ? Math.max(spriteScrollSpeed, -(wallSlow ? 1024 : 3072))
                : Math.min(spriteScrollSpeed, (wallSlow ? 1024 : 3072));
            spriteFallSpeed = (spriteFallSpeed < 0)
                ? Math.max(spriteFallSpeed, -3072)
                : Math.min(spriteFallSpeed, 3072);
            GameStage.setSpriteVelocity(spritePlayer,
                    spriteScrollSpeed, spriteFallSpeed, 0, 0);

            // pose follows the dominant direction of motion
            int playerFrame;
            if (breaking) {
                playerFrame = 51;
            } else {
                // The pose is 50 or 51 when the horizontal speed beats the vertical magnitude,
                // moving left or right. Otherwise it is 53 for vertical speed of 0 or more and 52
                // below that. At the bottom limit it is always 51.
                boolean glideUp = GameStage.spriteVelY[spritePlayer] >= 0;
                if (GameStage.spriteVelX[spritePlayer] > 0) {
                    playerFrame = GameStage.spriteVelX[spritePlayer] >
                        (glideUp ? GameStage.spriteVelY[spritePlayer] : -GameStage.spriteVelY[spritePlayer])
                        ? 51 : (glideUp ? 53 : 52);
                } else {
                    playerFrame = GameStage.spriteVelX[spritePlayer] <
                        (glideUp ? -GameStage.spriteVelY[spritePlayer] : GameStage.spriteVelY[spritePlayer])
                        ? 50 : (glideUp ? 53 : 52);
                }
            }
            GameStage.setSpriteFrame(spritePlayer, playerFrame, 0, true);

            if (goalOnTrack) {
                if (GameStage.spriteX[spriteGoal] > -93 * 1024) {
                    // The carried object is shown once the goal's x is past -93px. It rides 14px
                    // right of and 30px below the player.
                    GameStage.spriteFlags[spriteCarried] = 0;
                }
                GameStage.spriteX[spriteCarried] = GameStage.spriteX[spritePlayer] + 14 * 1024;
                GameStage.spriteY[spriteCarried] = GameStage.spriteY[spritePlayer] + 30 * 1024;

                // held over the goal long enough: drop the carried object
                boolean overGoal = GameStage.spriteX[spriteCarried] >= 31 * 1024 + GameStage.spriteX[spriteGoal]
                           && GameStage.spriteX[spriteCarried] <= 65 * 1024 + GameStage.spriteX[spriteGoal];
                // The carried object must stay 31 to 65px right of the goal's x while timer 2 runs
                // out. Leaving that window rewinds the timer to 2000, so the hold must be
                // unbroken.
                if (overGoal) {
                    if (GameStage.getSpriteTimer(spritePlayer, 2) <= 0) {
                        carriedDropping = true;
                        barVisible = false;
                        outcome = 0;
                        GameStage.setSpriteFrame(spriteHUD, 66, 0, true);
                    } else barVisible = true;
                } else {
                    GameStage.setSpriteTimer(spritePlayer, 2, 2000);
                    barVisible = false;
                }
            }

            // level timer
            levelStats[3] = Math.max(levelStats[3] - 67, 0);
            // While PlayMenu.infiniteResources is set, running out of time decides nothing.
            if (levelStats[3] <= 0) {
                GameStage.setSpriteFrame(spriteHUD, 66, 0, true);
                if (!PlayMenu.infiniteResources) outcome = 2;
            }

            // Reaching the goal scores 2500 plus 100 per whole 1000 of time left, so 12345 left
            // gives 3700.
            if (outcome > -1) {
                warningVisible = false;
                if (outcome == 0) {
                    modePhase     = 2;
                    aBase += 2500;
                    aBase += 100 * (levelStats[3] / 1000);
                    GameStage.setSpriteVelocity(spritePlayer, -6144, 0, 0, 50);
                } else {
                    // The fall-out starts with an upward pop of -3072, and case 3 adds 1024 per
                    // tick.
                    dropSpeed = -3072;
                    GameStage.setSpriteVelocity(spritePlayer, 0, dropSpeed, 0, 54);
                    GameStage.setSpriteFrame(spriteFollower, 65, 0, true);
                    modePhase = 3;
                }
                barVisible = false;
                GameCanvas.queueKeys(-1);
            }
            break;
        }

        case 2: {
            if (carriedDropping) {
                // The object drops 4px per tick and lands once it is less than 15px above the
                // goal's y.
                GameStage.spriteY[spriteCarried] += 1024 * 4;
                // carried object lands on the goal
                if (GameStage.spriteY[spriteCarried] > GameStage.spriteY[spriteGoal] - 15 * 1024) {
                    GameStage.setSpriteFrame(spriteIcon, 56, 0, true);
                    GameStage.spriteFlags[spriteCarried] = 24;
                    GameCanvas.soundPlayer.play((byte) 8, 128, 1);
                    carriedDropping = false;
                    GameStage.setSpriteTimer(spriteIcon, 1, 1000);
                }
            } else if (GameStage.spriteX[spritePlayer] >> 10 < -(GameStage.spriteWidth[spritePlayer] << 1)
                       && GameStage.getSpriteTimer(spriteIcon, 1) <= 0 && !GameStage.isTimerRunning()) {
                // The next level starts only after the player is more than twice its width off the
                // left edge, the icon's timer has run and no message is up.
                startLevel(true);
            }
            break;
        }

        case 3: {
            // the player falls off the screen, then the track runs to its end
            if (GameStage.spriteY[spritePlayer] < GameCanvas.hudTop << 10) {
                dropSpeed += 1024;
                GameStage.setSpriteVelocity(spritePlayer, 0, dropSpeed, 0, 54);
                if (goalOnTrack && !carriedDropping) {
                    GameStage.spriteX[spriteCarried] = GameStage.spriteX[spritePlayer] + 14 * 1024;
                    GameStage.spriteY[spriteCarried] = GameStage.spriteY[spritePlayer] + 30 * 1024;
                }
                GameStage.setSpriteTimer(spriteIcon, 1, 1500);
                GameStage.setSpriteFrame(spriteIcon, 57, 0, true);
            } else if (aSprite < trackEnd) {
                // Once the player is off screen, the track runs to its end at 48px per tick.
                scrolled = Math.min(aSprite + 48 * 1024, trackEnd) - aSprite;
                GameStage.setSpriteTimer(spriteIcon, 1, 1500);
                GameStage.setSpriteFrame(spriteIcon, 57, 0, true);
            } else if (GameStage.getSpriteTimer(spriteIcon, 1) > 0) {
                if (levelStats[3] <= 0) GameStage.setSpriteFrame(spriteHUD, 67, 0, true);
            } else if (!GameStage.isTimerRunning()) {
                // resultShown makes the outcome message show only once. The next pass with no
                // message running retries the level.
                if (resultShown) startLevel(false);
                else {
                    int  sync        = 83;
                    // Message 81 follows a hit and 83 follows anything else.
                    if      (outcome == 1) sync = 81;
                    else if (outcome == 3) sync = 82;

                    GameStage.startTimer(sync, -1,
                        (GameCanvas.randomBelow(1000) & 1) == 0 ? 3 : 0);
                    resultShown = true;
                }
            }
            break;
        }

        case 4: {
            if (!GameStage.isTimerRunning()) GameStage.advanceSequence();
            break;
        }

        case 5: {
            // game over: leave once the message has run out
            if (!GameStage.isTimerRunning()) {
                // Game over returns to the menu in the fixed campaign and otherwise hands over to
                // PlayMenu.startChallenge.
                if (isHard) {
                    GameCanvas.gameLoaded = false;
                    PlayMenu.returnToState(-1, -1);
                }
                else        PlayMenu.startChallenge(98, 63, true);
            }
            break;
        }
        default:
            break;
        }

        // skip key: finish the level as if the goal had been reached
        if (PlayMenu.instantClear && (GameCanvas.heldKeys & 0x8000) != 0) {
            // The skip key scores like a reached goal, stops every sprite and jumps straight to
            // the next level without the drop.
            GameCanvas.queueKeys(-1);
            aBase += 2500;
            aBase += 100 * (levelStats[3] / 1000);
            for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
                GameStage.spriteVelX[s] = 0;
                GameStage.spriteVelY[s] = 0;
            }
            spriteFallSpeed = 0;
            spriteScrollSpeed = 0;
            startLevel(true);
        }

        if (scrolled > 0) {
            aSprite += scrolled;
            for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
                switch (GameStage.spriteType[s]) {
                case 26:
                case 28:
                    // obstacles and scenery scroll with the track, removed past the right edge
                    if ((GameStage.spriteX[s] += scrolled) >= RIGHT_EDGE) {
                        GameStage.spriteFlags[s] |= 4;
                    }
                    break;

                case 29:
                    // Bursts are removed only once they are wholly past the right edge.
                    if ((GameStage.spriteX[s] += scrolled)
                            >= ((GameCanvas.screenWidth
                                + GameStage.spriteWidth[s]) << 10)) {
                        GameStage.spriteFlags[s] |= 4;
                    }
                    break;
                default:
                    break;
                }
            }
            // The goal pieces scroll only after spawnObstacle has placed them on the track.
            if (goalOnTrack) {
                GameStage.spriteX[spriteIcon] += scrolled;
                GameStage.spriteX[spriteGoal] += scrolled;
            }
            // Spawning comes after the move, so this tick's overshoot places the new sprites.
            spawnObstacle();
            spawnScenery(scrolled, false);
            if (modePhase == 1) {     // distance bonus
                bonusDistance += scrolled;
                // Scrolling scores 10 per 49px while racing, and the remainder carries over: 120px
                // gives 20 with 22px kept.
                while (bonusDistance >= 49 * 1024) {
                    bonusDistance -= 49 * 1024;
                    aBase += 10;
                }
            }
        }

        // HUD marker moves with the time used
        int  scroll_tick = ((trackEnd - HUD_TRACK_TRIM) >> 10)
            * (fullTime - levelStats[3]) / fullTime;
        // scroll_tick is the used share of fullTime applied to the track length minus
        // HUD_TRACK_TRIM, in px. At level start the marker sits at START_DISTANCE minus a quarter
        // screen, which is half the screen width. It moves left as time runs and right with
        // scrolling. fullTime is set by startLevel and must not be 0.
        int  distCovered          = aSprite - (scroll_tick << 10) - HUD_MARKER_OFFSET;
        GameStage.spriteX[spriteHUD] = distCovered;
        if (modePhase == 1) {
            // The marker animation advances one frame per 3px of marker travel, cycling through
            // the four entries.
            scroll_tick = (scroll_tick / 3) % HUD_MARKER_ANIMS.length;
            GameStage.setSpriteFrame(spriteHUD, HUD_MARKER_ANIMS[scroll_tick], 0, true);
        }

        GameStage.spriteX[spriteFollower] = GameStage.spriteX[spritePlayer] + 32 * 1024;
        GameStage.spriteY[spriteFollower] = GameStage.spriteY[spritePlayer] +  8 * 1024;

        // The last two values are the track length from start to end and the part still to go,
        // which reduces to trackEnd - aSprite. The flag is true on even level times below 15.
        GameStage.updateBar(bForm - 1, aBase, fullTime, levelStats[3],
            levelStats[3] < 15 && (levelStats[3] % 2) == 0,
            trackEnd - START_DISTANCE, trackEnd - START_DISTANCE - (aSprite - START_DISTANCE), false);
    }

    /** Start stream bursts of obstacles and switch burst animations at their ends. */
    private static final void triggerAnimations() {
        for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
            switch (GameStage.spriteType[s]) {
            case 26:
                // Every type 26 sprite must have a spriteKinds entry, since a kind of -1 here
                // would index outside the table.
                if (OBSTACLE_KINDS[findObstacleType(s)][2] == -1
                        || OBSTACLE_KINDS[findObstacleType(s)][2] == 1) {
                    triggerObstacleHit(s);
                }
                break;

            case 29: {
                if (GameStage.spriteVelY[s] <  0) {
                    // A rising burst changes to 62 once above BURST_LOW_Y, and a falling one
                    // changes to 60 once below BURST_HIGH_Y.
                    if (GameStage.spriteY[s] < BURST_LOW_Y
                            && GameStage.spriteGroup[s] == 61) {
                        GameStage.setSpriteFrame(s, 62, 0, true);
                    }
                } else {
                    if (GameStage.spriteY[s] > BURST_HIGH_Y
                            && GameStage.spriteGroup[s] == 59) {
                        GameStage.setSpriteFrame(s, 60, 0, true);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /** Emit a stream burst from an obstacle when its timer allows. */
    private static final void triggerObstacleHit(int  s) {
        // Timer 1 counts down, and a burst comes each time it is at or below 1000. Rewinding it to
        // 1500 + t carries the lateness over, so bursts keep an even period of 500. Spawning sets
        // it to 1500, so the first burst comes 500 later.
        int  t = GameStage.getSpriteTimer(s, 1) - 1000;
        if (t <= 0) {
            GameStage.setSpriteTimer(s, 1, 1500 + t);
            // Kind -1 bursts rise from the obstacle's top edge and kind 1 bursts fall from its
            // bottom edge, both from its centre x.
            boolean hitUpTop = OBSTACLE_KINDS[findObstacleType(s)][2] == -1;
            int  burst = GameStage.addSprite(29,
                (GameStage.spriteX[s] >> 10) + (GameStage.spriteWidth[s] >> 1),
                (GameStage.spriteY[s] >> 10) + (hitUpTop ? 0 : GameStage.spriteHeight[s]),
                hitUpTop ? 61 : 59,
                32,
                0);
            GameStage.setSpriteVelocity(burst, 0, hitUpTop ? -BURST_SPEED : BURST_SPEED, 0, -1);
        }
    }

    /** Vertical push of the air streams the player is inside. */
    private static final int computeLaneForce() {
        int yForce = 0;

        for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
            if (GameStage.spriteType[s] != 26) continue;
            switch (OBSTACLE_KINDS[findObstacleType(s)][2]) {
            case -1: {
                // The player box is 49x30px. Each stream is a 16px column centred on its obstacle;
                // rising streams reach STREAM_HEIGHT up from TRACK_BOTTOM and falling ones reach
                // down from y 36. Overlapping several streams adds their pushes together.
                if (GameStage.rectsOverlap(GameStage.spriteX[spritePlayer], GameStage.spriteY[spritePlayer],
                        50176, 30720,
                        GameStage.spriteX[s] + (GameStage.spriteWidth[s] - 16 >> 1 << 10),
                        (TRACK_BOTTOM << 10) - STREAM_HEIGHT, 16384, STREAM_HEIGHT)) {
                    yForce -= 170;
                }
                break;
            }
            case 1: {
                if (GameStage.rectsOverlap(GameStage.spriteX[spritePlayer], GameStage.spriteY[spritePlayer],
                        50176, 30720,
                        GameStage.spriteX[s] + (GameStage.spriteWidth[s] - 16 >> 1 << 10),
                        36864, 16384, STREAM_HEIGHT)) {
                    yForce += 170;
                }
                break;
            }
            default:
                break;
            }
        }
        return yForce;
    }

    // ===================================================================
    // Hit tests
    // ===================================================================

    /** Whether the player's two hit boxes touch an obstacle or the goal. */
    private static final boolean isPlayerHit() {
        // The player has two boxes, 43x24px at +3,+2 and 21x20px at +22,-12, and either one
        // touching counts.
        int  ox = GameStage.spriteX[spritePlayer] + 3 * 1024, oy = GameStage.spriteY[spritePlayer] + 2 * 1024;
        int  px = GameStage.spriteX[spritePlayer] + 22 * 1024, py = GameStage.spriteY[spritePlayer] - 12 * 1024;

        for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
            if (GameStage.spriteType[s] != 26) continue;
            int  ob = findObstacleType(s);
            if (ob <= -1) continue;
            // The kind offsets and sizes were converted by the constructor, so they are already in
            // 1/1024px.
            int  xr = GameStage.spriteX[s] + OBSTACLE_KINDS[ob][4];
            int  yr = GameStage.spriteY[s] + OBSTACLE_KINDS[ob][5];
            if (GameStage.rectsOverlap(ox, oy, 43 * 1024, 24 * 1024, xr, yr,
                            OBSTACLE_KINDS[ob][6],
                            OBSTACLE_KINDS[ob][7])
                    || GameStage.rectsOverlap(px, py, 21 * 1024, 20 * 1024, xr,
                               yr, OBSTACLE_KINDS[ob][6],
                               OBSTACLE_KINDS[ob][7])) return true;
        }
        if (goalOnTrack) {
            // The goal body, 77x48px at +3,+11, also counts, so touching it ends the run like an
            // obstacle.
            int  cx = GameStage.spriteX[spriteGoal] + 3 * 1024, cy = GameStage.spriteY[spriteGoal] + 11 * 1024;
            return GameStage.rectsOverlap(ox, oy, 43 * 1024, 24 * 1024,
                    cx, cy, 77 * 1024, 48 * 1024)
                || GameStage.rectsOverlap(px, py, 21 * 1024, 20 * 1024,
                    cx, cy, 77 * 1024, 48 * 1024);
        }
        return false;
    }

    /** Obstacle kind of a sprite, or -1. */
    private static final int findObstacleType(int  s) {
        // Searches all 30 slots and returns -1 when the sprite has no recorded kind.
        for (int  k = 0; k < 30; k++) {
            if (spriteKinds[k][0] == s) return spriteKinds[k][1];
        }
        return -1;
    }

    /** Spawn the planned obstacles the scroll has reached. */
    private static final void spawnObstacle() {
        // Plan rows are in ascending distance, so the rows reached always form a prefix. Counting
        // spawnPlanA up once per reached row keeps it on the next unspawned row. A row is consumed
        // even when addSprite fails.
        if (spawnPlanA <= spawnPlanB) {
            for (int n = spawnPlanA; n <= spawnPlanB; n++) {
                if (spawnPlan[n][1] <= aSprite) {
                    spawnPlanA++;
                    int overshoot = aSprite - spawnPlan[n][1];
                    boolean onBottom = false;
                    int y;
                    if (OBSTACLE_KINDS[spawnPlan[n][0]][0] == 0) {
                        y = 36;
                    } else {
                        y = TRACK_BOTTOM;
                        onBottom = true;
                    }
                    int sprite;
                    if ((sprite = GameStage.addSprite(26, 0, y + OBSTACLE_KINDS[spawnPlan[n][0]][8],
                            OBSTACLE_KINDS[spawnPlan[n][0]][3], 32, 0)) > -1) {
                        // New obstacles enter from the left edge. Each is placed one width left of
                        // x 0 and then moved right by how far the scroll has passed its planned
                        // distance.
                        GameStage.spriteX[sprite] -= GameStage.spriteWidth[sprite] << 10;
                        GameStage.spriteX[sprite] += overshoot;
                        if (onBottom && sprite > -1) {
                            // Bottom obstacles are lifted by their height so they stand on
                            // TRACK_BOTTOM.
                            GameStage.spriteY[sprite] -= GameStage.spriteHeight[sprite] << 10;
                        }
                        // record the kind in a free or matching slot, then arm stream obstacles
                        int slot = -1;
                        while (true) {
                            if (++slot >= 30) {
                                switch (OBSTACLE_KINDS[spawnPlan[n][0]][2]) {
                                    case -1:
                                    case 1:
                                        GameStage.setSpriteTimer(sprite, 1, 1500);
                                        triggerObstacleHit(sprite);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (spriteKinds[slot][0] == -1 || spriteKinds[slot][0] == sprite) {
                                spriteKinds[slot][0] = sprite;
                                spriteKinds[slot][1] = spawnPlan[n][0];
                                // Setting slot to 30 ends the search on the next pass. That pass
                                // arms stream kinds: timer 1 is set to 1500, and the first check
                                // fires no burst yet.
                                slot = 30;
                            }
                        }
                    }
                    if (spawnPlanA > spawnPlanB) {
                        // plan exhausted: bring the goal onto the track
                        goalOnTrack = true;
                        GameStage.spriteFlags[spriteGoal] = 0;
                        GameStage.spriteFlags[spriteIcon] = 0;
                        // Moves the goal left by the distance still left to trackEnd. It then
                        // arrives where startLevel placed it exactly when scrolling stops. The gap
                        // starts at FINISH_MARGIN less this tick's overshoot.
                        int gap = trackEnd - aSprite;
                        GameStage.spriteX[spriteIcon] -= gap;
                        GameStage.spriteX[spriteGoal] -= gap;
                    }
                }
            }
        }
    }

    /** Compute the level stats and plan the obstacles of the level. */
    private static final void initLevel() {
        for (int  k = 0; k < 30; k++) {
            spawnPlan[k][0] = -1;
            spriteKinds[k][0] = -1;
        }

        int  origem   = -1;
        int  total = -1;
        if (isHard) {
            // aScore stays within 0 to 4 here, because startLevel leaves the campaign once it
            // reaches 5.
            for (int  s = 0; s < 4; s++) levelStats[s] = HARD_STATS[aScore][s];
        } else {
            for (int  s = 0; s < 4; s++) levelStats[s] = STAT_PROGRESSION[0][s];
            if (aScore > 0) {
                for (int lv = 1; lv <= aScore; lv++) {
                    for (int s = 0; s < 4; s++) {
                        // Endless stats: each stat gains its step every period levels and is
                        // clamped at its limit. Level index 4 gives count 13, kind level 3,
                        // spacing 90 and time 5200.
                        if (STAT_PROGRESSION[1][s] != 0 && STAT_PROGRESSION[2][s] > 0
                                && lv % STAT_PROGRESSION[2][s] == 0) {
                            levelStats[s] += STAT_PROGRESSION[1][s];
                            if (STAT_PROGRESSION[1][s] > 0) {
                                levelStats[s] = Math.min(levelStats[s], STAT_PROGRESSION[3][s]);
                            } else if (STAT_PROGRESSION[1][s] < 0) {
                                levelStats[s] = Math.max(levelStats[s], STAT_PROGRESSION[3][s]);
                            }
                        }
                    }
                }
            }
        }

        // Time is given per obstacle, so level 4's 5200 becomes 67600. The count must stay at most
        // 30, the size of spawnPlan, and the limit row caps it there.
        levelStats[3] *= levelStats[0];

        int  tilesLeft = 0;
        int  last_top = OBSTACLE_KINDS[GameCanvas.randomOrAny(14)][0];
        boolean[] feasible = new boolean[14];

        for (int  n = 0; n < levelStats[0]; n++) {
            int  d = 0;
            // kinds allowed at this level, not on the same side as the last one
            for (int i = 0; i < 14; i++) {
                // The last kind picked on the same side (origem for top, total for bottom) is also
                // excluded, and so are stream kinds for the first obstacle. Kinds 4 and 8 on top
                // and 6 and 7 at the bottom leave at least one choice per side at stat level 1.
                if (OBSTACLE_KINDS[i][1] <= levelStats[1]
                        && OBSTACLE_KINDS[i][0] != last_top
                        && i != origem && i != total
                        && (n != 0 || OBSTACLE_KINDS[i][2] == 0)) {
                    feasible[i] = true;
                    d++;
                } else {
                    feasible[i] = false;
                }
            }
            int  pick =  GameCanvas.randomOrAny(d);
            int  base = -1;
            for (int  k = 0; k < 14; k++) {
                // Counts d back down to pick, choosing uniformly among the allowed kinds.
                if (feasible[k] && --d ==  pick) base = k;
            }
            if (base > -1) {
                if ((last_top = OBSTACLE_KINDS[base][0]) == 1) total = base; else origem = base;
                // Each row lies spacing px plus the previous kind's hit width after the previous
                // row, and the first lies at spacing from 0. Scrolling starts at START_DISTANCE,
                // so early rows may spawn already on screen.
                int  m = tilesLeft + (levelStats[2] << 10);
                spawnPlan[n][0] = base;
                spawnPlan[n][1] = m;
                // The track ends 1.5 screen widths after the last obstacle.
                if (n == levelStats[0] - 1)
                    trackEnd = m + FINISH_MARGIN;

                tilesLeft = m + OBSTACLE_KINDS[base][6];
            }
        }

        spawnPlanA     = 0;
        spawnPlanB     = levelStats[0] - 1;
    }

    // ===================================================================
    // Level control
    // ===================================================================

    /**
     * Level start. {@code next} advances to the next level; otherwise the
     * level is retried and a life is lost, the last one ending the game.
     */
    private static final void startLevel(boolean next) {
        GameCanvas.queueKeys(-1);
        if (next) {
            // The demo starts at index 2 (set in enter), so it plays index 3 only. The campaign
            // ends after its five HARD_STATS rows.
            aScore++;
            if (GameCanvas.isDemo && aScore > 3) {
               modePhase = 4;
               return;
            }
            if (isHard && aScore >= 4 + 1) {
                modePhase = 4;
                GameStage.startTimer(85, -1, 2);
                PlayMenu.unlockedMaskB |= (1 << 2);
                return;
            }
        } else if (!PlayMenu.infiniteLives && --bForm <= 0) {
            modePhase = 5;
            GameStage.startTimer(86, -1, 1);
            return;
        }
        GameCanvas.setHudValue(0, aScore + 1);
        GameCanvas.setHudValue(1, aBase);

        // remove obstacles, scenery and bursts
        for (int  s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) {
            if (GameStage.spriteType[s] == 26 || GameStage.spriteType[s] == 28
                    || GameStage.spriteType[s] == 29)  GameStage.spriteFlags[s] |= 4;
        }
        // Applies the removal marks before the plan is rebuilt and new sprites are added.
        GameStage.updateSprites();

        // initLevel must run first, because fullTime takes the full level time it computes.
        initLevel();
        fullTime = levelStats[3];
        aSprite      = START_DISTANCE;
        sceneryGapLeft  = SCENERY_MIN_GAP + GameCanvas.randomOrAny(SCENERY_MAX_GAP - SCENERY_MIN_GAP);
        goalOnTrack = false;
        carriedDropping  = false;
        barVisible = false;
        resultShown = false;
        GameStage.redrawNeeded = true;
        warningVisible   = true;
        hitTestDelay  = 0;
        bonusDistance = 0;
        GameStage.spriteX[spriteGoal] = GOAL_X;
        GameStage.spriteX[spriteIcon] = GOAL_ICON_X;
        GameStage.spriteX[spriteCarried] = GameCanvas.screenWidth << 10;
        GameStage.spriteY[spriteCarried] = 0;
        GameStage.spriteX[spriteHUD] = GameCanvas.centerX << 10;

        GameStage.spriteFlags[spriteCarried] = 24;
        GameStage.spriteFlags[spriteIcon] = 24;
        GameStage.spriteFlags[spriteGoal] = 24;

        GameStage.setSpriteFrame(spriteIcon, 55, 0, true);
        GameStage.setSpriteFrame(spriteFollower, 64, 0, true);
        GameStage.setSpriteFrame(spriteHUD, 66, 0, true);
        spriteFallSpeed = 0;
        spriteScrollSpeed     = 0;
        modePhase     = 0;
        outcome = -1;
        GameStage.spriteX[spritePlayer] = horizonStartX;
        GameStage.spriteY[spritePlayer] = horizonStartY;
        // entry glide from the right
        GameStage.setSpriteVelocity(spritePlayer, -6144, 0, 0, 50);
        // Rows whose distance is at or below START_DISTANCE spawn at once. The first scenery piece
        // goes at a random on-screen x.
        spawnObstacle();
        spawnScenery(-1, true);

        if (next) {
            GameStage.startTimer(aScore == 0 ? 80 : 84, -1, 2);
        }
        // Progress is saved only when advancing a level.
        if (next) GameCanvas.saveAll();
    }

    // ===================================================================
    // Save / load
    // ===================================================================

    public static final void save(DataOutputStream dos) throws Exception {
        if (dos == null) return;
        // The field order must match load exactly. The sprite indices written below refer to the
        // sprites saved first.
        GameStage.saveSprites(dos);
        dos.writeInt(spritePlayer);
        dos.writeInt(spriteFollower);
        dos.writeInt(spriteGoal);
        dos.writeInt(spriteIcon);
        dos.writeInt(spriteCarried);
        dos.writeInt(spriteHUD);
        dos.writeInt(hitTestDelay);
        dos.writeInt(modePhase);
        dos.writeInt(outcome);
        dos.writeBoolean(isHard);
        dos.writeBoolean(resultShown);
        dos.writeInt(aScore);
        dos.writeInt(bForm);
        dos.writeInt(aBase);
        dos.writeInt(bonusDistance);
        dos.writeInt(aSprite);
        dos.writeInt(trackEnd);
        for (int  s = 0; s < 4; s++) dos.writeInt(levelStats[s]);
        dos.writeInt(fullTime);
        int  tiles = 0;
        // Plan rows fill from index 0, so counting the rows with a kind gives the prefix to write.
        // spriteKinds is written for the same indices.
        for (int  k = 0; k < 30; k++) if (spawnPlan[k][0] > -1) tiles++;
        dos.writeInt(tiles);
        for (int  k = 0; k < tiles; k++) {
            for (int  c = 0; c < 2; c++) dos.writeInt(spawnPlan[k][c]);
            dos.writeInt(spriteKinds[k][0]);
            dos.writeInt(spriteKinds[k][1]);
        }
        dos.writeInt(spawnPlanA);
        dos.writeInt(spawnPlanB);
        dos.writeInt(spriteScrollSpeed);
        dos.writeInt(spriteFallSpeed);
        dos.writeInt(dropSpeed);
        dos.writeInt(lastScenery);
        dos.writeInt(sceneryGapLeft);
        dos.writeBoolean(goalOnTrack);
        dos.writeBoolean(carriedDropping);
        dos.writeBoolean(barVisible);
        dos.writeBoolean(warningVisible);
    }

    public static final void load(DataInputStream dis) throws Exception {
        if (dis != null) {
            GameStage.loadSprites(dis);
            spritePlayer    = dis.readInt();
            spriteFollower   = dis.readInt();
            spriteGoal    = dis.readInt();
            spriteIcon      = dis.readInt();
            spriteCarried       = dis.readInt();
            spriteHUD       = dis.readInt();
            hitTestDelay = dis.readInt();
            modePhase    = dis.readInt();
            outcome = dis.readInt();
            isHard       = dis.readBoolean();
            resultShown        = dis.readBoolean();
            aScore        = dis.readInt();
            bForm             = dis.readInt();
            aBase        = dis.readInt();
            bonusDistance     = dis.readInt();
            aSprite        = dis.readInt();
            trackEnd   = dis.readInt();
            for (int  s = 0; s < 4; s++) levelStats[s] = dis.readInt();
            fullTime = dis.readInt();
            int  tiles = dis.readInt();
            for (int  k = 0; k < tiles; k++) {
                for (int  c = 0; c < 2; c++) spawnPlan[k][c] = dis.readInt();
                spriteKinds[k][0] = dis.readInt();
                spriteKinds[k][1] = dis.readInt();
            }
            spawnPlanA     = dis.readInt();
            spawnPlanB     = dis.readInt();
            spriteScrollSpeed     = dis.readInt();
            spriteFallSpeed = dis.readInt();
            dropSpeed = dis.readInt();
            lastScenery   = dis.readInt();
            sceneryGapLeft  = dis.readInt();
            goalOnTrack        = dis.readBoolean();
            carriedDropping  = dis.readBoolean();
            barVisible = dis.readBoolean();
            warningVisible   = dis.readBoolean();
        }
        // This display setup mirrors enter and runs even when there is no stream.
        GameCanvas.commandLabelIndex[1] = 0;
        GameStage.setLivesShown(isHard);
        GameStage.setIconState(true, 3);
        GameStage.setColors(2132000, 65280, 16711680);
        GameStage.setToggleState(true, 9);
        GameStage.setRect(2132000, -1, 10017257, 16711680);
        GameCanvas.setHudValue(0, aScore + 1);
        GameCanvas.setHudValue(1, aBase);
        GameStage.depthSort = false;
        GameStage.updateBar(
            bForm - 1,
            aBase, fullTime, levelStats[3],
            levelStats[3] < 15 && (levelStats[3] % 2) == 0
            , trackEnd - START_DISTANCE
            , trackEnd - START_DISTANCE - (aSprite - START_DISTANCE)
            , false);
    }

    // ===================================================================
    // Scenery
    // ===================================================================

    /**
     * Spawn a background scenery piece once the scrolled distance has used
     * up the gap, or at once when {@code first} is set (then placed at a
     * random x on screen).
     */
    private static final void spawnScenery(int  space, boolean first) {
        // space is this tick's scroll. With first set, -1 is passed and a piece always spawns.
        sceneryGapLeft -= space;
        if (sceneryGapLeft <= 0 || first) {
            sceneryGapLeft = SCENERY_MIN_GAP
                + GameCanvas.randomOrAny(SCENERY_MAX_GAP - SCENERY_MIN_GAP);
            int kind;
            // Redraws until the piece differs from the last one, so SCENERY_Y and SCENERY_ANIMS need at
            // least two entries. The starting lastScenery of -1 never matches.
            while ((kind = GameCanvas.randomOrAny(6)) == lastScenery) {}
            int spriteIndex = GameStage.addSprite(28, 0, SCENERY_Y[kind], SCENERY_ANIMS[kind], 34, 0);

            if (first) {
                // Otherwise the piece enters one width left of the left edge, like obstacles do.
                GameStage.spriteX[spriteIndex] += GameCanvas.randomOrAny(GameCanvas.screenWidth) << 10;
            } else {
                GameStage.spriteX[spriteIndex] -= GameStage.spriteWidth[spriteIndex] << 10;
            }
            lastScenery = kind;
        }
    }
}
