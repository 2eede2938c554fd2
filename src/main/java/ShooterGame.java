import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Space-invaders style shooting mini-game controller.
 * <p>
 * The invader grid, player paddle, projectiles, hit effects and level intro animation are updated and drawn in
 * the gameplay viewport that starts at y=20. The player moves a paddle near the bottom of the viewport with the
 * left/right keys and fires normal shots or, while ammo lasts, a special shot that also destroys neighbouring
 * blocks. Invader blocks and a flying enemy fire back at the player.
 */
public final class ShooterGame {
    // Pre-generated level patterns (0=empty, 1-5=block types)
    private static final byte[][] LEVEL_PATTERNS = {
        {2, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0},
        {2, 2, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0},
        {3, 1, 1, 1, 1, 2, 1, 2, 1, 0, 0, 0},
        {3, 2, 4, 1, 2, 2, 1, 1, 3, 0, 0, 0},
        {0, 0, 5, 3, 2, 4, 1, 2, 2, 1, 1, 3},
        {3, 2, 5, 3, 2, 4, 1, 2, 2, 1, 1, 3},
        {4, 4, 5, 3, 2, 4, 3, 2, 2, 1, 1, 3},
        {4, 5, 5, 3, 3, 4, 3, 3, 2, 2, 1, 3},
        {5, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2},
        {5, 5, 5, 4, 4, 5, 4, 3, 3, 4, 3, 2}
    };
    public static int level, patternIndex, lives = 3, hitFlashTimer, stateTimer;
    public static boolean hardMode, playerHit;
    public static int score, phase, effectTimer, hitTimer, hitX, hitY;
    /**
     * This is the right turning point of the flying enemy: its 26 px width plus the 6 px margin
     * also used on the left.
     */
    public static final int rightLimit = GameCanvas.screenWidth - 26 - 6;
    /**
     * The outermost live 16 px block turns 1 px before the right edge, mirroring the < 1 test on
     * the left.
     */
    public static final int gridRightLimit = GameCanvas.screenWidth - 16 - 1;
    /**
     * This is the top of the 20 px tall paddle, 8 px above the HUD. Player shots start here, and a
     * block lower than this hits the player.
     */
    public static final int laneY = GameCanvas.hudTop - 20 - 8;
    /**
     * The paddle is 20 px wide, and the 8 px margin matches the left clamp at 8.
     */
    public static final int maxPaddleX = GameCanvas.screenWidth - 20 - 8;
    public static int blockTotal, weightSum;
    public static final int maxFireX = GameCanvas.screenWidth - 8 - 26;
    public static boolean enemyMovingRight;
    public static boolean enemyAlive = true;
    /**
     * enemyX is the flying enemy's horizontal position in 1/1024 pixel units, and enemyY is
     * its top edge in pixels. -26624 is -26 << 10, which parks the 26 px wide enemy just off the
     * left edge.
     */
    public static int enemyX, enemyY = 24, hitCount, subState, subCounter = -1, shotCooldown = -1, speed, blockThreshold;
    /**
     * The invader grid has 6 columns by 4 rows, indexed 6 * row + column. cellOccupied holds the
     * block type (0 for empty).
     */
    public static byte[] cellOccupied = new byte[24];
    public static byte[] gridState = new byte[24];
    public static byte[] columnCounts = new byte[6];
    public static boolean movingRight;
    public static int cellCount, minColumn, maxColumn, gridX, gridY;
    public static int dropTimer = -1, dropInterval, dropFlash, flashColumn, flashRow, gridSpeed;
    public static int paddleX, fireCooldown, paddleFrame = 1;
    /**
     * Ten projectile slots of three shorts each: x, y and kind. x == 0 marks a free slot. kind is
     * subtracted from y every tick, so the positive kinds (4 special, 12 normal) rise and -4
     * falls.
     */
    public static short[] shots = new short[30];
    public static int ammo = 1, leftDropCooldown = -1, rightDropCooldown = -1;
    // Level param table: [patternIndex, dropInterval, gridSpeed] per level index (0-4)
    public static final int[][] LEVEL_PARAMS = {{0, 140, 1024}, {2, 140, 1280}, {4, 126, 1536}, {6, 126, 1536}, {8, 112, 1792}};
    public static final int titleBarY = GameCanvas.hudTop >> 2;
    public static final int viewWidth = GameCanvas.screenWidth;
    public static final int viewHeight = GameCanvas.hudTop - 20;
    public static boolean assetsLoaded, assetsReady, imagesCached;
    public static Image[] cachedImages;
    public ShooterGame() {
        // The arrays are static and shared, so each new instance clears the grid and all
        // projectiles.
        for (int i = 0; i < 24; i++) { cellOccupied[i] = 0; gridState[i] = 0; }
        for (int i = 0; i < 30; i++) shots[i] = 0;
    }

