/*
 * Runs one vertically scrolling road stage: a ring of tile rows scrolls under the player's car, a
 * wheel sprite swings attacks at targets riding the road, a rival comes up from below, and the
 * stage, lives and score bookkeeping sit around them. All state is static and shared with
 * GameStage's sprite arrays. enterStage creates the five fixed sprites and starts a stage through
 * restartStage; after that, update steps the stage one tick at a time (each tick counts the timers
 * down by 67) and render draws the tiles and sprites. update moves the road, rewrites one grid row
 * through addRow whenever the road crosses a 20-pixel row boundary, and steps the phase machine
 * from the drive-in (0) through play (1), the stage ending (2, 3) and the restart, sequence or
 * game-over waits (4 to 7). saveState and loadState write and read the same fields in the same
 * order, and loadState forces the tile images to be rebuilt.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadLevel
{
    /**
     * These three flags track the tile image cache. cacheTiles sets spritesRequested, and it sets
     * spritesReady and spritesBuilt only when every tile image was made. render uses the cache
     * only when all three are true. update rebuilds the cache when nothing was requested yet, or
     * when it is ready but not built, as after a bare releaseTiles call. A failed build or draw
     * clears spritesReady and leaves spritesRequested set, so there is no retry until loadState or
     * a forced enterStage clears all three.
     */
    public static boolean spritesReady = false;
    public static boolean spritesRequested = false;
    public static boolean spritesBuilt = false;
    /**
     * Holds one image per tile index, 0 to tileCount - 1, each with that tile's frame cut from its
     * sheet and placed at its top-left corner; it is null while released.
     */
    private static Image tileImages[];
    /**
     * Each pair is the frame group of a road target (sprite type 18) and the group it switches to
     * when hit. Spawns pick a random row's first entry, and onHitTarget looks the current group up
     * in the first column to find the second.
     */
    public static final int enemyFrames[][] = {
        {
            24, 25
        }, {
            26, 27
        }, {
            28, 29
        }, {
            30, 31
        }, {
            32, 33
        }, {
            34, 35
        }, {
            36, 37
        }, {
            38, 39
        }
    };
    /**
     * Uses the same pairing as enemyFrames, for the single rival sprite. spawnRival picks one of
     * the five first entries, which also becomes rivalKind, and onHitTarget swaps it for the
     * second.
     */
    public static final int bonusFrames[][] = {
        {
            40, 41
        }, {
            42, 43
        }, {
            44, 45
        }, {
            46, 47
        }, {
            48, 49
        }
    };
    /**
     * Steady wheel frame groups, with row 0 for facing left and row 1 for facing right, ordered by
     * how far progress has gone toward progressGoal. Column 0 is used at stage start, and column 3
     * only once progress equals the goal. update treats the wheel as steady (able to start an
     * attack or change sprite) only while its group is one of these eight.
     */
    public static int laneSprites[][] = {
        {
            13, 15, 16, 17
        }, {
            14, 18, 19, 20
        }
    };
    /**
     * For each attack side (0 left, 1 right) and animation row 0 to 3, this holds the x, y, width
     * and height of the hit box, in fixed point and relative to the wheel sprite. A zero width or
     * height, as in rows 2 and 3, means that frame hits nothing. For example, left row 0 starts 43
     * pixels left of the wheel and 13 up, and is 43 wide and 24 high.
     */
    public static int attackBoxes[][][];
    /**
     * Number of rows in the tile ring: enough 20-pixel rows to reach hudTop, plus two. With hudTop
     * 300 this gives 17, and the row addRow rewrites then stays out of view until it scrolls in
     * from below.
     */
    public static final int rowCount;
    /**
     * Counts the 20-pixel columns drawn left of the road band to fill the margin. With screenWidth
     * 240 it is 12 - 8 + 1 = 5, so margin drawing starts at fieldLeft - 100, which is x = -60.
     */
    public static final int hiddenRows;
    /**
     * A ring of rowCount rows of 8 tile indices each, stored row-major. Cells 0 and 7 of a row are
     * the edges, 1 and 6 the lanes, and 2 to 5 the checkered middle. The constructor fills it with
     * -1 and fillRows with real tiles; both draw methods index tiles with these values.
     */
    public static int tileGrid[];
    /**
     * Left x in pixels of the 160-pixel (8 x 20) road band, centred on the screen; it is 40 on a
     * 240-wide screen.
     */
    public static final int fieldLeft;
    /**
     * Road scroll in whole pixels, copied each update from the road sprite's fixed-point y. It
     * runs from 0 toward -20 * rowCount as the road moves up, and grid row r sits at y = scrollY +
     * 20 * r until the ring wraps.
     */
    public static int scrollY;
    /**
     * The negated fixed-point height of the whole ring, -(340 << 10) for 17 rows. Once the road
     * sprite reaches it, update moves the sprite down by this amount, so scrollY stays within one
     * ring.
     */
    public static final int scrollMin;
    public static int playerCarId;
    public static int playerWheelId;
    public static int roadId;
    public static int shadowId;
    public static int rivalId;
    /**
     * State machine run by update: 0 drive-in, 1 play, 2 stage ending, 3 roll-out, 4 and 5 waiting
     * to restart after success or failure, 6 waiting to advance the sequence, 7 game over.
     */
    public static int phase;
    /**
     * Countdown timers, each reduced by 67 per update while positive. They can stop slightly below
     * zero, so the tests use <= 0; for example, 1000 reaches -5 after 15 updates.
     */
    public static int flashTimer;
    public static int obstacleTimer;
    public static int spawnTimer;
    public static int attackCooldown;
    public static int skidTimer;
    public static int crashTimer;
    /**
     * Road speed and its limits, in fixed point. speed climbs by accel each update toward
     * speedCap, which starts at startSpeed and rises by speedStep per target hit. endSpeed is
     * roughly where the cap ends once every target is hit. loadStageSettings and restartStage set
     * them all.
     */
    public static int speed;
    public static int startSpeed;
    public static int endSpeed;
    public static int speedStep;
    public static int speedCap;
    public static int accel;
    /**
     * Set in phase 3 once the screen is clear and the car has been aimed back to carStartY; from
     * then on the road slows by accel each update until the car stops.
     */
    public static boolean raceFinished;
    /**
     * Steps of the three-row feature that addRow inserts. A weight row sets spawnPending, the next
     * row (edges and lanes taken from the middle tile categories) sets specialPending, and the
     * flat-and-slope row after it clears it. None of the three rows gets pits.
     */
    public static boolean spawnPending;
    public static boolean specialPending;
    /**
     * Rows left before the next three-row feature can start. restartStage and each flat-and-slope
     * row reset it to 10 + randomOrAny(10) + 1; at zero or below, the feature starts on the next
     * row with rowParity set.
     */
    public static int rowCooldown;
    private static int tileCursor;
    /**
     * Tile indices, numbered 0 to 19 in declaration order by the static initializer. Each one
     * indexes both tileTable and tileImages, and tileCount (20) is the length of both, so
     * reordering them means reordering tileTable to match.
     */
    public static final int tileFlatA;
    public static final int tileFlatB;
    public static final int tileSlopeA;
    public static final int tileSlopeB;
    public static final int tileWeightA;
    public static final int tileWeightB;
    public static final int tileWeightC;
    public static final int tileWeightD;
    public static final int tileDefault;
    public static final int tileDefaultAlt;
    public static final int laneTileA;
    public static final int laneTileB;
    public static final int laneTileC;
    public static final int rightLaneA;
    public static final int rightLaneB;
    public static final int rightLaneC;
    public static final int tileCoin;
    public static final int tileBonus;
    public static final int tileBoost;
    public static final int tileEdge;
    public static final int tileCount;
    /**
     * Row k gives the frame group and the frame within that group for tile index k. cacheTiles and
     * drawLanesWithClip turn it into a frameRects row through frameGroups[group][2] + frame.
     */
    public static final int tileTable[][];
    /**
     * The sets pickTile draws from: three alternatives each for the left and right lanes, and one
     * rare replacement each for the coin and boost middle tiles.
     */
    public static final int leftLaneTiles[];
    public static final int rightLaneTiles[];
    public static final int coinTiles[];
    public static final int boostTiles[];
    /**
     * pickTile's state: the lane index currently being repeated and, for all four categories, how
     * many picks remain before the choice is rerolled. fillRows seeds them at stage start.
     */
    public static int leftLaneIndex;
    public static int rightLaneIndex;
    public static int leftLaneCounter;
    public static int rightLaneCounter;
    public static int coinCounter;
    public static int boostCounter;
    /**
     * Flips after every row. It sets the phase of the middle checker, so each row starts one step
     * out of phase with the row before, and it limits the start of a three-row feature to
     * alternate rows.
     */
    public static boolean rowParity;
    // positions and speeds are fixed point with 10 fractional bits
    public static final int centerX;
    /**
     * Fixed-point y where the car starts each stage and returns to in phase 3: half of
     * screenHeight - 21, which is 149 pixels for a 320-high screen. The drive-in aims the car from
     * here up to y = 55 pixels (56320).
     */
    public static final int carStartY;
    public static final int laneLeftEdge;
    public static final int laneRightEdge;
    /**
     * Car x limits in fixed point, 50 pixels inside each side of the road band (90 and 150 pixels
     * when fieldLeft is 40). update clamps the car to them and notes which side it hit.
     */
    public static final int leftLimit;
    public static final int rightLimit;
    /**
     * Sideways steering speed in fixed point: the span between the limits divided by 7 (7168 is 7
     * << 10). A 60-pixel span gives (61440 << 10) / 7168 = 8777.
     */
    public static final int steerStep;
    public static boolean facingLeft;
    /**
     * Pixel x of the left edge of pits placed by addRow: 5 pixels inside each side of the road
     * band, with the right one allowing for the 20-pixel sprite width.
     */
    public static final int leftPitX;
    public static final int rightPitX;
    /**
     * Pit requests, set when obstacleTimer runs out in phase 1 and used up by the next addRow that
     * allows pits.
     */
    public static boolean leftPitPending;
    public static boolean rightPitPending;
    /**
     * Sideways speed given to a road target when it is hit: the screen width in fixed point
     * divided by 29 (29696 is 29 << 10), which is 8474 for a 240-wide screen.
     */
    public static final int enemySpeedX;
    /**
     * Frame group of the rival on the road, or -1 when there is none. spawnRival sets it and
     * anyTargetOnScreen clears it when the rival leaves.
     */
    public static int rivalKind;
    /**
     * Positive vertical speed given to the rival when hit: screenHeight in fixed point divided by
     * 14 (14336 is 14 << 10), so a knocked rival moves down the screen.
     */
    public static final int rivalSpeedY;
    /**
     * Pixel x centres of the three lanes. spawnRival picks the one nearest the car, and the finish
     * wave uses them and their midpoints.
     */
    public static final int laneCenters[];
    public static int score;
    public static boolean attackActive;
    public static boolean attackHitEnemy;
    public static boolean attackHitRival;
    public static final int titleBarY;
    public static final int messageY;
    /**
     * Selects rows from stageSettings instead of scaling handicapTable, and ends the run once
     * stage reaches 5. It also skips the end-of-stage score and calls PlayMenu.returnToState on
     * game over instead of startChallenge.
     */
    public static boolean practiceMode;
    /**
     * Set when the stage ended with the stageStats[1] allowance used up. Phase 3 then goes to 5,
     * which retries the same stage at the cost of a life, instead of 4, which moves on.
     */
    public static boolean failedFromRival;
    /**
     * Set once every target is hit with progress at its goal. It stops new pits and rivals, and
     * the stage then ends with a single finish wave of six targets.
     */
    public static boolean finishLineReached;
    public static boolean rivalCleared;
    public static int stage;
    public static int livesLeft;
    /**
     * Practice stage rows, with the same eight columns as stageStats: targets to hit, the
     * allowance, the min and max obstacle interval, the min and max rival interval, and the two
     * times used to derive start and end speed.
     */
    public static final int stageSettings[][];
    public static final int handicapTable[][];
    /**
     * Values for the current stage, with columns as in stageSettings. Entry 0 counts down as
     * targets are hit, and entry 1 as attacks miss or the car crashes. loadStageSettings fills all
     * eight.
     */
    public static int stageStats[];
    /**
     * stageStats[1] and stageStats[0] as they were when the stage started, passed to updateBar so
     * the bar can show what is left against the start.
     */
    public static int lastStatA;
    public static int maxStat;
    /**
     * Blink clocks for the HUD warnings. While its warning holds, each one runs down by 67 from
     * 1000, and the value blinks while the clock is above 500.
     */
    public static int warnTimerA;
    public static int warnTimerB;
    /**
     * Wheel frame groups currently used for facing left and right, taken from laneSprites by
     * progress level. Steering, the post-skid restore and phase 2 put the wheel on these.
     */
    public static int leftLaneSprite;
    public static int rightLaneSprite;
    /**
     * Stage progress, kept between 0 and progressGoal and moved by settled attacks. The finish
     * wave only opens if progress equals the goal when the last target is hit.
     */
    public static int progress;
    public static int progressGoal;
    /**
     * Set when progress changed. The lane sprites follow the new level only while the wheel shows
     * a steady frame.
     */
    public static boolean laneChangePending;
    public static boolean flashVisible;
    public static final int screenWidth;
    /**
     * Height of the play view, between the 20-pixel title strip and hudTop. Both draw methods and
     * render clip sprites and tiles to y 20 through hudTop.
     */
    public static final int viewHeight;

    /**
     * Clears the eight stage values and marks every grid cell with -1.
     */
    public RoadLevel()
    {
        for(int k = 0; k < 8; k++)
            stageStats[k] = 0;
    
        for(int k = 0; k < 8 * rowCount; k++)
            tileGrid[k] = -1;
    }

    /**
     * Sets the stage's HUD, colours and command label. With forceRestart it also starts a new run:
     * it resets the sprite list, creates the road, shadow, wheel, rival and car sprites, and
     * starts the first stage. It returns whether the road, wheel, rival and car ids are valid;
     * without forceRestart these are the ids from the last run.
     */
    public static final boolean enterStage(boolean forceRestart, boolean isHighScore)
    {
        GameStage.depthSort = false;
        // In demo mode the run is a practice run at stage index 3 (restartStage adds one to 2) and
        // ends after that single stage. Otherwise it starts at stage 0, from -1.
        if(forceRestart)
        {
            GameStage.resetSprites();
            if(GameCanvas.isDemo)
            {
                practiceMode = true;
                stage = 2;
            } else
            {
                practiceMode = isHighScore;
                stage = -1;
            }
            livesLeft = 3;
            score = 0;
            roadId = GameStage.addSprite(16, 0, 0, 0, 40, 0);
            shadowId = GameStage.addSprite(21, 0, 0, 23, 40, 0);
            playerWheelId = GameStage.addSprite(15, 0, 0, rightLaneSprite, 32, 0);
            rivalId = GameStage.addSprite(17, 0, 0, 0, 56, 0);
            playerCarId = GameStage.addSprite(16, 0, 0, 12, 32, 0);
            // restartStage needs the sprites to exist, because it places and aims them by id. The
            // tile cache is then dropped and its flags cleared, so the next update rebuilds it.
            restartStage(true);
            releaseTiles();
            spritesRequested = spritesReady = spritesBuilt = false;
        }
        // The same HUD setup that loadState applies after reading a saved stage.
        GameCanvas.commandLabelIndex[1] = 48;
        GameStage.setLivesShown(practiceMode);
        GameStage.setIconState(true, 7);
        GameStage.setColors(2132000, 65280, 16711680);
        GameStage.setToggleState(false, 8);
        GameStage.setRect(2132000, 16772096, -1, 16711680);
        return roadId >= 0 && playerWheelId >= 0 && playerWheelId >= 0 && rivalId >= 0 && playerCarId >= 0;
    }

    /**
     * Builds tileImages. For each tile index it finds the frame's sheet and source position
     * through tileTable, frameGroups and frameRects, makes a blank 20x20 image, and draws the
     * sheet into it shifted so the frame lands at 0,0. If an Exception is thrown, it drops the
     * partial cache and leaves spritesReady false, so update will not retry.
     */
    private static void cacheTiles()
    {
        spritesRequested = true;
        spritesBuilt = false;
        if(tileImages == null)
            tileImages = new Image[tileCount];
        
        for(int k = 0; k < tileCount; k++)
        {
            // frameGroups[group][2] is the group's first row in frameRects and
            // frameGroups[group][1] its sheet image; columns 2 and 3 of a frameRects row hold the
            // frame's position in that sheet.
            int rect = GameStage.frameGroups[tileTable[k][0]][2] + tileTable[k][1];
            short image = GameStage.frameGroups[tileTable[k][0]][1];
            short srcX = GameStage.frameRects[rect][2];
            short srcY = GameStage.frameRects[rect][3];
            try
            {
                tileImages[k] = Image.createImage(20, 20);
            
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the sheet's top-left corner goes
                // to (-srcX, -srcY).
                tileImages[k].getGraphics().drawImage(GameStage.images[image], -srcX, -srcY, 20);
            }
            catch(Exception exc)
            {
                spritesReady = false;
                releaseTiles();
                return;
            }
        
            System.gc();
        }

        spritesReady = true;
        spritesBuilt = true;
    }

    /**
     * Drops every cached tile image and marks the cache unbuilt. spritesReady and spritesRequested
     * are left as they are, and they decide whether update rebuilds.
     */
    public static final void releaseTiles()
    {
        spritesBuilt = false;
        if(tileImages != null)
        {
            for(int k = 0; k < tileCount; k++)
                tileImages[k] = null;
        
            tileImages = null;
        
            System.gc();
        }
    }

    /**
     * Draws the tiles (cached, or clipped from the sheet), then the sprites clipped to the play
     * view, then the title bar, the blinking message and the HUD. During a skid in play, the car,
     * wheel and shadow are drawn with a random offset that is undone straight afterwards, so the
     * stored positions do not change.
     */
    public static final void render(Graphics g)
    {
        int carX, carY;
        // The clipped path is used until the cache exists, and after any failure to build or draw
        // it.
        if(spritesRequested && spritesBuilt && spritesReady)
            drawScrollingTiles(g);
        else
            drawLanesWithClip(g);
        GameStage.setClipRect(0, 20, screenWidth, viewHeight);
    
        if(phase == 1 && skidTimer > 0)
        {
            // shake the player's sprites while skidding
            carX = 0;
            carY = 0;
            // Offset size in pixels, which works out to skidTimer / 1000: 2 right after a crash
            // (2000), 1 once the timer drops below 2000, and 0 below 1000, when the shaking stops.
            int shake = (2 * skidTimer) / 2000;
            if(shake > 0)
            {
                // The random pixel offset is shifted into fixed point before it is added to the
                // sprite positions.
                carX = (GameCanvas.randomOrAny(shake << 1) - shake) << 10;
                carY = (GameCanvas.randomOrAny(shake << 1) - shake) << 10;
            }
        
            GameStage.spriteX[playerCarId] += carX;
            GameStage.spriteY[playerCarId] += carY;
            GameStage.spriteX[playerWheelId] += carX;
            GameStage.spriteY[playerWheelId] += carY;
            GameStage.spriteX[shadowId] += carX;
            GameStage.spriteY[shadowId] += carY;
            GameStage.drawSprites(g);
            GameStage.spriteX[playerCarId] -= carX;
            GameStage.spriteY[playerCarId] -= carY;
            GameStage.spriteX[playerWheelId] -= carX;
            GameStage.spriteY[playerWheelId] -= carY;
            GameStage.spriteX[shadowId] -= carX;
            GameStage.spriteY[shadowId] -= carY;
        } else
            GameStage.drawSprites(g);
        // Lifts the sprite clip so the title bar, panel and HUD outside the play view can be
        // drawn.
        GameStage.setClipRect(GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
        // The title bar shows through the drive-in and for the first 1000 of crashTimer in play,
        // about 15 updates.
        if(phase == 0 || phase == 1 && crashTimer > 0)
            GameStage.drawTitleBar(g, titleBarY, !(practiceMode));
        // update sets flashVisible while the finish wave waits, blinking it with obstacleTimer.
        if(flashVisible)
        {
            GameStage.drawPanel(g, 0, messageY - (GameStage.titleHeight >> 1), GameCanvas.screenWidth, GameStage.titleHeight, 3);
            GameCanvas.drawText(g, null, StringTable.strings[79], GameCanvas.centerX, messageY, 3, 3, -1, -1);
        }
        GameStage.drawHud(g);
        GameStage.needsFlush = true;

        GameStage.drawTimer(g);
    }

    /**
     * Draws the visible rows from tileImages. It finds the first ring row whose top is below y =
     * 0, then draws row after row, wrapping round the ring, down to hudTop. Each row is the left
     * margin, the eight grid cells and the right margin, with the margins checkered in coin and
     * boost tiles. A drawing exception drops the cache and returns, so the next render uses the
     * clipped path.
     */
    private static final void drawScrollingTiles(Graphics g)
    {
        int totalCells = 8 * rowCount;
        int firstRow;
        // scrollY / 20 rounds toward zero, so scrollY = -45 starts at row 2 (cell 16) with y = -5.
        // The loop then steps to row 3 at y = 15, the first row not wholly above y = 0, wrapping
        // the cell index at the end of the ring.
        int cell = (firstRow = -(scrollY / 20)) * 8;
        int y;
        for(y = scrollY + firstRow * 20; y <= 0; y += 20)
        {
            cell += 8;
            if(cell >= totalCells)
                cell = 0;
        }

        int coinTile = tileCoin;
        int boostTile = tileBoost;
        boolean rowAlternate;
        // The first row's first middle cell (cell 2) sets the margin phase: a boost tile or its
        // rare replacement there makes the margins start on the coin tile. Each following row
        // flips the phase.
        boolean alternate = rowAlternate = tileGrid[cell + 2] >= tileBoost;
        int clipLeft = 0;
        int clipRight = clipLeft + screenWidth;
        g.setClip(0, 20, screenWidth, viewHeight);
        // Margins start hiddenRows columns left of the road band. Columns wholly off-screen are
        // still drawn and are cut away by the clip.
        int startX = fieldLeft - 20 * hiddenRows;

        while(y < GameCanvas.hudTop)
        {
            alternate = rowAlternate;
            rowAlternate = !rowAlternate;
            int x;
            try
            {
                for(x = startX; x < fieldLeft; x += 20)
                {
                    g.drawImage(tileImages[alternate ? coinTile : boostTile], x, y, 20);
                    alternate = !alternate;
                }
                int laneX = fieldLeft;
                // The eight grid cells advance cell, so it ends on the next row's first cell. The
                // margin toggle is not changed here, so it carries over from the left margin into
                // the right.
                for(int count = 8; count-- != 0; laneX += 20)
                    g.drawImage(tileImages[tileGrid[cell++]], laneX, y, 20);
            
                while(laneX < clipRight)
                {
                    g.drawImage(tileImages[alternate ? coinTile : boostTile], laneX, y, 20);
                    alternate = !alternate;
                    laneX += 20;
                }
            } catch(Exception exc)
            {
                // Clearing spritesReady stops update from rebuilding the cache, and this render
                // ends with the rows drawn so far.
                spritesReady = false;
                releaseTiles();
                return;
            }
        
            y += 20;
            if(cell >= totalCells)
                cell = 0;
        }
    }

    /**
     * Fallback that draws the same rows as drawScrollingTiles straight from the sprite sheet,
     * without cached images. Each 20x20 cell gets its own clip rectangle (the cell cut down to the
     * play view), and the sheet is drawn offset so only that cell's frame shows. The row search
     * and margin phase work as in drawScrollingTiles.
     */
    private static final void drawLanesWithClip(Graphics g)
    {
        int totalCells = 8 * rowCount;
        int firstRow;
        int cell = (firstRow = -(scrollY / 20)) * 8;
        int y;
        for(y = scrollY + firstRow * 20; y <= 0; y += 20)
        {
            cell += 8;
            if(cell >= totalCells)
                cell = 0;
        }

        // Margin tiles are frames 0 and 1 of group 19 (the tileTable rows for tileCoin and
        // tileBoost), so only their frame numbers are kept here and group 19 is used directly
        // below.
        int coinFrame = tileTable[tileCoin][1];
        int boostFrame = tileTable[tileBoost][1];
        boolean rowAlternate;
        rowAlternate = tileGrid[cell + 2] >= tileBoost;
        int clipLeft = 0;
        int clipRight = clipLeft + screenWidth;
        // The sheet is looked up once, from the first visible cell's group, and used for every
        // cell this call draws, margins included.
        Image sheet = GameStage.images[GameStage.frameGroups[tileTable[tileGrid[cell]][0]][1]];
        int startX = fieldLeft - 20 * hiddenRows;

        while(y < GameCanvas.hudTop)
        {
            boolean alternate = rowAlternate;
            rowAlternate = !rowAlternate;
            short frameX;
            short frameY;
            int clipX;
            int clipW;
            // clip each cell to the area below the title bar
            int clipTop = 20;
            int clipH = viewHeight;
            // Vertical clip: the cell's span cut to y 20 through hudTop. With viewHeight 280, a
            // row at y = 15 gets clipTop 20 and height 15, and a row at y = 290 gets clipTop 290
            // and height 10.
            if(y > clipTop)
            {
                clipH -= y - clipTop;
                clipTop = y;
            }
            if(y + 20 < clipTop + clipH)
                clipH = y + 20 - clipTop;
            int x;
            for(x = startX; x < fieldLeft; x += 20)
            {
                int rect = GameStage.frameGroups[19][2] + (alternate ? coinFrame : boostFrame);
                frameX = GameStage.frameRects[rect][2];
                frameY = GameStage.frameRects[rect][3];
                alternate = !alternate;
                clipX = 0;
                clipW = screenWidth;
                // The horizontal clip is cut the same way, against 0 through screenWidth; a cell
                // at x = -60 ends up with clip width -40.
                if(x > clipX)
                {
                    clipW -= x - clipX;
                    clipX = x;
                }
                if(x + 20 < clipX + clipW)
                    clipW = x + 20 - clipX;
                g.setClip(clipX, clipTop, clipW, clipH);
                // Drawing the whole sheet at (x - frameX, y - frameY) puts the wanted frame's
                // top-left at (x, y), and the clip hides the rest of the sheet.
                g.drawImage(sheet, x - frameX, y - frameY, 20);
            }

            for(int count = 8; count-- != 0; x += 20)
            {
                // Grid cells look up their own group and frame, but they are still drawn from the
                // sheet chosen above.
                int group = tileTable[tileGrid[cell]][0];
                int frame = tileTable[tileGrid[cell++]][1];
                int rect = GameStage.frameGroups[group][2] + frame;
                frameX = GameStage.frameRects[rect][2];
                frameY = GameStage.frameRects[rect][3];
                clipX = 0;
                clipW = screenWidth;
                if(x > clipX)
                {
                    clipW -= x - clipX;
                    clipX = x;
                }
                if(x + 20 < clipX + clipW)
                    clipW = x + 20 - clipX;
                g.setClip(clipX, clipTop, clipW, clipH);
                g.drawImage(sheet, x - frameX, y - frameY, 20);
            }
        
            // The right margin recomputes the same vertical clip for its cells.
            clipTop = 20;
            int rightClipH = viewHeight;
            if(y > clipTop)
            {
                rightClipH -= y - clipTop;
                clipTop = y;
            }
        
            if(y + 20 < clipTop + rightClipH)
                rightClipH = y + 20 - clipTop;
            while(x < clipRight)
            {
                int rect = GameStage.frameGroups[19][2] + (alternate ? coinFrame : boostFrame);
                frameX = GameStage.frameRects[rect][2];
                frameY = GameStage.frameRects[rect][3];
                alternate = !alternate;
                clipX = 0;
                clipW = screenWidth;
                if(x > clipX)
                {
                    clipW -= x - clipX;
                    clipX = x;
                }
                if(x + 20 < clipX + clipW)
                    clipW = x + 20 - clipX;
                g.setClip(clipX, clipTop, clipW, rightClipH);
                g.drawImage(sheet, x - frameX, y - frameY, 20);
                x += 20;
            }
            y += 20;
            if(cell >= totalCells)
                cell = 0;
        }
    }

    /**
     * Advances the stage by one tick. It builds the tile cache if needed, counts the timers down,
     * scrolls the road and adds a row on each row crossing, then runs the current phase and
     * refreshes the HUD bar. It sets sprite velocities and positions through GameStage and reacts
     * to hits found by handleCollisions and checkAttackHits.
     */
    public static final void update()
    {
        if(!spritesRequested || spritesRequested && spritesReady && !spritesBuilt)
            cacheTiles();
        if(flashTimer > 0)
            flashTimer -= 67;
        if(obstacleTimer > 0)
            obstacleTimer -= 67;

        if(spawnTimer > 0)
            spawnTimer -= 67;

        if(attackCooldown > 0)
            attackCooldown -= 67;
        if(skidTimer > 0)
            skidTimer -= 67;
        if(crashTimer > 0)
            crashTimer -= 67;

        // Taken before the phase runs. The call also flags type-18 sprites that have left the
        // screen and retires a rival that has gone, so later checks in this update see no rival.
        boolean targetOnScreen = anyTargetOnScreen();
        int oldScrollY = scrollY;
        // wrap the road position once it has scrolled through the whole grid
        if(GameStage.spriteY[roadId] <= scrollMin)
            GameStage.spriteY[roadId] -= scrollMin;
        scrollY = GameStage.spriteY[roadId] >> 10;
        
        // A row is added only when the whole-row index changes, and only one row per update
        // however far the road moved.
        int oldRow = oldScrollY / 20;
        int newRow = scrollY / 20;
        if(oldRow != newRow)
        {
            // Resets the road to the top should the row index reach a full ring.
            if(newRow <= -rowCount)
            {
                GameStage.spriteY[roadId] = 0;
                scrollY = 0;
            }

            // addRow rewrites the row that has just scrolled out above the view. In the ring, that
            // row is drawn next below the last visible one, so new content comes in from the
            // bottom.
            addRow();
        }
    
        switch(phase)
        {
            // Drive-in: the road speeds up to speedCap while the car, aimed by restartStage,
            // travels up to y = 55. Play starts once the car has stopped, the road is at full
            // speed and no GameStage timer is running.
            case 0:
                speed += accel;
                speed = Math.min(speed, speedCap);
                // On entering play, the obstacle, rival and title-bar timers are armed, and the
                // car and wheel are snapped to their exact play positions at 55 and 57 pixels.
                if(GameStage.spriteVelX[playerCarId] == 0 && GameStage.spriteVelY[playerCarId] == 0 && speed >= speedCap && !GameStage.isTimerRunning())
                {
                    obstacleTimer = 1000;
                    spawnTimer = 3000;
                    crashTimer = 1000;
                    GameStage.spriteVelX[playerCarId] = GameStage.spriteVelX[playerWheelId] = GameStage.spriteVelY[playerWheelId] = GameStage.spriteVelY[playerCarId] = 0;
                    GameStage.spriteX[playerCarId] = centerX;
                    GameStage.spriteY[playerCarId] = 56320;
                    GameStage.spriteX[playerWheelId] = centerX;
                    GameStage.spriteY[playerWheelId] = 58368;
                    phase = 1;
                }
                // A negative y velocity moves the road, and with it the tiles, up the screen.
                GameStage.setSpriteVelocity(roadId, 0, -speed, 0, -1);
                break;

            case 1:
            case 2:
                // Phases 1 and 2 share the car handling: clamp the car to the lane limits, keep
                // the wheel 2 pixels below it, and test collisions. Crashes count only in play
                // before the finish line.
                boolean clampedRight = false;
                boolean clampedLeft = false;
                if(GameStage.spriteX[playerCarId] < leftLimit)
                {
                    clampedLeft = true;
                    GameStage.spriteX[playerCarId] = leftLimit;
                }
                if(GameStage.spriteX[playerCarId] > rightLimit)
                {
                    clampedRight = true;
                    GameStage.spriteX[playerCarId] = rightLimit;
                }

                int oldProgress = progress;
            
                // The wheel counts as steady when its group is one of the eight laneSprites.
                // During an attack animation (groups 21 and 22) both flags stay false, which
                // blocks a new attack, the steering frame swaps, the failure check and the move to
                // phase 3.
                boolean onLeftSprite = false;
                boolean onRightSprite = false;
                int wheelGroup = GameStage.spriteGroup[playerWheelId];
                for(int k = 0; k < 4; k++)
                {
                    if(wheelGroup == laneSprites[0][k])
                        onLeftSprite = true;
                    if(wheelGroup == laneSprites[1][k])
                        onRightSprite = true;
                }
            
                GameStage.spriteX[playerWheelId] = GameStage.spriteX[playerCarId];
                GameStage.spriteY[playerWheelId] = GameStage.spriteY[playerCarId] + 2048;
                handleCollisions(phase == 1 && !finishLineReached);
                if(phase == 1)
                {
                    if(finishLineReached && !rivalCleared)
                    {
                        // After the finish line, obstacleTimer is held at 2500 while anything is
                        // still on screen. Once the screen is clear it counts down, with the
                        // message blinking every 350 (about 5 updates), and the wave comes when it
                        // runs out.
                        if(targetOnScreen)
                            obstacleTimer = 2500;
                        else
                            flashVisible = obstacleTimer / 350 % 2 == 0;
                    }
                    if(obstacleTimer <= 0)
                    {
                        if(finishLineReached)
                        {
                            if(!rivalCleared)
                            {
                                // The finish wave is six targets in three rows starting at hudTop:
                                // one in the middle lane, then two between the lanes 20 pixels
                                // lower, then one in each lane 20 pixels lower still, all moving
                                // up with the road. The -10 offsets centre the 20-pixel sprites on
                                // those x positions.
                                int spawnY = GameCanvas.hudTop;
                                int enemy = GameStage.addSprite(18, laneCenters[1] - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                spawnY += 20;
                                enemy = GameStage.addSprite(18, (laneCenters[0] + laneCenters[1] >> 1) - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                enemy = GameStage.addSprite(18, (laneCenters[1] + laneCenters[2] >> 1) - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                spawnY += 20;
                                enemy = GameStage.addSprite(18, laneCenters[0] - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                enemy = GameStage.addSprite(18, laneCenters[1] - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                enemy = GameStage.addSprite(18, laneCenters[2] - 10, spawnY, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
                                GameStage.spriteVelY[enemy] = -speed;
                                // rivalCleared prevents a second wave. Forcing targetOnScreen
                                // keeps this update from ending the stage before the wave is seen.
                                rivalCleared = true;
                                flashVisible = false;
                                targetOnScreen = true;
                            }
                        } else
                        {
                            // Schedules a pit on a random side; if that side is already pending,
                            // the other side is taken instead.
                            if(GameCanvas.randomOrAny(2) == 0)
                            {
                                if(!leftPitPending)
                                    leftPitPending = true;
                                else
                                    rightPitPending = true;
                            } else
                            if(rightPitPending)
                                leftPitPending = true;
                            else
                                rightPitPending = true;
                            // The next pit request comes after stageStats[2] plus randomOrAny of
                            // the range width. For practice stage 0 the base is 500 and the width
                            // argument is 501.
                            obstacleTimer = GameCanvas.randomOrAny(stageStats[3] - stageStats[2] + 1) + stageStats[2];
                        }
                    }
                    // A new rival comes only while none is on the road. Its interval is drawn the
                    // same way from stageStats[4] and [5], and triggerCrash pushes it back by
                    // 2000.
                    if(!finishLineReached && spawnTimer <= 0 && rivalKind < 0)
                    {
                        spawnTimer = GameCanvas.randomOrAny(stageStats[5] - stageStats[4] + 1) + stageStats[4];
                        spawnRival();
                    }
                }
            
                // During a skid, the push from triggerCrash is bled off. If the car meets a lane
                // limit while still sliding, it bounces: it turns round and the car and wheel
                // frames are swapped.
                if(skidTimer > 0)
                {
                    if(GameStage.spriteVelX[playerCarId] != 0)
                    {
                        if(clampedLeft || clampedRight)
                        {
                            GameStage.spriteVelX[playerCarId] = -GameStage.spriteVelX[playerCarId];
                            facingLeft = !facingLeft;
                            GameStage.setSpriteFrame(playerCarId, facingLeft ? 11 : 12, 0, true);
                            GameStage.setSpriteFrame(playerWheelId, facingLeft ? leftLaneSprite : rightLaneSprite, 0, true);
                        }
                        int steerFraction;
                        // steerStep is first scaled to a whole number per 2000 (2048000 is 2000 <<
                        // 10), then multiplied by 67 (68608 is 67 << 10). With steerStep 8777:
                        // 8777 * 1024 / 2048000 = 4, and 4 * 67 = 268 taken off each update.
                        int decel = (steerFraction = (int)(((long)steerStep << 10) / 2048000L)) * 68608 >> 10;
                        GameStage.spriteVelX[playerCarId] -= GameStage.spriteVelX[playerCarId] < 0 ? -decel : decel;
                        // During the skid the shadow follows the wheel, 15 pixels above it.
                        GameStage.spriteX[shadowId] = GameStage.spriteX[playerWheelId];
                        GameStage.spriteY[shadowId] = GameStage.spriteY[playerWheelId] - 15360;
                    }
                } else
                {
                    // triggerCrash clears the shadow's flags. The first update after the skid puts
                    // the wheel back on its steady frame for the current facing and sets the flags
                    // back to 8, so this runs once per crash.
                    if((GameStage.spriteFlags[shadowId] & 8) == 0)
                    {
                        GameStage.setSpriteFrame(playerWheelId, facingLeft ? leftLaneSprite : rightLaneSprite, 0, true);
                        GameStage.spriteFlags[shadowId] = 8;
                    }
                
                    if(phase == 1)
                    {
                        // An attack needs the wheel on a lane sprite, a spent attackCooldown (460 lasts
                        // 7 updates) and no finish line yet.
                        if((onLeftSprite || onRightSprite) && attackCooldown <= 0 && !finishLineReached && (GameCanvas.heldKeys & 147488) != 0)
                        {
                            // Attack frames are 21 facing left and 22 facing right. Clearing the
                            // steady flags stops the steering and lane-sprite code below from
                            // moving the wheel off its attack frame in this update.
                            GameStage.setSpriteFrame(playerWheelId, facingLeft ? 21 : 22, 0, false);
                            attackCooldown = 460;
                            GameCanvas.queueKeys(147488);
                            onLeftSprite = onRightSprite = false;
                            attackActive = true;
                            attackHitEnemy = attackHitRival = false;
                        }
                    
                        // Hits are tested on every update that the wheel shows an attack frame, so
                        // one swing can hit several targets across its frames.
                        if(GameStage.spriteGroup[playerWheelId] == 21 || GameStage.spriteGroup[playerWheelId] == 22)
                            checkAttackHits();
                        else
                        if(attackActive)
                        {
                            // This settles an attack once its animation has left groups 21 and 22.
                            // An enemy hit adds a step of progress and a rival hit alone changes
                            // nothing. A miss takes a step back (except once the goal is reached)
                            // and costs one stageStats[1] unless PlayMenu.infiniteResources is set.
                            if(attackHitEnemy || attackHitRival)
                            {
                                if(attackHitEnemy)
                                    progress = Math.min(progress + 1, progressGoal);
                            } else
                            {
                                if(progress < progressGoal)
                                    progress = Math.max(progress - 1, 0);
                                if(!PlayMenu.infiniteResources)
                                    stageStats[1]--;
                            }

                            // If the attack ended on the level-0 steady sprite while the lane
                            // sprites have since moved up a level, the wheel is switched to the
                            // current level's sprite for the same facing.
                            if(GameStage.spriteGroup[playerWheelId] == laneSprites[0][0] && leftLaneSprite != laneSprites[0][0])
                            {
                                GameStage.setSpriteFrame(playerWheelId, leftLaneSprite, 0, true);
                            } else
                            if(GameStage.spriteGroup[playerWheelId] == laneSprites[1][0] && rightLaneSprite != laneSprites[1][0])
                                GameStage.setSpriteFrame(playerWheelId, rightLaneSprite, 0, true);
                            attackActive = false;
                        }
                        int velocityX = 0;
                        // Holding both directions, or neither, leaves velocityX at 0, which stops
                        // the car sideways.
                        boolean leftHeld = ((GameCanvas.heldKeys & 0x1010) != 0) && (GameCanvas.heldKeys & 0x2040) == 0;
                        boolean rightHeld = ((GameCanvas.heldKeys & 0x2040) != 0) && (GameCanvas.heldKeys & 0x1010) == 0;
                        // Steering further into a limit already reached is ignored. The car and
                        // wheel frames are swapped only when the wheel was steady facing the other
                        // way.
                        if(leftHeld && !clampedLeft)
                        {
                            velocityX = -steerStep;
                            // facingLeft is set when steering left. Everywhere in this class, true
                            // pairs with car frame 11 and leftLaneSprite.
                            facingLeft = true;
                            if(onRightSprite)
                            {
                                GameStage.setSpriteFrame(playerWheelId, leftLaneSprite, 0, true);
                                GameStage.setSpriteFrame(playerCarId, 11, 0, true);
                            }
                        } else
                        if(rightHeld && !clampedRight)
                        {
                            velocityX = steerStep;
                            facingLeft = false;
                            if(onLeftSprite)
                            {
                                GameStage.setSpriteFrame(playerWheelId, rightLaneSprite, 0, true);
                                GameStage.setSpriteFrame(playerCarId, 12, 0, true);
                            }
                        }
                        GameStage.setSpriteVelocity(playerCarId, velocityX, 0, 0, -1);
                    }
                }
                // This re-accelerates after a crash stopped everything, and follows speedCap as
                // hits raise it. The road, the targets and a rival still coming up are all given
                // the same speed, so they stay fixed relative to the road.
                if(speed < speedCap)
                {
                    speed += accel;
                    speed = Math.min(speed, speedCap);
                    GameStage.setSpriteVelocity(roadId, 0, -speed, 0, -1);
                    int sprite;
                    for(sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
                        if(GameStage.spriteType[sprite] == 18)
                            GameStage.spriteVelY[sprite] = -speed;

                    // Only a rival still moving up (negative y velocity) is brought to the new
                    // speed.
                    if(rivalKind > -1 && GameStage.spriteVelY[rivalId] < 0)
                        GameStage.spriteVelY[rivalId] = -speed;
                }
                // Phase 2 waits until the wheel is steady, the screen is empty and the road is at
                // its cap, then moves to the roll-out.
                if(phase == 2)
                {
                    if(onLeftSprite || onRightSprite)
                    {
                        GameStage.setSpriteFrame(playerWheelId, onLeftSprite ? leftLaneSprite : rightLaneSprite, 0, true);
                        if(!targetOnScreen && speed == speedCap)
                            phase = 3;
                    }
                } else
                {
                    // With PlayMenu.instantClear set, key mask 0x8000 zeroes the target count, so
                    // the stage-end check below runs in this same update.
                    if(PlayMenu.instantClear && (GameCanvas.heldKeys & 0x8000) != 0)
                    {
                        GameCanvas.queueKeys(-1);
                        stageStats[0] = 0;
                    }
                    // Once all targets are hit, reaching the progress goal opens the finish wave
                    // instead of ending the stage at once; short of the goal, the stage ends now.
                    // After the finish line, the stage ends once the wave has cleared the screen
                    // and obstacleTimer has run out.
                    if(stageStats[0] <= 0)
                    {
                        boolean stageDone = false;
                        if(!finishLineReached)
                        {
                            if(progress == progressGoal)
                            {
                                finishLineReached = true;
                                obstacleTimer = 0;
                            } else
                            stageDone = true;
                        } else
                        if(!targetOnScreen && obstacleTimer <= 0)
                            stageDone = true;
                        if(stageDone)
                        {
                            failedFromRival = false;
                            if(practiceMode)
                            {
                                GameStage.startTimer(78, -1, 2);
                            } else
                            {
                                // Stage bonus outside practice: 2500, plus 200 for each unit of
                                // stageStats[1] left, so 10 left gives 4500.
                                score += 2500;
                                score += 200 * stageStats[1];
                            }
                            GameStage.spriteVelX[playerCarId] = 0;
                            GameCanvas.queueKeys(-1);
                            phase = 2;
                            break;
                        }
                    }
                    // Failure: the stageStats[1] allowance is used up before the finish line. This
                    // is checked only while the wheel shows a steady frame, not during an attack
                    // animation.
                    if(!finishLineReached && stageStats[1] <= 0 && (onLeftSprite || onRightSprite))
                    {
                        failedFromRival = true;
                        GameStage.startTimer(72, -1, (GameCanvas.randomBelow(1000) & 1) == 0 ? 3 : 0);
                        GameStage.spriteVelX[playerCarId] = 0;
                        GameCanvas.queueKeys(-1);
                        phase = 2;
                        break;
                    }
                }
                if(progress != oldProgress)
                    laneChangePending = true;
                if(laneChangePending && (onLeftSprite || onRightSprite))
                {
                    // The sprite level is 0 to 3; with a goal of 15 and progress 10 it is 3 * 10 /
                    // 15 = 2. The wheel is switched only if it is on the old sprite for that side,
                    // and both sides' current sprites are updated either way.
                    int spriteLevel = 3 * progress / progressGoal;
                    if(GameStage.spriteGroup[playerWheelId] == leftLaneSprite)
                        GameStage.setSpriteFrame(playerWheelId, laneSprites[0][spriteLevel], 0, true);
                    leftLaneSprite = laneSprites[0][spriteLevel];
                    if(GameStage.spriteGroup[playerWheelId] == rightLaneSprite)
                        GameStage.setSpriteFrame(playerWheelId, laneSprites[1][spriteLevel], 0, true);
                    rightLaneSprite = laneSprites[1][spriteLevel];
                    laneChangePending = false;
                }
                break;

            // Roll-out. While targets remain on screen, collisions are still tested, without
            // crashes. Once the screen is clear, the car is aimed back to carStartY at the
            // drive-in speed and the road slows to a stop, after which the stage moves to phase 4
            // or 5.
            case 3:
                if(raceFinished && GameStage.spriteVelX[playerCarId] == 0 && GameStage.spriteVelY[playerCarId] == 0)
                {
                    GameStage.setSpriteVelocity(roadId, 0, 0, 0, -1);
                    phase = failedFromRival ? 5 : 4;
                    break;
                } else
                if(raceFinished)
                {
                    speed -= accel;
                    speed = Math.max(0, speed);
                    GameStage.setSpriteVelocity(roadId, 0, -speed, 0, -1);
                    break;
                }
                if(targetOnScreen)
                    handleCollisions(false);
                else
                {
                    raceFinished = true;
                    // Uses the same aim speed as restartStage: the drive-in distance covered in 29
                    // updates. With carStartY at 149 pixels, ((149 - 55) << 20) / 29696 = 3319.
                    int aimSpeed = carStartY >> 10;
                    byte margin = 55;
                    aimSpeed -= margin;
                    aimSpeed <<= 10;
                    aimSpeed <<= 10;
                    aimSpeed /= 29696;
                    GameStage.aimSprite(playerCarId, centerX, carStartY, aimSpeed, -1);
                    GameStage.aimSprite(playerWheelId, centerX, carStartY + 2048, aimSpeed, -1);
                }
                break;

            // Waits out the message timer, then starts the next stage (phase 4) or retries the
            // same one at the cost of a life (phase 5).
            case 4:
            case 5:
                if(!GameStage.isTimerRunning())
                    restartStage(phase == 4);
                break;

            // Reached when a demo run or a practice run is complete.
            case 6:
                if(!GameStage.isTimerRunning())
                    GameStage.advanceSequence();
                break;

            // Game over. Practice calls PlayMenu.returnToState, and a normal run moves on with
            // PlayMenu.startChallenge.
            case 7:
                if(!GameStage.isTimerRunning())
                {
                    if(practiceMode)
                    {
                        GameCanvas.gameLoaded = false;
                        PlayMenu.returnToState(-1, -1);
                    } else
                    PlayMenu.startChallenge(98, 63, true);
                }
                break;
        }
    
        // The HUD warnings blink when the allowance or the remaining target count is 2 or less;
        // maxStat - (maxStat - stageStats[0]) is just stageStats[0].
        boolean blinkLives = false;
        boolean blinkTarget = false;
        if(stageStats[1] <= 2)
        {
            warnTimerA -= 67;
            blinkLives = warnTimerA > 500;
            if(warnTimerA <= 0)
                warnTimerA = 1000;
        }
        if(maxStat - (maxStat - stageStats[0]) <= 2)
        {
            warnTimerB -= 67;
            blinkTarget = warnTimerB > 500;
            if(warnTimerB <= 0)
                warnTimerB = 1000;
        }

        // The bar gets lives minus one, the score, the allowance against its starting value, and
        // hits so far (maxStat - stageStats[0]) against the starting target count.
        GameStage.updateBar(livesLeft - 1, score, lastStatA, stageStats[1], blinkLives, maxStat, maxStat - stageStats[0], blinkTarget);
    }

    /**
     * Reports whether any road target or the rival is still in view, and retires what is not.
     * Type-18 sprites past the top or either side get flag 4. A rival wholly above the top, or
     * past hudTop while moving down, is hidden with flags 56 and rivalKind -1.
     */
    private static final boolean anyTargetOnScreen()
    {
        boolean visible = false;
        for(int sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
        {
            switch(GameStage.spriteType[sprite])
            {
                case 18:
                    // A type-18 sprite counts as visible while some part of it is at or below the
                    // top edge and it is not wholly off either side; the bottom edge is not
                    // tested, and these sprites are spawned at hudTop or lower.
                    if(GameStage.spriteY[sprite] >= -GameStage.frameRects[GameStage.spriteFrameIndex(GameStage.spriteType[sprite], GameStage.spriteGroup[sprite], GameStage.spriteFrame[sprite])][5] << 10 && GameStage.spriteX[sprite] >= -GameStage.frameRects[GameStage.spriteFrameIndex(GameStage.spriteType[sprite], GameStage.spriteGroup[sprite], GameStage.spriteFrame[sprite])][4] << 10 && GameStage.spriteX[sprite] <= GameCanvas.screenWidth << 10)
                        visible = true;
                    else
                        GameStage.spriteFlags[sprite] |= 4;
                    break;
            }
        }

        // A rival still moving up, or stopped, counts as visible even below hudTop; one knocked
        // downward counts only until it passes hudTop.
        if(rivalKind > -1)
            if(GameStage.spriteY[rivalId] >= -(GameStage.frameRects[GameStage.spriteFrameIndex(GameStage.spriteType[rivalId], GameStage.spriteGroup[rivalId], GameStage.spriteFrame[rivalId])][5] << 10) && (GameStage.spriteY[rivalId] <= GameCanvas.hudTop << 10 || GameStage.spriteVelY[rivalId] <= 0))
            {
                visible = true;
            } else
            {
                GameStage.spriteFlags[rivalId] = 56;
                rivalKind = -1;
            }
    
        return visible;
    }

    /**
     * Picks a tile for a category: 0 left lane, 1 right lane, 2 coin middle, 3 boost middle. A
     * lane keeps the same one of its three tiles for a run of 3 + randomOrAny(8) picks before
     * rerolling. Middle picks give the plain tile, except that once every 17 + randomOrAny(24)
     * picks they give the category's rare tile. Any other category gives tile 0.
     */
    private static final int pickTile(int category)
    {
        switch(category)
        {
            case 0:
                if(--leftLaneCounter <= 0)
                {
                    leftLaneCounter = 2 + GameCanvas.randomOrAny(8) + 1;
                    leftLaneIndex = GameCanvas.randomOrAny(3);
                }
                return leftLaneTiles[leftLaneIndex];

            case 1:
                if(--rightLaneCounter <= 0)
                {
                    rightLaneCounter = 2 + GameCanvas.randomOrAny(8) + 1;
                    rightLaneIndex = GameCanvas.randomOrAny(3);
                }
                return rightLaneTiles[rightLaneIndex];
            case 2:
                if(--coinCounter <= 0)
                {
                    coinCounter = 16 + GameCanvas.randomOrAny(24) + 1;
                    return coinTiles[GameCanvas.randomOrAny(1)];
                }
                return tileCoin;

            case 3:
                if(--boostCounter <= 0)
                {
                    boostCounter = 16 + GameCanvas.randomOrAny(24) + 1;
                    return boostTiles[GameCanvas.randomOrAny(1)];
                }
                return tileBoost;
        }
        return 0;
    }

    /**
     * Writes one ring row, the row that just left the top of the view. The row is either a default
     * row (fixed edges, lanes from pickTile) or one of the three feature rows, and the checkered
     * middle is filled either way. In play, pending pits are placed as sprites at the new row's
     * screen position, unless the row belongs to a feature.
     */
    private static final void addRow()
    {
        int row;
        // With scrollY = -41 this gives -(-2) - 1 = 1; for scrollY between -19 and 0 it gives -1,
        // which maps to the last row.
        if((row = -(scrollY / 20) - 1) < -1)
            row = rowCount - 1;
        if(row == -1)
            row = rowCount - 1;
        int cell = row * 8;
        boolean parity = rowParity;
        // Pits are placed only in phase 1.
        boolean noPits = phase != 1;
        rowCooldown--;
        int edgeLeft = 0;
        int laneLeft = 0;
        int laneRight = 0;
        int edgeRight = 0;
        // Third feature row: flat and slope tiles. It restarts rowCooldown, so the next feature
        // waits 10 + randomOrAny(10) + 1 rows.
        if(specialPending)
        {
            edgeLeft = tileFlatA;
            laneLeft = tileFlatB;
            laneRight = tileSlopeA;
            edgeRight = tileSlopeB;
            specialPending = false;
            noPits = true;
            rowCooldown = 10 + GameCanvas.randomOrAny(10) + 1;
        } else
        if(spawnPending)
        {
            // Second feature row: all four edge and lane cells come from the middle tile
            // categories.
            edgeLeft = pickTile(2);
            laneLeft = pickTile(3);
            laneRight = pickTile(2);
            edgeRight = pickTile(3);
            spawnPending = false;
            specialPending = true;
            noPits = true;
        } else
        if(rowCooldown <= 0 && rowParity)
        {
            edgeLeft = tileWeightA;
            laneLeft = tileWeightB;
            laneRight = tileWeightC;
            edgeRight = tileWeightD;
            spawnPending = true;
            noPits = true;
        } else
        {
            // Default row: fixed edge tiles, with the lanes continuing their pickTile runs.
            edgeLeft = tileDefault;
            edgeRight = tileDefaultAlt;
            laneLeft = pickTile(0);
            laneRight = pickTile(1);
        }
        tileGrid[cell++] = edgeLeft;
        tileGrid[cell++] = laneLeft;
        // The middle four cells alternate between the coin and boost categories, starting from the
        // opposite of rowParity; rowParity flips each row, which gives the checker.
        for(int k = 0; k < 4; k++)
        {
            parity = !parity;
            tileGrid[cell++] = pickTile(parity ? 2 : 3);
        }
        tileGrid[cell++] = laneRight;
        tileGrid[cell] = edgeRight;
        rowParity = !rowParity;
        if(!noPits)
        {
            // Top of the new row in pixels, where the ring will draw it below the last visible
            // row. With 17 rows and scrollY = -41 this is 320 + (-1) = 319: rows 3 to 16 are drawn
            // from y = 19, row 0 lands at 299 and row 1 at 319.
            int spawnY = 20 * (rowCount - 1) + scrollY % 20;
            if(leftPitPending)
            {
                leftPitPending = false;
                spawnObstacle(leftPitX, spawnY);
            }
            if(rightPitPending)
            {
                rightPitPending = false;
                spawnObstacle(rightPitX, spawnY);
            }
        }
    }

    /**
     * Rebuilds every ring row as a default row at stage start. It reseeds pickTile's runs and
     * starts rowParity at true, so addRow continues the same checker.
     */
    private static final void fillRows()
    {
        int cell = 0;
        leftLaneCounter = 2 + GameCanvas.randomOrAny(8) + 1;
        leftLaneIndex = GameCanvas.randomOrAny(3);
        rightLaneCounter = 2 + GameCanvas.randomOrAny(8) + 1;
        rightLaneIndex = GameCanvas.randomOrAny(3);
        coinCounter = 16 + GameCanvas.randomOrAny(24) + 1;
        boostCounter = 16 + GameCanvas.randomOrAny(24) + 1;
        rowParity = true;
        for(int row = 0; row < rowCount; row++)
        {
            boolean parity = rowParity;
            tileGrid[cell++] = tileDefault;
            tileGrid[cell++] = pickTile(0);

            for(int k = 0; k < 4; k++)
            {
                parity = !parity;
                tileGrid[cell++] = pickTile(parity ? 2 : 3);
            }

            tileGrid[cell++] = pickTile(1);
            tileGrid[cell++] = tileDefaultAlt;
            rowParity = !rowParity;
        }
    }

    /**
     * Tests the car's body against the rival and, after the finish line, against the wave targets.
     * The car box is fixed at y 55 pixels, 20 wide centred on the car's x and 21 high. The rival
     * box is its sprite narrowed by 4 pixels with the top 15 pixels left off. crashOnHit adds a
     * crash to a rival hit.
     */
    private static final void handleCollisions(boolean crashOnHit)
    {
        if(rivalKind > -1 && GameStage.spriteVelY[rivalId] <= 0)
        {
            // Only a rival still moving up, or stopped, can be hit. Knocking it gives it a
            // downward speed, so each rival counts at most once.
            if(GameStage.rectsOverlap(GameStage.spriteX[playerCarId] - 10240, 56320, 20480, 21504, GameStage.spriteX[rivalId] - (GameStage.spriteWidth[rivalId] - 4 >> 1 << 10), GameStage.spriteY[rivalId] + 15360, GameStage.spriteWidth[rivalId] - 4 << 10, GameStage.spriteHeight[rivalId] - 15 << 10))
            {
                onHitTarget(rivalId, true);
                if(crashOnHit)
                    triggerCrash();
            }
        }
        if(finishLineReached)
        {
            int carLeft = GameStage.spriteX[playerCarId] - 10240;
            int carTop = 56320;
            // Wave targets are tested as 20x20 boxes from their sprite x and y. Ones already
            // knocked (non-zero x velocity) are skipped, so each scores 250 only once.
            for(int sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
                if(GameStage.spriteType[sprite] == 18 && GameStage.spriteVelX[sprite] == 0 && GameStage.rectsOverlap(carLeft, carTop, 20480, 21504, GameStage.spriteX[sprite], GameStage.spriteY[sprite], 20480, 20480))
                {
                    score += 250;
                    // A target whose centre is left of the car's x is knocked left; otherwise it
                    // is knocked right.
                    onHitTarget(sprite, GameStage.spriteX[sprite] + 10240 < GameStage.spriteX[playerCarId]);
                }

        }
    }

    /**
     * Stops the road and everything riding it, and pushes the car sideways at steerStep for a 2000
     * skid. It also delays the next rival by 2000 and takes 4 from stageStats[1], floored at 0,
     * unless PlayMenu.infiniteResources is set.
     */
    private static final void triggerCrash()
    {
        skidTimer = 2000;
        // Cleared flags tell update a crash restore is pending; when the skid ends it restores the
        // wheel frame and sets the flags back to 8.
        GameStage.spriteFlags[shadowId] = 0;
        if(!PlayMenu.infiniteResources)
            stageStats[1] = Math.max(stageStats[1] - 4, 0);
        spawnTimer += 2000;
        // The push goes left or right at random, and update bleeds it off over the skid.
        int pushX = GameCanvas.randomOrAny(2) == 0 ? -steerStep : steerStep;
        GameStage.setSpriteVelocity(playerCarId, pushX, 0, 0, -1);
        speed = 0;
        GameStage.setSpriteVelocity(roadId, 0, 0, 0, -1);
        // Each target keeps its x velocity, so one already knocked keeps sliding off. update gives
        // the targets the road speed back as the road re-accelerates.
        for(int sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
            if(GameStage.spriteType[sprite] == 18)
                GameStage.setSpriteVelocity(sprite, GameStage.spriteVelX[sprite], 0, 0, -1);

        // A rival already knocked downward keeps moving; one still coming up stops with the road.
        if(rivalKind > -1 && GameStage.spriteVelY[rivalId] < 0)
            GameStage.setSpriteVelocity(rivalId, 0, 0, 0, -1);
        GameCanvas.soundPlayer.play((byte)6, 128, 1);
    }

    /**
     * Tests the current attack frame's hit box against road targets on the attack's side of the
     * screen centre, and against the rival. Each target hit lowers the target count, scores 50 and
     * raises speedCap by speedStep; a rival hit scores 150. Knocked targets get a sideways speed
     * and the rival a downward one, and the tests skip both, so each counts only once.
     */
    private static final void checkAttackHits()
    {
        int side;
        boolean toLeft;
        if(GameStage.spriteGroup[playerWheelId] == 21)
        {
            side = 0;
            toLeft = true;
        } else
        if(GameStage.spriteGroup[playerWheelId] == 22)
        {
            side = 1;
            toLeft = false;
        } else
            return;
        // Subtracting 1 or 6 must turn the frameTable value into 0 to 3, the rows of
        // attackBoxes[side].
        int frame = GameStage.frameTable[GameStage.spriteGroup[playerWheelId]][GameStage.spriteFrame[playerWheelId]] + (toLeft ? -1 : -6);
        // A frame with no box (rows 2 and 3) ends the test.
        if(attackBoxes[side][frame][2] == 0 || attackBoxes[side][frame][3] == 0)
            return;
        int hitX = attackBoxes[side][frame][0] + GameStage.spriteX[playerWheelId];
        int hitY = attackBoxes[side][frame][1] + GameStage.spriteY[playerWheelId];
        int hitW = attackBoxes[side][frame][2];
        int hitH = attackBoxes[side][frame][3];
        for(int sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
        {
            // Road targets are tested as 20x20 boxes from their sprite position, as in
            // handleCollisions.
            if(GameStage.spriteType[sprite] == 18 && GameStage.spriteVelX[sprite] == 0 && (toLeft && GameStage.spriteX[sprite] < centerX || !toLeft && GameStage.spriteX[sprite] > centerX) && GameStage.rectsOverlap(hitX, hitY, hitW, hitH, GameStage.spriteX[sprite], GameStage.spriteY[sprite], 20480, 20480))
            {
                stageStats[0] = Math.max(0, stageStats[0] - 1);
                score += 50;
                attackHitEnemy = true;
                speedCap += speedStep;
                onHitTarget(sprite, toLeft);
            }
        }

        if(rivalKind > -1 && GameStage.spriteVelY[rivalId] <= 0 && GameStage.rectsOverlap(hitX, hitY, hitW, hitH, GameStage.spriteX[rivalId] - (GameStage.spriteWidth[rivalId] - 4 >> 1 << 10), GameStage.spriteY[rivalId] + 15360, GameStage.spriteWidth[rivalId] - 4 << 10, GameStage.spriteHeight[rivalId] - 15 << 10))
        {
            score += 150;
            onHitTarget(rivalId, true);
            attackHitRival = true;
        }
    }

    /**
     * Applies a hit. It finds the hit frame paired with the sprite's current group, knocks the
     * rival down at rivalSpeedY or a target sideways at enemySpeedX, and plays sound 5 or 4
     * depending on GameStage.transitionDone. A group missing from the table keeps its current
     * frame.
     */
    private static final void onHitTarget(int spriteId, boolean toLeft)
    {
        int hitFrame = -1;
        int k;
        if(spriteId == rivalId)
        {
            for(k = 0; k < 5; k++)
                if(GameStage.spriteGroup[spriteId] == bonusFrames[k][0])
                    hitFrame = bonusFrames[k][1];

            GameStage.spriteVelY[spriteId] = rivalSpeedY;
        } else
        {
            for(k = 0; k < 8; k++)
                if(GameStage.spriteGroup[spriteId] == enemyFrames[k][0])
                    hitFrame = enemyFrames[k][1];

            GameStage.spriteVelX[spriteId] = toLeft ? -enemySpeedX : enemySpeedX;
        }
        if(hitFrame > -1)
            GameStage.setSpriteFrame(spriteId, hitFrame, 0, true);
        GameCanvas.soundPlayer.play(GameStage.transitionDone ? (byte)5 : (byte)4, 128, 1);
    }

    /**
     * Starts the next stage (nextStage) or retries the current one, unless the run ends. A demo
     * past stage 3, or a practice run reaching stage 5, goes to phase 6; a retry that takes the
     * last life goes to phase 7. Otherwise it reloads the stage values, regrids the ring, resets
     * the car, wheel and rival, aims the car up to y 55 and enters phase 0.
     */
    private static final void restartStage(boolean nextStage)
    {
        GameCanvas.queueKeys(-1);
    
        if(nextStage)
        {
            // A normal run's stage starts at -1, so the first call makes it 0.
            stage++;
            if(GameCanvas.isDemo && stage > 3)
            {
                phase = 6;
                return;
            }
            // Finishing practice stage 4 sets bit 2 of PlayMenu.unlockedMaskB.
            if(practiceMode && stage >= 5)
            {
                phase = 6;
                GameStage.startTimer(76, -1, 2);
                PlayMenu.unlockedMaskB |= 2;
                return;
            } 
        } else
        if(!PlayMenu.infiniteLives && --livesLeft <= 0)
        {
            // Out of lives; with PlayMenu.infiniteLives set, lives are never counted down.
            phase = 7;
            GameStage.startTimer(77, -1, 1);
            return;
        }
        GameCanvas.setHudValue(0, stage + 1);
        GameCanvas.setHudValue(1, score);
    
        // anyTargetOnScreen sets flag 4 on type-18 sprites that leave the screen; here every one gets
        // it before updateSprites.
        for(int sprite = GameStage.spriteHead; sprite > -1; sprite = GameStage.spriteNext[sprite])
            if(GameStage.spriteType[sprite] == 18)
                GameStage.spriteFlags[sprite] |= 4;

        GameStage.updateSprites();
        // This must come before the aim and accel below, which use startSpeed, and before the
        // copies into maxStat and lastStatA.
        loadStageSettings();
        maxStat = stageStats[0];
        lastStatA = stageStats[1];
        finishLineReached = false;
        rivalCleared = false;
        // The feature state is reset, so the stage starts with default rows and the first feature
        // waits out the new cooldown.
        rowCooldown = 10 + GameCanvas.randomOrAny(10) + 1;
        specialPending = false;
        spawnPending = false;
        GameStage.spriteY[roadId] = 0;
        scrollY = 0;
        // fillRows comes after scrollY is set to 0, so the whole ring is rewritten with row 0 at
        // the top of the view.
        fillRows();
        leftLaneSprite = laneSprites[0][0];
        rightLaneSprite = laneSprites[1][0];
        rightPitPending = leftPitPending = false;
        GameStage.spriteX[playerCarId] = centerX;
        GameStage.spriteY[playerCarId] = carStartY;
        GameStage.spriteX[playerWheelId] = centerX;
        GameStage.spriteY[playerWheelId] = carStartY + 2048;
        GameStage.setSpriteFrame(playerWheelId, rightLaneSprite, 0, true);
        GameStage.setSpriteFrame(playerCarId, 12, 0, true);
        // Flag 8 on the shadow means no crash restore is pending (see the skid branch in update).
        GameStage.spriteFlags[shadowId] = 8;
        facingLeft = false;
        attackActive = false;
        attackHitEnemy = attackHitRival = false;
        GameStage.setSpriteVelocity(roadId, 0, 0, 0, -1);
        raceFinished = false;
        rivalKind = -1;
        // Hides the rival the same way anyTargetOnScreen does, with rivalKind -1 so no test uses
        // it.
        GameStage.spriteFlags[rivalId] = 56;
        flashTimer = warnTimerA = warnTimerB = obstacleTimer = spawnTimer = attackCooldown = skidTimer = 0;
        if(nextStage)
            GameStage.startTimer(stage == 0 ? 71 : 75, -1, 2);

        int aimSpeed = carStartY >> 10;
        byte margin = 55;
        aimSpeed -= margin;
        aimSpeed <<= 10;
        aimSpeed <<= 10;
        aimSpeed /= 29696;
        GameStage.aimSprite(playerCarId, centerX, 56320, aimSpeed, -1);
        GameStage.aimSprite(playerWheelId, centerX, 58368, aimSpeed, -1);
        // Phase 0 adds accel once per update, so speed reaches startSpeed in about 29 updates
        // (29696 is 29 << 10).
        accel = (startSpeed << 10) / 29696;
        phase = 0;
        // Only moving to a new stage saves the game; a retry does not.
        if(nextStage)
            GameCanvas.saveAll();
    }

    /**
     * Fills stageStats for the current stage and derives the speeds and the progress goal from it.
     * Practice reads the stage's row of stageSettings. A normal run starts from handicapTable's
     * base row and adds the step for each stage up to the current one, clamped at the limit row.
     */
    private static final void loadStageSettings()
    {
        if(practiceMode)
        {
            for(int k = 0; k < 8; k++)
                stageStats[k] = stageSettings[stage][k];
        
        } else
        {
            for(int k = 0; k < 8; k++)
                stageStats[k] = handicapTable[0][k];
            if(stage > 0)
            {
                // apply the per-stage step every few stages, bounded by the limit row
                for(int level = 1; level <= stage; level++)
                {
                    // With every interval at 1, each level applies every step. The target count is
                    // 20 + 4 per stage up to 100, so stage 3 has 32; the allowance is 15 - 1 per
                    // stage down to 5, so stage 3 has 12.
                    for(int k = 0; k < 8; k++)
                        if(handicapTable[1][k] != 0 && handicapTable[2][k] > 0 && level % handicapTable[2][k] == 0)
                        {
                            stageStats[k] += handicapTable[1][k];
                            // A positive step is capped at the limit from above; a negative step
                            // is floored at it.
                            if(handicapTable[1][k] > 0)
                            {
                                stageStats[k] = Math.min(stageStats[k], handicapTable[3][k]);
                                continue;
                            }
                            if(handicapTable[1][k] < 0)
                                stageStats[k] = Math.max(stageStats[k], handicapTable[3][k]);
                        }
                }
            }
        }
        byte margin = 76;
        int travel = GameCanvas.hudTop - margin;
        speed = 0;
        // startSpeed is the fixed-point speed that crosses travel pixels in stageStats[6]/67
        // updates. With hudTop 300 (travel 224) and stageStats[6] 1500 this is 224/22 = 10 px, or
        // 10240. stageStats[6] and [7] must be at least 67, or the inner division is by zero.
        startSpeed = travel / (stageStats[6] / 67) << 10;
        // endSpeed comes from stageStats[7] the same way: with 1000 and travel 224 it is 224 / 14
        // = 16 pixels, or 16384.
        endSpeed = travel / (stageStats[7] / 67) << 10;
        // Subtraction binds before the shift, so this is (endSpeed - startSpeed) / stageStats[0]
        // in integers. With 10240 and 16384 over 20 targets it gives 307. Each hit in checkAttackHits
        // adds it to speedCap, so clearing every target lifts the cap from startSpeed to about
        // endSpeed. stageStats[0] must not be zero.
        speedStep = (endSpeed - startSpeed << 10) / (stageStats[0] << 10);
        speedCap = startSpeed;
        progress = 0;
        // 75% of the target count, rounded down, so 20 targets give a goal of 15.
        progressGoal = stageStats[0] * 75 / 100;
        laneChangePending = false;
        flashVisible = false;
    }

    /**
     * Places the rival at hudTop in the lane whose centre is nearest the car, with the first lane
     * winning ties. It picks a random one of the five rival groups and moves the rival up at the
     * road speed.
     */
    private static final void spawnRival()
    {
        int bestDistance = -1;
        int bestLane = -1;
        for(int lane = 0; lane < 3; lane++)
        {
            int offset;
            // Absolute distance in pixels: with lane centres 93, 120 and 146 and the car at 120,
            // lane 1 is chosen.
            int distance = Math.max(offset = laneCenters[lane] - (GameStage.spriteX[playerCarId] >> 10), -offset);
            if(bestLane < 0 || distance < bestDistance)
            {
                bestDistance = distance;
                bestLane = lane;
            }
        }
        int frame = bonusFrames[GameCanvas.randomOrAny(5)][0];
        GameStage.setSpriteFrame(rivalId, frame, 0, true);
        GameStage.spriteX[rivalId] = laneCenters[bestLane] << 10;
        GameStage.spriteY[rivalId] = GameCanvas.hudTop << 10;
        GameStage.setSpriteVelocity(rivalId, 0, -speed, 0, -1);
        GameStage.spriteFlags[rivalId] = 32;
        // rivalKind keeps this group; handleCollisions and checkAttackHits test the rival only
        // while rivalKind is 0 or more.
        rivalKind = frame;
    }

    /**
     * Adds a road target 3 pixels above the given pixel position, with a random target group,
     * moving up with the road.
     */
    private static final void spawnObstacle(int x, int y)
    {
        int sprite = GameStage.addSprite(18, x, y - 3, enemyFrames[GameCanvas.randomOrAny(8)][0], 32, 0);
        GameStage.setSpriteVelocity(sprite, 0, -speed, 0, -1);
    }

    /**
     * Writes the sprite list, the whole ring and then the stage fields in a fixed order. loadState
     * reads in exactly this order, so a field added here must be added there in the same place.
     * Nothing is written for a null stream.
     */
    public static final void saveState(DataOutputStream dos) throws Exception
    {
        if(dos != null)
        {
            GameStage.saveSprites(dos);
            int k;
            for(k = 0; k < 8 * rowCount; k++)
                dos.writeInt(tileGrid[k]);
        
            dos.writeInt(scrollY);
            dos.writeInt(playerCarId);
            dos.writeInt(playerWheelId);
            dos.writeInt(roadId);
            dos.writeInt(shadowId);
            dos.writeInt(rivalId);
            dos.writeInt(phase);
            dos.writeInt(flashTimer);
            dos.writeInt(obstacleTimer);
            dos.writeInt(spawnTimer);
            dos.writeInt(attackCooldown);
            dos.writeInt(skidTimer);
            dos.writeInt(crashTimer);
            dos.writeInt(warnTimerA);
            dos.writeInt(warnTimerB);
            dos.writeInt(speed);
            dos.writeInt(startSpeed);
            dos.writeInt(endSpeed);
            dos.writeInt(speedStep);
            dos.writeInt(speedCap);
            dos.writeInt(accel);
            dos.writeBoolean(raceFinished);
            dos.writeBoolean(spawnPending);
            dos.writeBoolean(specialPending);
            dos.writeInt(rowCooldown);
            dos.writeInt(leftLaneIndex);
            dos.writeInt(rightLaneIndex);
            dos.writeInt(leftLaneCounter);
            dos.writeInt(rightLaneCounter);
            dos.writeInt(coinCounter);
            dos.writeInt(boostCounter);
            dos.writeBoolean(rowParity);
            dos.writeBoolean(facingLeft);
            dos.writeBoolean(leftPitPending);
            dos.writeBoolean(rightPitPending);
            dos.writeInt(rivalKind);
            dos.writeInt(score);
            dos.writeBoolean(attackActive);
            dos.writeBoolean(attackHitEnemy);
            dos.writeBoolean(attackHitRival);
            dos.writeBoolean(practiceMode);
            dos.writeBoolean(failedFromRival);
            dos.writeBoolean(finishLineReached);
            dos.writeBoolean(rivalCleared);
            dos.writeInt(stage);
            dos.writeInt(livesLeft);
            for(k = 0; k < 8; k++)
                dos.writeInt(stageStats[k]);
        
            dos.writeInt(lastStatA);
            dos.writeInt(maxStat);
            dos.writeInt(leftLaneSprite);
            dos.writeInt(rightLaneSprite);
            dos.writeInt(progress);
            dos.writeInt(progressGoal);
            dos.writeBoolean(laneChangePending);
        }
    }

    /**
     * Reads what saveState wrote, in the same order. It then redoes the HUD setup from enterStage,
     * refreshes the stage and score values and the bar, and drops the tile cache so the next
     * update rebuilds it. With a null stream only the setup and refresh run. Fields saveState does
     * not write, such as flashVisible, keep their current values.
     */
    public static final void loadState(DataInputStream dis) throws Exception
    {
        if(dis != null)
        {
            GameStage.loadSprites(dis);
            int k;
            for(k = 0; k < 8 * rowCount; k++)
                tileGrid[k] = dis.readInt();
        
            scrollY = dis.readInt();
            playerCarId = dis.readInt();
            playerWheelId = dis.readInt();
            roadId = dis.readInt();
            shadowId = dis.readInt();
            rivalId = dis.readInt();
            phase = dis.readInt();
            flashTimer = dis.readInt();
            obstacleTimer = dis.readInt();
            spawnTimer = dis.readInt();
            attackCooldown = dis.readInt();
            skidTimer = dis.readInt();
            crashTimer = dis.readInt();
            warnTimerA = dis.readInt();
            warnTimerB = dis.readInt();
            speed = dis.readInt();
            startSpeed = dis.readInt();
            endSpeed = dis.readInt();
            speedStep = dis.readInt();
            speedCap = dis.readInt();
            accel = dis.readInt();
            raceFinished = dis.readBoolean();
            spawnPending = dis.readBoolean();
            specialPending = dis.readBoolean();
            rowCooldown = dis.readInt();
            leftLaneIndex = dis.readInt();
            rightLaneIndex = dis.readInt();
            leftLaneCounter = dis.readInt();
            rightLaneCounter = dis.readInt();
            coinCounter = dis.readInt();
            boostCounter = dis.readInt();
            rowParity = dis.readBoolean();
            facingLeft = dis.readBoolean();
            leftPitPending = dis.readBoolean();
            rightPitPending = dis.readBoolean();
            rivalKind = dis.readInt();
            score = dis.readInt();
            attackActive = dis.readBoolean();
            attackHitEnemy = dis.readBoolean();
            attackHitRival = dis.readBoolean();
            practiceMode = dis.readBoolean();
            failedFromRival = dis.readBoolean();
            finishLineReached = dis.readBoolean();
            rivalCleared = dis.readBoolean();
            stage = dis.readInt();
            livesLeft = dis.readInt();
            for(k = 0; k < 8; k++)
                stageStats[k] = dis.readInt();
        
            lastStatA = dis.readInt();
            maxStat = dis.readInt();
            leftLaneSprite = dis.readInt();
            rightLaneSprite = dis.readInt();
            progress = dis.readInt();
            progressGoal = dis.readInt();
            laneChangePending = dis.readBoolean();
        }
        GameCanvas.commandLabelIndex[1] = 48;
        GameStage.setLivesShown(practiceMode);
        GameStage.setIconState(true, 7);
        GameStage.setColors(2132000, 65280, 16711680);
        GameStage.setToggleState(false, 8);
        GameStage.setRect(2132000, 16772096, -1, 16711680);
        GameCanvas.setHudValue(0, stage + 1);
        GameCanvas.setHudValue(1, score);
        GameStage.depthSort = false;
        GameStage.updateBar(livesLeft - 1, score, lastStatA, stageStats[1], false, maxStat, maxStat - stageStats[0], false);
        releaseTiles();
        spritesRequested = spritesReady = spritesBuilt = false;
    }

    /**
     * Derives the grid and car geometry from GameCanvas's screen size and hudTop, numbers the tile
     * indices, and fills the attack and stage tables.
     */
    static
    {
        attackBoxes = new int[][][] {
            new int[][] {
                new int[] {
                    -44032, -13312, 44032, 24576
                }, new int[] {
                    -27648, -2048, 27648, 24576
                }, new int[] {
                    -10240, -2048, 0, 0
                }, new int[] {
                    -8192, -1024, 0, 0
                }
            }, new int[][] {
                new int[] {
                    0, -13312, 44032, 24576
                }, new int[] {
                    0, -2048, 27648, 24576
                }, new int[] {
                    -10240, -2048, 0, 0
                }, new int[] {
                    -25600, -1024, 0, 0
                }
            }
        };
        // These finals take GameCanvas.hudTop and the screen size as they are when this class
        // initialises; later changes to those values do not reach them.
        rowCount = (GameCanvas.hudTop / 20) + 2;
        hiddenRows = GameCanvas.screenWidth / 20 - 8 + 1;
        tileGrid = new int[8 * rowCount];
        fieldLeft = (GameCanvas.screenWidth - 160) / 2;
        scrollY = 0;
        scrollMin = -(20 * rowCount) << 10;
        playerCarId = -1;
        playerWheelId = -1;
        roadId = -1;
        shadowId = -1;
        rivalId = -1;
        phase = 0;
        flashTimer = 0;
        obstacleTimer = 0;
        spawnTimer = 0;
        attackCooldown = 0;
        skidTimer = 0;
        crashTimer = 0;
        speed = 0;
        startSpeed = 0;
        endSpeed = 0;
        speedStep = 0;
        speedCap = 0;
        accel = 0;
        raceFinished = false;
        spawnPending = false;
        specialPending = false;
        rowCooldown = 0;
        tileCursor = 0;
        // tileCursor numbers the tiles 0 to 19 in this order and ends with tileCount = 20;
        // tileTable's rows below must stay in the same order.
        tileFlatA = tileCursor++;
        tileFlatB = tileCursor++;
        tileSlopeA = tileCursor++;
        tileSlopeB = tileCursor++;
        tileWeightA = tileCursor++;
        tileWeightB = tileCursor++;
        tileWeightC = tileCursor++;
        tileWeightD = tileCursor++;
        tileDefault = tileCursor++;
        tileDefaultAlt = tileCursor++;
        laneTileA = tileCursor++;
        laneTileB = tileCursor++;
        laneTileC = tileCursor++;
        rightLaneA = tileCursor++;
        rightLaneB = tileCursor++;
        rightLaneC = tileCursor++;
        tileCoin = tileCursor++;
        tileBonus = tileCursor++;
        tileBoost = tileCursor++;
        tileEdge = tileCursor++;
        tileCount = tileCursor++;
        // For example, tile 0 (tileFlatA) is frame 2 of group 20, and the coin and boost margin
        // tiles are frames 0 and 1 of group 19.
        tileTable = (int[][]) (new int[][] {
            new int[] {
                20, 2
            }, new int[] {
                20, 3
            }, new int[] {
                20, 0
            }, new int[] {
                20, 1
            }, new int[] {
                20, 6
            }, new int[] {
                20, 7
            }, new int[] {
                20, 4
            }, new int[] {
                20, 5
            }, new int[] {
                20, 9
            }, new int[] {
                20, 8
            }, new int[] {
                20, 11
            }, new int[] {
                20, 13
            }, new int[] {
                20, 15
            }, new int[] {
                20, 10
            }, new int[] {
                20, 12
            }, new int[] {
                20, 14
            }, new int[] {
                19, 0
            }, new int[] {
                19, 2
            }, new int[] {
                19, 1
            }, new int[] {
                19, 3
            }
        });
        // pickTile indexes the lane arrays with randomOrAny(3) and the rare-tile arrays with
        // randomOrAny(1), so the lane arrays hold three entries and the others one.
        leftLaneTiles = (new int[] {
            laneTileA, laneTileB, laneTileC
        });
        rightLaneTiles = (new int[] {
            rightLaneA, rightLaneB, rightLaneC
        });
        coinTiles = (new int[] {
            tileBonus
        });
        boostTiles = (new int[] {
            tileEdge
        });
        leftLaneIndex = 0;
        rightLaneIndex = 0;
        leftLaneCounter = 0;
        rightLaneCounter = 0;
        coinCounter = 0;
        boostCounter = 0;
        rowParity = true;
        // Screen centre in fixed point, 120 pixels (122880) for a 240-wide screen. The car starts
        // here, and the roll-out aims it back here.
        centerX = (GameCanvas.screenWidth / 2) << 10;
        carStartY = (((GameCanvas.screenHeight - 21) >> 1) << 10);
        laneLeftEdge = fieldLeft + 40 + 10;
        laneRightEdge = fieldLeft + 160 - 40 - 10;
        leftLimit = (int)((long)laneLeftEdge << 10);
        rightLimit = (int)((long)laneRightEdge << 10);
        steerStep = (rightLimit - leftLimit << 10) / 7168;
        facingLeft = false;
        leftPitX = fieldLeft + 5;
        rightPitX = fieldLeft + 160 - 5 - 20;
        leftPitPending = false;
        rightPitPending = false;
        enemySpeedX = (GameCanvas.screenWidth << 10 << 10) / 29696;
        rivalKind = -1;
        rivalSpeedY = (GameCanvas.screenHeight << 10 << 10) / 14336;
        // The lane centres sit 53, 80 and 106 pixels into the 160-pixel band, which is 93, 120 and
        // 146 when fieldLeft is 40.
        laneCenters = new int[] {fieldLeft + 40 + 13, fieldLeft + 40 + 40, fieldLeft + 40 + 66};
        score = 0;
        attackActive = false;
        attackHitEnemy = false;
        attackHitRival = false;
        // titleBarY is the title bar's y and messageY the centre of the message panel.
        titleBarY = GameCanvas.hudTop * 1 / 2;
        messageY = GameCanvas.hudTop * 3 / 4;
        practiceMode = false;
        failedFromRival = false;
        finishLineReached = false;
        rivalCleared = false;
        stage = 0;
        livesLeft = 3;
        // Five rows, so practice stages run 0 to 4, and restartStage ends a practice run when
        // stage reaches 5. The times in columns 6 and 7 fall from row to row, so each stage's road
        // is faster.
        stageSettings = (int[][]) (new int[][] {
            new int[] {
                10, 22, 500, 1000, 4000, 5000, 1750, 1250
            }, new int[] {
                20, 18, 750, 1250, 3625, 4625, 1625, 1125
            }, new int[] {
                30, 14, 1000, 1500, 3250, 4250, 1500, 1000
            }, new int[] {
                40, 10, 1250, 1750, 2875, 3875, 1375, 875
            }, new int[] {
                50, 6, 1500, 2000, 2500, 3500, 1250, 750
            }
        });
        // rows: base values, per-stage step, stage interval, limit
        handicapTable = (int[][]) (new int[][] {
            new int[] {
                20, 15, 500, 750, 3000, 4000, 1500, 1000
            }, {
                4, -1, 25, 25, -200, -200, -25, -25
            }, {
                1, 1, 1, 1, 1, 1, 1, 1
            }, {
                100, 5, 1250, 1500, 1000, 2000, 1000, 500
            }
        });
        stageStats = new int[8];
        // lastStatA, maxStat and progressGoal stay at -1 until a stage is loaded by restartStage
        // or read by loadState.
        lastStatA = -1;
        maxStat = -1;
        warnTimerA = 0;
        warnTimerB = 0;
        leftLaneSprite = laneSprites[0][0];
        rightLaneSprite = laneSprites[1][0];
        progress = 0;
        progressGoal = -1;
        laneChangePending = false;
        flashVisible = false;
        screenWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.hudTop - 20;
    }
}
