/*
 * Drives whichever of four game modes is active. enterStage and advanceSequence start a mode,
 * updateStage and renderStage forward each update to it, and saveState and loadState write or read
 * shared fields before handing over to the mode. Around that it keeps shared state in static
 * fields. A top HUD strip is repainted only after a setter or updateBar raises redrawNeeded. A
 * timed text prompt is counted down in updateStage and painted by drawTimer. A pool of 30 sprites
 * is kept as parallel arrays with index-linked active and free lists and animated from frameTable.
 * initStage must run before any drawing or sprite call, because drawFrame, addSprite and the
 * prompt size all index the tables loadResources fills.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Runs the active stage: dispatch to the four game modes, HUD, timed prompt, sprite pool and shared drawing helpers
public final class GameStage
{
    // Marks an unset clip value for drawFrame and setClipRect
    public static final int noClip = 268435455;
    // Size of the sprite pool
    private static final int spriteCapacity = 30;

    // Game stage data
    public static final int barRowHeight = GameCanvas.cellHeights[3] + 1;
    /**
     * Velocity change per update for sprites with flag 0x10000000, in the same 1/1024-pixel units
     * as sprite positions; moveSprite subtracts it from the y velocity. enterStage sets -4096 on
     * every entry, so such a sprite gains 4096 (4 px per update) of y speed each update, screen y
     * growing downward.
     */
    public static int gravity;
    /**
     * Mode being run: 0 to 3 select the four mode classes in every dispatch switch, and -1 (no
     * stage yet) makes those switches do nothing and currentStageProgress and currentStageValue
     * return 0.
     */
    public static int stageType = -1;
    /**
     * Set by advanceSequence and, for a level load, by enterStage; updateStage allows skipping to
     * the next stage only while it is true.
     */
    public static boolean stageStarted;
    /**
     * Dirty flag for the HUD strip: the setters and updateBar raise it only when a shown value
     * really changes, and drawHud repaints the strip only while it is set, clearing it afterwards.
     */
    public static boolean redrawNeeded = true;
    /**
     * Chooses between the life boxes (true) and the text label (false) in drawHud; it also decides
     * whether a score change or a lives change triggers a redraw, and it is saved with the HUD
     * state.
     */
    public static boolean livesShown = false;
    /**
     * Example: screenWidth 176 gives halfWidth 88, barRight 170 and barX 124, so the 46 px bar
     * spans 124..170.
     */
    public static final int halfWidth = GameCanvas.screenWidth >> 1, barRight = GameCanvas.screenWidth - 6,
    		barX = barRight - 46;
    /**
     * Start at -1 so the first updateBar call with any real count or score differs and triggers a
     * redraw; lifeBoxCount is how many boxes drawHud shows in total, filled and empty together.
     */
    public static int spareLives = -1, lifeBoxCount = 2, shownScore = -1;
    /**
     * gaugeShown switches the centre panel between the wide layout with the gauge and the narrow
     * icon-only layout; gaugeAlert paints the gauge's empty part in gaugeAlertColor instead of
     * gaugeEmptyColor.
     */
    public static boolean gaugeShown = false, gaugeAlert = false;
    /**
     * Gauge colours are RGB ints. iconIndex is a frameTable row whose first frame drawHud draws in
     * the centre panel, -1 for none, and iconPadding widens the icon group around it.
     */
    public static int gaugeEmptyColor = 0xffff00, gaugeAlertColor = 0xff0000, gaugeFillColor = 0xffff00, iconPadding = 4,
    		iconIndex = -1;
    /**
     * barMarker switches the right-hand bar between a marker at fillWidth and a filled bar;
     * barAlert paints the unfilled part in barAlertColor.
     */
    public static boolean barMarker = false, barAlert = false;
    /**
     * Bar colours and layout. fillHeight (0..16) and fillWidth (0..46) are the pixel sizes
     * updateBar derives, -1 until the first call with a maximum. barIconOffset shifts the bar icon
     * left of barX.
     */
    public static int barColor = 0xffff00, barAlertColor = 0xffff00, barFillColor = 0xffff00, barMarkerColor = 0xffff00,
    		barIconIndex = -1, barIconOffset = -3,
    		fillHeight = -1, fillWidth = -1;
    
    // Stage order played in sequence (0=ShooterGame, 1=RoadLevel, 2=RaceLevel, 3=StageController, 101=challenge)
    public static final int[] stageSequence = new int[] { 0, 1, 2, 3, 101 };
    /**
     * Position of the next stageSequence entry for advanceSequence; it is incremented after each
     * entry is started, so 1 means the first entry has just been taken.
     */
    public static int sequencePos;
    /**
     * Canvas passed in at construction; the shown code only stores it and reaches everything else
     * through GameCanvas statics.
     */
    public final GameCanvas host;
    public static boolean stageFlag = false;
    /**
     * Heights of the title panel: titleHeightExpanded adds one more text row for the second line
     * drawTitleBar draws below the centre.
     */
    public static final int titleHeight = GameCanvas.cellHeights[3] + 6,
    						titleHeightExpanded = titleHeight + GameCanvas.cellHeights[3];
    /**
     * Title text ids, picked by spareLives clamped to 0..2.
     */
    public static final int[] progressStringIds = new int[] { 101, 100, 99 };
    /**
     * Option chosen by chooseOption, used as the row of PlayMenu.scoreValues whose last entry the
     * stage score is compared against.
     */
    public static int optionIndex;
    
    // Timed prompt state
    public static int barPosY;
    /**
     * Tells drawTimer that the prompt must be painted again; set by startTimer and by switching
     * the prompt on, cleared by drawTimer after painting and by switching the prompt off.
     */
    public static boolean needsFlush;
    /**
     * A prompt is open while this is true; together with a non-zero timerValue it makes
     * isTimerRunning true.
     */
    public static boolean timerActive;
    /**
     * Counts down by 67 per update while positive; 0 means expired and a negative value means no
     * time limit. Declared volatile, so each write is visible to other threads.
     */
    public static volatile int timerValue;
    /**
     * timerId is the StringTable index of the prompt text (-1 for none) and timerArg the frame of
     * group 3 drawn beside it; promptWidth and promptHeight are the text area size set by
     * initStage.
     */
    public static int timerId, timerArg, promptWidth, promptHeight;
    
    // Sprite pool: a doubly linked list of active sprites and a singly linked free list
    public static int spriteCount, spriteHead, spriteTail, spriteFree;
    /**
     * Parallel arrays indexed by slot 0..29. spriteHead and spriteTail bound the active list,
     * spriteFree heads the free list, and -1 means empty. Positions, velocities and targets are
     * fixed point with 10 fractional bits (x << 10), so a velocity of 1024 moves one pixel per
     * update. spriteType picks a frameGroups row, spriteGroup a frameTable row, and spriteFrame an
     * even position within that row.
     */
    public static int[] spriteX, spriteY, spriteVelX, spriteVelY, spriteTargetX, spriteTargetY,
    		spriteWidth, spriteHeight, spriteType, spriteGroup, spriteFrame, spriteNext, spritePrev, spriteFlags;
    /**
     * Four 16-bit countdown slots per sprite packed into one long: slot 0 (lowest bits) times the
     * current animation frame, while slots 1 to 3 are only counted down here and are read or
     * written through getSpriteTimer and setSpriteTimer.
     */
    public static long[] spriteTimers;
    /**
     * When true, updateSprites merge-sorts the whole active list by depth each update instead of
     * only moving flagged sprites to the ends; enterStage holds it false while a stage is
     * prepared.
     */
    public static boolean depthSort;
    public static boolean transitionDone;
    /**
     * Clip passed to drawFrame for every sprite; noClip on a side means the screen edge.
     */
    private static int clipX, clipY, clipW, clipH;
    
    // Game stage setup
    public GameStage(GameCanvas host)
    {
    	// Initialize sprite handling tables
    	spriteX = new int[spriteCapacity];
        // The arrays are static, so constructing a GameStage replaces any existing pool and
        // everything in it.
        spriteY = new int[spriteCapacity];
        spriteVelX = new int[spriteCapacity];
        spriteVelY = new int[spriteCapacity];
        spriteTargetX = new int[spriteCapacity];
        spriteTargetY = new int[spriteCapacity];
        spriteWidth = new int[spriteCapacity];
        spriteHeight = new int[spriteCapacity];
        spriteType = new int[spriteCapacity];
        spriteGroup = new int[spriteCapacity];
        spriteFrame = new int[spriteCapacity];
        spriteNext = new int[spriteCapacity];
        spritePrev = new int[spriteCapacity];
        spriteFlags = new int[spriteCapacity];
        spriteTimers = new long[spriteCapacity];
        // resetSprites writes spriteNext and spritePrev, so it must follow their allocation; the
        // clip then starts as the full screen on every side.
        resetSprites();
        setClipRect(noClip, noClip, noClip, noClip);
        
        this.host = host;
        // One slot per entry of imagePaths, all null at first; drawFrame draws nothing for a group
        // whose image slot is null, and releaseImages sets them back to null.
        images = new Image[GameStage.imagePaths.length];
    }
    
    // Game stage initialization (basic)
    public final void initStage()
    {
    	// Load frame data, measure the prompt frame and create the game modes
        loadResources();
        // loadResources must run first because the prompt size is read from frameRects: the first
        // rectangle of frame group 2, less 8 px on each axis. Example: a 120 x 48 rectangle gives
        // a 112 x 40 text area.
        promptWidth = frameRects[frameGroups[2][2]][4] - 8;
        promptHeight = frameRects[frameGroups[2][2]][5] - 8;
        new ShooterGame();
        new RoadLevel();
        new RaceLevel();
        new StageController();
    }
    
    // Game stage resources unloading
    public static void releaseImages()
    {
        // Dropping the references lets the garbage collector reclaim the images; the gc request,
        // yield and 150 ms pause give it a chance to run before the method returns. An interrupt
        // only cuts the pause short.
        if (GameStage.images != null)
        {
        	for (int i = 0; i < GameStage.images.length; i++)
        		GameStage.images[i] = null;
            System.gc();
            Thread.yield();
            try { Thread.sleep(150); } catch (InterruptedException ex) { }
        }
    }

    /**
     * Starts a mode (isNew) or resumes one from saved data (isNew false), then marks the game
     * loaded and sets screen state 2. For a new stage success is assumed, and the mode is only
     * called when loadLevel is false. For a resume the mode call's result decides, and failure
     * sends PlayMenu back to stateRight for this type. Any type outside 0 to 3 makes no mode call,
     * which on a resume leaves success false.
     */
    public static void enterStage(boolean loadLevel, int type, boolean isNew)
    {
    	// Clear pending keys during stage switching
    	GameCanvas.queueKeys(-1);
    	
    	// A resume resets the second command label index. gameLoaded is cleared before any mode
    	// call and set again only at the end, so a failed resume returns with it still false.
    	if (!isNew)
    		GameCanvas.commandLabelIndex[1] = 0;
    	GameCanvas.gameLoaded = false;
    	boolean success = false;
    	
    	// Depth sorting stays off while the stage is prepared
    	boolean wasDepthSort = GameStage.depthSort;
        GameStage.depthSort = false;
        
        // Initialize selected level data or resume/restore previous stage
        if (isNew)
        {
        	success = true;
        	// A new stage gets depthSort back at once. On a resume it stays false through the mode
        	// call and is put back only on failure, so after a successful resume it holds whatever
        	// the mode call left.
        	GameStage.depthSort = wasDepthSort;
        	// With loadLevel true, no mode is called here for a new stage; in this branch the
        	// return values of the mode calls are ignored.
        	if (!loadLevel)
        		{
                switch (type)
                {
                    case 0:
                        ShooterGame.startGame(loadLevel, isNew);
                        break;

                    case 1:
                        RoadLevel.enterStage(loadLevel, isNew);
                        break;

                    case 2:
                        RaceLevel.enter(loadLevel, isNew);
                        break;

                    case 3:
                        StageController.initGame(loadLevel, isNew);
                        break;
        		}
            }
        } else
        {		
	        switch (type)
	        {
	        	case 0:
	             	success = ShooterGame.startGame(loadLevel, isNew);
	                break;
	
	             case 1:
	             	success = RoadLevel.enterStage(loadLevel, isNew);
	                break;
	
	             case 2:
	             	success = RaceLevel.enter(loadLevel, isNew);
	                break;
	
	             case 3:
	             	success = StageController.initGame(loadLevel, isNew);
	                break;
	        }
        }
        if (!success)
        {
        	// depthSort is restored before leaving, so a failed resume does not keep it switched
        	// off.
        	GameStage.depthSort = wasDepthSort;
            PlayMenu.returnToState(PlayMenu.stateRight, type);
            return;
        }

        // Remember the start state, or restore a running timed prompt
        if (loadLevel)
        	GameStage.stageStarted = isNew;
        else if (GameStage.isTimerRunning())
        {
        	// A resumed stage with a running prompt has the prompt switched on again and its text
        	// reloaded; switching on keeps needsFlush as it is when the prompt was already on.
        	GameStage.setTimerActive(true);
            GameStage.refreshTimerText();
        }

        // Show the challenge intro for the first stage of the sequence
        if (isNew && !GameCanvas.isDemo && GameStage.sequencePos == 1)
        {
        	// sequencePos is 1 only after advanceSequence has taken the first stageSequence entry,
        	// so the intro is limited to that stage; without loadLevel it is shown only when
        	// PlayMenu.challengeMode is set.
        	if (loadLevel || PlayMenu.challengeMode)
        		PlayMenu.startChallenge(95, 28, false);
        }
        
        // Initialize game state variables
        GameStage.gravity = -1024 << 2;
        // stageType changes only here, after the mode call, so during that call it still holds the
        // previous mode's value.
        GameStage.stageType = type;
        GameCanvas.gameLoaded = true;
        GameCanvas.screenState = 2;
        // needsFlush and redrawNeeded force both the prompt and the HUD strip to be painted in
        // full on the first frame of the stage.
        GameStage.needsFlush = true;
        GameStage.redrawNeeded = true;
    }
    
    // Image files used during gameplay
    public static final String[] imagePaths =
    {
    	"/f.png",
        "/hd.png",
        null,
        "/GAB.png",
        "/GAB_Stewie.png",
        "/MCD_Misc.png",
        "/MCD_Obstacles.png",
        "/MCD_BG_Objects.png",
        "/SBL_Objects.png",
        "/BCB_Misc.png",
        "/BCB_Background.png",
        "/sbl_b.png",
        "/SBL_ObjectsB.png",
    };
    
    // Resources used during gameplay
    public static Image[] images;
    public static short[][] frameGroups;
    public static short[][] frameRects;
    
    // Animations as frame/duration pairs, ended by a control code (65535 remove, 65536 loop, 65537 switch group, 65538 jump, 65539 hold)
    public static final int[][] frameTable =
    {
    		{ 0, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 6, 67, 65536 },
    		{ 7, 67, 65536 },
    		{ 8, 67, 65536 },
    		{ 9, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 10, 67, 65536 },
    		{ 11, 67, 65536 },
    		{ 12, 67, 65536 },
    		{ 13, 67, 65536 },
    		{ 14, 67, 65536 },
    		{ 15, 67, 65536 },
    		{ 1, 52, 2, 52, 3, 52, 4, 52, 65537, 13 },
    		{ 6, 52, 7, 52, 8, 52, 9, 52, 65537, 14 },
    		{ 0, 133, 1, 133, 2, 133, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 6, 67, 65536 },
    		{ 7, 67, 65536 },
    		{ 8, 67, 65536 },
    		{ 9, 67, 65536 },
    		{ 10, 67, 65536 },
    		{ 11, 67, 65536 },
    		{ 12, 67, 65536 },
    		{ 13, 67, 65536 },
    		{ 14, 67, 65536 },
    		{ 15, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 6, 67, 65536 },
    		{ 7, 67, 65536 },
    		{ 8, 67, 65536 },
    		{ 9, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 0, 268, 1, 268, 65536 },
    		{ 2, 67, 65536 },
    		{ 0, 134, 1, 134, 0, 134, 3, 67, 0, 134, 3, 67, 65539 },
    		{ 0, 67, 65536 },
    		{ 0, 134, 1, 134, 2, 134, 65539 },
    		{ 2, 134, 1, 134, 0, 134, 65535 },
    		{ 3, 134, 4, 134, 5, 134, 65539 },
    		{ 5, 134, 4, 134, 3, 134, 65535 },
    		{ 0, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 201, 2, 201, 3, 67, 65539 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 6, 67, 65536 },
    		{ 7, 67, 65536 },
    		{ 8, 67, 65536 },
    		{ 9, 67, 65536 },
    		{ 10, 67, 65536 },
    		{ 11, 67, 65536 },
    		{ 12, 67, 13, 67, 65536 },
    		{ 14, 67, 15, 67, 14, 67, 16, 67, 65536 },
    		{ 0, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 3, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 5, 67, 65536 },
    		{ 1, 67, 65536 },
    		{ 2, 67, 65536 },
    		{ 4, 1000, 65535 },
    		{ 5, 1000, 65535 },
    		{ 3, 268, 65535 },
    		{ 0, 67, 65536 },
    		{ 4, 67, 65536 },
    		{ 8, 67, 65536 },
    		{ 12, 67, 65536 },
    		{ 0, 268, 1, 268, 2, 268, 3, 268, 65536 },
    		{ 4, 268, 5, 268, 6, 268, 7, 268, 65536 },
    		{ 8, 268, 9, 268, 10, 268, 11, 268, 65536 },
    		{ 12, 268, 13, 268, 14, 268, 15, 268, 65536 },
    		{ 16, 67, 65536 },
    		{ 17, 67, 65536 },
    };
    
    // Draw a portion of a selected frame to the screen
    public static final void drawFrame(final Graphics g, final int frameGroup, final int frame, int x, int y,
    								   final int anchor, final boolean hasOffset,
    								   int clipX, int clipY, int clipW, int clipH)
    {
    	// Obtain the image that corresponds to the selected group of frames
    	if (frame < 0)
    		return;
    	// Frame numbers are relative to the group: row [1] names the image and row [2] the first
    	// frameRects row, so frame f uses rectangle frameGroups[g][2] + f. A negative frame draws
    	// nothing, so -1 can be passed for no frame.
    	int imageIndex = GameStage.frameGroups[frameGroup][1];
    	// Nothing is drawn while the image is not loaded, for example after releaseImages.
    	if (GameStage.images[imageIndex] == null)
    		return;
    	
    	// Groups with a fourth entry continue their frames in the next image from that frame on
    	if (GameStage.frameGroups[frameGroup].length > 3 && frame >= GameStage.frameGroups[frameGroup][3])
    		imageIndex++;
    	// Example: a group starting at rectangle 40 with split frame 6 draws frame 7 from
    	// rectangle 47, taken from the image after the group's own image.
    	final int rect = GameStage.frameGroups[frameGroup][2] + frame;
    	// Rectangle columns [2] and [3] are the source corner in the image and [4] and [5] its
    	// size; columns [0] and [1] are the frame's own drawing offset.
    	short rectX = GameStage.frameRects[rect][2],
    		  rectY = GameStage.frameRects[rect][3],
    		  rectWidth = GameStage.frameRects[rect][4],
    		  rectHeight = GameStage.frameRects[rect][5];
    	
    	// Add the frame's own drawing offset unless hasOffset asks for the position as given
    	if (!hasOffset) { x += GameStage.frameRects[rect][0]; y += GameStage.frameRects[rect][1]; }
    	
    	// Align to the anchor and clip the region to the frame rectangle
    	if ((anchor & Graphics.BOTTOM) != 0) { y -= rectHeight; }
    	else if ((anchor & Graphics.VCENTER) != 0) { y -= rectHeight >> 1; }
    	// Anchors without BOTTOM, VCENTER, RIGHT or HCENTER, including 0, leave x and y as the
    	// top-left corner.
    	if ((anchor & Graphics.RIGHT) != 0) { x -= rectWidth; }
    	else if ((anchor & Graphics.HCENTER) != 0) { x -= rectWidth >> 1; }
    	// Sides marked noClip become the screen edges.
    	if (clipX == noClip) { clipX = 0; }
    	if (clipW == noClip) { clipW = GameCanvas.screenWidth; }
    	if (clipY == noClip) { clipY = 0; }
    	if (clipH == noClip) { clipH = GameCanvas.screenHeight; }
    	// Rejects frames lying fully outside the screen by at least their own size; frames just
    	// past the right or bottom edge are dropped by the empty-clip test further down instead.
    	if (x + rectWidth < 0 || x - rectWidth >= GameCanvas.screenWidth || y + rectHeight < 0 || y - rectHeight >= GameCanvas.screenHeight) { return; }
    	// Intersects the clip with the frame rectangle on each axis. Example: a full-screen clip
    	// on a 176 px screen and a 20 px frame at x 170 give clipX 170 and clipW 6, so only the
    	// visible 6 px are drawn.
    	if (x > clipX) { clipW -= (x - clipX); clipX = x; }
    	if (x + rectWidth < clipX + clipW) { clipW = (x + rectWidth) - clipX; }
    	if (y > clipY) { clipH -= (y - clipY); clipY = y; }
    	if (y + rectHeight < clipY + clipH) { clipH = (y + rectHeight) - clipY; }
    	// An empty intersection returns before setClip, so the Graphics clip is left as it was.
    	if (clipW < 1 || clipH < 1) { return; }
    	// Drawing the whole image shifted by the source corner, with the clip set to the frame
    	// rectangle, shows just that region. The clip stays set afterwards, so callers that fill
    	// or write text later set their own clip first, as drawPanel, drawHud and drawTimer do.
    	g.setClip(clipX, clipY, clipW, clipH);
    	
    	// Draw rectangle region of the image
    	g.drawImage(GameStage.images[imageIndex], x - rectX, y - rectY, Graphics.LEFT | Graphics.TOP);
    }
    
    // Draws a filled panel; edges bits: 1 top, 2 bottom, 4 left, 8 right (corners where two meet)
    public static final void drawPanel(final Graphics g, int x, int y, int width, int height, final int edges)
    {
		// Corners and edges are frames 4 to 7 and 0 to 3 of group 0, drawn at the given positions
		// (hasOffset true). Edge tiles are 60 px long and the border is 8 px deep. A corner is
		// drawn only where both of its sides are set.
		final int edgeCornerHeight = 8, edgeBorderWidth = 60,
				  edgeBorderHeight = 60;
		// Example: edges 5 is top plus left, so the top-left corner frame 4 is drawn at (x, y).
		if ((edges & 5) == 5)
            drawFrame(g, 0, 4, x, y, Graphics.LEFT | Graphics.TOP, true,
                      noClip, noClip, noClip, noClip);
        if ((edges & 9) == 9)
        	drawFrame(g, 0, 5, x + width, y, Graphics.RIGHT | Graphics.TOP, true,
                      noClip, noClip, noClip, noClip);
        if ((edges & 6) == 6)
        	drawFrame(g, 0, 6, x, y + height, Graphics.LEFT | Graphics.BOTTOM, true,
                      noClip, noClip, noClip, noClip);
        if ((edges & 10) == 10)
        	drawFrame(g, 0, 7, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM, true,
        			  noClip, noClip, noClip, noClip);
        
        // Shrink the inner area by the edges that are drawn
        if ((edges & 4) != 0) { x += edgeCornerHeight; width -= edgeCornerHeight; }
        // After shrinking, x, y, width and height describe the inner fill area. Example: edges 2
        // on a 176 x 20 panel leaves a 176 x 12 area with the bottom edge below it.
        if ((edges & 8) != 0) { width -= edgeCornerHeight; }
        if ((edges & 1) != 0) { y += edgeCornerHeight; height -= edgeCornerHeight; }
        if ((edges & 2) != 0) { height -= edgeCornerHeight; }

        // Draw panel edges depending on side flags, where edges can only be tiled horizontally or vertically
        if ((edges & 1) != 0)
        {
            // Tiles start at the inner left and repeat every 60 px, and the clip on x and width
            // cuts the last tile at the inner right edge. The top edge is bottom-anchored at the
            // inner top, so it fills the 8 px band removed above.
            for (int position = x; position < x + width; position += edgeBorderWidth)
            	drawFrame(g, 0, 0, position, y, Graphics.LEFT | Graphics.BOTTOM, true,
                		  x, noClip, width, noClip);
        }
        // The bottom edge hangs below the inner area from its top-left corner, inside the band
        // removed at the bottom.
        if ((edges & 2) != 0)
        {
            for (int position = x; position < x + width; position += edgeBorderWidth)
            	drawFrame(g, 0, 1, position, y + height, Graphics.LEFT | Graphics.TOP, true,
                		  x, noClip, width, noClip);
        }
        // Left and right edges tile downward every 60 px, clipped to the inner height; the left
        // edge is right-anchored so it sits in the band left of x.
        if ((edges & 4) != 0)
        {
            for (int position = y; position < y + height; position += edgeBorderHeight)
            	drawFrame(g, 0, 2, x, position, Graphics.RIGHT | Graphics.TOP, true,
                		  noClip, y, noClip, height);
        }
        if ((edges & 8) != 0)
        {
            for (int position = y; position < y + height; position += edgeBorderHeight)
            	drawFrame(g, 0, 3, x + width, position, Graphics.LEFT | Graphics.TOP, true,
                		  noClip, y, noClip, height);
        }
        
        // drawFrame leaves its last clip set, so the full screen is restored before the inner area
        // is filled with the panel colour.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xff6000);
        g.fillRect(x, y, width, height);
    }
    
    // Draws a title panel centred on the given line with the label, the progress text, or both
    public static final void drawTitleBar(final Graphics g, final int center, final boolean expanded)
    {
        // The demo shows only the progress text. spareLives is clamped to 0..2, so -1 picks the
        // first id.
        if (GameCanvas.isDemo)
        {
            // The panel is titleHeight tall and centred on center, with top and bottom edges only
            // (3); the text is drawn at the screen centre on that line.
            drawPanel(g, 0, center - (GameStage.titleHeight / 2), GameCanvas.screenWidth,
            		  GameStage.titleHeight, 3);
            // Example: spareLives 1 picks index 1, string id 100; any value of 2 or more picks 99.
            GameCanvas.drawText(g, null, StringTable.strings[GameStage.progressStringIds[Math.max(0, Math.min(GameStage.spareLives, 2))]],
            		 GameCanvas.centerX, center, 3, 3, -1, -1);
        } else { if (!expanded) {
            drawPanel(g, 0, center - (GameStage.titleHeight / 2), GameCanvas.screenWidth,
            		  GameStage.titleHeight, 3);
            GameCanvas.drawText(g, GameCanvas.hudLabels[0], null, GameCanvas.centerX, center, 3, 3, -1, -1);
        } else {
            // The expanded panel keeps the same top but is one text row taller, so the second line
            // at center plus one row stays inside it.
            drawPanel(g, 0, center - (GameStage.titleHeight / 2), GameCanvas.screenWidth,
            		  GameStage.titleHeightExpanded, 3);
            GameCanvas.drawText(g, GameCanvas.hudLabels[0], null,
                     GameCanvas.centerX, center, 3, 3, -1, -1);
            GameCanvas.drawText(g, null, StringTable.strings[GameStage.progressStringIds[Math.max(0, Math.min(GameStage.spareLives, 2))]],
                    GameCanvas.centerX, center + GameCanvas.cellHeights[3], 3, 3, -1, -1);
        }}
    }
    
    // Checks the score of the current stage against the chosen option's requirement
    public static void chooseOption(final int cmd)
    {
    	// first to fourth come out as 0, 1, 2 and 3, so cmd 0 to 3 picks the option with the same
    	// number; any other cmd leaves optionIndex at 4 from the increments.
    	optionIndex = 0;
    	final int first = optionIndex++, second = optionIndex++, third = optionIndex++, fourth = optionIndex++;

    	switch (cmd)
        {
        	case 0:
        		optionIndex = first;
                break;
                
            case 1:
                optionIndex = second;
                break;
            
            case 2:
                optionIndex = third;
                break;
            
            case 3:
                optionIndex = fourth;
                break;
        }
    	
    	int nextState;
    	// Without PlayMenu.alwaysHighScore, a score below the option's last entry ends the game without
    	// name input. The entry is read with Integer.parseInt, which throws NumberFormatException
    	// on text that is not a number.
    	if (!PlayMenu.alwaysHighScore && (optionIndex < 0 || GameStage.currentStageValue() < Integer.parseInt(PlayMenu.scoreValues[optionIndex][PlayMenu.scoreCount - 1])))
    	{
    		GameCanvas.gameLoaded = false;
    		nextState = -1;
    	} else
    		nextState = PlayMenu.stateNameInput;
    	// Either path hands control to PlayMenu: -1 ends the game, and stateNameInput asks for a
    	// name for the score.
    	PlayMenu.returnToState(nextState, -1);
    }
    
    /**
     * Starts the stageSequence entry at sequencePos and moves sequencePos on, or returns to
     * PlayMenu once the sequence is done. Regular stages are loaded as new levels (true, true)
     * after a transition is started; entry 101 starts the challenge instead. sequencePos advances
     * even when a mode fails to start, and such a failure returns to PlayMenu with gameLoaded
     * cleared.
     */
    public static void advanceSequence()
    {
    	// Terminate & reset for main menu when no more stages are left to enter sequentially
    	boolean success = true;
    	if (GameStage.sequencePos >= stageSequence.length)
        {
    		GameCanvas.gameLoaded = false;
    		PlayMenu.returnToState(-1, -1);
        } else
        {
        	// Play the challenge, or load & enter the next regular stage
        	final int stage = stageSequence[sequencePos];
        	if (stage != 101)
        	{
        		GameStage.stageType = stage;
        		// Outside the demo each regular stage sets its own bit in unlockedMaskA. Example:
        		// stage 2 sets bit 1 << 2 = 4.
        		if (!GameCanvas.isDemo)
        			PlayMenu.unlockedMaskA |= 1 << GameStage.stageType;
        		// The transition takes the stage's mask from stageMask and is started before the
        		// mode is loaded.
        		GameCanvas.startTransition(1, GameStage.stageMask(GameStage.stageType), 3);
        	}
        	switch (stage)
            {
            	case 0:
            		success = ShooterGame.startGame(true, true);
                    break;

                case 1:
                    success = RoadLevel.enterStage(true, true);
                    break;

                case 2:
                    success = RaceLevel.enter(true, true);
                    break;

                case 3:
                    success = StageController.initGame(true, true);
                    break;

                case 101:
                    PlayMenu.startChallenge(96, 97, true);
                    success = true;
                    break;
            }
            sequencePos++;
            GameStage.stageStarted = true;
        }
    	// success stays true on the end-of-sequence path, so that path returns to PlayMenu only
    	// once.
    	if (!success)
    	{
    		PlayMenu.returnToState(-1, -1);
    		GameCanvas.gameLoaded = false;
    	}
    }
    
    // Returns the level number (1-based) of the current stage
    public static final int currentStageProgress()
    {
        // Reads each mode's own zero-based counter and adds 1; with no stage (stageType -1) the
        // result is 0.
        switch (GameStage.stageType)
        {
        	case 0:
            	return (ShooterGame.level + 1);
            
        	case 1:
            	return (RoadLevel.stage + 1);
            
        	case 2:
            	return (RaceLevel.aScore + 1);
            
        	case 3:
            	return (StageController.level + 1);
        }
        return 0;
    }
    
    // Returns the transition mask of the provided stage
    public static final int stageMask(final int stage)
    {
        // Each of the four stages has a fixed mask; any other value, including 101, gives 3.
        switch (stage)
        {
            case 0:
                return 1539;
            
            case 1:
                return 27;
            
            case 2:
                return 227;
            
            case 3:
                return 6403;
        }
        return 3;
    }
    
    // Returns the score of the current stage
    public static final int currentStageValue()
    {
        // chooseOption compares this value against the score table; no stage gives 0.
        switch (GameStage.stageType)
        {
            case 0:
                return ShooterGame.score;
            
            case 1:
                return RoadLevel.score;
            
            case 2:
                return RaceLevel.aBase;
            
            case 3:
                return StageController.score;
        }
        return 0;
    }
    
    /**
     * Runs one update. A menu shown over the stage takes the update alone. Otherwise the pause key
     * and the skip key may each end the update early; if neither does, the prompt is ticked, the
     * sprites are advanced and the active mode is updated. Sprites move before the mode's update,
     * so the mode sees positions and animations already stepped for this update.
     */
    public static void updateStage()
    {
    	// Menus shown over the stage take the update
    	if (PlayMenu.playing || PlayMenu.challengeMode)
        {
            GameCanvas.menuScreen.update();
            return;
        }
    	
    	// Respond to the right soft key and to skipping to the next stage
        if (GameCanvas.rightSoftActive && GameCanvas.softRight == 5 &&
            (GameCanvas.heldKeys & 0x40000) != 0)
        {
        	// Pending keys are cleared before the pause menu opens, and the stage update ends here
        	// for this update.
        	GameCanvas.queueKeys(-1);
            GameCanvas.menuScreen.showPauseMenu();
            GameStage.redrawNeeded = true;
            GameCanvas.backRequests++;
            return;
        }
        // Skipping to the next stage needs both stageStarted and PlayMenu.stageSkip. Key 0x10000
        // sets the current stage's bit in unlockedMaskB before advancing.
        if (GameStage.stageStarted && PlayMenu.stageSkip &&
            (GameCanvas.heldKeys & 0x10000) != 0)
        {
        	GameCanvas.queueKeys(-1);
        	PlayMenu.unlockedMaskB |= 1 << GameStage.stageType;
            GameStage.advanceSequence();
            return;
        }
        
        if (GameStage.isTimerRunning())
        {
        	// Count down the prompt and scroll its text
            GameStage.tickTimer();
            // Only one of the two scroll keys may be held: the mask 0xc00 must equal exactly 1024
            // or 2048, so holding both scrolls neither way. Each direction queues its own key and
            // scrolls the text one step.
            if ((GameCanvas.heldKeys & 0xc00) == 1024)
            {
                GameCanvas.queueKeys(1024);
                GameCanvas.menuScreen.scrollText(-1);
            } else if ((GameCanvas.heldKeys & 0xc00) == 2048)
            {
                GameCanvas.queueKeys(2048);
                GameCanvas.menuScreen.scrollText(1);
            }
            // A prompt without time limit is closed by key
            if (GameStage.timerValue < 0 &&
                (GameCanvas.heldKeys & 0x24000) != 0)
            {
                // A timed prompt ignores these keys; only a timerValue below 0 (no limit) lets
                // them close it, and closing also sets timerId to -1.
                GameCanvas.queueKeys(-1);
                GameStage.setTimerActive(false);
            }
        }
        
        // Update sprite position and logic during gameplay
        GameStage.updateSprites();
        // An unknown stageType updates the sprites only.
        switch (GameStage.stageType)
        {
            case 0:
                ShooterGame.update();
                break;
            
            case 1:
                RoadLevel.update();
                break;
            
            case 2:
                RaceLevel.update();
                break;
                
            case 3:
                StageController.updateGame();
                break;
        }
        // Set on every update that reaches this point, even when no mode is active.
        GameCanvas.repaintNeeded = true;
    }
    
    // Renders game stage elements
    public final void renderStage(final Graphics g)
    {
    	// Paints the active mode first and any menu shown over the stage after it, so the menu
    	// lands on top.
    	levelRender:
    	{
    		switch (GameStage.stageType)
	    	{
	        	case 0:
	            	ShooterGame.paint(g);
	            	break levelRender;
	            
	        	case 1:
	            	RoadLevel.render(g);
	            	break levelRender;
	            
	        	case 2:
	            	RaceLevel.paint(g);
	            	break levelRender;
	            
	        	case 3:
	            	StageController.renderFrame(g);
	            	break levelRender;
	        }
    	}
        
    	// Set the soft keys, or draw the menu shown over the stage
        int softHint = 1;
        // The soft key hint is 2 while a prompt is running and 1 otherwise. Soft keys are set only
        // when no menu covers the stage; otherwise the menu paints itself instead.
        if (GameStage.isTimerRunning()) { softHint = 2; }
        if (!PlayMenu.playing && !PlayMenu.challengeMode)
        	GameCanvas.setSoftKeys(softHint, 5);
        else
        {
        	GameCanvas.menuScreen.paint(g);
        }
    }
    
    // Save stage state
    public static void saveState(DataOutputStream buffer) throws Exception
    {
        // Writes, in order, the timer flag and, if it is on, the timer value, id and arg, then the
        // HUD fields, then the active mode's own data; loadState must read the same sequence.
        // timerId is written as a short and timerArg as a signed byte, so they come back unchanged
        // only if they fit those types. A null buffer writes nothing, and an unknown stageType
        // writes only the shared part.
        if (buffer != null)
        {
            // Store timer data
            buffer.writeBoolean(GameStage.timerActive);
            if (GameStage.timerActive)
            {
                buffer.writeInt(GameStage.timerValue);
                buffer.writeShort(GameStage.timerId);
                buffer.writeByte(GameStage.timerArg);
            }
            
            // Store HUD state
            buffer.writeBoolean(GameStage.livesShown);
            buffer.writeInt(GameStage.fillHeight);
            buffer.writeInt(GameStage.fillWidth);
            buffer.writeBoolean(GameStage.gaugeAlert);

            // Store mode data
            switch (GameStage.stageType)
            {
                case 0:
                    ShooterGame.saveState(buffer);
                    return;

                case 1:
                    RoadLevel.saveState(buffer);
                    return;

                case 2:
                    RaceLevel.save(buffer);
                    return;

                case 3:
                    StageController.saveState(buffer);
                    return;
            }
        }
    }

    // Load stage state
    public static void loadState(DataInputStream buffer) throws Exception
    {
        // Reads what saveState wrote and dispatches on the current stageType, so stageType must
        // already name the saved mode when this runs. A restored active timer is restarted through
        // startTimer, which also resets the input delay and text wrap and reloads the prompt text.
        if (buffer != null)
        {
            // Load timer data if the timer was active previously
            GameStage.timerActive = buffer.readBoolean();
            if (GameStage.timerActive)
            {
                GameStage.timerValue = buffer.readInt();
                GameStage.timerId = buffer.readShort();
                GameStage.timerArg = buffer.readByte();

                // timerValue is passed back unchanged, so a negative (unlimited) prompt stays
                // unlimited after loading.
                GameStage.startTimer(GameStage.timerId, GameStage.timerValue, GameStage.timerArg);
            }
            
            // Load HUD state
            GameStage.livesShown = buffer.readBoolean();
            GameStage.fillHeight = buffer.readInt();
            GameStage.fillWidth = buffer.readInt();
            GameStage.gaugeAlert = buffer.readBoolean();
            
            // Mode data loading
            switch (GameStage.stageType)
            {
                case 0:
                    ShooterGame.loadState(buffer);
                    return;

                case 1:
                    RoadLevel.loadState(buffer);
                    return;

                case 2:
                    RaceLevel.load(buffer);
                    return;

                case 3:
                    StageController.loadState(buffer);
                    return;
            }
        }
    }

    /**
     * Negative values count as running: they are prompts without a time limit that only a key
     * closes.
     */
    public static final boolean isTimerRunning() { return (GameStage.timerActive && GameStage.timerValue != 0); }

    /**
     * Opens a prompt showing StringTable entry stringId for ms (counted down by 67 per update,
     * negative for no limit) next to frame digits of group 3. needsFlush is set before
     * setTimerActive, so the new prompt is painted even when one was already open. wrapCount is
     * reset to -1 so that refreshTimerText accepts the new text. Example: ms 670 lasts 10 updates.
     */
    public static final void startTimer(int stringId, int ms, int digits)
    {
        GameStage.timerValue = ms;
        GameStage.needsFlush = true;
        GameStage.timerId = stringId;
        GameStage.timerArg = digits;
        GameCanvas.setInputDelay(500);
        GameCanvas.menuScreen.wrapCount = -1;
        GameStage.setTimerActive(true);
        GameStage.refreshTimerText();
    }
    
    /**
     * Loads the prompt text into the menu screen's text area only while a prompt runs with a valid
     * id and wrapCount is at most 0; tickTimer calls it on every update, so this condition decides
     * when the text is set again.
     */
    public static final void refreshTimerText()
    {
        // Check if timer is running and text can be displayed
        if (GameStage.isTimerRunning() && GameStage.timerId > -1 && GameCanvas.menuScreen.wrapCount <= 0)
        {
        	// Put the prompt text into the panel above the bar
            GameCanvas.scratch2.delete(0, GameCanvas.scratch2.length());
            // The text area ends 4 px above the prompt panel bottom at barPosY - 4. Example:
            // barPosY 200 and promptHeight 40 give a pane from 152 to 192.
            final int paneTop = GameStage.barPosY - 4 - (GameStage.promptHeight + 4);
            GameCanvas.menuScreen.setText(GameCanvas.scratch2.append(StringTable.strings[GameStage.timerId]),
                                          null, GameStage.promptWidth, 3,
                                          paneTop, paneTop + GameStage.promptHeight,
                                          0, 0, false);
        }
    }

    /**
     * The text is refreshed before the countdown. Example: timerValue 100 becomes 33, then -34,
     * which is clamped to 0 and closes the prompt. A negative value is never counted down.
     */
    private static void tickTimer()
    {
        GameStage.refreshTimerText();
        if (GameStage.timerValue > 0)
        {
        	GameStage.timerValue -= 67;
            if (GameStage.timerValue <= 0)
            {
            	GameStage.timerValue = 0;
            	GameStage.setTimerActive(false);
            }
        }
    }

    /**
     * Switching off also zeroes timerValue and sets timerId to -1, so isTimerRunning and
     * refreshTimerText both stop. barPosY is taken from GameCanvas.hudTop on every call, and the
     * prompt panel sits above it.
     */
    private static void setTimerActive(boolean active)
    {
    	// needsFlush is set by the change from off to on, kept while on and cleared when off.
    	GameStage.needsFlush = active && (GameStage.needsFlush || !GameStage.timerActive);
        GameStage.timerActive = active;
        if (!active)
        {
        	GameStage.timerValue = 0;
        	GameStage.timerId = -1;
        }
        GameStage.barPosY = GameCanvas.hudTop;
    }
    
    // Draws the prompt panel with its text and scroll arrows when it needs redrawing
    public static final void drawTimer(final Graphics g)
    {
    	// Skipped while a menu covers the stage and whenever needsFlush is clear, so the prompt is
    	// painted once per change. Layout starts from iconX, the width of frame timerArg of group
    	// 3 less 4. The panel (group 2, frame 0) is bottom-anchored 4 px above barPosY. The text
    	// is centred at iconX + 4 + promptWidth / 2. The arrows sit at the panel's right, a
    	// quarter of its height above and below its middle.
    	if (!PlayMenu.playing && !PlayMenu.challengeMode && GameStage.timerActive && GameStage.needsFlush)
        {
        	final int bottom = GameStage.barPosY - 4;
        	final int iconX = GameStage.frameRects[GameStage.frameGroups[3][2] + GameStage.timerArg][4] - 4;
        	final int arrowX = iconX + GameStage.frameRects[GameStage.frameGroups[2][2]][4] - 2;
        	final int arrowCenterY = bottom - (GameStage.frameRects[GameStage.frameGroups[2][2]][5] >> 1);
        	final int arrowSpread = GameStage.frameRects[GameStage.frameGroups[2][2]][5] >> 2;
        	GameStage.drawFrame(g, 2, 0, iconX, bottom, Graphics.LEFT | Graphics.BOTTOM, true,
        						noClip, noClip, noClip, noClip);
        	final int textX = iconX + (4 + (GameStage.promptWidth >> 1));
        	// The clip keeps the text above barPosY while it is drawn.
        	g.setClip(0, 0, GameCanvas.screenWidth, GameStage.barPosY);
        	GameCanvas.menuScreen.drawText(g, textX, GameCanvas.menuScreen.wrapScroll, 0, false);
        	// Anchor 0 with hasOffset false draws the timerArg frame at the HUD top, shifted by
        	// the frame's own offset.
        	GameStage.drawFrame(g, 3, GameStage.timerArg, 0, GameCanvas.hudTop - 1, 0, false,
        						noClip, noClip, noClip, noClip);
        	
        	// Scroll arrows bounce with the frame counter
        	int bounce = GameCanvas.blinkPhase * 4 / 8;
        	// bounce is blinkPhase / 2 - 2. Example: blinkPhase 6 gives 1, moving the up arrow up
        	// and the down arrow down by one pixel.
        	bounce -= 2;
        	if (GameCanvas.menuScreen.canScroll(-1))
        		GameStage.drawFrame(g, 1, 0, arrowX, arrowCenterY - arrowSpread - bounce, Graphics.HCENTER | Graphics.VCENTER, true,
        							noClip, noClip, noClip, noClip);
        	if (GameCanvas.menuScreen.canScroll(1))
        		GameStage.drawFrame(g, 1, 1, arrowX, arrowCenterY + arrowSpread + bounce, Graphics.HCENTER | Graphics.VCENTER, true,
        							noClip, noClip, noClip, noClip);
        	// Cleared only after a full paint, so a skipped frame keeps the request.
        	GameStage.needsFlush = false;
        }
    }
    
    /**
     * Each HUD setter compares before storing, so redrawNeeded is raised only by a real change.
     */
    public static final void setLivesShown(final boolean shown)
    {
    	if (GameStage.livesShown != shown)
    		GameStage.redrawNeeded = true;
    	GameStage.livesShown = shown;
    }
    
    /**
     * A change in either value redraws. Example: switching the gauge on with the same icon still
     * redraws.
     */
    public static final void setIconState(final boolean showGauge, final int iconIdx)
    {
    	if (GameStage.gaugeShown != showGauge || GameStage.iconIndex != iconIdx)
    		GameStage.redrawNeeded = true;
    	GameStage.gaugeShown = showGauge;
    	GameStage.iconIndex = iconIdx;
    }
    
    /**
     * barIconIndex is a frameTable row whose first frame drawHud draws beside the bar, -1 for
     * none.
     */
    public static final void setToggleState(final boolean showMarker, final int iconIdx)
    {
    	if (GameStage.barMarker != showMarker || GameStage.barIconIndex != iconIdx)
    		GameStage.redrawNeeded = true;
    	GameStage.barMarker = showMarker;
    	GameStage.barIconIndex = iconIdx;
    }
    
    /**
     * Parameters are stored as named: empty goes to gaugeEmptyColor, fill to gaugeFillColor, alert to
     * gaugeAlertColor.
     */
    public static final void setColors(final int empty, final int fill, final int alert)
    {
    	if (GameStage.gaugeEmptyColor != empty || GameStage.gaugeAlertColor != alert || GameStage.gaugeFillColor != fill)
    		GameStage.redrawNeeded = true;
    	GameStage.gaugeEmptyColor = empty;
    	GameStage.gaugeAlertColor = alert;
    	GameStage.gaugeFillColor = fill;
    }
    
    /**
     * Stored as named: bar to barColor, fill to barFillColor, marker to barMarkerColor and alert
     * to barAlertColor; a change to any of them redraws.
     */
    public static final void setRect(final int bar, final int fill, final int marker, final int alert)
    {
    	if (GameStage.barColor != bar || GameStage.barFillColor != fill || GameStage.barMarkerColor != marker || barAlertColor != alert)
    		GameStage.redrawNeeded = true;
    	GameStage.barColor = bar;
    	GameStage.barFillColor = fill;
    	GameStage.barMarkerColor = marker;
    	GameStage.barAlertColor = alert;
    }
    
    /**
     * A spareLives change redraws only while the boxes are shown (livesShown); a shownScore
     * change redraws only while the label is shown.
     */
    public static final void updateBar(final int spareLives, final int score, final int gaugeMax, final int gaugeValue, final boolean gaugeAlert, final int barMax, final int barValue, final boolean barAlert)
    {
    	if (GameStage.spareLives != spareLives)
    	{
    		GameStage.spareLives = spareLives;
            if (GameStage.livesShown)
            	GameStage.redrawNeeded = true;
    	}
        if (GameStage.shownScore != score)
        {
        	GameStage.shownScore = score;
        	// Every score change is passed to GameCanvas HUD value 2, whether or not the strip is
        	// redrawn.
        	GameCanvas.setHudValue(2, score);
        	if (!GameStage.livesShown)
        		GameStage.redrawNeeded = true;
        }
        // gaugeMax -1 leaves the gauge as it is; otherwise fillHeight is gaugeValue scaled to 16
        // px with integer division. Example: value 3 of 12 gives 4. A gaugeMax of 0 throws
        // ArithmeticException.
        if (gaugeMax != -1)
        {
	        final int height = ((16 * gaugeValue) / gaugeMax);
	        if (height != GameStage.fillHeight || GameStage.gaugeAlert != gaugeAlert)
	        {
	            GameStage.fillHeight = height;
	            GameStage.gaugeAlert = gaugeAlert;
	            GameStage.redrawNeeded = true;
	        }
        }
        
        if (barMax != -1)
        {
        	// The bar scales barValue to 46 px the same way. Example: 5 of 10 gives 23; barMax -1
        	// leaves the bar unchanged.
        	final int width = ((46 * barValue) / barMax);
        	if (width != GameStage.fillWidth || GameStage.barAlert != barAlert)
	        {
	        	GameStage.fillWidth = width;
	        	GameStage.barAlert = barAlert;
	        	GameStage.redrawNeeded = true;
	        }
        }
    }
    
    /**
     * Paints the whole strip in one pass when redrawNeeded is set: a 20 px panel with a bottom
     * edge, the life boxes or the label at the left, the centre panel with its icon and optional
     * gauge, the bar at barX, and the bar icon. Nothing is drawn while the flag is clear.
     */
    public static final void drawHud(final Graphics g)
    {
        if (GameStage.redrawNeeded)
        {
        	drawPanel(g, 0, 0, GameCanvas.screenWidth, 20, 2);
    		
            // Draw filled and empty boxes, or the status label
            if (GameStage.livesShown)
            {
                // Boxes are 14 px apart starting at x 6: first spareLives filled ones, then empty
                // ones up to lifeBoxCount. Example: spareLives 1 and lifeBoxCount 2 put a filled box at 6
                // and an empty one at 20. With spareLives -1 only empty boxes are drawn.
                int x = 6, counter = 0;
                for ( ; counter < GameStage.spareLives; counter++)
                {
                	// Filled and empty boxes are the first frames of frameTable rows 1 and 2,
                	// drawn from group 4 on the strip's middle row.
                	GameStage.drawFrame(g, 4, GameStage.frameTable[1][0], x, 9, 0, false,
                						noClip, noClip, noClip, noClip);
                    x += 14;
                }
                for (counter = Math.max(GameStage.spareLives, 0); counter < GameStage.lifeBoxCount; counter++)
                {
                	GameStage.drawFrame(g, 4, GameStage.frameTable[2][0], x, 9, 0, false,
                						noClip, noClip, noClip, noClip);
                    x += 14;
                }
            } else
            {
            	// The label is drawn at x 6 on the strip's middle row instead of the boxes.
            	GameCanvas.drawText(g, GameCanvas.hudLabels[2], null, 6, 9, 6, 3, -1, -1);
            }
            
            if (GameStage.gaugeShown) {
            	// The gauge panel is 34 px wide with left and right edges (12), leaving an 18 px
            	// inner area centred on halfWidth.
            	drawPanel(g, GameStage.halfWidth - 17, 0, 34, 18, 12);
                int iconGroup = 8;
            if (GameStage.iconIndex > -1)
            {
                final int iconFrame = GameStage.frameTable[GameStage.iconIndex][0];
                final short iconWidth = GameStage.frameRects[GameStage.frameGroups[4][2] + iconFrame][4];
                // iconGroup is the icon width plus padding plus 8, and the icon and gauge are
                // placed symmetrically around halfWidth. Example: iconWidth 10 with padding 4
                // gives 22, and on a 176 px screen the icon is drawn from x 87 and the gauge from
                // x 92. Without an icon, iconGroup stays 8 and the gauge starts at x 85.
                iconGroup = 8 + (iconWidth + GameStage.iconPadding);
                GameStage.drawFrame(g, 4, iconFrame, GameStage.halfWidth - (iconGroup >> 1) + iconWidth, 9,
                					0, false,
                					noClip, noClip, noClip, noClip);
            }
            
            // A 6 x 16 gauge at the right end of the icon group. The top 16 - fillHeight px are
            // drawn in gaugeEmptyColor or gaugeAlertColor, the bottom fillHeight px in gaugeFillColor. Example:
            // fillHeight 4 gives 12 px on top and 4 below.
            final int rowHeight = 16,
            		  boxWidth = 6, boxHeightEmpty = rowHeight - GameStage.fillHeight, boxHeightFill = GameStage.fillHeight,
            		  x = GameStage.halfWidth + (iconGroup >> 1) - boxWidth - 1;
            // The strip clip is restored after drawFrame, so the gauge rectangles are not cut to
            // the icon's frame.
            g.setClip(0, 0, GameCanvas.screenWidth, 20);
            g.setColor(GameStage.gaugeAlert ? GameStage.gaugeAlertColor : GameStage.gaugeEmptyColor);
            g.fillRect(x, 1, boxWidth, boxHeightEmpty);
            g.setColor(GameStage.gaugeFillColor);
            g.fillRect(x, 1 + boxHeightEmpty, boxWidth, boxHeightFill);
            // Fill -1 and border colour 0 draw only a 1 px outline just outside the gauge.
            drawBox(g, x, 1, boxWidth, rowHeight, -1, 1, 0);
            } else
            {
            	// Without the gauge the panel is 22 px wide, and the icon is drawn from halfWidth,
            	// shifted by its own offset.
            	drawPanel(g, GameStage.halfWidth - 11, 0, 22, 18, 12);
            	if (GameStage.iconIndex > -1)
                {
            		GameStage.drawFrame(g, 4,
  						GameStage.frameTable[GameStage.iconIndex][0],
  						GameStage.halfWidth, 9,
  						0, false,
  						noClip, noClip, noClip, noClip);
                }
            }
            
            // The clip is reset again because the icon drawFrame calls leave theirs set.
            g.setClip(0, 0, GameCanvas.screenWidth, 20);
            if (GameStage.barMarker)
            {
            	// Example: with barX 124 and fillWidth 23 the marker spans x 145 to 148 and y 2 to
            	// 16, over the 9 px bar at y 5.
            	drawBox(g, GameStage.barX, 5, 46, 9, GameStage.barColor, 1, 0);
            	// With barMarker: a 4 px marker centred on fillWidth over the full bar.
            	drawBox(g, GameStage.barX + GameStage.fillWidth - 2, 2, 4, 15, GameStage.barMarkerColor, 1, 0);
            } else
            {
            	// Otherwise the first fillWidth px use barFillColor, and the rest use barColor, or
            	// barAlertColor when barAlert is set.
            	g.setColor(GameStage.barFillColor);
            	// Example: with barX 124 and fillWidth 23 the fill covers x 124 to 146, and the
            	// other colour covers 147 to 169.
            	g.fillRect(GameStage.barX, 5, GameStage.fillWidth, 9);
            	g.setColor(GameStage.barAlert ? GameStage.barAlertColor : GameStage.barColor);
            	g.fillRect(GameStage.barX + GameStage.fillWidth, 5, 46 - GameStage.fillWidth, 9);
            	drawBox(g, GameStage.barX, 5, 46, 9, -1, 1, 0);
            }
            
            if (GameStage.barIconIndex > -1)
            {
            	// barIconOffset -3 puts the icon's origin 4 px left of barX.
            	GameStage.drawFrame(g, 4, GameStage.frameTable[GameStage.barIconIndex][0],
  						GameStage.barX + GameStage.barIconOffset - 1, 9,
  						0, false,
  						noClip, noClip, noClip, noClip);
            }
            
            GameStage.redrawNeeded = false;
        }
    }
    
    // Fills a box (when fillColor > -1) and draws a border of the given thickness around it (when borderColor > -1)
    private static void drawBox(final Graphics g, final int x, final int y, final int width, final int height,
    							final int fillColor, final int border, final int borderColor)
    {
    	// The border is drawn outside the box. Example: x 10, y 5, width 46, height 9 and border 1
    	// draw rows at y 4 and y 14 from x 9 to 56, and columns at x 9 and x 56. A colour below 0
    	// skips that part, so 0 is a valid colour.
    	if (fillColor > -1)
    	{
    		g.setColor(fillColor);
    		g.fillRect(x, y, width, height);
    	}
    	if (borderColor > -1 && border > 0)
    	{
    		g.setColor(borderColor);
    		g.fillRect(x - border, y - border, width + border * 2, border);
    		g.fillRect(x - border, y + height, width + border * 2, border);
    		g.fillRect(x - border, y, border, height);
    		g.fillRect(x + width, y, border, height);
    	}
    }
    
    // Replaces every occurrence of find in s
    public static final String replaceAll(final String s, final String find, final String replace)
	{
		// Works in GameCanvas.scratch, so any text a caller still holds in that buffer is
		// overwritten; the result is copied out with toString. The search resumes after each
		// inserted replacement, so a replacement that contains find is not replaced again.
		// Example: replaceAll("a-b", "-", "--") gives "a--b".
		GameCanvas.scratch.delete(0, GameCanvas.scratch.length());
		GameCanvas.scratch.append(s);
		int index = 0;
		while ((index = GameCanvas.scratch.toString().indexOf(find, index)) >= 0)
		{
			GameCanvas.scratch.delete(index, index + find.length());
			GameCanvas.scratch.insert(index, replace);
			index += replace.length();
		}
		return GameCanvas.scratch.toString();
	}
    
    public static final void resetSprites()
    {
    	// Chains every slot into the free list in index order, 0 to 1 to … to 29 to -1, and
    	// empties the active list; slot fields other than the links keep their old values.
    	for (int i = 0; i < spriteCapacity; i++)
        {
    		GameStage.spritePrev[i] = -1;
            GameStage.spriteNext[i] = (i == spriteCapacity - 1) ? -1 : i + 1;
        }
        GameStage.spriteFree = 0;
        GameStage.spriteHead = -1;
        GameStage.spriteTail = -1;
        GameStage.spriteCount = 0;
    }
    
    // Set current velocity and movement flags (0x10000000 gravity, 0x20000000 slow down) for a sprite
    public static final void setSpriteVelocity(final int index, final int velocityX, final int velocityY, final int flags, final int frameGroup)
    {
        // Velocities are in 1/1024 px per update. The mask 0x8fffffff clears gravity, slow-down
        // and the target bit 0x40000000 set by aimSprite, and 0xbfffffff keeps that target bit out
        // of flags, so this call always cancels a target. Other flag bits are left alone, and a
        // negative frameGroup keeps the current animation.
        GameStage.spriteVelX[index] = velocityX;
        GameStage.spriteVelY[index] = velocityY;
        GameStage.spriteFlags[index] &= 0x8fffffff;
        GameStage.spriteFlags[index] |= flags & 0xbfffffff;
        if (frameGroup >= 0) { GameStage.setSpriteFrame(index, frameGroup, 0, false); }
    }
    
    // Set velocity towards a target position which the sprite stops at
    public static final void aimSprite(final int index, final int destX, final int destY, final int speed, final int frameGroup)
    {
    	// Computes the angle to the target from the fixed-point deltas and splits speed into x and
    	// y with the 1024-scaled tables. Example: a target at equal x and y distance down and to
    	// the right gives angle 32, where cos and sin are 724, so speed 2048 yields 1448 on each
    	// axis. A target at the sprite's own position gives angle 64, a pure y velocity that
    	// moveSprite cancels on its next move when speed is positive.
    	final int ang = GameStage.atan2Table(destX - GameStage.spriteX[index],
				destY - GameStage.spriteY[index]);
    	GameStage.spriteVelX[index] = (speed * GameStage.cosTable(ang)) >> 10;
    	GameStage.spriteVelY[index] = (speed * GameStage.sineTable(ang)) >> 10;
    	if (frameGroup >= 0) { GameStage.setSpriteFrame(index, frameGroup, 0, false); }
        GameStage.spriteTargetX[index] = destX;
        GameStage.spriteTargetY[index] = destY;
        GameStage.spriteFlags[index] |= 0x40000000;
    }
    
    // Set current animation for a sprite
    public static final void setSpriteFrame(final int index, final int frameGroup, final int frame, final boolean forceReset)
    {
    	// Does nothing when the sprite already plays frameGroup unless forceReset is set, so
    	// calling it on every update does not restart the animation. frame is a position in the
    	// frameTable row and must be even: [frame] is the frame number and [frame + 1] its
    	// duration. Example: group 21 with frame 2 shows frame number 2 for 52.
    	if (forceReset || frameGroup != GameStage.spriteGroup[index])
    	{
    		GameStage.spriteGroup[index] = frameGroup;
            GameStage.spriteFrame[index] = frame;
            
            // Start the frame's duration and take over its size
            GameStage.setSpriteTimer(index, 0, GameStage.frameTable[frameGroup][frame + 1]);
            // The size comes from the sprite type's frame group, offset by the frame number taken
            // from frameTable.
            final int frameIndex = GameStage.spriteFrameIndex(GameStage.spriteType[index], frameGroup, frame);
            GameStage.spriteWidth[index] = GameStage.frameRects[frameIndex][4];
            GameStage.spriteHeight[index] = GameStage.frameRects[frameIndex][5];
    	}
    }
    
    // Add a sprite of the provided type at the anchored position and animation (returns its index, or -1 if the pool is full)
    public static final int addSprite(final int type, int destX, int destY, final int frameGroup,
                                      final int metaFlags, final int metaAnchor)
    {
    	// Pop sprite index from free pool list but return if exceeded
    	final int index;
    	// An empty free list (spriteFree -1) means all 30 slots are in use.
    	if ((index = GameStage.spriteFree) == -1) { return -1; }
    	
        // Set initial sprite type & state values, as well as animation and position
    	GameStage.spriteFree = GameStage.spriteNext[index];
    	GameStage.spriteType[index] = type;
    	// metaFlags replaces every flag bit left in the reused slot.
    	GameStage.spriteFlags[index] = metaFlags;
    	// The anchor is applied with the size of the type's first rectangle, before setSpriteFrame
    	// replaces the size with that of the animation's first frame.
    	final short rectIndex = frameGroups[type][2];
    	GameStage.spriteWidth[index] = frameRects[rectIndex][4];
    	GameStage.spriteHeight[index] = frameRects[rectIndex][5];
    	if ((metaAnchor & Graphics.HCENTER) != 0) { destX -= (GameStage.spriteWidth[index] / 2); }
    	else if ((metaAnchor & Graphics.RIGHT) != 0) { destX -= GameStage.spriteWidth[index]; }
    	if ((metaAnchor & Graphics.VCENTER) != 0) { destY -= (GameStage.spriteHeight[index] / 2); }
    	else if ((metaAnchor & Graphics.BOTTOM) != 0) { destY -= GameStage.spriteHeight[index]; }
    	// Positions are stored with 10 fractional bits, and the target starts at the position
    	// itself.
    	GameStage.spriteX[index] = destX << 10;
    	GameStage.spriteY[index] = destY << 10;
    	GameStage.setSpriteFrame(index, frameGroup, 0, true);
        
        // Slot 0 keeps the first frame's duration from setSpriteFrame; slots 1 to 3 start at 0.
        GameStage.spriteTimers[index] &= 0xffffL;
        GameStage.spriteVelX[index] = 0;
        GameStage.spriteVelY[index] = 0;
        GameStage.spriteTargetX[index] = GameStage.spriteX[index];
        GameStage.spriteTargetY[index] = GameStage.spriteY[index];
        GameStage.spriteNext[index] = -1;
        GameStage.spritePrev[index] = -1;
        
        if (GameStage.spriteHead == -1 && GameStage.spriteTail == -1)
        {
        	// First sprite of an empty list
            GameStage.spriteHead = index;
            GameStage.spriteTail = index;
        } else
        {
        	// Insert at the front of the active list
        	GameStage.spriteNext[index] = GameStage.spriteHead;
        	// New sprites go to the head, which drawSprites draws first, so a newly added sprite
        	// lies under the existing ones unless sorting moves it.
        	GameStage.spritePrev[GameStage.spriteHead] = index;
        	GameStage.spriteHead = index;
        }
        
        GameStage.spriteCount++;
        return index;
    }
    
    // Remove a sprite from the active list and return its slot to the free list
    private static void removeSprite(final int index)
    {
    	// Check for valid index
    	if (index < 0 || index >= spriteCapacity) { return; }
    	
    	// Unlinks the slot by fixing head, tail and both neighbours, then pushes it onto the free
    	// list; group -1 marks the slot as holding no animation. Callers walking the list must
    	// read spriteNext before calling, since the slot's next link is reused for the free list.
    	if (index == GameStage.spriteHead)
    		GameStage.spriteHead = GameStage.spriteNext[index];
    	if (index == GameStage.spriteTail)
    		GameStage.spriteTail = GameStage.spritePrev[index];
    	if (GameStage.spritePrev[index] != -1)
    		GameStage.spriteNext[GameStage.spritePrev[index]] = GameStage.spriteNext[index];
    	if (GameStage.spriteNext[index] != -1)
    		GameStage.spritePrev[GameStage.spriteNext[index]] = GameStage.spritePrev[index];
        
        GameStage.spriteFrame[index] = 0;
        GameStage.spriteGroup[index] = -1;
        GameStage.spritePrev[index] = -1;
        GameStage.spriteNext[index] = GameStage.spriteFree;
        GameStage.spriteFree = index;
        GameStage.spriteCount--;
    }
    
    /**
     * Pass noClip for any side that should reach the screen edge.
     */
    public static final void setClipRect(final int x, final int y, final int w, final int h)
    {
        // Stored once and applied to every sprite by drawSprites; saveSprites and loadSprites
        // carry the four values along.
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }
    
    // Draw all active sprites at their current position to the screen
    public static final void drawSprites(final Graphics g)
    {
    	// Walks from head to tail, so later sprites in the list are drawn over earlier ones.
    	// Sprites with bit 4 or 8 set are skipped; positions are turned back into pixels with >>
    	// 10, and each frame's own offset is applied.
    	int index = GameStage.spriteHead;
        while (index != -1)
        {
            if ((GameStage.spriteFlags[index] & 0xc) == 0)
            {
            	GameStage.drawFrame(g, GameStage.spriteType[index],
                        			GameStage.frameTable[GameStage.spriteGroup[index]][GameStage.spriteFrame[index]],
                        			GameStage.spriteX[index] >> 10, GameStage.spriteY[index] >> 10,
                        			Graphics.LEFT | Graphics.TOP, false, clipX, clipY, clipW, clipH);
            }
            index = GameStage.spriteNext[index];
        }
    }
    
    // Moves a sprite by its velocity, stopping at its target, slowing down and applying gravity as flagged
    private static final void moveSprite(final int index)
    {    	
        // Nothing happens for a sprite at rest without gravity. The new position uses the velocity
        // as it was at the start of this update; slow-down and gravity change the velocity only
        // for the next move.
        if (GameStage.spriteVelX[index] != 0 || GameStage.spriteVelY[index] != 0 ||
            (GameStage.spriteFlags[index] & 0x10000000) != 0)
        {
        	int newX = GameStage.spriteX[index] + GameStage.spriteVelX[index];
        	int newY = GameStage.spriteY[index] + GameStage.spriteVelY[index];
        	// With the target bit, an axis that reaches or passes its target snaps to it and
        	// stops. Example: x 10240 moving by -3072 toward target 8192 would reach 7168, so it
        	// is set to 8192 and velX becomes 0.
        	if ((GameStage.spriteFlags[index] & 0x40000000) != 0)
            {
        		if ((GameStage.spriteVelX[index] < 0 && newX <= GameStage.spriteTargetX[index]) ||
        			(GameStage.spriteVelX[index] > 0 && newX >= GameStage.spriteTargetX[index]))
        		{
        			newX = GameStage.spriteTargetX[index];
        			GameStage.spriteVelX[index] = 0;
        		}
        		if ((GameStage.spriteVelY[index] < 0 && newY <= GameStage.spriteTargetY[index]) ||
        			(GameStage.spriteVelY[index] > 0 && newY >= GameStage.spriteTargetY[index]))
        		{
        			newY = GameStage.spriteTargetY[index];
        			GameStage.spriteVelY[index] = 0;
        		}
            }
        	// Slow-down takes 512 off the x speed each update and clears its own flag once the
        	// speed would cross zero. Example: velX 1200 becomes 688, then 176, then 0.
        	if (GameStage.spriteVelX[index] != 0 && (GameStage.spriteFlags[index] & 0x20000000) != 0)
            {
        		if (GameStage.spriteVelX[index] > 0)
                {
        			GameStage.spriteVelX[index] -= 512;
                    if (GameStage.spriteVelX[index] < 0)
                    {
                    	GameStage.spriteVelX[index] = 0;
                        GameStage.spriteFlags[index] &= 0xdfffffff;
                    }
                } else
                {
                	GameStage.spriteVelX[index] += 512;
                    if (GameStage.spriteVelX[index] > 0)
                    {
                    	GameStage.spriteVelX[index] = 0;
                        GameStage.spriteFlags[index] &= 0xdfffffff;
                    }
                }
            }
        	// Gravity is subtracted, so the negative value set by enterStage increases the y
        	// speed.
        	if ((GameStage.spriteFlags[index] & 0x10000000) != 0)
        		GameStage.spriteVelY[index] -= GameStage.gravity;
        	GameStage.spriteX[index] = newX;
        	GameStage.spriteY[index] = newY;
        }
    }
    
    /**
     * Advances every active sprite once: its timers count down, it moves, and its animation steps
     * when slot 0 runs out. Sprites flagged 4 are then removed and the list is reordered for
     * drawing, either by a full depth sort or by moving flagged sprites to the ends.
     */
    public static final void updateSprites()
    {
    	int index = GameStage.spriteHead;
        while (index >= 0)
        {
        	// Sprites flagged 0x4 or 0x10 are not advanced
        	if ((GameStage.spriteFlags[index] & 0x14) == 0)
            {
        		// Count down all four 16-bit timer slots (0x20 counts down at a fixed rate)
            	long newTimers = 0;
                // Expired slots are left at 0 rather than wrapping. Example: slot 0 holding 67
                // with a frameTime of 50 becomes 17, then 0 on the next update.
                for (int shift = 48; shift >= 0; shift -= 16)
                {
                	final long timer = (GameStage.spriteTimers[index] >>> shift & 0xffffL);
                    if (timer > 0)
                    {
                    	// Flag 0x20 counts down 67 per update, the same step as a 67 ms frame in
                    	// frameTable. Otherwise GameCanvas.frameTime is subtracted.
                    	final long timerNew = timer - ((GameStage.spriteFlags[index] & 0x20) != 0 ?
                                                      67L : GameCanvas.frameTime);
                        if (timerNew > 0)
                        	newTimers |= (timerNew << shift);
                    }
                }
                
                GameStage.spriteTimers[index] = newTimers;
                // Movement comes after the timer countdown and before the animation step.
                GameStage.moveSprite(index);
                // Slot 0 at 0 means the current frame's time is up; a frame with duration 0
                // therefore advances on every update.
                if (GameStage.getSpriteTimer(index, 0) <= 0)
                {
                	// Step to the next frame/duration pair or handle the group's control code
                	final int group = GameStage.spriteGroup[index];
                    // frame + 2 is either the next pair or a control code. Example: group 21
                    // {1,52,2,52,3,52,4,52,65537,13} reaching position 8 hits 65537 and switches
                    // to group 13, which loops frame 0 for 67.
                    int frame = GameStage.spriteFrame[index] + 2, timer;
                    switch (GameStage.frameTable[group][frame])
                    {
                        case 65535:
                        	// Removal leaves frame on the control code, which the size update
                        	// below skips.
                        	GameStage.spriteFlags[index] |= 4;
                        	timer = 0;
                            break;
                        
                        case 65536:
                        	frame = 0;
                        	// Loop: back to the first pair, with its duration.
                        	timer = GameStage.frameTable[group][1];
                            break;
                        
                        case 65537:
                        	// Switch: setSpriteFrame changes the group and size unless the target
                        	// group is the current one, in which case this acts as a loop; the
                        	// timer then comes from the new group's first pair.
                        	GameStage.setSpriteFrame(index,
                            						 GameStage.frameTable[group][frame + 1], 0, false);
                        	frame = 0;
                            timer = GameStage.frameTable[GameStage.spriteGroup[index]][1];
                            break;
                        
                        case 65538:
                        	// Jump: the value after the code is the position to continue at, and
                        	// it must be even.
                        	frame = GameStage.frameTable[group][frame + 1];
                            timer = GameStage.frameTable[group][frame + 1];
                            break;
                        
                        case 65539:
                        	// Hold: stepping back onto the last pair shows it again with its
                        	// duration on every expiry, so the animation stays there.
                        	frame -= 2;
                        	timer = GameStage.frameTable[group][frame + 1];
                            break;
                        
                        default:
                            if (frame >= GameStage.frameTable[group].length - 1)
                                frame = GameStage.frameTable[group].length - 2;
                            timer = GameStage.frameTable[group][frame + 1];
                            break;
                    }
                    GameStage.spriteFrame[index] = frame;
                    GameStage.setSpriteTimer(index, 0, timer);
                    // The size is updated only while the sprite is not being removed, since a
                    // removed sprite's position holds a control code rather than a frame number.
                    if ((GameStage.spriteFlags[index] & 4) == 0)
                    {
                    	final int frameIndex = GameStage.spriteFrameIndex(GameStage.spriteType[index], GameStage.spriteGroup[index], frame);
                        GameStage.spriteWidth[index] = GameStage.frameRects[frameIndex][4];
                        GameStage.spriteHeight[index] = GameStage.frameRects[frameIndex][5];
                    }
                }
            }
            
            // Remove sprite when flagged for removal
            if ((GameStage.spriteFlags[index] & 4) != 0)
            {
            	// next is read before removeSprite, which reuses the slot's link for the free
            	// list.
            	final int next = GameStage.spriteNext[index];
                GameStage.removeSprite(index);
                index = next;
            } else
            {
            	index = GameStage.spriteNext[index];
            }
        }
        
        // Either sort the whole list by depth, or only move sprites flagged 1 to the back and 2 to the front
        if (GameStage.depthSort)
        {
        	// The sort also rebuilds spritePrev and spriteTail; the flag-based moves below are
        	// skipped.
        	GameStage.spriteHead = GameStage.sortSprites(GameStage.spriteHead);
        	return;
        }
        // Pass 1 moves flag-1 sprites to the tail. stop is the last sprite, counting from the
        // tail, without flag 1, and the walk from the head ends there, so sprites moved behind it
        // are not visited again. Moved sprites keep their order after any flag-1 run already at
        // the tail. If every sprite has flag 1, stop becomes the head and nothing moves.
        int stop = GameStage.spriteTail;
        while (stop >= 0 && (GameStage.spriteFlags[stop] & 1) != 0)
        	stop = GameStage.spritePrev[stop];
        if (stop < 0)
        	stop = GameStage.spriteHead;
        for (int current = GameStage.spriteHead; current != stop; )
        {
        	final int next = GameStage.spriteNext[current];
        	if (current != GameStage.spriteTail && (GameStage.spriteFlags[current] & 1) != 0)
        	{
        		GameStage.spritePrev[GameStage.spriteNext[current]] = GameStage.spritePrev[current];
        		if (GameStage.spritePrev[current] >= 0)
        			GameStage.spriteNext[GameStage.spritePrev[current]] = GameStage.spriteNext[current];
        		else
        			GameStage.spriteHead = GameStage.spriteNext[current];
        		GameStage.spritePrev[current] = GameStage.spriteTail;
        		GameStage.spriteNext[GameStage.spriteTail] = current;
        		GameStage.spriteTail = current;
        		GameStage.spriteNext[current] = -1;
        	}
        	current = next;
        }
        // Pass 2 mirrors this from the tail, moving flag-2 sprites to the head; a sprite with both
        // flags therefore ends at the head.
        stop = GameStage.spriteHead;
        while (stop >= 0 && (GameStage.spriteFlags[stop] & 2) != 0)
        	stop = GameStage.spriteNext[stop];
        if (stop < 0)
        	stop = GameStage.spriteTail;
        for (int current = GameStage.spriteTail; current != stop; )
        {
        	final int prev = GameStage.spritePrev[current];
        	if (current != GameStage.spriteHead && (GameStage.spriteFlags[current] & 2) != 0)
        	{
        		GameStage.spriteNext[GameStage.spritePrev[current]] = GameStage.spriteNext[current];
        		if (GameStage.spriteNext[current] >= 0)
        			GameStage.spritePrev[GameStage.spriteNext[current]] = GameStage.spritePrev[current];
        		else
        			GameStage.spriteTail = GameStage.spritePrev[current];
        		GameStage.spriteNext[current] = GameStage.spriteHead;
        		GameStage.spritePrev[GameStage.spriteHead] = current;
        		GameStage.spriteHead = current;
        		GameStage.spritePrev[current] = -1;
        	}
        	current = prev;
        }
    }
    
    // Returns the frame rectangle index of a sprite type's frame within an animation group
    public static final int spriteFrameIndex(final int type, final int group, final int frame)
    {
    	// Adds the frame number at position frame of the animation group to the type's first
    	// rectangle; a negative group or frame falls back to the type's first rectangle.
    	return (GameStage.frameGroups[type][2] +
                ((group >= 0 && frame >= 0) ?
                 GameStage.frameTable[group][frame] : 0));
    }
    
    /**
     * Slot n occupies bits 16n to 16n + 15. Example: slot 1 holding 300 is stored as 300 << 16 and
     * read back as 300.
     */
    public static final int getSpriteTimer(final int index, final int timerIndex)
    {
    	return (int)((GameStage.spriteTimers[index]) >>> (timerIndex << 4) & 0xffffL);
    }
    
    /**
     * Clears the slot, then ors in the low 16 bits of timer, so values outside 0 to 65535 wrap;
     * the other slots are untouched.
     */
    public static final void setSpriteTimer(final int index, final int timerIndex, final int timer)
    {
    	GameStage.spriteTimers[index] &= ~(65535L << (timerIndex << 4));
        GameStage.spriteTimers[index] |= ((timer & 0xffffL) << (timerIndex << 4));
    }
    
    // Merges two lists sorted by depth: sprites flagged 2 go first, flagged 1 last, the rest by y
	private static final int mergeSorted(int index1, int index2)
	{
	    // Unflagged sprites sort by fixed-point y, so sprites lower on screen come later and are
	    // drawn over higher ones. The first list's flagged key is one less than the second's, and
	    // y ties take the first list, so equal keys keep their order and the sort is stable.
	    // Recursion depth grows with the combined length, at most 30.
	    if (index1 == -1)
	    	return index2;
	    if (index2 == -1)
	    	return index1;
	    
	    int value1 = (GameStage.spriteFlags[index1] & 2) != 0 ? Integer.MIN_VALUE :
	    		     (GameStage.spriteFlags[index1] & 1) != 0 ? Integer.MAX_VALUE - 1 :
                             GameStage.spriteY[index1];
	    int value2 = (GameStage.spriteFlags[index2] & 2) != 0 ? Integer.MIN_VALUE + 1 :
	    		     (GameStage.spriteFlags[index2] & 1) != 0 ? Integer.MAX_VALUE :
                             GameStage.spriteY[index2];
	    if (value1 <= value2)
	    {
	        GameStage.spriteNext[index1] = mergeSorted(GameStage.spriteNext[index1], index2);
	        return index1;
	    } else
	    {
	    	GameStage.spriteNext[index2] = mergeSorted(index1, GameStage.spriteNext[index2]);
	        return index2;
	    }
	}
	
	// Merge sorts the list from head and rebuilds the back links and tail
	private static final int sortSprites(int head)
	{
		// Splits with a slow and a fast pointer. Example: five sprites A to E give top A, B and
		// bottom C, D, E, and two sprites split into one each. Every call relinks spritePrev along
		// its merged part and sets spriteTail, so the outermost call leaves the whole list's back
		// links and tail correct.
		if (head == -1 || GameStage.spriteNext[head] == -1)
			return head;
		
		int top = head, slow = head, fast = GameStage.spriteNext[head];
		while ((fast = GameStage.spriteNext[fast]) != -1 &&
			   (fast = GameStage.spriteNext[fast]) != -1)
		{
			slow = GameStage.spriteNext[slow];
		}
		int bottom = GameStage.spriteNext[slow];
		GameStage.spriteNext[slow] = -1;
		
		top = sortSprites(top);
		bottom = sortSprites(bottom);
		head = mergeSorted(top, bottom);
		int tail = -1, index = head;
		while (index != -1)
		{
			GameStage.spritePrev[index] = tail;
			tail = index;
			index = GameStage.spriteNext[index];
		}
		GameStage.spriteTail = tail;
		return head;
	}
    
    /**
     * Writes the four list ints, then one record per active sprite from head to tail (slot index
     * first, then its fields including the saved links), then depthSort and the sprite clip.
     * Widths and heights are not written; loadSprites recomputes them from the frame tables.
     */
    public static final void saveSprites(DataOutputStream buffer) throws Exception
    {
        if (buffer != null)
        {
            buffer.writeInt(GameStage.spriteCount);
            buffer.writeInt(GameStage.spriteHead);
            buffer.writeInt(GameStage.spriteTail);
            buffer.writeInt(GameStage.spriteFree);
            
            int index = GameStage.spriteHead;
            while (index > -1)
            {
                buffer.writeInt(index);
                buffer.writeInt(GameStage.spriteX[index]);
                buffer.writeInt(GameStage.spriteY[index]);
                buffer.writeInt(GameStage.spriteVelX[index]);
                buffer.writeInt(GameStage.spriteVelY[index]);
                buffer.writeInt(GameStage.spriteTargetX[index]);
                buffer.writeInt(GameStage.spriteTargetY[index]);
                buffer.writeInt(GameStage.spriteType[index]);
                buffer.writeInt(GameStage.spriteGroup[index]);
                buffer.writeInt(GameStage.spriteFrame[index]);
                buffer.writeInt(GameStage.spriteFlags[index]);
                buffer.writeLong(GameStage.spriteTimers[index]);
                buffer.writeInt(GameStage.spriteNext[index]);
                buffer.writeInt(GameStage.spritePrev[index]);
                
                index = GameStage.spriteNext[index];
            }
            
            buffer.writeBoolean(GameStage.depthSort);
            buffer.writeInt(GameStage.clipX);
            buffer.writeInt(GameStage.clipY);
            buffer.writeInt(GameStage.clipW);
            buffer.writeInt(GameStage.clipH);
        }
    }
    
    /**
     * Reads spriteCount records, so the count must match the records that follow. Each record goes
     * back into its own slot with its saved links, so the active list is rebuilt as it was, and
     * flags marks those slots. frameGroups and frameRects must already be loaded, since each
     * sprite's size is looked up there.
     */
    public static final void loadSprites(DataInputStream buffer) throws Exception
    {
        if (buffer != null)
        {
        	boolean[] flags = new boolean[spriteCapacity];
        	for (int i = 0; i < spriteCapacity; i++)
        		flags[i] = false;
        	// resetSprites chains all slots first; the free links are then rebuilt below from the
        	// slots that no record used.
        	GameStage.resetSprites();
            
            GameStage.spriteCount = buffer.readInt();
            GameStage.spriteHead = buffer.readInt();
            GameStage.spriteTail = buffer.readInt();
            GameStage.spriteFree = buffer.readInt();
            
            for (int i = 0; i < GameStage.spriteCount; i++)
            {
                int index = buffer.readInt();
                
                flags[index] = true;
                GameStage.spriteX[index] = buffer.readInt();
                GameStage.spriteY[index] = buffer.readInt();
                GameStage.spriteVelX[index] = buffer.readInt();
                GameStage.spriteVelY[index] = buffer.readInt();
                GameStage.spriteTargetX[index] = buffer.readInt();
                GameStage.spriteTargetY[index] = buffer.readInt();
                GameStage.spriteType[index] = buffer.readInt();
                GameStage.spriteGroup[index] = buffer.readInt();
                GameStage.spriteFrame[index] = buffer.readInt();
                GameStage.spriteFlags[index] = buffer.readInt();
                GameStage.spriteTimers[index] = buffer.readLong();
                GameStage.spriteNext[index] = buffer.readInt();
                GameStage.spritePrev[index] = buffer.readInt();
                
                int frameIndex = GameStage.spriteFrameIndex(GameStage.spriteType[index], GameStage.spriteGroup[index], GameStage.spriteFrame[index]);
                GameStage.spriteWidth[index] = GameStage.frameRects[frameIndex][4];
                GameStage.spriteHeight[index] = GameStage.frameRects[frameIndex][5];
            }
            
            GameStage.depthSort = buffer.readBoolean();
            GameStage.clipX = buffer.readInt();
            GameStage.clipY = buffer.readInt();
            GameStage.clipW = buffer.readInt();
            GameStage.clipH = buffer.readInt();
            
            // Rebuild the free list from all unused slots, starting at the saved free slot
            int last = GameStage.spriteFree;
            // The saved free head stays first, and every slot not named by a record is appended in
            // index order. Example: active slots 0 and 2 with free head 5 give 5 → 1 → 3 → 4 → 6 →
            // … → 29. A full pool (free head -1) leaves no slot to chain.
            if (last == -1) return;
            // The free head itself is marked, so the loop below does not append it a second time.
            flags[GameStage.spriteFree] = true;
            for (int index = 0; index < spriteCapacity; index++)
            {
                if (!flags[index])
                {
                	GameStage.spriteNext[last] = index;
                    last = index;
                }
            }
            GameStage.spriteNext[last] = -1;
        }
    }
    
    /**
     * Strict comparisons make rectangles that only touch count as apart. Example: (0, 0, 10, 10)
     * and (10, 0, 5, 5) share the edge at x 10 and return false.
     */
    public static final boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1,
                                             final int x2, final int y2, final int w2, final int h2)
    {
        return (x2 + w2 > x1 && y2 + h2 > y1 &&
               x2 < x1 + w1 && y2 < y1 + h1);
    }
    
	// Angles run from 0 to 255 for a full turn; atanTable maps a ratio scaled by 1 << angleShift to an angle up to 32
	private static int angleShift = 6;
	/**
	 * 65 entries for ratios 0/64 to 64/64; atan2Table always divides the smaller component by the
	 * larger, so the index never exceeds 64. Entry 64 (ratio 1) gives 32, an eighth of a turn.
	 */
	private static final short[] atanTable =
			  {
					0,     1,     1,     2,     3,     3,     4,     4,
	                5,     6,     6,     7,     8,     8,     9,     9,
				   10,    11,    11,    12,    12,    13,    13,    14,
				   15,    15,    16,    16,    17,    17,    18,    18,
				   19,    19,    20,    20,    21,    21,    22,    22,
				   23,    23,    24,    24,    25,    25,    25,    26,
				   26,    27,    27,    27,    28,    28,    29,    29,
				   29,    30,    30,    30,    31,    31,    31,    32,
				   32,
		  };
	
	// Returns the angle of the vector (x, y) by quadrant
    private static int atan2Table(int x, int y)
	{
		// Angle 0 points along +x and 64 along +y, which is down on screen. A zero x gives 64 or
		// 192 before any division, so (0, 0) gives 64. Example: (10, 10) gives atanTable[64] = 32,
		// and (-10, 5) falls in the second quadrant and gives 128 - atanTable[32] = 109.
		if (x == 0) { return y < 0 ? 192 : 64; }
		if (y == 0) { return x < 0 ? 128 : 0; }
		if (x > 0 && y > 0)
		{
			if (x >= y)
				return atanTable[(y << angleShift) / x];
			return 64 - atanTable[(x << angleShift) / y];
		}
		if (x < 0 && y > 0)
		{
			final int negX = -x;
			if (negX >= y)
				return 128 - atanTable[(y << angleShift) / negX];
			return 64 + atanTable[(negX << angleShift) / y];
		}
		if (x < 0 && y < 0)
		{
			final int negX = -x, negY = -y;
			if (negX >= negY)
				return 128 + atanTable[(negY << angleShift) / negX];
			return 192 - atanTable[(negX << angleShift) / negY];
		}
		// The remaining quadrant is x > 0 with y < 0. A very small y there can give 256, which
		// sineTable and cosTable wrap to 0.
		final int negY = -y;
		if (x >= negY)
			return 256 - atanTable[(negY << angleShift) / x];
		return 192 + atanTable[(x << angleShift) / negY];
	}
	
	// Sine of the angle scaled by 1024
	private static final short[] sineTable =
	{
			    0,    25,    50,    75,   100,   125,   150,   175,
			  200,   224,   249,   273,   297,   321,   345,   369,
			  392,   415,   438,   460,   483,   505,   526,   548,
			  569,   590,   610,   630,   650,   669,   688,   706,
			  724,   742,   759,   775,   792,   807,   822,   837,
			  851,   865,   878,   891,   903,   915,   926,   936,
			  946,   955,   964,   972,   980,   987,   993,   999,
			 1004,  1009,  1013,  1016,  1019,  1021,  1023,  1024,
			 1024,  1024,  1023,  1021,  1019,  1016,  1013,  1009,
			 1004,   999,   993,   987,   980,   972,   964,   955,
			  946,   936,   926,   915,   903,   891,   878,   865,
			  851,   837,   822,   807,   792,   775,   759,   742,
			  724,   706,   688,   669,   650,   630,   610,   590,
			  569,   548,   526,   505,   483,   460,   438,   415,
			  392,   369,   345,   321,   297,   273,   249,   224,
			  200,   175,   150,   125,   100,    75,    50,    25,
			    0,   -25,   -50,   -75,  -100,  -125,  -150,  -175,
			 -200,  -224,  -249,  -273,  -297,  -321,  -345,  -369,
			 -392,  -415,  -438,  -460,  -483,  -505,  -526,  -548,
			 -569,  -590,  -610,  -630,  -650,  -669,  -688,  -706,
			 -724,  -742,  -759,  -775,  -792,  -807,  -822,  -837,
			 -851,  -865,  -878,  -891,  -903,  -915,  -926,  -936,
			 -946,  -955,  -964,  -972,  -980,  -987,  -993,  -999,
			-1004, -1009, -1013, -1016, -1019, -1021, -1023, -1024,
			-1024, -1024, -1023, -1021, -1019, -1016, -1013, -1009,
			-1004,  -999,  -993,  -987,  -980,  -972,  -964,  -955,
			 -946,  -936,  -926,  -915,  -903,  -891,  -878,  -865,
			 -851,  -837,  -822,  -807,  -792,  -775,  -759,  -742,
			 -724,  -706,  -688,  -669,  -650,  -630,  -610,  -590,
			 -569,  -548,  -526,  -505,  -483,  -460,  -438,  -415,
			 -392,  -369,  -345,  -321,  -297,  -273,  -249,  -224,
			 -200,  -175,  -150,  -125,  -100,   -75,   -50,   -25,
	  };
	/**
	 * Indexes wrap with & 0xff, so any int angle, including 256 or a negative value, maps onto the
	 * 256-entry table.
	 */
	private static int sineTable(final int index) { return sineTable[index & 0xff]; }
	/**
	 * Cosine is the sine a quarter turn (64) later. Example: cosTable(0) reads entry 64, which is
	 * 1024.
	 */
	public static final int cosTable(final int index) { return sineTable[(index + 64) & 0xff]; }
	
	// Swaps the two low bytes of a value read in the other byte order
	private static final short swapBytes(final int value) { return (short)((value & 0x00ff) << 8 | (value >> 8 & 0x00ff)); }
    
    // Loads the frame groups (/sd.stb) and the frame rectangles they index (/sd.sdb)
    private static void loadResources()
    {
    	// Reads 38 groups of three unsigned bytes from /sd.stb: frame count, image index and split
    	// frame, where 0 means no split and leaves the row at three entries. Column [2] is a
    	// running total, so each group's frames start right after the previous group's. Example:
    	// counts 8 then 2 give starts 0 and 8. /sd.sdb then holds one 8-byte record per frame.
    	DataInputStream stream = null;
        try
        {
        	stream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/sd.stb"));
            // The group count is fixed at 38, so the file must hold at least that many records.
            GameStage.frameGroups = new short[38][];
            short rectCount = 0;
            for (int i = 0; i < 38; i++)
            {
            	final short frameCount = (short)stream.readUnsignedByte(),
            			    imageIndex = (short)stream.readUnsignedByte(),
            			    splitFrame = (short)stream.readUnsignedByte();
            	if (splitFrame > 0)
            	{
            		GameStage.frameGroups[i] = new short[4];
            		GameStage.frameGroups[i][3] = splitFrame;
            	} else
            	{
            		GameStage.frameGroups[i] = new short[3];
            	}
            	GameStage.frameGroups[i][0] = frameCount;
            	GameStage.frameGroups[i][1] = imageIndex;
            	GameStage.frameGroups[i][2] = rectCount;
                rectCount += GameStage.frameGroups[i][0];
            }
            stream.close();
            
            stream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/sd.sdb"));
            GameStage.frameRects = new short[rectCount][6];
            for (int i = 0; i < rectCount; i++)
            {
                // Offsets are signed bytes and sizes unsigned bytes, so a frame is at most 255 px
                // on each side.
                GameStage.frameRects[i][0] = stream.readByte();
                GameStage.frameRects[i][1] = stream.readByte();
                // The source corner is stored low byte first, while readShort reads high byte
                // first, so swapBytes exchanges the two bytes. Example: bytes 0x10 0x00 read as
                // 0x1000 and become 16.
                GameStage.frameRects[i][2] = GameStage.swapBytes(stream.readShort());
                GameStage.frameRects[i][3] = GameStage.swapBytes(stream.readShort());
                GameStage.frameRects[i][4] = (short)stream.readUnsignedByte();
                GameStage.frameRects[i][5] = (short)stream.readUnsignedByte();
            }
            stream.close();
        } catch (Exception ex) {
        } finally
        {
            // Any exception ends loading without a message, and the tables keep whatever was read;
            // the stream is closed here if it is still open.
            if (stream != null)
            {
            	try { stream.close(); } catch (Exception ex) { }
            }
        }
    }
}