    /**
     * Begins the current level: picks the block layout pattern, creates the symmetric invader grid
     * from {@link #LEVEL_PATTERNS}, counts occupied cells, resets per-round state,
     * sets drop speed/interval (from {@link #LEVEL_PARAMS} when in hard mode, or formula-derived otherwise),
     * resets paddle position and ammo, and calls {@link #resetRound()}.
     * In hard mode, {@code patternIndex} is taken from {@code LEVEL_PARAMS[level][0]} to select the layout.
     * @param level index into {@link #LEVEL_PARAMS} used in hard mode
     */
    private static final void startLevel(int level) {
        stateTimer = 0; phase = 0; ammo = 1; cellCount = 0;
        int line, column;
        // LEVEL_PARAMS has five rows, so in hard mode level must be 0 to 4.
        if (hardMode) patternIndex = LEVEL_PARAMS[level][0];
        // Each pattern lists three columns for each of four rows. Every value is mirrored into
        // columns c and 5 - c, so the row {2, 1, 1} becomes 2, 1, 1, 1, 1, 2.
        for (line = 0; line < 4; line++) for (column = 0; column < 3; column++) {
                byte value = LEVEL_PATTERNS[patternIndex][column + line * 3];
                gridState[line * 6 + column] = value;
                gridState[(line + 1) * 6 - column - 1] = value;
            }
        // cellOccupied keeps the block type 1 to 5. gridState becomes the hit points: 2 for types
        // 4 and 5, and 1 otherwise.
        for (line = 0; line < 24; line++) {
            cellOccupied[line] = gridState[line];
            if (gridState[line] != 0) {
                cellCount++;
                gridState[line] = (byte) (gridState[line] >= 4 ? 2 : 1);
            }
        }
        // 7 is the flying enemy's share: it takes seven hits, matching the 7 - hitCount term in
        // update, so weightSum is the full bar value of a level.
        weightSum = 7;
        for (line = 0; line < 24; line++) if (gridState[line] > 0) weightSum += gridState[line];
        blockTotal = weightSum;
        fireCooldown = 0; paddleFrame = 1; hitTimer = 0;
        // Largest power of two below the cell count; the grid speeds up whenever the count falls to it
        blockThreshold = 8;
        while (blockThreshold >= cellCount) blockThreshold >>= 1;
        resetRound();
        int speed;
        if (hardMode) {
            gridSpeed = LEVEL_PARAMS[level][2];
            speed = LEVEL_PARAMS[level][1];
        } else {
            // Normal mode speeds up every two levels. Level 5 gives 1024 + 256 * 2 = 1536 and an
            // interval of 140 - 2 * 7 = 126, and the interval floor of 56 is reached at level 24.
            gridSpeed = Math.min(8192, 1024 + 256 * (ShooterGame.level / 2));
            speed = Math.max(56, 140 - ShooterGame.level / 2 * 7);
        }
        dropInterval = speed;
        dropTimer = dropInterval;
        enemyMovingRight = false; ShooterGame.speed = gridSpeed; hitCount = 0;
        enemyX = -26624; enemyY = 24; subState = 0; subCounter = -1;
        enemyAlive = true; paddleX = GameCanvas.screenWidth - 20 >> 1; playerHit = false; shotCooldown = -1;
        GameCanvas.setHudValue(0, ShooterGame.level + 1); GameCanvas.setHudValue(1, score);
    }

    /**
     * Starts or resumes a game.
     * <p>When {@code reset} is {@code true}: in demo mode starts in hard mode at level 3, otherwise starts at level 0
     * with {@code difficulty} as the hard mode flag. Resets score, lives (3) and the hit-flash timer, starts the level
     * via {@link #startLevel(int)}, saves all, updates the HUD bar and calls {@link #releaseImages()}.
     * Always sets the command label, passes hard mode to {@link GameStage#setLivesShown(boolean)} and sets the HUD state.</p>
     *
     * @param reset      if {@code true}, starts a new game
     * @param difficulty hard mode flag used outside demo mode
     * @return always {@code true}
     */
    public static final boolean startGame(boolean reset, boolean difficulty) {
        GameStage.depthSort = false;
        if (reset) {
            int patternIndex;
            if (GameCanvas.isDemo) {
                ShooterGame.hardMode = true; ShooterGame.level = 3;
                // In hard mode startLevel replaces this with LEVEL_PARAMS[3][0], which is 6.
                patternIndex = ShooterGame.level % 10;
            } else {
                ShooterGame.hardMode = difficulty; ShooterGame.level = 0;
                patternIndex = 0;
            }
            ShooterGame.patternIndex = patternIndex; score = 0; lives = 3; hitFlashTimer = 0;
            GameStage.startTimer(64, -1, 0);
            startLevel(ShooterGame.level);
            GameCanvas.saveAll();
            GameStage.updateBar(lives - 1, score, -1, -1, false, weightSum, blockTotal, false);
            // Dropping the cache and clearing all three flags makes the next update rebuild it.
            releaseImages(); assetsReady = false; assetsLoaded = false; imagesCached = false;
        }
        GameCanvas.commandLabelIndex[1] = 47; GameStage.setLivesShown(ShooterGame.hardMode);
        GameStage.setIconState(false, ammo > 0 ? 5 : -1);
        GameStage.setColors(16776960, 16711680, 16711680);
        GameStage.setToggleState(false, 6);
        GameStage.setRect(2132000, 16772096, -1, 16711680);
        return true;
    }

    /**
     * Pre-caches 25 sprite-sheet frame images as {@code Image} objects for faster repeated drawing.
     * Allocates a pixel buffer of the largest frame dimensions, extracts each frame's pixel data from the
     * sprite sheet via {@code getRGB()}, and creates a separate {@code Image} per frame.
     * Sets {@link #assetsLoaded} at the start, and {@link #assetsReady} and {@link #imagesCached} on completion.
     * @return {@code true} if all frames were cached successfully, {@code false} on any error
     */
    private static boolean loadImages() {
        // assetsLoaded is set first, so a failed attempt is not repeated every tick.
        assetsLoaded = true; imagesCached = false; assetsReady = false;
        try { if (cachedImages == null) cachedImages = new Image[25]; }
        catch (Exception e) { return false; }

        short sheetIdx = GameStage.frameGroups[10][1];
        int maxWidth = -1, maxHeight = -1, slot, src;
        for (slot = 0; slot < 25; slot++) {
            src = GameStage.frameGroups[10][2] + slot;
            maxWidth = Math.max(maxWidth, GameStage.frameRects[src][4]);
            maxHeight = Math.max(maxHeight, GameStage.frameRects[src][5]);
        }
        if (maxWidth < 1 || maxHeight < 1) return false;

        int[] argb = null;
        // One buffer sized for the largest frame is reused for all 25 frames (5 block types of 5
        // frames each).
        try { argb = new int[maxWidth * maxHeight]; }
        catch (Exception e) { return false; }
        for (slot = 0; slot < 25; slot++) {
            try {
                src = GameStage.frameGroups[10][2] + slot;
                short spriteW = GameStage.frameRects[src][4];
                short spriteH = GameStage.frameRects[src][5];
                short left = GameStage.frameRects[src][2];
                short top = GameStage.frameRects[src][3];
                // A scan length of spriteW packs each frame's rows tightly, matching the width
                // passed to createRGBImage. processAlpha true keeps transparent pixels.
                GameStage.images[sheetIdx].getRGB(argb, 0, spriteW, left, top, spriteW, spriteH);
                cachedImages[slot] = Image.createRGBImage(argb, spriteW, spriteH, true);
                System.gc();
            } catch (Exception e) { return false; }
        }
        System.gc();
        assetsReady = true; imagesCached = true;
        return true;
    }

