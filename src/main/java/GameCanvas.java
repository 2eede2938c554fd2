/*
 * Runs a mobile game's main canvas, which owns the frame loop, the key input state, save records,
 * the font renderer and the loading screen between screens. The constructor reads application
 * properties, loads settings and builds the menu and stage screens. startThread then runs run() on
 * its own thread, which updates the active screen by screenState and repaints about every 59 ms.
 * paint runs on the UI thread, and the updateAllowed and updateDone flags keep it from overlapping
 * an update. startTransition moves to the loading state, processLoading loads one item per frame,
 * and applyTransition then picks the next screen and its music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Demo mode turns saveRecord and loadRecord into no-ops, so nothing is read from or written to
     * record storage.
     */
    public static boolean isDemo                    = true;
    public static boolean transitionAborted         = false;
    public volatile Thread thread                   = null;
    public static volatile boolean gameLoaded       = false;
    public static volatile boolean running          = false;
    public static volatile boolean paused           = false;
    private static volatile boolean showGuard               = false;
    private static volatile boolean hideGuard               = false;
    public static volatile boolean stopped              = false;
    public static volatile boolean skipNextPaint        = false;
    public static volatile boolean destroyRequested     = false;
    public static volatile boolean repaintNeeded        = false;
    public static volatile int     resumeState              = 0;
    private static long lastFrameTime               = 0L;
    public static long frameTime                  = 0L;
    private static int fps                          = 0;
    public static int frameCounter                = 0;
    private static int inputDelay                   = 0;
    public static int blinkPhase                  = 0;
    public static int pendingDelay                = 0;
    public static int backRequests                = 0;
    public static int gameSaveCount               = 0;
    public static int scoreSaveCount              = 0;
    public static int settingSaveCount            = 0;
    /**
     * Handshake with paint: paint clears this while it draws, and the loop skips its update for
     * that frame.
     */
    private volatile boolean updateAllowed          = true;
    /**
     * False while an update runs; paint returns early then, so it never draws a half-updated
     * frame.
     */
    private volatile boolean updateDone             = false;
    public static GameMIDlet midlet;
    public static SoundPlayer soundPlayer;
    public static PlayMenu menuScreen;
    public static GameStage  gameScreen;
    public static final Random random            = new Random();
    public static boolean soundEnabled;
    public static boolean soundDefault           = false;
    public static int screenWidth                = 0;
    public static int screenHeight               = 0;
    public static int centerX                    = 0;
    public static int centerY                    = 0;
    public static int hudTop                     = 0;
    /**
     * Chooses which screen is updated and painted: 0 and 1 use the menu, 2 the game stage, 4 the
     * loading screen.
     */
    public static volatile int screenState       = 0;
    private static volatile boolean pendingReset    = false;
    private Image backBuffer;
    public static boolean needsOffscreen         = false;
    public static char[] charBuffer;
    public static StringBuffer scratch;
    public static StringBuffer scratch2;
    private static int pendingActions               = 0;
    private static int pendingFlags                 = 0;
    private static int loadedCount                  = 0;
    private static int loadTotal                    = 0;
    private static int retryCount                   = 0;
    public static boolean hasSaves               = false;
    private static int transitionType;
    private static boolean useLogo               = false;
    /**
     * Glyph cell sizes by font type; only index 3 is filled, from the one font sheet the
     * constructor loads.
     */
    public static int[] cellWidths                = new int[4];
    public static int[] cellHeights               = new int[4];
    private static Image[] fontImages               = new Image[1];
    private static int[] fontImageWidths          = new int[1];
    /**
     * Advance widths in pixels, indexed by the glyph number that charToGlyph returns; a glyph is
     * drawn one pixel narrower than its advance.
     */
    public static final int[] glyphWidths =
    { 8, 4, 7, 9, 10, 9, 10, 4, 7, 7, 9, 8, 4, 8, 4, 9, 9, 5, 9, 9, 9, 9, 9, 9, 9, 10, 4, 4, 9, 8, 7, 8, 10, 9, 9, 8, 9, 9, 9, 8, 10, 5, 9, 9, 8, 10, 10, 9, 9, 9, 9, 10, 9, 9, 8, 10, 9, 9, 10, 9, 9, 10, 9, 9, 9, 9, 10, 8, 7, 7, 7, 8, 6, 5, 6, 8, 8, 9, 8, 8, 8, 9, 8, 9, 9, 7, 7, 7, 7, 10, 9, 6, 10, 9, 9, 9, 10 };
    public static volatile int softLeft          = -1;
    public static volatile int softRight         = -1;
    /**
     * Bits for keys pressed since the last latch; keyPressed and commandAction set them, and
     * latchKeys copies them into heldKeys.
     */
    private static int pressedKeys                  = 0;
    /**
     * Bits for keys released since the last latch; latchKeys removes them from pressedKeys and
     * then clears this.
     */
    private static int releasedKeys                 = 0;
    /**
     * Keys for the current frame, including bits derived in latchKeys; bit 20 is set when any
     * other bit is set.
     */
    public static int heldKeys                    = 0;
    public static boolean swapSoftkeys           = false;
    public static boolean inputLocked            = false;
    public static volatile int redrawCount          = 0;
    /**
     * Numbers the commands from 11 upward, so CMD_BACK is 11, CMD_SELECT is 12, and after skipping
     * two CMD_COUNT is 15.
     */
    private static short idCounter                  = 11;
    public static final int CMD_BACK             = idCounter++;
    public static final int CMD_SELECT           = idCounter++;
    static {
        // the next two command ids are skipped
        idCounter += 2;
    }
    public static final int CMD_COUNT            = idCounter;
    /**
     * String-table index of each command's softkey label, one entry per command id 0 to 14.
     */
    public static final int[] commandLabelIndex =
    { 0, 47, 1, 9, 3, 5, 6, 10, 7, 8, 12, 13, 11, 48, 49 };
    /**
     * Per command id, true makes commandAction report the left softkey bit (0x20000) and false the
     * right one (0x40000).
     */
    private static final boolean[] commandFlagged =
    { true, true, true, false, true, false, false, false, false, false, true, false, false, true, true };
    public static Command[] commands            = new Command[CMD_COUNT];
    public static boolean[] commandPressed      = new boolean[CMD_COUNT];
    public static boolean leftSoftActive        = false;
    public static boolean rightSoftActive       = false;
    /**
     * HUD lines: two labels built from strings, an empty one, then frame rate and the two memory
     * figures; each keeps a fixed prefix whose length is in hudLabelLengths.
     */
    public static StringBuffer[] hudLabels      = new StringBuffer[6];
    public static int[] hudLabelLengths         = new int[6];
    /**
     * Scratch copy of the StringBuffer passed to drawText, grown to the longest text seen and
     * never shrunk.
     */
    private static char[] nameChars;
    private static int nameCharsLen             = 0;
    /**
     * Resize handling: once set, the loop reads the canvas size again and builds the back buffer a
     * single time.
     */
    private static volatile boolean resizePending = false;
    private static volatile boolean resizeSeen    = false;
    private static boolean sizeApplied            = false;
    private static int resizeFrames               = 0;
    private static volatile int lastHeight        = 0;
    private static volatile boolean resizeDone    = false;
    
    /**
     * Reports a resize only after the loop has set resizeDone or the height differs from the one
     * saved at construction, and resizeSeen makes this happen at most once.
     */
    public final void sizeChanged(int w, int h) {
        if (resizeDone || ( lastHeight != 0 && lastHeight != h)) {
            if (!resizeSeen) {
                resizeSeen = true;
                resizePending = true;
            }
        }
    }
    
    /**
     * Order matters here: strings must be loaded before the HUD labels read them, and the menu
     * must exist before loadAll fills its settings.
     */
    public GameCanvas(GameMIDlet midlet) {
        GameCanvas.midlet = midlet;
        scratch = new StringBuffer();
        scratch2 = new StringBuffer();
        charBuffer = new char[100];
        useLogo = false;
        inputLocked = false;
        lastHeight = getHeight();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        needsOffscreen = !this.isDoubleBuffered();
        soundPlayer = new SoundPlayer();
        soundEnabled = true;
        // Spins until the sound player reports its preload done; the constructor does not return
        // before that.
        while (!soundPlayer.preload()) {}
        
        try {
            // Loads the font sheet "/f1.png", laid out as 8 columns by 12 rows of glyph cells, and
            // stores its cell size under font type 3.
            for (int i = 0; i < 1; i++) {
                scratch.delete(0, scratch.length());
                scratch.append("/f");
                scratch.append(i+1);
                scratch.append(".png");
                fontImages[i] = Image.createImage(scratch.toString());
                System.gc();
                fontImageWidths[i] = fontImages[i].getWidth();
                cellWidths[3 + i] = fontImageWidths[i] / 8;
                cellHeights[3 + i] = fontImages[i].getHeight() / 12;
            }
        } catch (IOException ex) { }
        
        // Leaves one text line plus 4 pixels at the bottom for the softkey bar; centerY is the
        // middle of the area above it.
        hudTop = screenHeight - (cellHeights[3] + 2 + 2);
        centerX = screenWidth >> 1;
        centerY = hudTop >> 1;
        
        String str;
        swapSoftkeys = 
             ((str = midlet.getAppProperty("MIDlet-Swap-Softkeys")) != null 
             && str.toLowerCase().equals("true"));
        
        String url;
        // An empty URL property counts as missing, so the replacement entry becomes null.
        if ((url = midlet.getAppProperty("MIDlet-Get-More-URL")) != null && url.equals(""))
            url = null;
        
        StringTable.replacements[8][1] = url;
        
        String porting;
        if ((porting = midlet.getAppProperty("MIDlet-Porting-Credits")) != null) {
            // Turns the comma-separated credits into one name per line, handling ", " first so no
            // leading spaces are left.
            porting = GameStage.replaceAll(GameStage.replaceAll(porting, ", ", "\n"), ",", "\n");
            StringTable.replacements[6][1] = new StringBuffer(String.valueOf(porting)).append("\n").toString();
        }
        
        // With no porting credits, the scores menu state gets one item fewer.
        if (porting == null || porting.length() == 0)
            PlayMenu.stateItems[PlayMenu.stateScores][1]--;
        
        String version;
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null)
            StringTable.replacements[5][1] = version;
        
        String support;
        if ((support = midlet.getAppProperty("MIDlet-Support")) != null)
            StringTable.replacements[7][1] = new StringBuffer(String.valueOf(support)).append("\n\n").toString();
        
        StringTable.resetStrings();
        StringTable.loadStrings();

        // Each label gets a trailing space so that setHudValue can append a number straight after
        // the fixed prefix.
        hudLabels[0] = new StringBuffer(new StringBuffer(String.valueOf(StringTable.strings[55])).append(" ").toString());
        hudLabelLengths[0] = hudLabels[0].length();
        hudLabels[1] = new StringBuffer(new StringBuffer(String.valueOf(StringTable.strings[50])).append(" ").toString());
        hudLabelLengths[1] = hudLabels[1].length();
        hudLabels[2] = new StringBuffer();
        hudLabelLengths[2] = hudLabels[2].length();
        hudLabels[3] = new StringBuffer("Frm: ");
        hudLabelLengths[3] = hudLabels[3].length();
        hudLabels[4] = new StringBuffer("MemFree: ");
        hudLabelLengths[4] = hudLabels[4].length();
        hudLabels[5] = new StringBuffer("MemTotal: ");
        hudLabelLengths[5] = hudLabels[5].length();
        
        String freeware;
        // An empty label property also counts as missing; when a label is present, string 57
        // becomes that label followed by "?".
        if ((freeware = midlet.getAppProperty("MIDlet-Get-More-Label")) != null && freeware.equals(""))
            freeware = null;
        
        StringTable.strings[56] = freeware;
        if (freeware != null) {
            scratch.delete(0, scratch.length());
            scratch.append("");
            scratch.append(StringTable.strings[56]);
            scratch.append("?");
            StringTable.strings[57] = scratch.toString();
        }
        
        String soundEn;
        if ((soundEn = midlet.getAppProperty("MIDlet-Sound-En")) != null)
            soundEnabled = !soundEn.toLowerCase().equals("false");
        

        String demo;
        isDemo = (demo = midlet.getAppProperty("MIDlet-Demo")) != null 
            && demo.toLowerCase().equals("true");
        soundDefault = false;
        
        String soundDef;
        if ((soundDef = midlet.getAppProperty("MIDlet-Sound-Def")) != null) {
            soundDefault = soundDef.toLowerCase().equals("true");
        }
        
        menuScreen = new PlayMenu(this);
        menuScreen.start();
        
        String cheats;
        // Cheats are read only outside demo mode.
        if (!isDemo && (cheats = midlet.getAppProperty("MIDlet-Cheats-En")) != null) {
            PlayMenu.cheatsArmed = cheats.toLowerCase().equals("true");
        }
        
        // Passing true loads just the settings record; the game and score records wait for the
        // loading step that calls loadAll(false).
        loadAll(true);
        gameScreen = new GameStage(this);
    }
    
    /**
     * Runs once on the next update after showNotify resumes from a pause, to put the screen into a
     * state that survives the interruption.
     */
    private static void updateState() {
        if (screenState != 0) {
           // During loading with transition type 4, marks play as ongoing so that applyTransition
           // opens the pause menu when loading ends.
           if (screenState == 4) {
               if (transitionType == 4) {
                  PlayMenu.playing = true;
               }
           } else if (screenState == 2 && gameLoaded) {
                    // On the stage when no play, challenge or timer is active, the pause menu is
                    // opened.
                    if (!PlayMenu.playing && !PlayMenu.challengeMode && !GameStage.isTimerRunning()) {
                        menuScreen.showPauseMenu();
                    }
           } else if (!PlayMenu.nameEntered && screenState != 1) {
                PlayMenu.returnToState(-1, -1);
           }
        }
        // Drops every key flag so that a key held across the interruption does not fire, and
        // forces the stage and softkey bar to redraw for five frames.
        queueKeys(-1);
        GameStage.needsFlush = true;
        GameStage.redrawNeeded = true;
        redrawCount += 5;
    }

    /**
     * The loop ends when stopThread clears thread or when stopped is set; any exception thrown
     * inside also ends it silently.
     */
    public final void run() {
        long currentTime = 0L;
        int frameCount = 0;
        long fpsUpdateTime = System.currentTimeMillis() + 1000L;
        Thread me = Thread.currentThread();
        try {
            while (me == this.thread) {
                if (stopped) break;
                long startTime = System.currentTimeMillis();
                if (running && !paused) {
                    // Counts five running frames without a resize, then reports one itself; the
                    // next frame reads the real size, so screen geometry is fixed from the sixth
                    // frame on.
                    if (!resizePending) {
                        if (++resizeFrames == 5) {
                            resizeDone = true;
                            sizeChanged(getWidth(), getHeight());
                        }
                    } else if (!sizeApplied) {
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        if (resizeDone)  resizeDone = false;
                        hudTop = screenHeight - (cellHeights[3] + 2 + 2);
                        centerX = screenWidth >> 1;
                        centerY = hudTop >> 1;
                        sizeApplied = true;
                        // Without platform double buffering a back buffer the size of the screen
                        // is made; if creating it fails, needsOffscreen is cleared and paint draws
                        // straight to the screen.
                        if (needsOffscreen) {
                            try {
                                backBuffer = Image.createImage(screenWidth, screenHeight);
                            } catch (Exception ex ) { 
                                backBuffer = null;
                            }
                            System.gc();
                            needsOffscreen = backBuffer != null;
                        }
                    }
                    latchKeys();
                    // Frame time is capped at 1000 ms, so a long stall counts as one second of
                    // game time.
                    frameTime = startTime - lastFrameTime;
                    if (frameTime > 1000L) frameTime = 1000L;
                    lastFrameTime = startTime;
                    if (inputDelay > 0) inputDelay = (int) ( inputDelay - frameTime);
                    frameCounter++;
                    // Triangle wave over 8 frames: frameCounter&7 of 0 to 7 gives 4,3,2,1,0,1,2,3
                    // after the shift and absolute value, so blinkPhase runs 0,2,4,6,8,6,4,2.
                    blinkPhase = (frameCounter & 7) - 4;
                    if (blinkPhase < 0) blinkPhase = -blinkPhase;
                    blinkPhase = 8 - (blinkPhase << 1);
                    if (updateAllowed) {
                        this.updateDone = false;
                        // The resume fix-up from showNotify runs before the screen update so the
                        // update sees the corrected state.
                        if (pendingReset) {
                            updateState();
                            pendingReset = false;
                        }
                        soundPlayer.update();
                        switch (screenState) {
                            case 0:
                            case 1:
                                menuScreen.update();
                                break;
                            case 2:
                                GameStage.updateStage();
                                break;
                            case 4:
                                processLoading();
                                break;
                            default: 
                                break;
                        }
                        this.updateDone = true;
                    }
                    if (!stopped) {
                        
                        // Repaints only after the size has been applied, and serviceRepaints
                        // blocks until paint has run.
                        if (repaintNeeded && sizeApplied) {
                             repaint();
                             serviceRepaints();
                             repaintNeeded = false;
                        }
                    
                        frameCount++;
                        if (fpsUpdateTime <= System.currentTimeMillis()) {
                            fpsUpdateTime = System.currentTimeMillis() + 1000L;
                            fps = frameCount;
                            frameCount = 0;
                            if (PlayMenu.toggleI) {
                                setHudValue(3, fps);
                            }
                        }
                        if (PlayMenu.toggleJ) {
                            setHudValue(4, (int)(Runtime.getRuntime().freeMemory()));
                            setHudValue(5, (int)(Runtime.getRuntime().totalMemory()));
                        }
                     }
                }
                
                // Aims for a 59 ms frame: if the work took 20 ms it sleeps 39 ms, and never less
                // than 10 ms, so the UI thread always gets time.
                long sleepTime = (int) ( 59L - (System.currentTimeMillis() - startTime));
                
                try {
                    if (sleepTime > 10L) {
                        Thread.sleep(sleepTime);
                    } else {
                        Thread.sleep(10L);
                    }
                } catch (Exception ex) { }

                // Once stopped is set, the midlet is asked to exit, passing the menu's dirty flag;
                // the next pass then breaks out of the loop.
                if (stopped) midlet.exitAndOpenUrl(menuScreen.dirty);
            }
        } catch (Exception ex) { }
    }
 
    /**
     * Sets running after starting the thread; the loop skips updates until it sees running true.
     */
    public final synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
        running = true;
    }

    /**
     * Clearing thread makes run() leave its loop at the next check, after sound has stopped,
     * images are freed and state is saved.
     */
    public final synchronized void stopThread() {
        SoundPlayer.stopCurrent();
        GameStage.releaseImages();
        saveAll();
        this.thread = null;
        running = false;
    }
    
    /**
     * Deletes the three save stores; each is in its own try so that a missing store does not stop
     * the others.
     */
    public static synchronized void deleteAllRecords() {
        try {
            RecordStore.deleteRecordStore("Game_0-1-6");
        } catch (Exception ex) { }
        try {
            RecordStore.deleteRecordStore("Score_0-1-6");
        } catch (Exception ex) { }
        try {
            RecordStore.deleteRecordStore("Setting_0-1-6");
        } catch (Exception ex) { }
    }
    
    /**
     * Writes the settings and game records only once loadAll(false) has set hasSaves; the score
     * record is not written here.
     */
    public static synchronized void saveAll() {
        if(hasSaves) {
            saveRecord("Setting_0-1-6",  -746296770);
            saveRecord("Game_0-1-6", -160037627);
        }
    }
    
    /**
     * Record layout: the store's key, the format number 67072, a save counter that grows on each
     * save, the payload, then an int byte sum of all earlier bytes.
     */
    public static synchronized void saveRecord(String name, int key) {
        if (isDemo) return;
        RecordStore recordStore = null;
        if (!GameMIDlet.inDestroyApp) System.gc();
        try {
            recordStore = RecordStore.openRecordStore(name,  true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(key);
            out.writeInt(67072);
            // The key picks both the counter and the writer, so it must match the key that
            // loadRecord expects for the same store.
            if (key == -160037627) {
                out.writeInt(++gameSaveCount);
                GameStage.saveState(out);
            } else if (key == -1559221480) {
                out.writeInt(++scoreSaveCount);
                PlayMenu.saveScores(out);
            } else if (key == -746296770) {
                out.writeInt(++settingSaveCount);
                PlayMenu.saveState(out);
            }
            // byte sum of everything written so far, appended as trailer
            byte[] data = buffer.toByteArray();
            // Bytes are signed, so the sum can be negative; loadRecord adds them up the same way.
            int checksum = 0;
            for (int i = 0; i < data.length; i++) {
                checksum += data[i];
            }
            out.writeInt(checksum);
            byte[] rec = buffer.toByteArray();
            buffer.reset();
            out.close();
            // The data always lives in record 1: it is added the first time and overwritten after
            // that.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(rec, 0, rec.length);
            } else {
                recordStore.setRecord(1, rec, 0, rec.length);
            }
        } catch (Exception ex) { } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) { }
            }
        }
        if (!GameMIDlet.inDestroyApp) System.gc();
    }

    /**
     * With clear true only settings are loaded; otherwise game and scores follow, and saveAll is
     * then allowed to write.
     */
    private static synchronized void loadAll(boolean clear) {
        loadRecord("Setting_0-1-6", -746296770);
        if (!clear) {
            loadRecord("Game_0-1-6",  -160037627);
            loadRecord("Score_0-1-6", -1559221480);
            hasSaves = true;
        }
    }
    
    /**
     * Reads record 1 and checks the key, the format number and the byte sum in that order; any
     * failure goes to the catch.
     */
    private static synchronized void loadRecord(String name, int key) {
        if (isDemo) return;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            if (!GameMIDlet.inDestroyApp) System.gc();
            byte[] data = recordStore.getRecord(1);
            DataInputStream in = null;
            in = new DataInputStream(new ByteArrayInputStream(data));
            int loadKey = in.readInt();
            if (loadKey != key) throw new Exception("Invalid save file");
            int version = in.readInt();
            if (version != 67072) throw new Exception("Invalid save file version");
            if (key == -160037627) {
                gameSaveCount = in.readInt();
                GameStage.loadState(in);
            } else if (key == -1559221480) {
                scoreSaveCount = in.readInt();
                PlayMenu.loadScores(in);
            } else if (key == -746296770) {
                settingSaveCount = in.readInt();
                PlayMenu.loadState(in);
            }
            int checksum = in.readInt();
            int sum = 0;
            // Sums every byte except the last four, which hold the stored sum, just as saveRecord
            // summed them before appending it.
            for (int i = 0; i < data.length - 4; i++) {
                sum += data[i];
            }
            if (checksum != sum) throw new Exception("Checksum failed!");
            in.close();
        } catch (Exception ex) {
            // A bad or missing record makes the store be deleted so that the next save starts
            // fresh.
            try {
                recordStore.closeRecordStore();
                recordStore = null;
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex2) { }
            // When settings cannot be loaded, progress falls back to defaults: no loaded game,
            // zeroed counters, and only the first stage in the sequence unlocked.
            if (key == -746296770) {
                gameLoaded = false;
                GameStage.timerActive = false;
                GameStage.livesShown = false;
                GameStage.fillHeight = 0;
                GameStage.fillWidth = 0;
                GameStage.gaugeAlert = false;
                settingSaveCount = 0;
                scoreSaveCount = 0;
                gameSaveCount = 0;
                PlayMenu.unlockedMaskA = 1 << GameStage.stageSequence[0];
                PlayMenu.unlockedMaskB = 0;
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * The guard flag stops a nested call from running the body twice; if a destroy was requested,
     * the midlet is ended instead.
     */
    public final void showNotify() {
        if ( !showGuard) {
            showGuard = true;
            if (destroyRequested) {
                midlet.notifyDestroyed();
                return;
            }
            // Resuming from a pause asks for a repaint, schedules updateState for the next update,
            // drops the first paint after showing, and turns sound back on.
            if (!stopped && paused) {
                repaintNeeded = true;
                pendingReset = true;
                resumeState = 1;
                SoundPlayer.unmute();
                skipNextPaint = true;
                paused = false;
            }
            showGuard = false;
        }
    }

    /**
     * Mutes sound and pauses the loop; clearing pendingReset drops any fix-up still pending from
     * an earlier show.
     */
    public final void hideNotify() {
        if (!hideGuard) {
            hideGuard = true;
            if (destroyRequested) {
                midlet.notifyDestroyed();
                return;
            }
            if (soundPlayer != null) {
                soundPlayer.mute();
            }
            paused = true;
            hideGuard = false;
            pendingReset = false;
        }
    }

    /**
     * updateDone is false while an update runs, so paint skips that call. Clearing updateAllowed makes
     * the loop skip its update while painting.
     */
    public final void paint(Graphics screenGraphics) {
        Graphics graphics;
        // Returns early when the loop has not run, is stopping, or is in the middle of an update.
        if (screenGraphics == null) return;
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }
        if (!running || stopped || !this.updateDone ) return;
        graphics = screenGraphics;
        if (needsOffscreen) {
            if (backBuffer == null) return;
            graphics = backBuffer.getGraphics();
        }
        // Blocks the loop's update while drawing; this is cleared again at the end of paint.
        updateAllowed = false;
        if (gameScreen != null) {
            GameStage.setClipRect(GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (screenState) {
            case 0:
            case 1:
                menuScreen.paint(graphics);
                break;
            case 2:
                gameScreen.renderStage(graphics);
                break;
            case 4:
                drawLoading(graphics);
                break;
            default:
                break;
        }
        
        // Debug lines start at y=25: the frame rate first, then free and total memory on the lines
        // below it.
        int rowY = 25;
        if (PlayMenu.toggleI) {
            drawText(graphics, hudLabels[3], null, 5, 25, 20, 3, -1, -1);
            rowY = 25 + cellHeights[3];
        }
        if (PlayMenu.toggleJ) {
            drawText(graphics, hudLabels[4], null, 5, rowY, 20, 3, -1, -1);
            int nextY = rowY + cellHeights[3];
            drawText(graphics, hudLabels[5], null, 5, nextY, 20, 3, -1, -1);
        }
        boolean showSoftKeys = true;
        // In states 0 and 4 the softkey bar is not drawn, but drawSoftKeyLabels still runs with
        // null graphics so the softkey active flags stay current.
        switch (screenState) {
            case 0:
            case 4:
                showSoftKeys = false;
            default:
        }
        drawSoftKeyLabels(showSoftKeys ? graphics : null, softLeft, softRight);
        // With a back buffer, the finished frame is copied to the screen in one drawImage at the
        // top-left anchor.
        if (screenGraphics != graphics) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        }
        updateAllowed = true;
    }

    /**
     * Shifting left then unsigned right by one clears the sign bit, so the value is non-negative
     * before the modulo; n must be positive.
     */
    public static final int randomBelow(int n) {
        return (random.nextInt()<<1>>>1) % n;
    }

    /**
     * A non-positive n returns a full-range int that may be negative, which avoids a modulo by
     * zero.
     */
    public static final int randomOrAny(int n) {
        if (n > 0) return randomBelow(n);
        return random.nextInt();
    }

    /**
     * actions bit 0 loads images named by the bits of flags, bit 1 sets up the stage, bit 2 saves
     * and bit 3 loads all records; type picks the screen applyTransition opens afterwards.
     */
    public static final void startTransition(int actions, int flags, int type) {
        transitionType = type;
        if (transitionType == 4 || transitionType == 2 || transitionType == 3) {
            SoundPlayer.stopCurrent();
        }
        screenState = 4;
        pendingActions = actions;
        pendingFlags = flags;

        // Frees every image slot whose bit is clear, and drops bits for images already in memory
        // so they are not loaded again.
        if ((pendingActions & 1) != 0) {
            for (int i = GameStage.images.length - 1; i >= 0; i--) {
                if ( (pendingFlags & (1 << i)) == 0) {
                    GameStage.images[i] = null;
                } else if (GameStage.images[i] != null) pendingFlags &= ~(1 << i);
            }
            if (pendingFlags == 0) pendingActions &= ~1;
        }

        ShooterGame.releaseImages();
        RoadLevel.releaseTiles();
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(150L);
        } catch (InterruptedException ex) {}

        // loadTotal counts one step per action bit, with bit 0 replaced by one step per image;
        // with actions 1 and flags 131 and no images loaded, it is 1 - 1 + 3 = 3.
        loadedCount = 0;
        loadTotal = 0;
        int bits = pendingActions;
        while (bits != 0) {
            bits &= bits - 1;
            loadTotal++;
        }
        if ((pendingActions & 1) != 0) {
            loadTotal--;
            bits = pendingFlags;
            while (bits != 0) {
                bits &= bits - 1;
                loadTotal++;
            }
        }
        
        // With nothing left to load, the target screen opens at once instead of on the next frame.
        if (loadTotal == 0) {
            applyTransition();
        }
    }

    /**
     * Types 0, 1 and 5 switch to a menu state; types 2, 3 and 4 enter the stage and then start
     * that stage type's music.
     */
    private static void applyTransition() {
        boolean proceed = false;
        switch (transitionType) {
            case 0:
                if (PlayMenu.currentState == -1) {
                    PlayMenu.currentState = PlayMenu.stateLevelSelect;
                    PlayMenu.selectedIndex = 0;
                }
                menuScreen.setState(PlayMenu.currentState, PlayMenu.selectedIndex);
                screenState = 1;
                PlayMenu.playing = false;
                break;
            case 1:
                menuScreen.setState(PlayMenu.stateSettings, 0);
                screenState = 1;
                break;
            case 2:
                SoundPlayer.stopCurrent();
                GameStage.enterStage(true, PlayMenu.slotChoice, false);
                proceed = true;
                break;
            case 3:
                SoundPlayer.stopCurrent();
                GameStage.enterStage(true, GameStage.stageType, true);
                proceed = true;
                break;
            case 4: {
                // An aborted type-4 transition returns before entering the stage, leaving the
                // loading screen shown.
                if (transitionAborted) return;
                GameStage.enterStage(false, GameStage.stageType, GameStage.stageStarted);
                boolean stopSound = true;
                if (PlayMenu.challengeMode) {
                    PlayMenu.startChallenge(PlayMenu.stateItems[PlayMenu.stateChallengeStart][0], PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0], PlayMenu.challengeRetry);
                    PlayMenu.playing = false;
                } else if (PlayMenu.playing && !GameStage.isTimerRunning()) {
                    menuScreen.showPauseMenu();
                    stopSound = false;
                } else {
                    PlayMenu.playing = false;
                }
                if (stopSound) SoundPlayer.stopCurrent();
                proceed = true;
                break;
            }
            case 5:
                menuScreen.setState(PlayMenu.stateNameInput, 0);
                screenState = 1;
                break;
            default:
                break;
        }
        
        if (proceed) {
            GameStage.transitionDone = false;
            SoundPlayer player;
            byte songId;
            // Each of the four stage types has its own song id; any other type plays nothing.
            switch (GameStage.stageType) {
                case 0:
                    player = soundPlayer;
                    songId = 1;
                    break;
                case 1:
                    player = soundPlayer;
                    songId = 4;
                    break;
                case 2:
                    player = soundPlayer;
                    songId = 7;
                    break;
                case 3:
                    player = soundPlayer;
                    songId = 9;
                    break;
                default:
                    return;
            }
            player.playNow(songId, 128, 1);
        }
    }

    /**
     * Runs one loading step per frame in a fixed order: one image, then stage setup, then saving,
     * then loading records; when none remain, the transition is applied.
     */
    private static void processLoading() {
        System.gc();
        if (pendingActions == 0) {
            applyTransition();
            return;
        }
        boolean outOfMemory = false;
        if ((pendingActions & 1) != 0) {
            // index of the lowest pending image bit
            int lowestBit = pendingFlags ^ (pendingFlags - 1);
            int slot = 0;
            while (lowestBit != 0) {
                lowestBit &= lowestBit - 1;
                slot++;
            }
            slot--;
            try {
                GameStage.images[slot] = Image.createImage(GameStage.imagePaths[slot]);
                System.gc();
            } catch (Exception ex) {
                GameStage.images[slot] = null;
                outOfMemory = true;
            }
            // A failed image load is tried again on the following frames; only the fourth failure
            // in a row counts as out of memory.
            if (outOfMemory) {
                if (++retryCount <= 3) outOfMemory = false;
            } else {
                // Clearing the lowest set bit marks this slot as done and moves to the next image
                // on the next frame.
                pendingFlags &= pendingFlags - 1;
                loadedCount++;
                retryCount = 0;
            }
            if (pendingFlags == 0) pendingActions &= ~1;
        } else if ((pendingActions & 2) != 0) {
            loadedCount++;
            gameScreen.initStage();
            pendingActions &= ~2;
        } else if ((pendingActions & 4) != 0) {
            saveAll();
            loadedCount++;
            pendingActions &= ~4;
        } else if ((pendingActions & 8) != 0) {
            loadAll(false);
            loadedCount++;
            pendingActions &= ~8;
        }
        
        // Out of memory during a transition to the menu stops the game; otherwise a fresh
        // transition to the menu reloads the image set with flags 131.
        if (outOfMemory) {
            retryCount = 0;
            if (transitionType == 0) {
                SoundPlayer.stopCurrent();
                stopped = true;
            } else {
                PlayMenu.playing = false;
                startTransition(1, 131, 0);
            }
        }
        // Requests a repaint each step so the progress bar moves.
        repaintNeeded = true;
    }

    private void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xABEC);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The bar is half the screen width plus 8 and is centered on centerX and centerY, inside a
        // band that also has room for the caption below it.
        int barWidth = (screenWidth>>1) + 8;
        int barHeight = cellHeights[3] + 8;
        int barX = centerX - (barWidth>>1);
        int barY = centerY - (barHeight>>1);
        if (useLogo && GameStage.images[1] != null) {
            GameStage.drawPanel(graphics, 0, barY - 10, screenWidth, barHeight + 30 + cellHeights[3], 3);
        } else {
            graphics.setColor(0xFF6000);
            int bandH = barHeight + 30 + cellHeights[3];
            graphics.fillRect(0, barY - 10, screenWidth, bandH);
            graphics.setColor(0);
            graphics.drawLine(0, barY - 10, screenWidth, barY - 10);
            graphics.drawLine(0, barY - 10 + bandH, screenWidth, barY - 10 + bandH);
        }
        graphics.setColor(0);
        // Insets the bar by 4 pixels and shrinks its height by 12 in total, so its height ends up
        // as the font height minus 4.
        barX += 4; barY += 4; barHeight -= 4; barHeight -= 8;
        graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
        graphics.setColor(2132000);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        // Fills the bar in proportion to finished steps: a 128-pixel bar with 1 of 3 steps done is
        // 42 pixels wide.
        if (loadTotal != 0) {
            barWidth = barWidth * Math.min(loadedCount, loadTotal) / loadTotal;
        }
        graphics.setColor(0xFFEC00);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawText(graphics, null, StringTable.strings[23], centerX, barY + barHeight + 4 + 10, 17, 3, -1, -1);
        // The loading screen shows no softkey labels.
        setSoftKeys(-1, -1);
    }

    /**
     * While the delay is above zero, key and command events are ignored; the loop subtracts each
     * frame's time from it.
     */
    public static final void setInputDelay(int delay) {
        if (delay < 0) delay = 0;
        inputDelay = delay;
        queueKeys(-1);
    }

    /**
     * Marks the given keys as released and clears them from held and pressed, so they stop firing;
     * -1 clears all keys.
     */
    public static void queueKeys(int flags) {
        if (!inputLocked) {
            // Direction bits 10 to 13 also clear digit keys 2, 8, 4 and 6, the reverse of the
            // mapping in latchKeys.
            if ((flags & 0x400) != 0) flags |= 4;
            if ((flags & 0x800) != 0) flags |= 0x100;
            if ((flags & 0x1000) != 0) flags |= 0x10;
            if ((flags & 0x2000) != 0) flags |= 0x40;
            if (screenState != 1) {
                if ((flags & 0x1400) == 5120) flags |= 0;
                if ((flags & 0x2400) == 9216) flags |= 0;
                if ((flags & 0x1800) == 6144) flags |= 0;
                if ((flags & 0x2800) == 10240) flags |= 0;
            }
            // The expression reduces to: true unless on the stage with neither play nor challenge
            // mode active.
            boolean menuActive = !(screenState == 2 && (screenState != 2 || (!PlayMenu.playing && !PlayMenu.challengeMode)));
            // Clearing the left softkey also clears fire, and clearing fire also clears bit 5 and
            // bit 19.
            if ((flags & 0x20000) != 0 && menuActive) flags |= 0x4000;
            if ((flags & 0x4000) != 0) flags |= 0x80020;
        }
        // The release takes effect in latchKeys, which removes these bits from pressedKeys.
        heldKeys &= ~flags;
        pressedKeys &= ~flags;
        releasedKeys |= flags;
    }

    /**
     * Maps a key code to flag bits: digits 0 to 9 go to bits 0 to 9, star to 15, pound to 16,
     * directions to 10 to 13, fire to 14, and the softkeys to 17 and 18.
     */
    private int keyToFlags(int code) {
        int flags = 0;
        int backKey = swapSoftkeys ? -22 : -21;
        int actionKey = swapSoftkeys ? -21 : -22;

        // A softkey only sets its bit while that side shows a label; swapSoftkeys swaps which raw
        // code counts as left.
        if (code == backKey && leftSoftActive) {
            flags = 0 | 0x20000;
        } else if (code == actionKey && rightSoftActive) {
            flags = 0 | 0x40000;
        }
        // The negated softkey codes map the same way as the plain ones.
        if (code == -backKey && leftSoftActive) {
            flags |= 0x20000;
        } else if (code == -actionKey && rightSoftActive) {
            flags |= 0x40000;
        }
        switch (code) {
            case Canvas.KEY_NUM0:	flags |= (1<<0); break;
            case Canvas.KEY_NUM1:	flags |= (1<<1); break;
            case Canvas.KEY_NUM2:	flags |= (1<<2); break;
            case Canvas.KEY_NUM3:	flags |= (1<<3); break;
            case Canvas.KEY_NUM4:	flags |= (1<<4); break;
            case Canvas.KEY_NUM5:	flags |= (1<<5); break;
            case Canvas.KEY_NUM6:	flags |= (1<<6); break;
            case Canvas.KEY_NUM7:	flags |= (1<<7); break;
            case Canvas.KEY_NUM8:	flags |= (1<<8); break;
            case Canvas.KEY_NUM9:	flags |= (1<<9); break;
            case Canvas.KEY_STAR:	flags |= (1<<15); break;
            case Canvas.KEY_POUND:	flags |= (1<<16); break;
            // These raw codes equal the Canvas game-action constants UP, DOWN, LEFT, RIGHT and
            // FIRE, and get the same bits as the game-action mapping below.
            case 1:    flags |= (1<<10); break;
            case 6:  flags |= (1<<11); break;
            case 2:    flags |= (1<<12); break;
            case 5:  flags |= (1<<13); break;
            case 8:  flags |= (1<<14); break;
            case -22:   case -21:   break;
            case -23:            flags |= (1<<19); break;
            default:
                // Other codes go through getGameAction; an exception for an unknown code is
                // dropped and yields no bits.
                try {
                    switch (getGameAction(code)) {
                        case Canvas.UP:	flags |= (1<<10); break;
                        case Canvas.DOWN:	flags |= (1<<11); break;
                        case Canvas.LEFT:	flags |= (1<<12); break;
                        case Canvas.RIGHT:	flags |= (1<<13); break;
                        case Canvas.FIRE: flags |= (1<<14); break;
                    }
		} catch (Exception ex) { }
        }
        return flags;
    }

    /**
     * Code -23 is changed to 0 before mapping.
     */
    public final void keyPressed(int code) {
        if (code == -23) code = 0;
        if (inputDelay > 0) return;
        pressedKeys |= keyToFlags(code);
    }

    public final void keyReleased(int code) {
        if (inputDelay > 0) return;
        releasedKeys |= keyToFlags(code);
    }

    /**
     * Called once per frame before the update; a key pressed and released within one frame still
     * shows as held for that frame, because releases are applied after the copy.
     */
    private static void latchKeys() {
        heldKeys = pressedKeys;
        if (!inputLocked) {
            // Digit keys act as directions: 2 up, 8 down, 4 left, 6 right; within each axis the
            // first key wins.
            if ((heldKeys & (1<<2)) != 0) heldKeys |= (1<<10);
            else if ((heldKeys & (1<<8)) != 0) heldKeys |= (1<<11);
            if ((heldKeys & (1<<4)) != 0) heldKeys |= (1<<12);
            else if ((heldKeys & (1<<6)) != 0) heldKeys |= (1<<13);
            // Key 5 or bit 19 adds fire, and fire also adds the left softkey bit whenever the
            // menuActive test holds.
            if ((heldKeys & ((1<<19) | (1<<5))) != 0) heldKeys |= (1<<14);
            boolean menuActive = !(screenState == 2 && (screenState != 2 || (!PlayMenu.playing && !PlayMenu.challengeMode)));
            if ((heldKeys & (1<<14)) != 0 && menuActive) heldKeys |= (1<<17);
        }
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        heldKeys &= ~(1<<20);
        // Bit 20 summarizes "some key is held" for this frame.
        if (heldKeys != 0) heldKeys |= (1<<20);
    }

    /**
     * Each change to a softkey id adds one frame to redrawCount, so the bar is redrawn with the
     * new label.
     */
    public static void setSoftKeys(int left, int right) {
        if (softLeft != left) {
            redrawCount++;
            softLeft = left;
        }
        if (softRight != right) {
            redrawCount++;
            softRight = right;
        }
    }

    /**
     * Keeps commandPressed true only for the two shown ids and updates the active flags even when
     * graphics is null; an id of 0 counts as inactive.
     */
    private static void drawSoftKeyLabels(Graphics graphics, int leftId, int rightId) {
        leftSoftActive = leftId > 0;
        rightSoftActive = rightId > 0;
        for (int i = 0; i < CMD_COUNT; i++) {
            if (i != leftId && i != rightId && commandPressed[i]) {
                commandPressed[i] = false;
            }
        }
        if (leftId != -1 && !commandPressed[leftId]) commandPressed[leftId] = true;
        if (rightId != -1 && !commandPressed[rightId]) commandPressed[rightId] = true;
        // The bar is drawn only while redrawCount is positive, and each draw uses up one count.
        if (graphics == null || redrawCount <= 0) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameStage.drawPanel(graphics, 0, hudTop, screenWidth, screenHeight - hudTop, 1);
        int labelY = screenHeight - cellHeights[3] - 1;
        for (int id = 0; id < CMD_COUNT; id++) {
            // With swapSoftkeys the right id is drawn on the left and the left id on the right;
            // labels are anchored top-left at x=4 and top-right at screenWidth-4.
            if (swapSoftkeys ? rightId == id : leftId == id) {
                drawText(graphics, null, StringTable.strings[commandLabelIndex[id]], 4, labelY, 20, 3, -1, -1);
            }
            if (swapSoftkeys ? leftId == id : rightId == id) {
                drawText(graphics, null, StringTable.strings[commandLabelIndex[id]], screenWidth - 4, labelY, 24, 3, -1, -1);
            }
        }
        redrawCount--;
    }

    /**
     * Turns a platform command into a softkey bit by looking it up in commands; index 0 is never
     * matched.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (inputDelay > 0) return;
        for (int i = 1; i < CMD_COUNT; i++) {
            if (cmd == commands[i]) {
                if (commandFlagged[i]) {
                    synchronized (this) {
                        pressedKeys |= 0x20000;
                    }
                } else {
                    synchronized (this) {
                        pressedKeys |= 0x40000;
                    }
                }
            }
        }
    }

    /**
     * Cuts the label back to its fixed prefix, then appends the number: "Frm: " with 30 becomes
     * "Frm: 30".
     */
    public static final void setHudValue(int index, int value) {
        hudLabels[index].setLength(hudLabelLengths[index]);
        hudLabels[index].append(value);
    }

    /**
     * Copies through the 100-char charBuffer in chunks: 250 chars go as 0-100, 100-200 and
     * 200-250; an empty source appends nothing.
     */
    public static final StringBuffer appendChunked(StringBuffer dest, StringBuffer src) {
        int len = src.length();
        int src_begin = -100;
        int src_end = 0;
        do {
            src_begin += 100;
            src_end += 100;
            if (src_end >= len) src_end = len;
            src.getChars(src_begin, src_end, charBuffer, 0);
            dest.append(charBuffer, 0, src_end - src_begin);
        } while (src_end < len);
        return dest;
    }

    /**
     * Sums glyph advances, then subtracts one pixel per gap: "AB" gives 9 + 9 - 1 = 17. Font types
     * 2 and below measure as 0, and an empty text measures 1.
     */
    public static final int measureText(StringBuffer text, int fontType) {
        int totalWidth = 0;
        int len = text.length();
        int c;
        if (fontType > 2) {
            for (int i = 0; i < len; i++) {
                c = charToGlyph(text.charAt(i));
                totalWidth += glyphWidths[c];
            }
            totalWidth += (len - 1) * -1;
        }
        return totalWidth;
    }

    /**
     * Same measure as measureText for a String.
     */
    public static final int measureString(String text, int fontType) {
        if (fontType <= 2) return 0;
        int totalWidth = 0;
        int c;
        int len = text.length();
        
        for (int i = 0; i < len; i++) {
            c = charToGlyph(text.charAt(i));
            totalWidth += glyphWidths[c];
        }
        
        totalWidth += (len - 1) * -1;
        return totalWidth;
    }

    /**
     * Measures the first len chars of nameChars, which drawText has just filled.
     */
    private static int measureChars(int len, int fontType) {
        if (fontType <= 2) return 0;
        int totalWidth = 0;
        int c;
        for (int i = 0; i < len; i++) {
            c = charToGlyph(nameChars[i]);
            totalWidth += glyphWidths[c];
        }
        totalWidth += (len - 1) * -1;
        return totalWidth;
    }

    /**
     * Advance width of one character, with no one-pixel gap taken off.
     */
    public static final int charWidth(char c, int fontType) {
        if (fontType <= 2) return 0;
        return glyphWidths[charToGlyph(c)];
    }

    /**
     * Maps a character to its glyph index: lower case folds to upper case, some symbols and
     * accented ranges move to free slots, then 32 is taken off; 'a' (97) becomes 65 and then glyph
     * 33, the same as 'A'.
     */
    private static int charToGlyph(int code) {
        if (code == 64) {
            code = 124;
        } else if (code == 169) {
            code = 64;
        } else if (code == 161) {
            code = 123;
        } else if (code == 174) {
            code = 36;
        } else if (code == 222) {
            code = 121;
        } else if (code == 223) {
            code = 122;
        } else if (code == 91) {
            code = 125;
        } else if (code == 93) {
            code = 126;
        } else if (code >= 97 && code <= 122) {
            code -= 32;
        } else if (code >= 224) {
            code -= 132;
        } else if (code >= 191) {
            code -= 100;
        }
        return code - 32;
    }

    /**
     * align uses the Graphics anchor bits: 1 centers horizontally, 8 right-aligns, 2 centers
     * vertically, 0x20 bottom-aligns; other values draw from the top-left.
     */
    public static final void drawText(Graphics graphics, StringBuffer text, String str, int x, int y, int align, int fontType, int clipTop, int clipBottom) {
        int drawX = x;
        int len;
        if (text != null) {
            if ((len = text.length()) == 0) return;
            // A StringBuffer is copied into nameChars first so the loop and measureChars can read
            // plain chars.
            if (len > nameCharsLen) {
                nameCharsLen = len;
                nameChars = new char[nameCharsLen];
            }
            text.getChars(0, len, nameChars, 0);
        } else {
            if ((len = str.length()) == 0) return;
        }
        // Font type 3 uses sheet 0; with no sheet loaded, nothing is drawn.
        if (fontType > 2 && fontImages[3 - fontType] != null) {
            int cellW = cellWidths[fontType];
            int cellH = cellHeights[fontType];
            int sheetWidth = fontImageWidths[fontType - 3] >> 3;
            int totalWidth = text != null ? measureChars(len, fontType) : measureString(str, fontType);
            if ((align & 1) != 0) drawX -= totalWidth >> 1;
            else if ((align & 8) != 0) drawX -= totalWidth;
            if ((align & 2) != 0) y -= cellHeights[fontType] >> 1;
            else if ((align & 0x20) != 0) y -= cellHeights[fontType];
            int c;
            for (int index = 0; index < len; index++) {
                // Glyph 0 (space) and glyphs off screen are not drawn but still advance the pen.
                if ((c = charToGlyph(text != null ? nameChars[index] : str.charAt(index))) > 0 
                        && drawX > -cellW && drawX < screenWidth
                        && y > -cellH && y < screenHeight) {
                    // When both bounds are given, the glyph cell is cut to the band from clipTop
                    // to clipBottom; a glyph wholly outside it gets a zero-height clip.
                    if (clipTop >= 0 && clipBottom >= 0) {
                        int adjustedY = y;
                        int adjustedH = cellH;
                        if (adjustedY < clipTop) {
                            adjustedH -= clipTop - adjustedY;
                            adjustedY = clipTop;
                        }
                        if (adjustedY + adjustedH > clipBottom) {
                            adjustedH = clipBottom - adjustedY;
                        }
                        if (adjustedH < 0) adjustedH = 0;
                        graphics.setClip(drawX, adjustedY, glyphWidths[c], adjustedH);
                    } else {
                        graphics.setClip(drawX, y, glyphWidths[c], cellH);
                    }
                    // font sheet is 8 glyphs wide
                    graphics.drawImage(fontImages[fontType - 3], drawX - ((c - 1 & 7) * sheetWidth), y - ((c - 1 >> 3) * cellH), 20);
                }
                // Each glyph overlaps the next one by one pixel, which matches the one pixel per
                // gap taken off in the measure methods.
                drawX += glyphWidths[c] - 1;
            }
        }
    }
}