    /**
     * Frees all cached block sprite images.
     * <p>Sets {@link #imagesCached} to {@code false}, then returns early if {@link #cachedImages} is already
     * {@code null}; otherwise nulls every entry in the 25-element cache array, nulls the array reference,
     * and calls {@code System.gc()}.</p>
     */
    public static final void releaseImages() {
        imagesCached = false;
        if (cachedImages == null) return;
        for (int slot = 0; slot < 25; slot++) cachedImages[slot] = null;
        cachedImages = null;
        System.gc();
    }

    /**
     * Resets the invasion grid position, movement direction, drop cooldowns, and clears the enemy projectile slots.
     * Places the grid horizontally centered at the top of the screen, sets {@code gridY} to 47, makes the grid
     * start moving right, resets left/right drop cooldowns to 50 frames, clears any active drop flash, zeroes
     * the x-positions of the first ten slots in the {@link #shots} array, and resets {@code enemyY} to 24.
     */
    private static final void resetRound() {
        // Centres the grid horizontally. With a 240 px screen, (240 - 102) >> 1 = 69 px, stored as
        // 69 << 10.
        gridX = (GameCanvas.screenWidth - 102 >> 1) << 10;
        gridY = 47; movingRight = true;
        rightDropCooldown = 50; leftDropCooldown = 50; dropFlash = 0;
        // Writing x = 0 frees all ten slots, so no projectile survives a round reset.
        for (int row = 0; row < 10; row++) shots[row * 3] = 0;
        enemyY = 24;
    }

    /**
     * Per-frame logic for the shooter game.
     * <p>Each frame: increments {@code stateTimer}, (re)builds the block image cache when needed, and
     * returns immediately while a stage timer is running. Advances hit and effect timers, then dispatches on
     * {@link #phase}:
     * <ul>
     *   <li>Phase 0 (level intro): waits 29 ticks then advances to phase 1.</li>
     *   <li>Phase 1 (active play): moves the paddle and fires shots from key input, handles the player being hit
     *       (life loss or game over), moves the flying enemy ({@code subState}) and lets it shoot, moves projectiles
     *       and tests them against the enemy, the paddle, the invader grid and each other, lets grid blocks shoot,
     *       refills grid gaps every {@code dropInterval} ticks and steps the grid left/right and down.</li>
     *   <li>Phase 2 (stage clear): in demo mode returns to the menu; in hard mode after every fifth level
     *       switches to phase 3; otherwise advances to the next level.</li>
     *   <li>Phase 3: delegates to {@link GameStage#advanceSequence()}.</li>
     *   <li>Phase 4 (game over): once the timer ends, returns to the menu (hard mode) or starts a challenge.</li>
     * </ul>
     * Afterwards recounts live cells, switches to phase 2 when the grid and the enemy are gone (or on the skip key
     * when {@code PlayMenu.instantClear} is set), speeds up the grid as cells are destroyed and updates the HUD bar.</p>
     */
    public static final void update() {
        stateTimer++;
        // The cache is built on the first tick after the flags were cleared, or rebuilt when an
        // earlier load succeeded but the images were released since. A failed load leaves
        // assetsLoaded set without assetsReady, so it is not retried until startGame or loadState
        // clears the flags.
        if ((!assetsLoaded || assetsLoaded && assetsReady && !imagesCached) && !loadImages()) releaseImages();
        // While a Drawer timer runs, the game is frozen: no timers, movement or phase changes
        // advance.
        if (GameStage.isTimerRunning()) return;
        if (hitTimer > 0) hitTimer--;
        if (effectTimer > 0) effectTimer--;
        switch (phase) {
            case 0: if (stateTimer >= 29) phase = 1; break;
            case 1: {
                if (!playerHit) {
                    paddleFrame = 1;
                    // Opposite direction keys held together cancel out. paddleFrame picks the
                    // sprite: 1 idle, 2 moving right, 0 moving left.
                    if ((GameCanvas.heldKeys & 8256) != 0 && (GameCanvas.heldKeys & 4112) == 0) { paddleX += 5; paddleFrame = 2; }
                    if ((GameCanvas.heldKeys & 4112) != 0 && (GameCanvas.heldKeys & 8256) == 0) { paddleX -= 5; paddleFrame = 0; }

                    // The special shot uses ammo (1 per level or life), which is left untouched
                    // when PlayMenu.infiniteResources is set.
                    if ((GameCanvas.heldKeys & 256) != 0 && ammo != 0) {
                        if (!PlayMenu.infiniteResources) ammo--;
                        GameCanvas.queueKeys(256);
                        spawnShot(paddleX + 20 / 2 - 3, laneY, 4);
                    }
                    // Normal shots fire at most every 7 ticks.
                    if (--fireCooldown <= 0 && (GameCanvas.heldKeys & 147488) != 0) {
                        GameCanvas.queueKeys(147488);
                        spawnShot(paddleX + 8, laneY, 12);
                        fireCooldown = 7;
                    }
                } else if (stateTimer >= 14) {
                    fireCooldown = 0; playerHit = false;
                    resetRound();
                    if (!PlayMenu.infiniteLives) lives--;
                    if (lives == 0) {
                        phase = 4;
                        GameStage.startTimer(70, -1, (GameCanvas.randomBelow(1000) & 1) == 0 ? 1 : 0);
                    } else {
                        ammo = 1; hitFlashTimer = 42;
                        GameStage.startTimer(65 + GameCanvas.randomBelow(3), -1, 1);
                    }
                } else if (stateTimer == 1) GameCanvas.soundPlayer.play((byte) 3, 128, 1);
                // The paddle is clamped even while hit, keeping it 8 px from both sides.
                if (paddleX < 8) paddleX = 8;
                if (paddleX > maxPaddleX) paddleX = maxPaddleX;
                if (enemyAlive) switch (subState) {
                        // State 0 keeps the enemy parked while a random delay counts down. Once
                        // the grid is empty it switches straight to the bouncing attack.
                        case 0:
                            if (cellCount == 0) { subState = 2; break; }
                            enemyX = -26624;
                            if (--subCounter < 0) subCounter = GameCanvas.randomBelow(100);
                            if (subCounter == 0) {
                                subState = 1;
                                // The flight direction depends on the tick: even ticks fly in from
                                // the left moving right, odd ticks from the right edge moving
                                // left.
                                if ((stateTimer & 1) == 0) { enemyMovingRight = true; enemyX = -26624; break; }
                                enemyMovingRight = false;
                                enemyX = GameCanvas.screenWidth << 10;
                                break;
                            }
                            break;
                        case 1:
                            if (enemyMovingRight) {
                                enemyX += speed;
                                if (enemyX >> 10 > GameCanvas.screenWidth) subState = 0;
                                break;
                            }
                            enemyX -= speed;
                            if (enemyX >> 10 < -26) subState = 0;
                            break;
                        // Bouncing attack after the grid is cleared. Each turn lowers the enemy 8
                        // px toward the paddle, and touching the paddle hits the player.
                        case 2:
                            if (enemyMovingRight) {
                                enemyX += speed;
                                if (enemyX >> 10 > rightLimit) { enemyMovingRight = false;
                                    enemyY += 8; }
                            } else {
                                enemyX -= speed;
                                if (enemyX >> 10 < 6) { enemyMovingRight = true;
                                    enemyY += 8; }
                            }
                            if ((enemyY + 18 > laneY && enemyY < laneY + 20 && paddleX + 20 - 0 > enemyX >> 10 && paddleX + 0 < (enemyX >> 10) + 26)) {
                                enemyY = 24; playerHit = true;
                                stateTimer = 0;
                            }
                            if (--shotCooldown < 0 && enemyX >> 10 >= 8 && enemyX >> 10 <= maxFireX) {
                                spawnShot((enemyX >> 10) + 26 / 2, enemyY + 18, -4);
                                shotCooldown = 14 * (3 + GameCanvas.randomBelow(2) - 1);
                            }
                            break;
                        case 3:
                            // The dying enemy is removed once stateTimer reaches 8, which, with an
                            // empty grid, lets the stage end.
                            if (stateTimer >> 1 > 3) enemyAlive = false;
                            break;
                    }
                for (int ix = 0; ix < shots.length; ix += 3) {
                    if (shots[ix] != 0) {
                        // Player shots against the live enemy: a special shot counts as 3 hits and
                        // a normal one as 1. Seven hits destroy it for a 1000 bonus, and a dying
                        // enemy takes no more hits.
                        if (shots[ix + 2] != -4 && enemyAlive && subState != 3 && (enemyX >> 10) + 26 > shots[ix] && enemyX >> 10 < shots[ix] + 4 && enemyY + 18 > shots[ix + 1] && enemyY < shots[ix + 1] + 12) {
                            hitX = shots[ix]; hitY = enemyY + 18;
                            hitTimer = 3; effectTimer = 7;
                            shots[ix] = 0; hitCount += shots[ix + 2] == 4 ? 3 : 1;
                            score += 50;
                            if (hitCount >= 7) { subState = 3; stateTimer = 0; score += 1000; }
                        }
                        // Enemy shots stop hurting once the grid is empty and the enemy is dying.
                        if (shots[ix + 2] == -4 && !playerHit && (cellCount > 0 || subState != 3) && shots[ix + 1] + 7 > laneY && shots[ix + 1] < laneY + 20 && paddleX + 20 - 0 > shots[ix] && paddleX + 0 < shots[ix] + 3) {
                            shots[ix] = 0; playerHit = true;
                            stateTimer = 0;
                        }
                        // Only the first three slots, which enemy shots never occupy, are tested
                        // as special shots against enemy shots. A matching pair cancels both.
                        for (int iy = 0; iy < 9; iy += 3) {
                            if (shots[ix + 2] == -4 && shots[iy + 2] == 4 && shots[iy] + 6 > shots[ix] && shots[iy] < shots[ix] + 3 && shots[iy + 1] + 6 > shots[ix + 1] && shots[iy + 1] < shots[ix + 1] + 12) {
                                hitTimer = 3; effectTimer = 7;
                                hitX = shots[iy + 0]; hitY = shots[iy + 1];
                                shots[ix] = 0; shots[iy] = 0;
                            }
                        }
                        shots[ix + 1] -= shots[ix + 2];
                        // A shot is freed once its 12 px height is fully above the viewport top at
                        // y = 20, or once it falls below the screen.
                        if (shots[ix + 1] + 12 < 20 || shots[ix + 1] > GameCanvas.screenHeight) shots[ix] = 0;
                    }
                }
                // minColumn and maxColumn are rebuilt from the live cells, so the grid bounces on
                // its outermost remaining columns.
                minColumn = 5; maxColumn = -1; leftDropCooldown--; rightDropCooldown--;
                for (int ix = 0; ix < 6; ix++) columnCounts[ix] = 0;
                for (int iy = 0; iy < 4; iy++) {
                    for (int ix = 0; ix < 6; ix++) {
                        final int index = 6 * iy + ix;
                        if (cellOccupied[index] > 0) {
                            if (minColumn > ix) minColumn = ix;
                            if (maxColumn < ix) maxColumn = ix;
                            columnCounts[ix]++;
                            boolean dropLeft = false;
                            boolean dropRight = false;
                            // Types 2 and 4 fire on the left cooldown, and types 3 and 5 on the
                            // right. A block of a ready group shoots with a one in five chance,
                            // and its group then waits 14 ticks times a random factor.
                            if (leftDropCooldown < 0 && (cellOccupied[index] == 2 || cellOccupied[index] == 4)) dropLeft = true;
                            if (rightDropCooldown < 0 && (cellOccupied[index] == 3 || cellOccupied[index] == 5)) dropRight = true;
                            if ((dropLeft || dropRight) && GameCanvas.randomBelow(5) == 0 && !playerHit) {
                                spawnShot((gridX >> 10) + ix * 17 + 20 / 2 - 3, gridY + iy * 18 + 16, -4);
                                if (dropLeft) leftDropCooldown = 14 * (6 + GameCanvas.randomBelow(4) - 2);
                                if (dropRight) rightDropCooldown = 14 * (5 + GameCanvas.randomBelow(4) - 2);
                            }
                            final int gx = (gridX >> 10) + ix * 17;
                            final int gy = gridY + iy * 18;
                            if (gridState[index] > 0) {
                                // A block that gets below the paddle top or touches the paddle
                                // costs a life and is destroyed with it.
                                if (gy > laneY) { gridState[index] = -2; playerHit = true; stateTimer = 0; }
                                if ((gy + 16 > laneY && gy < laneY + 20 && paddleX + 20 - 0 > gx && paddleX + 0 < gx + 16)) { gridState[index] = -2; playerHit = true; stateTimer = 0; }
                            }
                            // A negative gridState is a destruction animation. A hit sets -2, each
                            // later tick steps it to -3, -4 and -5, and at -5 the cell is emptied
                            // and cellCount drops, so paintBlocks shows frames 2 to 4 of the block
                            // type.
                            if (gridState[index] >= 0) {
                                for (int ib = 0; ib < shots.length; ib += 3) {
                                    if (shots[ib] != 0 && shots[ib + 2] > 0 && gx + 16 > shots[ib] && gx < shots[ib] + 4 && gy + 16 > shots[ib + 1] && gy < shots[ib + 1] + 12) {
                                        hitX = shots[ib]; hitY = gy + 16;
                                        shots[ib] = 0; gridState[index]--;
                                        score += 10;
                                        // Each hit scores 10, and destroying a block adds 100, so
                                        // a one-point block is worth 110. A surviving two-point
                                        // block only flashes the hit effect.
                                        if (gridState[index] == 0) { gridState[index] = -2; score += 100; } else hitTimer = 3;
                                        // A special shot destroys the struck block and its four
                                        // neighbours. The ix and iy tests keep it from wrapping
                                        // into an adjacent row or running off the grid.
                                        if (shots[ib + 2] == 4) {
                                            if (gridState[index] > 0) score += 100; gridState[index] = -2;
                                            if (ix != 0 && cellOccupied[index - 1] != 0) { gridState[index - 1] = -2; score += 100; }
                                            if (iy != 0 && cellOccupied[index - 6] != 0) { gridState[index - 6] = -2; score += 100; }
                                            if (ix < 5 && cellOccupied[index + 1] != 0) { gridState[index + 1] = -2; score += 100; }
                                            if (iy < 3 && cellOccupied[index + 6] != 0) { gridState[index + 6] = -2; score += 100; }
                                        }
                                    }
                                }
                            } else if (-(--gridState[index]) >= 5) { cellOccupied[index] = 0; gridState[index] = 0; cellCount--; }
                        }
                    }
                }
                // Refill depth: only row 1 for patterns 0 to 2, rows 1 and 2 for patterns 3 and 4,
                // and rows 1 to 3 from pattern 5.
                int rowLimit = 4;
                if (patternIndex < 5) rowLimit--;
                if (patternIndex < 3) rowLimit--;

                // Every dropInterval ticks one gap is refilled. A column that has no usable gap is
                // zeroed in columnCounts so the next pass skips it, and the loop ends after one
                // insert or when no column qualifies.
                if (--dropTimer < 0) {
                    // Tries columns from the fewest blocks upwards and copies a block down into the first gap found
                    boolean inserted = false;
                    while (!inserted) {
                        int column = 0;
                        boolean found = false;
                        int minCount = rowLimit;
                        for (int ix = 0; ix < 6; ix++) if (minCount > columnCounts[ix] && columnCounts[ix] != 0) {
                                minCount = columnCounts[ix];
                                column = ix; found = true;
                                if (gridY + (column + 2) * 18 > laneY) found = false;
                            }
                        if (found) {
                            for (int ix = 1; ix < 4; ix++) {
                                if (ix == rowLimit) break;
                                // Fills the first empty cell from row 1 down with the type of the
                                // cell directly above it and fresh hit points, and grows weightSum
                                // so the bar total follows.
                                if (cellOccupied[ix * 6 + column] != 0) continue;
                                byte cell = cellOccupied[(ix - 1) * 6 + column];
                                if (cell == 0) break;
                                cellOccupied[ix * 6 + column] = cell;
                                gridState[ix * 6 + column] = (byte) (cell >= 4 ? 2 : 1);
                                weightSum += gridState[ix * 6 + column];
                                cellCount++;
                                inserted = true;
                                // The new block is drawn dropFlash pixels higher, sliding down one
                                // pixel per tick for 17 ticks.
                                dropFlash = 17; flashColumn = column; flashRow = ix;
                                break;
                            }
                            columnCounts[column] = 0;
                            continue;
                        }
                        break;
                    }
                    dropTimer = dropInterval;
                }
                if (dropFlash != 0) dropFlash--;
                // The grid holds still while the player is hit. At each side it turns and moves 6
                // px down.
                if (!playerHit) {
                    if (movingRight) {
                        gridX += gridSpeed;
                        if ((gridX >> 10) + maxColumn * 17 > gridRightLimit) { movingRight = false; gridY += 6; }
                    } else {
                        gridX -= gridSpeed;
                        if ((gridX >> 10) + minColumn * 17 < 1) { movingRight = true; gridY += 6; }
                    }
                }
                // During the 42 respawn ticks any hit is cancelled every tick, so no further life
                // can be lost.
                if (hitFlashTimer != 0) { hitFlashTimer--; playerHit = false; }
                break;
            }
            case 2: {
                if (GameCanvas.isDemo) {
                    GameCanvas.gameLoaded = false; PlayMenu.returnToState(-1, -1);
                    break;
                }
                // In hard mode the level after every fifth would index past LEVEL_PARAMS, so play
                // goes to phase 3 instead.
                boolean flag = hardMode && (level + 1) % 5 == 0;
                if (flag) { phase = 3; PlayMenu.unlockedMaskB |= 1; GameStage.startTimer(69, -1, 2); break;}
                // Because stateTimer is incremented at the top of update, the next level starts on
                // the first tick after the clear.
                if (stateTimer >= 1) {
                    level++; patternIndex = level % 10; startLevel(level);
                    GameCanvas.saveAll(); GameStage.startTimer(68, -1, 2);
                }
                break;
            }
            case 3: GameStage.advanceSequence(); return;
            case 4: if (!GameStage.isTimerRunning()) {
                if (hardMode) { GameCanvas.gameLoaded = false; PlayMenu.returnToState(-1, -1); return; }
                PlayMenu.startChallenge(98, 63, true); return;
            }
            default: break;
        }
        // The bar value is the enemy's remaining hits out of 7 plus the hit points left in live
        // blocks, shown against weightSum.
        int totalBlockWeight = Math.max(0, 7 - hitCount);
        for (int ix = 0; ix < 24; ix++) if (cellOccupied[ix] != 0 && gridState[ix] > 0) totalBlockWeight += gridState[ix];
        int actualCellCount = 0;
        // Reconciles cellCount with the grid. A cell emptied in cellOccupied but still holding hit
        // points is cleared.
        for (int ix = 0; ix < 24; ix++) {
            if (cellOccupied[ix] == 0 && gridState[ix] > 0) gridState[ix] = 0;
            else if (gridState[ix] > 0 || cellOccupied[ix] != 0) actualCellCount++;
        }
        if (actualCellCount != cellCount) cellCount = actualCellCount;
        // The stage ends only when every cell is gone and the flying enemy has finished dying. The
        // skip key works only with PlayMenu.instantClear.
        if ((phase == 1 && actualCellCount == 0 && !enemyAlive) || (PlayMenu.instantClear && (GameCanvas.heldKeys & 32768) != 0)) {
            GameCanvas.queueKeys(-1);
            blockTotal = 0;
            phase = 2; stateTimer = 0; score += 2500;
        }
        // Each time the live count falls to blockThreshold, the grid and the flying enemy gain
        // 1024 (one pixel per tick), capped at 8192, and the threshold halves. With 12 cells the
        // speed-ups come at 8, 4, 2 and 1 cells, and the loop catches up when several thresholds
        // are passed in one tick.
        while (blockThreshold > 0 && cellCount > 0 && cellCount <= blockThreshold) {
            blockThreshold >>= 1; gridSpeed = Math.min(gridSpeed + 1024, 8192); speed = gridSpeed;
        }
        GameStage.updateBar(lives - 1, score, -1, -1, false, weightSum, totalBlockWeight, false);
        GameStage.setIconState(false, ammo > 0 ? 5 : -1);
    }

    /**
     * Fires a projectile by inserting it into the first free slot in the {@link #shots} array.
     * Scans the shots array (starting at offset 9 for enemy projectiles, offset 0 for player ones, given {@code kind > 0})
     * in steps of 3 elements, finds the first slot with x == 0, writes (x, y, kind), and plays a fire sound
     * for the player shot kinds 4 and 12. Does nothing if no free slot is found.
     * @param x    initial horizontal position of the projectile
     * @param y    initial vertical position of the projectile
     * @param kind projectile type and vertical step: positive = player shot (upward), negative = enemy shot (downward);
     *             the sound effect is chosen based on {@link GameStage#transitionDone}.
     */
    private static final void spawnShot(int x, int y, int kind) {
        // Enemy shots only take slots 3 to 9, which keeps the first three slots for the player;
        // player shots may use any free slot. When every candidate slot is busy the shot is
        // dropped.
        int start = 9;
        if (kind > 0) start = 0;
        for (int i = start; i < shots.length; i += 3) if (shots[i] == 0) {
                shots[i] = (short) x; shots[i + 1] = (short) y; shots[i + 2] = (short) kind;
                switch (kind) {
                    case 4:  case 12: GameCanvas.soundPlayer.play(GameStage.transitionDone ? (byte) 2 : (byte) 1, 128, 1); return;
                }
                return;
            }
    }

    /**
     * Renders one frame of the shooter game: draws the background frames, the effect frame while
     * {@link #effectTimer} runs, then the phase-specific content, and finally the HUD overlay
     * ({@link GameStage#drawHud(Graphics)}).
     * <ul>
     *   <li>Phase 0 (level intro): invader blocks appear progressively and the title bar is drawn.</li>
     *   <li>Phase 1 (active play): the flying enemy, the player paddle (normal animation, hit animation or
     *       respawn blink), invader blocks, the hit effect and all projectiles.</li>
     *   <li>Other phases: no gameplay sprites.</li>
     * </ul>
     * @param graphics off-screen graphics context to render into
     */
    public static final void paint(Graphics graphics) {
        GameStage.drawFrame(graphics, 14, 0, 0, 20, 20, true, 0, 20, viewWidth, viewHeight);
        GameStage.drawFrame(graphics, 12, 0, 0, 20, 20, true, 0, 20, viewWidth, viewHeight);
        if (effectTimer > 0) GameStage.drawFrame(graphics, 13, 0, 0, 20, 20, false, 0, 20, viewWidth, viewHeight);
        switch (phase) {
            case 0:
                calculate: {
                    // cellCount is 1 to 24 during the intro, so the divisor is at least 1. With 12
                    // cells, 29 / 12 = 2, so a new block appears every 2 ticks, and all are shown
                    // before phase 1 starts at tick 29.
                    int visibleCount = stateTimer / (29 / cellCount) + 1;
                    if (visibleCount > cellCount) visibleCount = cellCount;
                    paintBlocks(graphics, visibleCount);
                }
                graphics.setClip(0, 20, viewWidth, viewHeight);
                GameStage.drawTitleBar(graphics, titleBarY, !hardMode);
                break;
            case 1: {
                // The flying frames alternate 0 and 1 every tick. The dying enemy shows frames 1
                // to 4 until it is removed.
                if (subState != 0 && enemyAlive)
                    GameStage.drawFrame(graphics, 11, subState == 3 ? 2 + (stateTimer >> 1) - 1 : stateTimer % 2, enemyX >> 10, enemyY, 20, true, 0, 20, viewWidth, viewHeight);
                int frameIdx = paddleFrame;
                // The hit animation shows frames 3 to 5 for two ticks each, then the paddle stays
                // hidden until the respawn.
                if (playerHit) frameIdx = stateTimer >> 1 < 3 ? 3 + (stateTimer >> 1) : -1;
                // During the respawn blink the paddle shows for 2 ticks and hides for 2.
                if (frameIdx >= 0 && (hitFlashTimer == 0 || ((stateTimer >> 1) & 1) != 0)) GameStage.drawFrame(graphics, 5, frameIdx, paddleX, laneY, 20, true, 0, 20, viewWidth, viewHeight);
                paintBlocks(graphics, 0);
                graphics.setClip(0, 20, viewWidth, viewHeight);
                if (hitTimer > 0) GameStage.drawFrame(graphics, 9, 0, hitX, hitY, 20, true, 0, 20, viewWidth, viewHeight);
                for (int i = 0; i < shots.length; i += 3) if (shots[i] != 0) {
                        short shotX = shots[i], shotY = shots[i + 1];
                        int spriteId = 7;
                        if (shots[i + 2] == -4) spriteId = 6;
                        else if (shots[i + 2] == 4) spriteId = 8;
                        GameStage.drawFrame(graphics, spriteId, 0, shotX, shotY, 20, true, 0, 20, viewWidth, viewHeight);
                    }
                break;
            }
            default: break;
        }
        GameStage.drawHud(graphics);
        GameStage.needsFlush = true;
        GameStage.drawTimer(graphics);
    }

    /**
     * Draws the invader grid blocks into the gameplay viewport.
     * <p>Iterates over all 24 cells in row-major order. For each occupied cell (cellOccupied != 0):
     * <ul>
     *   <li>Computes screen coordinates from the grid origin ({@code gridX/gridY}) plus column/row offsets.</li>
     *   <li>If the cell's drop-flash is active (at {@code flashColumn}/{@code flashRow}), offsets the
     *       y-coordinate upward by {@code dropFlash} pixels to animate the newly filled cell.</li>
     *   <li>Selects the block sprite type (cellOccupied - 1) and animation frame: negative
     *       {@code gridState} values are used directly as a damage-state frame index, while non-intro
     *       phases add a time-based alternating frame.</li>
     *   <li>If all cache flags are set: draws from the cached image array using the frame rect
     *       offsets from {@code GameStage.frameRects}.</li>
     *   <li>Otherwise draws directly from the sprite sheet via {@link GameStage#drawFrame}.</li>
     * </ul>
     * On any exception resets {@link #assetsReady} and calls {@link #releaseImages()}.
     * If {@code limit > 0}, stops after drawing the first {@code limit} occupied cells (used for the
     * incremental block-reveal animation at level start).</p>
     * @param graphics off-screen graphics context to draw into
     * @param limit    maximum number of blocks to draw (0 = no limit)
     */
    private static final void paintBlocks(Graphics graphics, int limit) {
        int drawn = 0;
        // A drawing failure drops the image cache. assetsReady stays false, so later frames draw
        // from the sprite sheet without retrying.
        try {
            graphics.setClip(0, 20, viewWidth, viewHeight);
            boolean usePrecached = assetsReady && assetsLoaded && imagesCached;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 6; col++) {
                    final int i = 6 * row + col;
                    if (cellOccupied[i] == 0) continue;
                    int x = (gridX >> 10) + col * 17;
                    int y = gridY + row * 18;
                    if (dropFlash != 0 && flashColumn == col && flashRow == row) y -= dropFlash;
                    int blockType = cellOccupied[i] - 1;
                    int frameOffset = 0;
                    // Damage steps -2 to -4 map to frames 2 to 4 of the type. Once play starts,
                    // live blocks alternate frames 0 and 1 every two ticks.
                    if (gridState[i] < 0) frameOffset = -gridState[i];
                    else if (phase != 0) frameOffset = (stateTimer >> 1) % 2;
                    int frame = frameOffset + blockType * 5; // 5 frames per block type
                    if (usePrecached)  {
                        if (frame > -1 && frame < 25) {
                            int rect = GameStage.frameGroups[10][2] + frame;
                            int px = x + GameStage.frameRects[rect][0];
                            int py = y + GameStage.frameRects[rect][1];
                            // The anchor 20 is Graphics.TOP | Graphics.LEFT. Each cached frame is
                            // placed by adding its stored offset from frameRects.
                            graphics.drawImage(cachedImages[frame], px, py, 20);
                        }
                    } else GameStage.drawFrame(graphics, 10, frame, x, y, 20, true, 0, 20, viewWidth, viewHeight);
                    // With a limit, drawing stops after that many occupied cells in row-major
                    // order.
                    if (limit != 0 && limit == ++drawn) return;
                }
            }
        } catch (Exception e) { assetsReady = false; releaseImages(); }
    }

    /**
     * Serializes the entire shooter-game state into {@code stream} in a fixed field order.
     * Returns immediately if {@code stream} is null. The field order must match {@link #loadState(DataInputStream)} exactly.
     * @param stream destination data output stream
     * @throws Exception if write fails
     */
    public static final void saveState(DataOutputStream stream) throws Exception {
        // The field order here and in loadState must match.
        if (stream == null) return;
        stream.writeInt(level);
        stream.writeInt(patternIndex);
        stream.writeInt(score);
        stream.writeInt(lives);
        stream.writeInt(hitFlashTimer);
        stream.writeInt(phase);
        stream.writeInt(stateTimer);
        stream.writeBoolean(hardMode);
        stream.writeBoolean(playerHit);
        stream.writeInt(effectTimer);
        stream.writeInt(hitTimer);
        stream.writeInt(hitX);
        stream.writeInt(hitY);
        stream.writeInt(blockTotal);
        stream.writeInt(weightSum);
        stream.writeBoolean(enemyMovingRight);
        stream.writeBoolean(enemyAlive);
        stream.writeInt(enemyX);
        stream.writeInt(enemyY);
        stream.writeInt(hitCount);
        stream.writeInt(subState);
        stream.writeInt(subCounter);
        stream.writeInt(shotCooldown);
        stream.writeInt(speed);
        stream.writeInt(blockThreshold);
        for (int i = 0; i < 24; ) {
            stream.writeByte(cellOccupied[i]);
            stream.writeByte(gridState[i]);
            i++;
        }
        stream.writeBoolean(movingRight);
        stream.writeInt(cellCount);
        stream.writeInt(minColumn);
        stream.writeInt(maxColumn);
        stream.writeInt(gridX);
        stream.writeInt(gridY);
        stream.writeInt(dropTimer);
        stream.writeInt(dropInterval);
        stream.writeInt(dropFlash);
        stream.writeInt(flashColumn);
        stream.writeInt(flashRow);
        stream.writeInt(gridSpeed);
        stream.writeInt(paddleX);
        stream.writeInt(paddleFrame);
        stream.writeInt(fireCooldown);
        for (int i = 0; i < 30; ) {
            stream.writeShort(shots[i]);
            i++;
        }
        stream.writeInt(ammo);
        stream.writeInt(leftDropCooldown);
        stream.writeInt(rightDropCooldown);
    }

    /**
     * Restores the shooter game from {@code stream}, mirroring the layout written in
     * {@link #saveState(DataOutputStream)}.
     * Afterwards (also when {@code stream} is null) sets the command label and HUD state,
     * calls {@link GameCanvas#setHudValue(int, int)} and
     * {@link GameStage#updateBar(int, int, int, int, boolean, int, int, boolean)}, and drops the block image cache.
     * @param stream source data input stream
     * @throws Exception if read fails
     */
    public static final void loadState(DataInputStream stream) throws Exception {
        if (stream != null) {
            level = stream.readInt();
            patternIndex = stream.readInt();
            score = stream.readInt();
            lives = stream.readInt();
            hitFlashTimer = stream.readInt();
            phase = stream.readInt();
            stateTimer = stream.readInt();
            hardMode = stream.readBoolean();
            playerHit = stream.readBoolean();
            effectTimer = stream.readInt();
            hitTimer = stream.readInt();
            hitX = stream.readInt();
            hitY = stream.readInt();
            blockTotal = stream.readInt();
            weightSum = stream.readInt();
            enemyMovingRight = stream.readBoolean();
            enemyAlive = stream.readBoolean();
            enemyX = stream.readInt();
            enemyY = stream.readInt();
            hitCount = stream.readInt();
            subState = stream.readInt();
            subCounter = stream.readInt();
            shotCooldown = stream.readInt();
            speed = stream.readInt();
            blockThreshold = stream.readInt();
            for (int i = 0; i < 24; ) {
                cellOccupied[i] = stream.readByte();
                gridState[i] = stream.readByte();
                i++;
            }
            movingRight = stream.readBoolean();
            cellCount = stream.readInt();
            minColumn = stream.readInt();
            maxColumn = stream.readInt();
            gridX = stream.readInt();
            gridY = stream.readInt();
            dropTimer = stream.readInt();
            dropInterval = stream.readInt();
            dropFlash = stream.readInt();
            flashColumn = stream.readInt();
            flashRow = stream.readInt();
            gridSpeed = stream.readInt();
            paddleX = stream.readInt();
            paddleFrame = stream.readInt();
            fireCooldown = stream.readInt();
            for (int i = 0; i < 30; ) {
                shots[i] = stream.readShort();
                i++;
            }
            ammo = stream.readInt();
            leftDropCooldown = stream.readInt();
            rightDropCooldown = stream.readInt();
        }
        GameCanvas.commandLabelIndex[1] = 47;
        GameStage.setLivesShown(hardMode);
        GameStage.setIconState(false, 5);
        GameStage.setColors(16776960, 16711680, 16711680);
        GameStage.setToggleState(false, 6);
        GameStage.setRect(2132000, 16772096, -1, 16711680);
        GameCanvas.setHudValue(0, level + 1);
        GameCanvas.setHudValue(1, score);
        GameStage.depthSort = false;
        GameStage.updateBar(lives - 1, score, -1, -1, false, weightSum, blockTotal, false);
        // Images are not saved, so the cache is dropped and all flags are cleared for update to
        // rebuild it.
        releaseImages(); assetsReady = false; assetsLoaded = false; imagesCached = false;
    }
}
