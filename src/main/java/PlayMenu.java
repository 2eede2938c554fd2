/*
 * Drives the menu screens as a table-driven state machine. A state id indexes stateFlags (a title
 * string id, flag bits picking one of five screen types, and back targets) and stateItems (that
 * state's items, colours or page range). setState rebuilds menuItems and the panel geometry;
 * update reads GameCanvas.heldKeys, passes each handled key bit to queueKeys and switches states;
 * paint draws from what setState, drawPanel and updateHint stored. Most state is static and shared
 * with GameCanvas and GameStage, so setState must run before paint or update serve a new state.
 * The class also keeps four ten-entry score pages, saves scores and progress through data streams,
 * and wraps text into reusable line buffers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state and score tables are static. The instance owns the wrapped text, title lines, name
 * field and current splash image, and startChallenge reaches that one instance through
 * GameCanvas.menuScreen.
 */
public final class PlayMenu {
    private final GameCanvas screen;
    /**
     * Splash countdown, set to 3000 when an image is shown and lowered by 67 per update call. It
     * stays positive for 44 calls and reaches zero or below on the 45th, unless the 0x20000 key
     * cuts it short; the call after that moves to the next image.
     */
    private int delay;
    /**
     * Set to true when a list item carrying flag 0x400 sends the menu to stateEnding; nothing in
     * this class sets it back to false.
     */
    public boolean dirty = false;
    /**
     * Four buffers for the title block drawn at the top of the framed panel. wrapText stops at the
     * end of this array, so a title longer than four wrapped lines is cut there. lineCount says
     * how many are filled, and 0 tells updateHint to rebuild them.
     */
    private StringBuffer[] textLines;
    public int lineCount;
    /**
     * Shared buffer that updateHint empties, fills with the title, page name, page counter and
     * pause details, and then wraps into textLines.
     */
    private static StringBuffer textBuffer;
    /**
     * Digits typed during code entry, six slots. keyCount is -1 while entry is idle, counts from 0
     * while digits are being collected, and is set back to -1 once six digits have been checked.
     */
    private static int[] keyCodes;
    private static int keyCount;
    /**
     * Countdown in the same 67-per-update steps as delay. A matched code sets it to 4000, which
     * keeps it positive for 59 calls before it clamps to 0. setState zeroes it, and drawPanel
     * blinks the inner box while it is above zero.
     */
    private static int hintTimer;
    /**
     * Gates six-digit code entry in update. The constructor clears it, and nothing in this class
     * sets it true.
     */
    public static boolean cheatsArmed;
    /**
     * These seven flags are each flipped by their own six-digit code in update. stageSkip lets the
     * 0x10000 key also close an in-game challenge page, and alwaysHighScore changes the score
     * insertScore stores. The other flags are not read in this class.
     */
    public static boolean infiniteLives;
    public static boolean infiniteResources;
    public static boolean stageSkip;
    public static boolean instantClear;
    public static boolean alwaysHighScore;
    public static boolean toggleI;
    public static boolean toggleJ;
    /**
     * Set by items with flag 0x2000 to whether the first row was chosen, and by backing out of
     * stateMenuItem to GameStage.stageStarted. Slot items read it to choose between the savedSlot
     * path and the slotChoice path, and stateMenuItem selects row 0 when it is true and row 1 when
     * it is false.
     */
    public static boolean useHint;
    /**
     * Slot index 0 to 3, taken from the page string ids 59 to 62 of the chosen slot item.
     * stateLeft reselects the item whose slot bits equal savedSlot; stateRight does the same with
     * slotChoice, which is -1 when the chosen item had none of those ids.
     */
    public static int savedSlot;
    public static int slotChoice;
    /**
     * True after a name has been confirmed and until the score table is left. While it is set, the
     * score table leaves on the 0x20000 key instead of the 0x40000 key and shows left soft key 2
     * instead of right soft key 6.
     */
    private static boolean confirmPending = false;
    /**
     * Row of the score that insertScore last placed, highlighted only on the page
     * GameStage.optionIndex; -1 when there is none.
     */
    private static int insertedSlot;
    /**
     * Default names, four pages of ten, that resetScores copies into scoreNames. They are separate
     * array literals from scoreNames, so edits to the live table leave these untouched.
     */
    private static String[][] defaultNames = {{"KXR", "VLN", "QDM", "ZUB", "HYT", "FWO", "JEK", "NAP", "RIZ", "YBQ"}, {"JEK", "FWO", "RIZ", "NAP", "YBQ", "VLN", "KXR", "QDM", "HYT", "ZUB"}, {"YBQ", "FWO", "NAP", "QDM", "RIZ", "ZUB", "HYT", "JEK", "VLN", "KXR"}, {"HYT", "ZUB", "JEK", "KXR", "VLN", "FWO", "YBQ", "NAP", "RIZ", "QDM"}};
    private static String[][] defaultScores = {{"35000", "30000", "27500", "25000", "22500", "20000", "17500", "15000", "12500", "5000"}, {"30000", "27500", "25000", "22500", "20000", "17500", "15000", "12500", "10000", "2000"}, {"25000", "22500", "20000", "17500", "15000", "12500", "10000", "7500", "5000", "2500"}, {"25000", "20000", "17500", "15000", "12500", "10000", "7500", "5000", "2500", "1000"}};
    /**
     * Live score table, parallel to scoreValues by page and rank. Values are kept as decimal
     * strings and parsed with Integer.parseInt whenever they are sorted or saved, so every entry
     * must stay a valid integer string.
     */
    public static String[][] scoreNames = {{"KXR", "VLN", "QDM", "ZUB", "HYT", "FWO", "JEK", "NAP", "RIZ", "YBQ"}, {"JEK", "FWO", "RIZ", "NAP", "YBQ", "VLN", "KXR", "QDM", "HYT", "ZUB"}, {"YBQ", "FWO", "NAP", "QDM", "RIZ", "ZUB", "HYT", "JEK", "VLN", "KXR"}, {"HYT", "ZUB", "JEK", "KXR", "VLN", "FWO", "YBQ", "NAP", "RIZ", "QDM"}};
    public static String[][] scoreValues = {{"35000", "30000", "27500", "25000", "22500", "20000", "17500", "15000", "12500", "5000"}, {"30000", "27500", "25000", "22500", "20000", "17500", "15000", "12500", "10000", "2000"}, {"25000", "22500", "20000", "17500", "15000", "12500", "10000", "7500", "5000", "2500"}, {"25000", "20000", "17500", "15000", "12500", "10000", "7500", "5000", "2500", "1000"}};
    /**
     * Pixels the score list moves per up or down press: half of cellHeights[3], for example 6 when
     * that height is 12.
     */
    public static final int scrollStep = GameCanvas.cellHeights[3] >> 1;
    public static int scrollOffset;
    /**
     * Height of all ten score rows, recomputed by paint each frame. update uses it to clamp
     * scrollOffset from below the list's end.
     */
    public static int scrollRange;
    /**
     * Ten, the length of the first page. Every loop over score pages assumes each page has this
     * many entries.
     */
    public static final int scoreCount = defaultNames[0].length;
    /**
     * Bit n set makes available the list items whose slot bits (16 to 19) equal n and that carry
     * flag 0x4000000. unlockedMaskB does the same for flag 0x8000000. Items whose bit is clear are
     * shown with string 33 and marked disabled.
     */
    public static int unlockedMaskA;
    public static int unlockedMaskB;
    private Image backgroundImage;
    /**
     * Resource paths loaded in turn for the main-menu splash, one per colour entry in
     * stateItems[stateMainMenu]. Both lists have four entries and are indexed by the same
     * selectedIndex, so their counts must match; exitImages pairs the same way with the single
     * stateEnding colour.
     */
    public static final String[] splashImages = {"/airborne_splash_176x208.png", "/TM_176x208.png", "/fox_splash_176x208.png", "/game_splash_176x208.png"};
    public static final String[] exitImages = {"/Exit_Screen_176x208.png"};
    public static String[] currentImages;
    /**
     * Name being edited in the name-entry screen, seeded from playerName when the screen opens and
     * copied back on confirm.
     */
    public StringBuffer inputText;
    public int inputLength;
    /**
     * Digit key whose character is still being cycled by multi-tap. -1 means the next press
     * appends a new character instead of replacing the last one.
     */
    public int lastKey;
    /**
     * Set to 1500 on each digit press and lowered by GameCanvas.frameTime per update. When it runs
     * out, the cycled character is committed and lastKey is cleared.
     */
    public int keyTimer;
    public int repeatIndex;
    /**
     * Characters each digit key cycles through, indexed by key number. Three quick presses of key
     * 2 go A, B, C; a fourth gives '2', and further presses run through the accented letters
     * before wrapping back to A.
     */
    private static final char[][] keypadChars = {{' ', '0'}, {'1', '.', '-', '!', '?', '\u00a1', '\u00bf'}, {'A', 'B', 'C', '2', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c6'}, {'D', 'E', 'F', '3', '\u00c8', '\u00c9', '\u00ca', '\u00cb'}, {'G', 'H', 'I', '4', '\u00cc', '\u00cd', '\u00ce', '\u00cf'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d6', '\u00d8'}, {'P', 'Q', 'R', 'S', '7', '\u00df'}, {'T', 'U', 'V', '8', '\u00d9', '\u00da', '\u00db', '\u00dc'}, {'W', 'X', 'Y', 'Z', '9'}};
    public static String playerName = "KXR";
    /**
     * Set when the name-entry screen opens and cleared when a name is confirmed. While it is true,
     * finishing the splash or backing out of a list goes to name entry.
     */
    public static boolean nameEntered;
    /**
     * One hundred reusable buffers created by the first setText call. Body lines start at index 0,
     * one slot is left empty after them, and footer lines follow.
     */
    public StringBuffer[] wrapLines = null;
    /**
     * Index of the first body line drawn. scrollText moves it one step at a time within the range
     * that keeps the visible window full.
     */
    public int wrapScroll;
    public int wrapCount;
    /**
     * Holds the font index passed to setText, not a pixel width; drawText hands it on as the font.
     */
    public int wrapWidth;
    /**
     * Set by setText. When the body overflows the area, two rows' worth of space is kept for the
     * up and down arrows.
     */
    public boolean wrapScrollable;
    /**
     * Footer line count and the 4-pixel gap that holds the divider line. Both are 0 when setText
     * got no footer.
     */
    public int overflowLines;
    public int overflowHeight;
    /**
     * Vertical bounds of the wrapped text area. They are set by setText, drawPanel or the
     * name-entry branch of paint, whichever ran last.
     */
    public int textTop;
    public int textBottom;
    /**
     * Wrap width from setText, used to size the horizontal rule drawn for a line holding only '-'.
     */
    public int wrapX;
    /**
     * The static block hands out state ids 0 to 19 in declaration order, from stateMainMenu = 0 to
     * stateLast = 19. Rows of stateFlags and stateItems are indexed by these ids, so the rows must
     * stay in the same order.
     */
    private static int constCounter = 0;
    public static final int stateMainMenu;
    public static final int stateEnding;
    public static final int stateSelect;
    public static final int stateScores;
    public static final int stateOptions;
    public static final int stateResults;
    public static final int stateChallenge;
    public static final int stateSettings;
    public static final int stateGameOver;
    public static final int stateChallengeStart;
    public static final int stateLevelSelect;
    public static final int stateHelp;
    public static final int stateCredits;
    public static final int stateNameInput;
    public static final int stateMenuItem;
    public static final int stateLeft;
    public static final int stateRight;
    public static final int stateSpecial;
    public static final int stateTutorial;
    public static final int stateLast;
    /**
     * Index into stateFlags and stateItems for the screen being shown.
     */
    public static int currentState;
    /**
     * Per state, {title string id or -1, flags}. Bits 0 to 4 give the back target and bits 5 to 7
     * its selection; bits 16 to 20 and 21 to 23 give the same while playing. 0x2000 allows code
     * entry, 0x4000 makes back resume play, 0x8000 restores a remembered row, and 0x1000000 routes
     * back through advanceState. On text pages 0x2000000 adds a left-soft-key back.
     */
    public static final int[][] stateFlags;
    /**
     * Per state, pairs of {string id, item flags} for lists, colours for splash, or {first, last}
     * page ids for text. In item flags, bits 0 to 7 give target and selection, bits 8 and 9 the
     * row type, bits 12 to 14 a setting, and bits 16 to 19 a slot. Higher bits gate the item or
     * pick a special action.
     */
    public static final int[][] stateItems;
    /**
     * Outer frame of the current panel, computed in setState. drawPanel insets it to get the box
     * fields.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Scroll position of the list centre and the value update eases it toward, both in pixels from
     * the top of the first row.
     */
    private static int scrollPos;
    private static int scrollTarget;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Its meaning depends on the screen type: list row, splash image, text page or score page.
     */
    public static int selectedIndex;
    public static int itemCount;
    /**
     * Nine reusable rows of {target or colour, string id, height, y offset, flags}. addItem
     * ignores items beyond the ninth.
     */
    private static int[][] menuItems;
    /**
     * True while the menu is shown over a running game. In that case back uses the playing targets
     * in flag bits 16 to 23, and drawPanel leaves the scene behind instead of drawing a backdrop.
     */
    public static boolean playing;
    /**
     * Set by startChallenge. While it is set and GameCanvas.screenState is 2, text pages show over
     * the game and wait for the 0x20000 key to close.
     */
    public static boolean challengeMode;
    public static boolean challengeRetry;
    /**
     * Six entries of {frame, 1 = lower lane, y offset} for the sprite that drifts across the menu
     * backdrop.
     */
    private static final int[][] effectTable;
    private static int effectX;
    private static int effectY;
    private static int effectIndex;
    /**
     * Holds one word or word fragment while wrapText measures it, and is emptied after each word.
     */
    private StringBuffer scratchBuffer;

    static {
        stateMainMenu = constCounter++;
        stateEnding = constCounter++;
        stateSelect = constCounter++;
        stateScores = constCounter++;
        stateOptions = constCounter++;
        stateResults = constCounter++;
        stateChallenge = constCounter++;
        stateSettings = constCounter++;
        stateGameOver = constCounter++;
        stateChallengeStart = constCounter++;
        stateLevelSelect = constCounter++;
        stateHelp = constCounter++;
        stateCredits = constCounter++;
        stateNameInput = constCounter++;
        stateMenuItem = constCounter++;
        stateLeft = constCounter++;
        stateRight = constCounter++;
        stateSpecial = constCounter++;
        stateTutorial = constCounter++;
        stateLast = constCounter++;
        // {title string, flags}: bits 8-11 pick the screen type, low bits hold the back target
        stateFlags = new int[][]{{-1, 256}, {-1, 256}, {15, stateOptions << 0 | 0x80 | stateGameOver << 16 | 0x600000 | 0x2000 | 0x200},
                {17, stateOptions << 0 | 0x2000 | 0xa0 | 0x200}, {16, stateLevelSelect << 0 | 0x40}, {34, stateOptions | 0x60 | 0x2000000 | 0x200},
                {32, stateLevelSelect << 0 | 0x60 | 0x300}, {20, stateLevelSelect << 0 | 0x1000000}, {5, 16384}, {-1, 512}, {54, stateLast << 0 | 0x20},
                {56, stateLevelSelect << 0 | 0x80 | 0x200}, {57, stateLevelSelect << 0 | 0x80}, {25, 1024}, {29, stateLevelSelect << 0 | 0x20 | 0x8000},
                {30, stateMenuItem << 0 | 0x8000}, {31, stateMenuItem << 0 | 0x8000}, {24, stateLevelSelect << 0 | 0x20}, {39, stateOptions << 0 | 0x60},
                {38, stateLevelSelect << 0 | 0xa0 | stateGameOver << 16 | 0x800000}};
        // pairs of {string id, item flags} per state
        stateItems = new int[][]{{16777215, 16777215, 16777215, 11558402}, {16777215}, {41, 45}, {51, 53},
                {20, 2097408, 34, stateTutorial << 0 | 0x20 | 0x30000, 15, stateSelect << 0 | 0x40000, 17, stateScores << 0 | 0x50000}, {40}, {32},
                {20, 2097408},
                {13, 1073741824, 37, 536936448, 20, 2228480, 15, stateSelect << 0 | 0x30000, 8, stateLast << 0 | 0x20 | 0x40000},
                {-1, -1},
                {13, 5242880, 14, stateMenuItem << 0 | 0x10000000 | 0x10000, 16, stateOptions << 0 | 0x20000, 32, stateChallenge << 0 | 0x30000, 56,
                0x800 | stateCredits << 0 | 0x20 | 0x40000, 8, stateLast << 0 | 0x20 | 0x50000}, {58, 58},
                {19, 0x400 | stateHelp << 0, 18, stateLevelSelect << 0 | 0x80 | 0x10000}, {-1},
                {28, 0x2000 | stateLeft << 0, 27, 0x2000 | stateRight << 0 | 0x10000},
                {59, 83886080, 60, 83951616, 61, 84017152, 62, 84082688},
                {59, 150994944, 60, 151060480, 61, 151126016, 62, 151191552},
                {19, stateMenuItem << 0, 18, stateLevelSelect << 0 | 0x20 | 0x10000}, {19, stateResults | 0x60, 18, stateOptions << 0 | 0x60 | 0x10000},
                {19, stateEnding << 0, 18, stateLevelSelect << 0 | 0x10000 | 0x80000000}};
        // Nine rows of five ints, matching the nine-item cap in addItem and the five fields it
        // writes.
        menuItems = new int[][]{new int[5], new int[5], new int[5], new int[5], new int[5], new int[5], new int[5], new int[5],
                new int[5]};
        // {frame, 1 = lower lane, y offset}
        effectTable = new int[][]{{0, 0, 30}, {1, 1, -15}, {2, 0, 80}, {3, 1, 11}, {4, 0, 10}, {5, 1, 11}};
        // All three start at -1 so the first update in screenState 1 sees no effect and picks one.
        effectX = -1;
        effectY = -1;
        effectIndex = -1;
    }

    public final void setState(final int stateId, final int selectIndex) {
        // Clears the item count, selection and scroll, and starts panelWidth at 20 so addItem can
        // grow it to the widest label.
        resetMenu();
        hintTimer = 0;
        // While the menu overlays play, the game scene underneath is asked to redraw for the new
        // panel.
        if (PlayMenu.playing) {
            GameStage.redrawNeeded = true;
        }
        // A zero line count makes updateHint rebuild the title block for the new state.
        this.lineCount = 0;
        PlayMenu.currentState = stateId;
        // Only the name-entry branch turns the lock back on.
        GameCanvas.inputLocked = false;
        final int flags;
        switch ((flags = PlayMenu.stateFlags[PlayMenu.currentState][1]) & 0xF00) {
            case 1024: {
                // The name field starts from the current playerName, so reopening it shows the
                // last name used.
                this.inputText.delete(0, this.inputText.length());
                this.inputText.append(PlayMenu.playerName);
                PlayMenu.nameEntered = true;
                GameCanvas.inputLocked = true;
                break;
            }
            case 0: {
                // This holds a row position, while selectIndex is matched against each item's slot
                // bits 16 to 19. For example, the stateSelect back target asks for selection 4 in
                // stateOptions, which picks the row whose slot is 4 (string 15) even when earlier
                // rows were filtered out.
                int selectTarget = 0;
                for (int idx = 0; idx < PlayMenu.stateItems[PlayMenu.currentState].length; idx += 2) {
                    int itemFlags = PlayMenu.stateItems[PlayMenu.currentState][idx + 1];
                    int itemId = PlayMenu.stateItems[PlayMenu.currentState][idx + 0];
                    final int slot = (itemFlags & 0xF0000) >> 16;
                    // An item is skipped when it has 0x800 and string 56 or replacement 8 is
                    // missing, when it has 0x100000 and no game is loaded, or when it has 0x200000
                    // and sound is disabled.
                    if ((itemFlags & 0x800) == 0x0 || (StringTable.strings[56] != null && StringTable.replacements[8][1] != null)) {
                        if ((itemFlags & 0x100000) == 0x0 || GameCanvas.gameLoaded) {
                            if ((itemFlags & 0x200000) == 0x0 || GameCanvas.soundEnabled) {
                                // Locked items stay in the list but show string 33 and are marked
                                // disabled with 0x2000000, so selecting them does nothing.
                                if ((itemFlags & 0x4000000) != 0x0 && (PlayMenu.unlockedMaskA & 1 << slot) == 0x0) {
                                    itemFlags |= 0x2000000;
                                    itemId = 33;
                                }
                                if ((itemFlags & 0x8000000) != 0x0 && (PlayMenu.unlockedMaskB & 1 << slot) == 0x0) {
                                    itemFlags |= 0x2000000;
                                    itemId = 33;
                                }
                                if (slot == selectIndex) {
                                    selectTarget = PlayMenu.itemCount;
                                }
                                this.addItem(slot, itemId, rowHeight(itemFlags), itemFlags, false);
                            }
                        }
                    }
                }
                // The panel is at least two thirds of the screen width, or the widest label plus
                // 20. With a 176-pixel screen and a 130-pixel label that gives 150 instead of 117.
                PlayMenu.panelWidth = Math.max(GameCanvas.screenWidth * 2 / 3, PlayMenu.panelWidth + 12 + 8);
                PlayMenu.panelHeight = GameCanvas.hudTop * 2 / 3;
                PlayMenu.panelX = GameCanvas.centerX - (PlayMenu.panelWidth >> 1);
                // Shift binds looser than minus, so this is (hudTop - panelHeight) / 2, centring
                // the panel above the HUD.
                PlayMenu.panelY = GameCanvas.hudTop - PlayMenu.panelHeight >> 1;
                // States with 0x8000 override the slot match. stateMenuItem uses useHint, and
                // stateLeft and stateRight find the row whose slot equals savedSlot or slotChoice,
                // keeping the earlier target when none matches.
                if ((flags & 0x8000) != 0x0) {
                    if (stateId == PlayMenu.stateMenuItem) {
                        selectTarget = (PlayMenu.useHint ? 0 : 1);
                    }
                    else if (stateId == PlayMenu.stateLeft) {
                        for (int idx = PlayMenu.itemCount - 1; idx >= 0; --idx) {
                            int slot;
                            if ((slot = (PlayMenu.menuItems[idx][4] & 0xF0000) >> 16) == PlayMenu.savedSlot) {
                                selectTarget = idx;
                                break;
                            }
                        }
                    }
                    else if (stateId == PlayMenu.stateRight) {
                        for (int idx = PlayMenu.itemCount - 1; idx >= 0; --idx) {
                            int slot;
                            if ((slot = (PlayMenu.menuItems[idx][4] & 0xF0000) >> 16) == PlayMenu.slotChoice) {
                                selectTarget = idx;
                                break;
                            }
                        }
                    }
                }
                // Snaps the scroll straight to the chosen row, without easing, so a new screen
                // opens already centred.
                selectItem(selectTarget, false);
                break;
            }
            case 768: {
                // On the score table selectIndex is the page shown, and the four pages are titled
                // with strings 59 to 62 for updateHint.
                PlayMenu.selectedIndex = selectIndex;
                PlayMenu.itemCount = PlayMenu.scoreNames.length;
                PlayMenu.menuItems[0][1] = 59;
                PlayMenu.menuItems[1][1] = 60;
                PlayMenu.menuItems[2][1] = 61;
                PlayMenu.menuItems[3][1] = 62;
                PlayMenu.scrollOffset = 0;
                PlayMenu.panelWidth = GameCanvas.screenWidth - 8;
                PlayMenu.panelHeight = GameCanvas.hudTop - 8;
                PlayMenu.panelX = GameCanvas.centerX - (PlayMenu.panelWidth >> 1);
                PlayMenu.panelY = GameCanvas.hudTop - PlayMenu.panelHeight >> 1;
                break;
            }
            case 256: {
                // Each splash entry is a background colour. With string id and height -1 these
                // rows are never measured or laid out.
                for (int idx2 = 0; idx2 < PlayMenu.stateItems[PlayMenu.currentState].length; ++idx2) {
                    this.addItem(PlayMenu.stateItems[PlayMenu.currentState][idx2], -1, -1, 0, false);
                }
                // Starting at -1 lets the first update increment to image 0 and load it.
                PlayMenu.selectedIndex = -1;
                if (PlayMenu.currentState == PlayMenu.stateMainMenu) {
                    PlayMenu.currentImages = PlayMenu.splashImages;
                    break;
                }
                PlayMenu.currentImages = PlayMenu.exitImages;
                break;
            }
            case 512: {
                // One page per string id from first to last inclusive. For example, stateSelect's
                // {41, 45} gives five pages, and startChallenge writes {stage, stage} for a single
                // page.
                final int first = PlayMenu.stateItems[PlayMenu.currentState][0];
                final int last = (PlayMenu.stateItems[PlayMenu.currentState].length > 1) ? PlayMenu.stateItems[PlayMenu.currentState][1] : first;
                int idx3 = 0;
                for (int value = first; value <= last; ++value, ++idx3) {
                    PlayMenu.menuItems[idx3][1] = value;
                    ++PlayMenu.itemCount;
                }
                // The results page uses the list-sized panel. Because resetMenu left panelWidth at
                // 20, this always comes to two thirds of the screen width.
                if (PlayMenu.currentState == PlayMenu.stateResults) {
                    PlayMenu.panelWidth = Math.max(GameCanvas.screenWidth * 2 / 3, PlayMenu.panelWidth + 12 + 8);
                    PlayMenu.panelHeight = GameCanvas.hudTop * 2 / 3;
                    PlayMenu.panelX = GameCanvas.centerX - (PlayMenu.panelWidth >> 1);
                    PlayMenu.panelY = GameCanvas.hudTop - PlayMenu.panelHeight >> 1;
                    break;
                }
                PlayMenu.panelWidth = GameCanvas.screenWidth - 8;
                PlayMenu.panelHeight = GameCanvas.hudTop - 8;
                PlayMenu.panelX = GameCanvas.centerX - (PlayMenu.panelWidth >> 1);
                PlayMenu.panelY = GameCanvas.hudTop - PlayMenu.panelHeight >> 1;
                break;
            }
        }
        // Drops the previous screen's wrapped text so updateHint rewraps for this state.
        this.clearText();
        this.delay = 0;
        // Passes every key bit to queueKeys, as the handlers do with the single bit they act on,
        // so keys from the previous screen are not acted on here.
        GameCanvas.queueKeys(-1);
        GameCanvas.repaintNeeded = true;
        // The splash and ending screens set screenState 0 and call GameStage.releaseImages. Other
        // screens move to screenState 1 unless the menu overlays play or an in-game challenge
        // page.
        if (PlayMenu.currentState == PlayMenu.stateMainMenu || PlayMenu.currentState == PlayMenu.stateEnding) {
            GameCanvas.screenState = 0;
            this.delay = 0;
            GameStage.releaseImages();
        }
        else if (!PlayMenu.playing && (!PlayMenu.challengeMode || GameCanvas.screenState != 2)) {
            GameCanvas.screenState = 1;
        }
        this.updateHint();
        System.gc();
    }

    /**
     * Row height by row type. With cellHeights[3] = 12, a plain row is 32 and a label-and-value
     * row is 56; types 0x200 and 0x300 take no height.
     */
    private static final int rowHeight(final int itemFlags) {
        switch (itemFlags & 0x300) {
            case 0: {
                return GameCanvas.cellHeights[3] + 20;
            }
            case 256: {
                return (GameCanvas.cellHeights[3] << 1) + 12 + 20;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The scroll target is the centre of the row. With ease false, scrollPos jumps there at once;
     * with ease true, update eases toward it.
     */
    private static final void selectItem(final int selectedIndex, final boolean ease) {
        PlayMenu.selectedIndex = selectedIndex;
        // Row offset plus half its height. For a row at offset 60 with height 32 this is 76, and
        // paint draws that row's middle at the box centre.
        PlayMenu.scrollTarget = ease ? (PlayMenu.menuItems[selectedIndex][3] + (PlayMenu.menuItems[selectedIndex][2] >> 1)) : (PlayMenu.scrollPos = PlayMenu.menuItems[selectedIndex][3] + (PlayMenu.menuItems[selectedIndex][2] >> 1));
    }

    /**
     * Appends one row to menuItems, grows panelWidth to fit its text, and optionally starts easing
     * toward it.
     */
    private final void addItem(final int targetOrColour, final int stringId, final int height, final int itemFlags, final boolean select) {
        // Rows past the ninth are dropped silently, since menuItems has nine rows.
        if (PlayMenu.itemCount >= 9) {
            return;
        }
        final int[] item = PlayMenu.menuItems[PlayMenu.itemCount];
        item[0] = targetOrColour;
        item[1] = stringId;
        item[2] = height;
        // Rows stack from offset 0. With heights 32, 32 and 56, the offsets are 0, 32 and 64.
        item[3] = ((PlayMenu.itemCount == 0) ? 0 : (PlayMenu.menuItems[PlayMenu.itemCount - 1][3] + PlayMenu.menuItems[PlayMenu.itemCount - 1][2]));
        item[4] = itemFlags;
        ++PlayMenu.itemCount;
        if (stringId >= 0) {
            int width = GameCanvas.measureString(StringTable.strings[stringId], 3);
            int valueWidth;
            // A value row also needs room for both arrow frames and margins, (frame width + 8) *
            // 2, plus the wider of its two value labels; the shift binds after the additions.
            if ((itemFlags & 0x300) == 0x100 && (valueWidth = (GameStage.frameRects[GameStage.spriteFrameIndex(1, -1, -1) + 2][4] + 4 + 4 << 1) + maxLabelWidth(itemFlags & 0x7000)) > width) {
                width = valueWidth;
            }
            if (width > PlayMenu.panelWidth) {
                PlayMenu.panelWidth = width;
            }
        }
        if (select) {
            selectItem(PlayMenu.itemCount - 1, true);
        }
    }

    /**
     * Called first by setState. panelWidth 20 is the floor that addItem widens from.
     */
    private static final void resetMenu() {
        PlayMenu.itemCount = 0;
        PlayMenu.selectedIndex = 0;
        PlayMenu.scrollPos = (PlayMenu.scrollTarget = 0);
        PlayMenu.panelWidth = 20;
    }

    /**
     * Draws the backdrop and, if framed is set, the framed box. The inner box is stored in boxX to
     * boxHeight and textTop/textBottom, which paint and drawArrows read later, so this must run
     * first.
     */
    private void drawPanel(final Graphics graphics, final int screenType, final boolean framed) {
        // While the game or an in-game challenge page shows behind, no backdrop is drawn so the
        // scene stays visible.
        if (PlayMenu.playing || (PlayMenu.challengeMode && GameCanvas.screenState == 2)) {}
        else if ((screenType & 0xF00) == 0x300) {
            graphics.setColor(44012);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
        }
        else {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            // Other screens draw the backdrop and, once update has chosen one, the drifting effect
            // frame clipped to the area above the HUD.
            RaceLevel.paintBackdrop(graphics, 0, 16, 0, GameCanvas.hudTop);
            if (PlayMenu.effectIndex > -1) {
                GameStage.drawFrame(graphics, 28, PlayMenu.effectTable[PlayMenu.effectIndex][0], PlayMenu.effectX, PlayMenu.effectY, 20, true, 0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
        }
        if (framed) {
            int panelX = PlayMenu.panelX;
            int panelY = PlayMenu.panelY;
            int panelWidth = PlayMenu.panelWidth;
            int panelHeight = PlayMenu.panelHeight;
            // The frame is drawn at the outer panel, then everything inside is inset 6 pixels on
            // each side.
            GameStage.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 15);
            panelX += 6;
            panelWidth -= 12;
            panelY += 6;
            panelHeight -= 12;
            // Title lines go at the top of the inset area, one barRowHeight each, with a 4-pixel
            // gap before the inner box, which shrinks to match.
            if (this.lineCount > 0) {
                for (int j = 0; j < this.lineCount; ++j, panelY += GameStage.barRowHeight, panelHeight -= GameStage.barRowHeight) {
                    GameCanvas.drawText(graphics, this.textLines[j], null, panelX + (panelWidth >> 1), panelY, 17, 3, -1, -1);
                }
                panelY += 4;
                panelHeight -= 4;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            // while a cheat confirmation is shown the box blinks
            if (PlayMenu.hintTimer <= 0 || (GameCanvas.frameCounter & 0x4) != 0x0) {
                graphics.setColor(44012);
                graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            }
            graphics.setColor(0);
            // The one-pixel border sits just outside the inner box, so the fill and the border do
            // not overlap.
            graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 2 - 1, panelHeight + 2 - 1);
            PlayMenu.boxX = panelX;
            PlayMenu.boxY = panelY;
            PlayMenu.boxWidth = panelWidth;
            PlayMenu.boxHeight = panelHeight;
            this.textTop = PlayMenu.boxY;
            this.textBottom = PlayMenu.boxY + PlayMenu.boxHeight;
        }
    }

    /**
     * Draws paging arrows beside the box and the animated strip along the HUD top. These depend on
     * boxX to boxHeight, so drawPanel must already have run this frame.
     */
    private static void drawArrows(final Graphics graphics, final int screenType) {
        boolean pageArrows = false;
        boolean showStrip = true;
        switch (screenType & 0xF00) {
            // Text pages get side arrows when there is more than one page. They hide the strip
            // except on the results page.
            case 512: {
                if (PlayMenu.itemCount > 1) {
                    pageArrows = true;
                }
                if (PlayMenu.currentState != PlayMenu.stateResults) {
                    showStrip = false;
                    break;
                }
                break;
            }
            case 768: {
                if (PlayMenu.itemCount > 1) {
                    pageArrows = true;
                }
                showStrip = false;
                break;
            }
        }
        if (pageArrows) {
            final int bounce;
            // The arrows sit 2 pixels outside the box and move out by blinkPhase * 4 / 8 pixels,
            // mirrored on each side.
            GameStage.drawFrame(graphics, 1, 2, PlayMenu.boxX - 2 - (bounce = GameCanvas.blinkPhase * 4 / 8), PlayMenu.boxY + (PlayMenu.boxHeight >> 1), 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
            GameStage.drawFrame(graphics, 1, 3, PlayMenu.boxX + PlayMenu.boxWidth + 2 + bounce, PlayMenu.boxY + (PlayMenu.boxHeight >> 1), 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
        }
        if (showStrip) {
            // The strip cycles through four frames, advancing every 32 frames.
            GameStage.drawFrame(graphics, 3, (GameCanvas.frameCounter >> 5) % 4, 0, GameCanvas.hudTop - 1, 0, false, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
        }
    }

    /**
     * Draws the current state by screen type and sets the soft keys. It relies on setState having
     * built menuItems and on updateHint having built the title and wrapped text.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
        int leftKey = -1;
        int rightKey = -1;
        final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
        // Offset used to bob the selected row's text and the score arrows, shifted down by 2.
        int bounce = GameCanvas.blinkPhase * 4 / 8;
        bounce -= 2;
        switch (flags & 0xF00) {
            // Name entry draws its own box sized to the prompt instead of the framed panel.
            case 1024: {
                drawPanel(graphics, flags & 0xF00, false);
                int boxW = GameCanvas.screenWidth - 8;
                final int textHeight = this.wrapCount * GameStage.barRowHeight;
                final int fieldHeight = GameCanvas.cellHeights[3] + 8;
                // Box height is the prompt lines, the input field, a 4-pixel gap and 12-pixel
                // margins top and bottom. Two prompt lines of 14 pixels with cellHeights[3] = 12
                // give 28 + 20 + 4 + 24 = 76.
                final int boxH = textHeight + fieldHeight + 4 + 24;
                int boxTop = GameCanvas.hudTop - boxH >> 1;
                GameStage.drawPanel(graphics, 4, boxTop, boxW, boxH, 15);
                boxTop += 12;
                boxW -= 24;
                this.textTop = boxTop;
                this.textBottom = this.textTop + textHeight;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
                this.drawText(graphics, GameCanvas.centerX, 0, 0, false);
                final int fieldWidth = boxW >> 1;
                final int fieldX = GameCanvas.centerX - (fieldWidth >> 1);
                final int fieldY = this.textBottom + 4;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
                graphics.setColor(16540238);
                graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                graphics.setColor(0);
                graphics.drawRect(fieldX, fieldY, fieldWidth - 1, fieldHeight - 1);
                // The cursor shows on half of each eight-frame cycle.
                if ((GameCanvas.frameCounter & 0x4) == 0x0) {
                    int cursorX;
                    int cursorWidth;
                    // With no character being cycled and fewer than three characters, the cursor
                    // is a space-wide block just past the centred text, or centred when the field
                    // is empty. Otherwise it covers the last character, the one still cycling.
                    if (this.keyTimer <= 0 && this.inputText.length() < 3) {
                        cursorWidth = GameCanvas.charWidth(' ', 3);
                        if (this.inputText.length() == 0) {
                            cursorX = fieldX + (fieldWidth - cursorWidth >> 1);
                        }
                        else {
                            cursorX = fieldX + (fieldWidth >> 1) + (GameCanvas.measureText(this.inputText, 3) >> 1);
                        }
                    }
                    else {
                        cursorWidth = GameCanvas.charWidth(this.inputText.charAt(this.inputText.length() - 1), 3);
                        cursorX = fieldX + (fieldWidth >> 1) + (GameCanvas.measureText(this.inputText, 3) >> 1) - cursorWidth;
                        ++cursorWidth;
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
                    graphics.setColor(9360870);
                    graphics.fillRect(cursorX, fieldY + 1, cursorWidth, fieldHeight - 2);
                }
                GameCanvas.drawText(graphics, this.inputText, null, fieldX + (fieldWidth >> 1), fieldY + (fieldHeight >> 1), 3, 3, -1, -1);
                drawArrows(graphics, 1024);
                // Right soft key 3 appears once there is any text. Left soft key 2 appears only if
                // some character is not a space, matching the check update makes before
                // confirming.
                if (this.inputText.length() > 0) {
                    rightKey = 3;
                    for (int idx = 0; idx < this.inputText.length(); ++idx) {
                        if (this.inputText.charAt(idx) != ' ') {
                            leftKey = 2;
                        }
                    }
                    break;
                }
                break;
            }
            case 512: {
                drawPanel(graphics, 512, true);
                this.drawText(graphics, GameCanvas.centerX, this.wrapScroll, 0, false);
                drawArrows(graphics, flags & 0xF00);
                // An in-game challenge page, or a state with 0x2000000, offers left soft key 2;
                // other text pages offer right soft key 6.
                if ((PlayMenu.challengeMode && GameCanvas.screenState == 2) || (flags & 0x2000000) != 0x0) {
                    leftKey = 2;
                    break;
                }
                rightKey = 6;
                break;
            }
            case 768: {
                drawPanel(graphics, 768, true);
                final int boxX = PlayMenu.boxX;
                final int boxY = PlayMenu.boxY;
                final int boxWidth = PlayMenu.boxWidth;
                // The header band holds strings 25 and 50 at the left and right edges; the list
                // starts one pixel below its divider line.
                final int headerHeight = GameCanvas.cellHeights[3] + 8;
                graphics.setColor(13695738);
                graphics.fillRect(boxX, boxY, boxWidth, headerHeight);
                int listTop = boxY + headerHeight;
                graphics.setColor(0);
                graphics.drawLine(boxX, listTop, boxX + boxWidth, listTop);
                GameCanvas.drawText(graphics, null, StringTable.strings[25], boxX + 4, listTop - (headerHeight >> 1), 6, 3, -1, -1);
                GameCanvas.drawText(graphics, null, StringTable.strings[50], boxX + boxWidth - 4, listTop - (headerHeight >> 1), 10, 3, -1, -1);
                ++listTop;
                final int listHeight = PlayMenu.boxHeight - headerHeight;
                int rowHeight = GameCanvas.cellHeights[3] + 8;
                PlayMenu.scrollRange = PlayMenu.scoreCount * rowHeight;
                final int clipTop = listTop;
                final int clipBottom = listTop + listHeight - 1;
                // If all ten rows fit, rowHeight is stretched to share the list height and the
                // block is centred. A 200-pixel list gets 20-pixel rows starting at listTop.
                // Otherwise rows start at listTop shifted up by scrollOffset.
                final boolean scrollable = PlayMenu.scrollRange > listHeight;
                final int anchorY;
                final int anchorOffset;
                if (scrollable) {
                    anchorY = listTop;
                    anchorOffset = PlayMenu.scrollOffset;
                }
                else {
                    rowHeight = listHeight / PlayMenu.scoreCount;
                    anchorY = listTop + (listHeight >> 1);
                    anchorOffset = rowHeight * PlayMenu.scoreCount >> 1;
                }
                int rowY = anchorY - anchorOffset;
                for (int rank = 0; rank < PlayMenu.scoreCount; ++rank) {
                    // Rows wholly above the list are skipped and drawing stops at the first row
                    // starting at or below the clip bottom.
                    if (rowY + rowHeight >= clipTop) {
                        if (rowY >= clipBottom) {
                            break;
                        }
                        // The newly inserted row is highlighted only on the page that received it;
                        // other rows alternate two fills by rank parity.
                        if (PlayMenu.selectedIndex == GameStage.optionIndex && PlayMenu.insertedSlot == rank) {
                            graphics.setClip(0, clipTop, GameCanvas.screenWidth, clipBottom - clipTop);
                            graphics.setColor(16750899);
                            graphics.fillRect(boxX, rowY, boxWidth, rowHeight);
                            graphics.setColor(0);
                            graphics.drawLine(boxX, rowY, boxX + boxWidth - 1, rowY);
                            graphics.drawLine(boxX, rowY + rowHeight - 1, boxX + boxWidth - 1, rowY + rowHeight - 1);
                        }
                        else {
                            graphics.setClip(0, clipTop, GameCanvas.screenWidth, clipBottom - clipTop);
                            graphics.setColor(((rank & 0x1) == 0x0) ? 13684986 : 16448208);
                            graphics.fillRect(boxX, rowY, boxWidth, rowHeight);
                        }
                        GameCanvas.drawText(graphics, null, PlayMenu.scoreNames[PlayMenu.selectedIndex][rank], boxX + 4, rowY + (rowHeight >> 1), 6, 3, clipTop, clipBottom);
                        GameCanvas.drawText(graphics, null, PlayMenu.scoreValues[PlayMenu.selectedIndex][rank], boxX + boxWidth - 4, rowY + (rowHeight >> 1), 10, 3, clipTop, clipBottom);
                    }
                    rowY += rowHeight;
                }
                // The up arrow shows once scrolled, and the down arrow until scrollOffset reaches
                // the same limit update clamps to.
                if (scrollable) {
                    if (PlayMenu.scrollOffset > 0) {
                        GameStage.drawFrame(graphics, 1, 0, boxX + (boxWidth >> 1), clipTop - bounce, 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
                    }
                    if (PlayMenu.scrollOffset < PlayMenu.scrollRange - (PlayMenu.boxHeight - (GameCanvas.cellHeights[3] + 8 + 1)) - 1) {
                        GameStage.drawFrame(graphics, 1, 1, boxX + (boxWidth >> 1), clipBottom + bounce, 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
                    }
                }
                drawArrows(graphics, flags & 0xF00);
                if (confirmPending) {
                    leftKey = 2;
                    break;
                }
                rightKey = 6;
                break;
            }
            // Rows are laid out from scrollPos so that the row at scrollPos sits at the box's
            // vertical centre.
            case 0: {
                drawPanel(graphics, flags & 0xF00, true);
                int boxBottom = PlayMenu.boxY;
                boxBottom += PlayMenu.boxHeight;
                int rowX = PlayMenu.boxX;
                int rowY = PlayMenu.boxY + (PlayMenu.boxHeight >> 1) - PlayMenu.scrollPos;
                int rowWidth = PlayMenu.boxWidth;
                for (int row = 0; row < PlayMenu.itemCount; ++row) {
                    final int rowHeight = PlayMenu.menuItems[row][2];
                    // Rows ending above the box are skipped, and the loop stops once a row starts
                    // below it.
                    if (rowY + rowHeight >= PlayMenu.boxY) {
                        if (rowY > boxBottom) {
                            break;
                        }
                        // Disabled rows, locked ones included, still take the highlight, in a
                        // second colour.
                        final boolean enabled = (PlayMenu.menuItems[row][4] & 0x2000000) == 0x0;
                        if (row == PlayMenu.selectedIndex) {
                            graphics.setClip(0, PlayMenu.boxY, GameCanvas.screenWidth, boxBottom - PlayMenu.boxY);
                            graphics.setColor(enabled ? 9360870 : 7829367);
                            graphics.fillRect(rowX, rowY, rowWidth - 1, rowHeight);
                            graphics.setColor(7368816);
                            graphics.drawRect(rowX, rowY, rowWidth - 1, rowHeight - 1);
                        }
                        switch (PlayMenu.menuItems[row][4] & 0x300) {
                            case 0: {
                                GameCanvas.drawText(graphics, null, StringTable.strings[PlayMenu.menuItems[row][1]], rowX + (rowWidth >> 1), rowY + (rowHeight >> 1) + ((row == PlayMenu.selectedIndex) ? bounce : 0), 3, 3, PlayMenu.boxY, boxBottom);
                                break;
                            }
                            case 256: {
                                // A value row puts its label 10 pixels from its top and the
                                // current value on a field below. Only the selected row gets the
                                // field fill and the bouncing left and right arrows.
                                final int labelY = rowY + 10;
                                GameCanvas.drawText(graphics, null, StringTable.strings[PlayMenu.menuItems[row][1]], rowX + (rowWidth >> 1), labelY, 17, 3, PlayMenu.boxY, boxBottom);
                                graphics.setClip(0, PlayMenu.boxY, GameCanvas.screenWidth, boxBottom - PlayMenu.boxY);
                                final int valueY = labelY + (GameCanvas.cellHeights[3] + 4);
                                final int valueHeight = GameCanvas.cellHeights[3] + 8;
                                if (row == PlayMenu.selectedIndex) {
                                    final int inset = GameStage.frameRects[GameStage.frameGroups[1][2] + 2][4] + 4 + 8;
                                    graphics.setColor(16540238);
                                    graphics.fillRect(rowX + inset + 4, valueY, rowWidth - (inset + 4 << 1), valueHeight);
                                    graphics.setColor(0);
                                    graphics.drawRect(rowX + inset + 4, valueY, rowWidth - (inset + 4 << 1) - 1, valueHeight - 1);
                                    final int bounceOffset = GameCanvas.blinkPhase * 4 / 8;
                                    GameStage.drawFrame(graphics, 1, 2, rowX + 4 + bounceOffset, valueY + (valueHeight >> 1), 6, true, GameStage.noClip, PlayMenu.boxY, GameStage.noClip, boxBottom - PlayMenu.boxY);
                                    GameStage.drawFrame(graphics, 1, 3, rowX + rowWidth - 4 - bounceOffset, valueY + (valueHeight >> 1), 10, true, GameStage.noClip, PlayMenu.boxY, GameStage.noClip, boxBottom - PlayMenu.boxY);
                                }
                                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
                                // The value text comes from valueLabel, which picks the string for
                                // the row's setting bits 12 to 14.
                                GameCanvas.drawText(graphics, null, StringTable.strings[valueLabel(PlayMenu.menuItems[row][4] & 0x7000)], rowX + (rowWidth >> 1), valueY + (valueHeight >> 1), 3, 3, PlayMenu.boxY, boxBottom);
                                break;
                            }
                        }
                    }
                    rowY += rowHeight;
                }
                drawArrows(graphics, flags & 0xF00);
                // Left soft key 10 is used for a value row with setting 0, and 2 for everything
                // else.
                leftKey = (((PlayMenu.menuItems[PlayMenu.selectedIndex][4] & 0x7100) == 0x100) ? 10 : 2);
                // Right soft key: CMD_BACK on the pause state, 9 on stateLevelSelect, CMD_SELECT
                // on stateSettings, otherwise 6.
                rightKey = ((PlayMenu.currentState == PlayMenu.stateGameOver) ? GameCanvas.CMD_BACK : ((PlayMenu.currentState == PlayMenu.stateLevelSelect) ? 9 : ((PlayMenu.currentState == PlayMenu.stateSettings) ? GameCanvas.CMD_SELECT : 6)));
                break;
            }
            // The splash fills the whole screen with the item's colour, then centres the image;
            // anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
            case 256: {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (PlayMenu.selectedIndex >= 0) {
                    graphics.setColor(PlayMenu.menuItems[PlayMenu.selectedIndex][0]);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, GameCanvas.centerX, GameCanvas.screenHeight >> 1, 3);
                    // The mask 8 matches only selectedIndex 3, so replacement text 5 is drawn over
                    // the fourth splash alone.
                    if ((8 & 1 << PlayMenu.selectedIndex) != 0x0) {
                        GameCanvas.drawText(graphics, null, StringTable.replacements[5][1], 2, GameCanvas.screenHeight - 10 - 3, 36, 3, -1, -1);
                    }
                }
                leftKey = 2;
                break;
            }
        }
        GameCanvas.setSoftKeys(leftKey, rightKey);
    }

    /**
     * Builds the title block into textLines and, for name entry and text pages, the body into
     * wrapLines. update calls it every frame on those screens, so the lineCount and wrapCount
     * checks keep it from rebuilding until one of them is reset to 0.
     */
    private void updateHint() {
        // The title is built only when the state has a title string and textLines is empty.
        boolean showText = PlayMenu.stateFlags[PlayMenu.currentState][0] >= 0 && this.lineCount == 0;
        // Nonzero while the body text has not been wrapped yet.
        int i = (this.wrapCount != 0 && this.wrapLines != null) ? 0 : 1;
        boolean b = false;
        if (showText) {
            PlayMenu.textBuffer.delete(0, PlayMenu.textBuffer.length());
        }
        final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
        switch (flags & 0xF00) {
            case 1024: {
                if (showText) {
                    b = true;
                }
                if (i != 0) {
                    GameCanvas.scratch.delete(0, GameCanvas.scratch.length());
                    // The name-entry prompt is string 46, wrapped to the screen width minus 8 and
                    // not scrollable.
                    this.setText(GameCanvas.scratch.append(StringTable.strings[46]), null, GameCanvas.screenWidth - 8, 3, 0, GameCanvas.hudTop, 0, 0, false);
                    break;
                }
                break;
            }
            case 0: {
                if (showText) {
                    b = true;
                    break;
                }
                break;
            }
            case 256: {
                showText = false;
                break;
            }
            // A text page body is the current page's string, wrapped to the panel's inner width
            // with arrows allowed.
            case 512: {
                if (i != 0) {
                    GameCanvas.scratch.delete(0, GameCanvas.scratch.length());
                    this.setText(GameCanvas.scratch.append(StringTable.strings[PlayMenu.menuItems[PlayMenu.selectedIndex][1]]), null, PlayMenu.panelWidth - 12, 3, 0, GameCanvas.hudTop, 0, 0, true);
                }
                // the page title and counter are shared with the score table
            }
            case 768: {
                if (showText) {
                    PlayMenu.textBuffer.append(StringTable.strings[PlayMenu.stateFlags[PlayMenu.currentState][0]]);
                    // The score table adds the current page's name, one of strings 59 to 62, under
                    // its title.
                    if ((flags & 0xF00) == 768) {
                        PlayMenu.textBuffer.append("\n");
                        PlayMenu.textBuffer.append(StringTable.strings[PlayMenu.menuItems[PlayMenu.selectedIndex][1]]);
                    }
                    // With several pages, string 35 gets %p and %t replaced. On page index 1 of 5
                    // they become "2" and "5".
                    if (PlayMenu.itemCount > 1) {
                        final String pageText = GameStage.replaceAll(GameStage.replaceAll(StringTable.strings[35], "%p", Integer.toString(PlayMenu.selectedIndex + 1)), "%t", Integer.toString(PlayMenu.itemCount));
                        PlayMenu.textBuffer.append("\n");
                        PlayMenu.textBuffer.append(pageText);
                    }
                }
                break;
            }
        }
        if (showText) {
            if (b) {
                PlayMenu.textBuffer.append(StringTable.strings[PlayMenu.stateFlags[PlayMenu.currentState][0]]);
                // The pause title adds progress and, unless useHint is set, a line picked by
                // spareLives clamped to 0 to 2.
                if (PlayMenu.currentState == PlayMenu.stateGameOver && !GameCanvas.isDemo) {
                    PlayMenu.textBuffer.append("\n");
                    PlayMenu.textBuffer.append(StringTable.strings[55]);
                    PlayMenu.textBuffer.append(": ");
                    PlayMenu.textBuffer.append(GameStage.currentStageProgress());
                    if (!PlayMenu.useHint) {
                        PlayMenu.textBuffer.append("\n");
                        PlayMenu.textBuffer.append(StringTable.strings[GameStage.progressStringIds[Math.max(0, Math.min(GameStage.spareLives, 2))]]);
                    }
                }
            }
            // The assembled title is wrapped to the panel's inner width into at most four lines,
            // and the count tells drawPanel how much space to reserve.
            this.lineCount = this.wrapText(PlayMenu.textBuffer, this.textLines, 0, PlayMenu.panelWidth - 12, 3, 0, PlayMenu.textBuffer.length());
        }
    }

    /**
     * With b2 true (back from a list) it opens name entry when nameEntered is set, else
     * stateLevelSelect. With b and b2 false (end of splash) it calls startTransition(11, 131, n):
     * n is 1 if sound is enabled, else 5 if nameEntered is set, else 0, in which case
     * stateLevelSelect is preset first.
     */
    private final void advanceState(final boolean b, final boolean b2) {
        int n = 0;
        int n2 = 1;
        if (!b2) {
            n2 = 11;
        }
        if (!b && GameCanvas.soundEnabled) {
            n = 1;
        }
        else if (PlayMenu.nameEntered) {
            if (b2) {
                this.setState(PlayMenu.stateNameInput, 0);
                return;
            }
            n = 5;
        }
        else if (b2) {
            this.setState(PlayMenu.stateLevelSelect, 0);
            return;
        }
        if (n == 0) {
            PlayMenu.currentState = PlayMenu.stateLevelSelect;
            PlayMenu.selectedIndex = 0;
        }
        GameCanvas.startTransition(n2, 131, n);
    }

    /**
     * Runs one menu step: it starts the menu music when allowed, handles code entry, dispatches on
     * the screen type, and moves the backdrop effect. setState must have prepared the current
     * state first.
     */
    public final void update() {
        int soundOk = 1;
        // While pendingDelay is positive, the music logic runs only with key bit 0x100000 held,
        // and each such call lowers pendingDelay by one instead of playing.
        if (GameCanvas.pendingDelay > 0 && (GameCanvas.heldKeys & 0x100000) == 0x0) {
            soundOk = 0;
        }
        if (soundOk == 1) {
            // Music is started only on menu screens (screenState 1) or over play outside a
            // challenge, and only when nothing is already playing.
            soundOk = ((GameCanvas.screenState == 1 || (GameCanvas.screenState == 2 && PlayMenu.playing && !PlayMenu.challengeMode)) ? 1 : 0);
            if (soundOk == 1 && !SoundPlayer.isPlaying()) {
                if (GameCanvas.pendingDelay == 0) {
                    GameCanvas.soundPlayer.play((byte)0, 64, 0);
                }
                else {
                    --GameCanvas.pendingDelay;
                }
            }
        }
        final int screenFlags = PlayMenu.stateFlags[PlayMenu.currentState][1];
        // Counts down the blink started by a matched code, clamped at 0.
        PlayMenu.hintTimer -= 67;
        if (PlayMenu.hintTimer < 0) {
            PlayMenu.hintTimer = 0;
        }
        // Code entry works only on states with flag 0x2000 once cheatsArmed is set. Holding the
        // 0x10000 key restarts entry; digits are recorded only after it is released.
        if (PlayMenu.cheatsArmed && (screenFlags & 0x2000) != 0x0) {
            if (PlayMenu.keyCount >= 0 && (GameCanvas.heldKeys & 0x10000) == 0x0) {
                if (PlayMenu.keyCount >= PlayMenu.keyCodes.length) {
                    // the entered digits read as one decimal number select the cheat
                    int n2 = 0;
                    // Digits are weighted from the last one up. Keys 1, 2, 3, 4, 5, 6 give 123456,
                    // which matches no case, so nothing changes and entry goes idle.
                    int n3 = 1;
                    for (int idx = PlayMenu.keyCodes.length - 1; idx >= 0; --idx, n3 *= 10) {
                        n2 += PlayMenu.keyCodes[idx] * n3;
                    }
                    switch (n2) {
                        case 335463: {
                            PlayMenu.infiniteLives = !PlayMenu.infiniteLives;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 854856: {
                            PlayMenu.infiniteResources = !PlayMenu.infiniteResources;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 467757: {
                            PlayMenu.stageSkip = !PlayMenu.stageSkip;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 232323: {
                            PlayMenu.instantClear = !PlayMenu.instantClear;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 683625: {
                            PlayMenu.alwaysHighScore = !PlayMenu.alwaysHighScore;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 664433: {
                            PlayMenu.toggleI = !PlayMenu.toggleI;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        case 324324: {
                            PlayMenu.toggleJ = !PlayMenu.toggleJ;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        // Both masks get bits 0 to 23 set, so every slot-locked item becomes
                        // available.
                        case 886200: {
                            PlayMenu.unlockedMaskA = 16777215;
                            PlayMenu.unlockedMaskB = 16777215;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                        // Deletes the stored records, restores default scores and marks no game as
                        // loaded.
                        case 782233: {
                            GameCanvas.deleteAllRecords();
                            resetScores();
                            GameCanvas.gameLoaded = false;
                            PlayMenu.hintTimer = 4000;
                            break;
                        }
                    }
                    // Entry goes idle after every six-digit check, matched or not, and needs the
                    // 0x10000 key again to restart.
                    PlayMenu.keyCount = -1;
                }
                else {
                    // Each held digit key 0 to 9 is taken once and stored in key order until the
                    // six slots are full.
                    for (int idx2 = 0; idx2 < 10; ++idx2) {
                        if ((GameCanvas.heldKeys & 1 << idx2) != 0x0 && PlayMenu.keyCount < PlayMenu.keyCodes.length) {
                            GameCanvas.queueKeys(1 << idx2);
                            PlayMenu.keyCodes[PlayMenu.keyCount++] = idx2;
                        }
                    }
                }
            }
            else if ((GameCanvas.heldKeys & 0x10000) != 0x0) {
                PlayMenu.keyCount = 0;
                GameCanvas.queueKeys(-1);
            }
        }
        switch (screenFlags & 0xF00) {
            case 256: {
                // The splash waits out delay, or ends early on the 0x20000 key. The call that ends
                // it only zeroes delay, and the following call shows the next image.
                if (this.delay > 0) {
                    this.delay -= 67;
                    if (this.delay > 0 && (GameCanvas.heldKeys & 0x20000) == 0x0) {
                        break;
                    }
                    this.delay = 0;
                    GameCanvas.queueKeys(131072);
                    break;
                }
                // Past the last image the ending screen exits the game; the main menu drops its
                // image and hands over to advanceState.
                ++PlayMenu.selectedIndex;
                if (PlayMenu.selectedIndex >= PlayMenu.itemCount) {
                    if (PlayMenu.currentState == PlayMenu.stateEnding) {
                        exitGame();
                        return;
                    }
                    GameCanvas.screenState = 1;
                    this.backgroundImage = null;
                    this.advanceState(false, false);
                }
                else {
                    // A failed image load is ignored, leaving the previous image in
                    // backgroundImage.
                    try {
                        this.backgroundImage = Image.createImage(PlayMenu.currentImages[PlayMenu.selectedIndex]);
                        System.gc();
                    }
                    catch (Exception ex) {}
                    GameCanvas.repaintNeeded = true;
                }
                this.delay = 3000;
                break;
            }
            case 512: {
                this.updateHint();
                // On states with 0x2000000, the 0x20000 key goes back only while the left soft key
                // is active and shows id 2.
                if ((screenFlags & 0x2000000) != 0x0 && (GameCanvas.heldKeys & 0x20000) != 0x0 && GameCanvas.leftSoftActive && GameCanvas.softLeft == 2) {
                    GameCanvas.queueKeys(-1);
                    this.setState((screenFlags & 0x1F) >> 0, (screenFlags & 0xE0) >> 5);
                    break;
                }
                // The 0x1000 and 0x2000 bits turn pages with wrap-around. Both counts are zeroed
                // so updateHint rewraps the new page and its counter.
                if (PlayMenu.itemCount > 1 && (GameCanvas.heldKeys & 0x3000) == 0x1000) {
                    GameCanvas.queueKeys(4096);
                    if (--PlayMenu.selectedIndex < 0) {
                        PlayMenu.selectedIndex = PlayMenu.itemCount - 1;
                    }
                    this.wrapCount = 0;
                    this.lineCount = 0;
                    this.updateHint();
                }
                else if (PlayMenu.itemCount > 1 && (GameCanvas.heldKeys & 0x3000) == 0x2000) {
                    GameCanvas.queueKeys(8192);
                    if (++PlayMenu.selectedIndex >= PlayMenu.itemCount) {
                        PlayMenu.selectedIndex = 0;
                    }
                    this.wrapCount = 0;
                    this.lineCount = 0;
                    this.updateHint();
                }
                else if ((GameCanvas.heldKeys & 0xC00) == 0x400) {
                    this.scrollText(-1);
                }
                else if ((GameCanvas.heldKeys & 0xC00) == 0x800) {
                    this.scrollText(1);
                }
                else if (PlayMenu.challengeMode && GameCanvas.screenState == 2 && ((GameCanvas.heldKeys & 0x20000) != 0x0 || (PlayMenu.stageSkip && (GameCanvas.heldKeys & 0x10000) != 0x0))) {
                    GameCanvas.queueKeys(-1);
                    if (PlayMenu.challengeRetry) {
                        PlayMenu.challengeMode = false;
                        PlayMenu.challengeRetry = false;
                        GameCanvas.gameLoaded = false;
                        if (GameStage.stageStarted) {
                            returnToState(-1, -1);
                        }
                        else {
                            GameStage.chooseOption(GameStage.stageType);
                        }
                    }
                    else {
                        PlayMenu.challengeMode = false;
                        PlayMenu.challengeRetry = false;
                        GameStage.redrawNeeded = true;
                        GameStage.needsFlush = true;
                        this.wrapCount = 0;
                        GameStage.refreshTimerText();
                    }
                    System.gc();
                }
                else if ((!PlayMenu.challengeMode || GameCanvas.screenState != 2) && (GameCanvas.heldKeys & 0x40000) != 0x0) {
                    GameCanvas.queueKeys(262144);
                    final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
                    if (PlayMenu.playing) {
                        // The back key uses the playing back target while over a game, and the
                        // normal one otherwise.
                        this.setState((flags & 0x1F0000) >> 16, (flags & 0xE00000) >> 21);
                    }
                    else {
                        this.setState((flags & 0x1F) >> 0, (flags & 0xE0) >> 5);
                    }
                }
                GameCanvas.repaintNeeded = true;
                break;
            }
            case 768: {
                // Left and right switch among the four score pages with wrap-around, resetting the
                // scroll and rebuilding the title for the new page name.
                if ((GameCanvas.heldKeys & 0x3000) == 0x1000) {
                    GameCanvas.queueKeys(4096);
                    if (--PlayMenu.selectedIndex < 0) {
                        PlayMenu.selectedIndex = PlayMenu.scoreNames.length - 1;
                    }
                    PlayMenu.scrollOffset = 0;
                    this.lineCount = 0;
                    this.updateHint();
                }
                else if ((GameCanvas.heldKeys & 0x3000) == 0x2000) {
                    GameCanvas.queueKeys(8192);
                    if (++PlayMenu.selectedIndex >= PlayMenu.scoreNames.length) {
                        PlayMenu.selectedIndex = 0;
                    }
                    PlayMenu.scrollOffset = 0;
                    this.lineCount = 0;
                    this.updateHint();
                }
                if ((GameCanvas.heldKeys & 0xC00) == 0x400) {
                    PlayMenu.scrollOffset -= PlayMenu.scrollStep;
                    if (PlayMenu.scrollOffset < 0) {
                        PlayMenu.scrollOffset = 0;
                    }
                }
                else if ((GameCanvas.heldKeys & 0xC00) == 0x800) {
                    PlayMenu.scrollOffset += PlayMenu.scrollStep;
                    // The limit is the full row height minus the visible list height (box height
                    // less header and divider). Scrolling stops there.
                    final int maxOffset = PlayMenu.scrollRange - (PlayMenu.boxHeight - (GameCanvas.cellHeights[3] + 8 + 1));
                    if (PlayMenu.scrollOffset >= maxOffset) {
                        PlayMenu.scrollOffset = maxOffset;
                    }
                }
                // After a name was just confirmed, the table waits for the select key 0x20000;
                // otherwise the 0x40000 back key leaves. Either way insertedSlot is cleared so the
                // highlight does not reappear.
                final int n3 = PlayMenu.confirmPending ? 131072 : 262144;
                if ((GameCanvas.heldKeys & n3) != 0x0) {
                    GameCanvas.queueKeys(n3);
                    PlayMenu.confirmPending = false;
                    final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
                    PlayMenu.insertedSlot = -1;
                    if (PlayMenu.playing) {
                        this.setState((flags & 0x1F0000) >> 16, (flags & 0xE00000) >> 21);
                    }
                    else {
                        this.setState((flags & 0x1F) >> 0, (flags & 0xE0) >> 5);
                    }
                }
                GameCanvas.repaintNeeded = true;
                break;
            }
            case 1024: {
                this.updateHint();
                // A running multi-tap timer is cut short by the 0x2000 key or runs out. Either way
                // the cycled character is committed and the next press starts a new character.
                if (this.keyTimer > 0) {
                    this.keyTimer = (int) (this.keyTimer - GameCanvas.frameTime);
                    if (this.keyTimer <= 0 || (GameCanvas.heldKeys & 0x2000) != 0x0) {
                        GameCanvas.queueKeys(8192);
                        this.keyTimer = 0;
                        this.lastKey = -1;
                        GameCanvas.repaintNeeded = true;
                    }
                }
                // Forces a repaint every eight frames so the cursor blink keeps drawing.
                if ((GameCanvas.frameCounter & 0x7) == 0x0) {
                    GameCanvas.repaintNeeded = true;
                }
                // multi-tap entry: repeated presses of the same key cycle its characters
                for (int key = 0; key < 10; ++key) {
                    // Each press restarts the 1500 timer. The same key again advances through its
                    // characters, wrapping to the first, and replaces the last character; a new
                    // key appends, or replaces the last character once three are already there.
                    // Key 5 pressed twice gives "J" then "K".
                    if (this.inputText.length() <= 3 && (GameCanvas.heldKeys & 1 << key) != 0x0) {
                        GameCanvas.queueKeys(1 << key);
                        GameCanvas.repaintNeeded = true;
                        this.keyTimer = 1500;
                        if (key != this.lastKey || ++this.repeatIndex >= PlayMenu.keypadChars[key].length) {
                            this.repeatIndex = 0;
                        }
                        if (key != this.lastKey && this.inputText.length() < 3) {
                            this.inputText.append(PlayMenu.keypadChars[key][this.repeatIndex]);
                        }
                        else {
                            this.inputText.setCharAt(this.inputText.length() - 1, PlayMenu.keypadChars[key][this.repeatIndex]);
                        }
                        this.lastKey = key;
                    }
                }
                this.inputLength = this.inputText.length();
                // A name made only of spaces cannot be confirmed.
                boolean allSpaces = true;
                for (int idx4 = 0; idx4 < this.inputLength; ++idx4) {
                    if (this.inputText.charAt(idx4) != ' ') {
                        allSpaces = false;
                    }
                }
                // Confirming on 0x20000 or 0x4000 stores the name, clears name entry, records the
                // score on page GameStage.optionIndex, then shows that page of the table with
                // confirmPending set.
                if ((GameCanvas.heldKeys & 0x24000) != 0x0 && this.inputLength > 0 && !allSpaces) {
                    GameCanvas.queueKeys(-1);
                    PlayMenu.playerName = this.inputText.toString();
                    GameCanvas.inputLocked = false;
                    GameCanvas.gameLoaded = false;
                    PlayMenu.nameEntered = false;
                    PlayMenu.confirmPending = true;
                    // With alwaysHighScore, the stored score is the page's top score plus 1000. For
                    // example, a top score of 35000 stores 36000.
                    insertScore(GameStage.optionIndex, PlayMenu.alwaysHighScore ? Integer.parseInt(PlayMenu.scoreValues[GameStage.optionIndex][0]) + 1000 : GameStage.currentStageValue());
                    this.setState(PlayMenu.stateChallenge, GameStage.optionIndex);
                }
                else if ((GameCanvas.heldKeys & 0x40000) != 0x0) {
                    GameCanvas.queueKeys(262144);
                    this.keyTimer = 0;
                    this.lastKey = -1;
                    if (this.inputLength > 0) {
                        this.inputText.deleteCharAt(this.inputLength - 1);
                        --this.inputLength;
                        GameCanvas.repaintNeeded = true;
                    }
                }
                GameCanvas.repaintNeeded = true;
                break;
            }
            case 0: {
                // Halves the gap to the target each frame: a gap of 40 goes 20, 10, 5, 2, 1. A gap
                // of 1 stays, since 1 >> 1 is 0, while -1 >> 1 is -1, so an upward gap closes
                // fully.
                PlayMenu.scrollPos += (PlayMenu.scrollTarget - PlayMenu.scrollPos >> 1);
                GameCanvas.repaintNeeded = true;
                // Up and down move the selection with wrap-around and ease the scroll toward the
                // new row.
                if ((GameCanvas.heldKeys & 0xC00) == 0x400) {
                    GameCanvas.queueKeys(1024);
                    if (--PlayMenu.selectedIndex < 0) {
                        PlayMenu.selectedIndex = PlayMenu.itemCount - 1;
                    }
                    selectItem(PlayMenu.selectedIndex, true);
                    break;
                }
                if ((GameCanvas.heldKeys & 0xC00) == 0x800) {
                    GameCanvas.queueKeys(2048);
                    if (++PlayMenu.selectedIndex >= PlayMenu.itemCount) {
                        PlayMenu.selectedIndex = 0;
                    }
                    selectItem(PlayMenu.selectedIndex, true);
                    break;
                }
                if ((GameCanvas.heldKeys & 0x40000) != 0x0) {
                    GameCanvas.queueKeys(262144);
                    // Backing out while a name entry is pending and a game is loaded goes to name
                    // entry first.
                    if (PlayMenu.nameEntered && GameCanvas.gameLoaded) {
                        this.setState(PlayMenu.stateNameInput, 0);
                        break;
                    }
                    final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
                    // Leaving stateMenuItem remembers whether a stage had started, which decides
                    // the row reselected next time.
                    if ((flags & 0x8000) != 0x0 && PlayMenu.currentState == PlayMenu.stateMenuItem) {
                        PlayMenu.useHint = GameStage.stageStarted;
                    }
                    // On states with 0x4000, back resumes the game: the menu stops overlaying, the
                    // timer text is refreshed if running, and the current sound stops.
                    if ((flags & 0x4000) != 0x0) {
                        PlayMenu.playing = false;
                        if (GameStage.isTimerRunning()) {
                            GameStage.refreshTimerText();
                        }
                        SoundPlayer.stopCurrent();
                        break;
                    }
                    if (PlayMenu.playing) {
                        this.setState((flags & 0x1F0000) >> 16, (flags & 0xE00000) >> 21);
                        break;
                    }
                    if ((flags & 0x1000000) != 0x0) {
                        this.advanceState(true, true);
                        break;
                    }
                    this.setState((flags & 0x1F) >> 0, (flags & 0xE0) >> 5);
                    break;
                }
                final int itemFlags = PlayMenu.menuItems[PlayMenu.selectedIndex][4];
                switch (itemFlags & 0x300) {
                    // A value row toggles its setting on select, left or right alike, since the
                    // only setting handled has two values.
                    case 256: {
                        if ((GameCanvas.heldKeys & 0x20000) != 0x0) {
                            GameCanvas.queueKeys(131072);
                            toggleMute(itemFlags & 0x7000);
                            break;
                        }
                        if ((GameCanvas.heldKeys & 0x3000) == 0x1000) {
                            GameCanvas.queueKeys(4096);
                            toggleMute(itemFlags & 0x7000);
                            break;
                        }
                        if ((GameCanvas.heldKeys & 0x3000) == 0x2000) {
                            GameCanvas.queueKeys(8192);
                            toggleMute(itemFlags & 0x7000);
                            break;
                        }
                        break;
                    }
                    default: {
                        // Only the 0x20000 key activates a row, and a disabled row swallows the
                        // press without acting.
                        if ((GameCanvas.heldKeys & 0x20000) == 0x0) {
                            break;
                        }
                        GameCanvas.queueKeys(-1);
                        if ((itemFlags & 0x2000000) != 0x0) {
                            break;
                        }
                        boolean proceed = true;
                        int target = (itemFlags & 0x1F) >> 0;
                        int selection = (itemFlags & 0xE0) >> 5;
                        // Flag 0x10000000 sends a loaded game to stateSpecial with selection 1,
                        // and 0x80000000 reuses the state's own back target.
                        if ((itemFlags & 0x10000000) != 0x0 && GameCanvas.gameLoaded) {
                            target = PlayMenu.stateSpecial;
                            selection = 1;
                        }
                        else if ((itemFlags & 0x80000000) != 0x0) {
                            final int flags = PlayMenu.stateFlags[PlayMenu.currentState][1];
                            if (PlayMenu.playing) {
                                target = (flags & 0x1F0000) >> 16;
                                selection = (flags & 0xE00000) >> 21;
                            }
                            else {
                                target = (flags & 0x1F) >> 0;
                                selection = (flags & 0xE0) >> 5;
                            }
                        }
                        // Items with 0x2000 record whether the first row was picked, read later by
                        // slot items and stateMenuItem.
                        if ((itemFlags & 0x2000) != 0x0) {
                            PlayMenu.useHint = (PlayMenu.selectedIndex == 0);
                        }
                        // The action flags are checked in this order and only the first that is
                        // set runs. Resume play picks a sound by GameStage.stageType 0 to 3.
                        if ((itemFlags & 0x40000000) != 0x0) {
                            PlayMenu.playing = false;
                            if (GameStage.isTimerRunning()) {
                                GameStage.refreshTimerText();
                            }
                            proceed = false;
                            SoundPlayer.stopCurrent();
                            GameStage.transitionDone = false;
                            switch (GameStage.stageType) {
                                case 0: {
                                    GameCanvas.soundPlayer.playNow((byte)1, 128, 1);
                                    break;
                                }
                                case 1: {
                                    GameCanvas.soundPlayer.playNow((byte)4, 128, 1);
                                    break;
                                }
                                case 2: {
                                    GameCanvas.soundPlayer.playNow((byte)7, 128, 1);
                                    break;
                                }
                                case 3: {
                                    GameCanvas.soundPlayer.playNow((byte)9, 128, 1);
                                    break;
                                }
                            }
                        }
                        else if ((itemFlags & 0x20000000) != 0x0) {
                            returnToState(-1, -1);
                            proceed = false;
                        }
                        else if ((itemFlags & 0x800000) != 0x0) {
                            exitGame();
                            proceed = false;
                        }
                        else if ((itemFlags & 0x400000) != 0x0) {
                            GameCanvas.screenState = 2;
                            PlayMenu.playing = false;
                            GameCanvas.startTransition(1, GameStage.stageMask(GameStage.stageType), 4);
                            proceed = false;
                        }
                        else if ((itemFlags & 0x1000000) != 0x0) {
                            // With useHint set, the chosen page id gives savedSlot, and the last
                            // matching position in stageSequence (its final entry excluded)
                            // becomes sequencePos before the sequence advances. Otherwise the id
                            // gives slotChoice and a transition starts only if it matched 59 to
                            // 62.
                            if (PlayMenu.useHint) {
                                switch (PlayMenu.menuItems[PlayMenu.selectedIndex][1]) {
                                    case 59: {
                                        PlayMenu.savedSlot = 0;
                                        break;
                                    }
                                    case 60: {
                                        PlayMenu.savedSlot = 1;
                                        break;
                                    }
                                    case 61: {
                                        PlayMenu.savedSlot = 2;
                                        break;
                                    }
                                    case 62: {
                                        PlayMenu.savedSlot = 3;
                                        break;
                                    }
                                }
                                for (int idx5 = 0; idx5 < GameStage.stageSequence.length - 1; ++idx5) {
                                    if (GameStage.stageSequence[idx5] == PlayMenu.savedSlot) {
                                        GameStage.sequencePos = idx5;
                                    }
                                }
                                GameStage.advanceSequence();
                            }
                            else {
                                PlayMenu.slotChoice = -1;
                                switch (PlayMenu.menuItems[PlayMenu.selectedIndex][1]) {
                                    case 59: {
                                        PlayMenu.slotChoice = 0;
                                        break;
                                    }
                                    case 60: {
                                        PlayMenu.slotChoice = 1;
                                        break;
                                    }
                                    case 61: {
                                        PlayMenu.slotChoice = 2;
                                        break;
                                    }
                                    case 62: {
                                        PlayMenu.slotChoice = 3;
                                        break;
                                    }
                                }
                                if (PlayMenu.slotChoice >= 0) {
                                    GameCanvas.startTransition(1, GameStage.stageMask(PlayMenu.slotChoice), 2);
                                }
                            }
                            proceed = false;
                        }
                        else if ((itemFlags & 0x400) != 0x0) {
                            this.dirty = true;
                            target = PlayMenu.stateEnding;
                            selection = 0;
                        }
                        // Choosing the first row of stateTutorial restores the default score
                        // table, and then the normal target is still entered.
                        if (PlayMenu.currentState == PlayMenu.stateTutorial && PlayMenu.selectedIndex == 0) {
                            resetScores();
                        }
                        // Only items without one of the special actions above move to their target
                        // state.
                        if (proceed) {
                            this.setState(target, selection);
                        }
                        break;
                    }
                }
                break;
            }
        }
        if (GameCanvas.screenState == 1) {
            if (PlayMenu.effectIndex < 0 || PlayMenu.effectX > GameCanvas.screenWidth) {
                // Draws a random effect index below 6 until it differs from the previous one. On
                // the first pick the previous value is -1, so any index is accepted.
                for (int previousEffect = PlayMenu.effectIndex; previousEffect == PlayMenu.effectIndex; PlayMenu.effectIndex = GameCanvas.randomBelow(6)) {}
                // The effect starts at minus the frame's column 4 value from frameRects and moves
                // right 3 pixels per update until it passes screenWidth.
                PlayMenu.effectX = -GameStage.frameRects[GameStage.frameGroups[28][2] + PlayMenu.effectTable[PlayMenu.effectIndex][0]][4];
                // The lower lane sits 26 pixels above hudTop and the upper lane 25 pixels from the
                // top, and each entry adds its own y offset. Entry 1 ends up at hudTop - 41.
                PlayMenu.effectY = PlayMenu.effectTable[PlayMenu.effectIndex][2] + ((PlayMenu.effectTable[PlayMenu.effectIndex][1] == 1) ? (GameCanvas.hudTop - 16 - 10) : 25);
            }
            PlayMenu.effectX += 3;
        }
    }

    /**
     * Resets all shared menu flags and buffers; setState is not called here, so start must be
     * called before paint or update.
     */
    public PlayMenu(final GameCanvas screen) {
        this.inputText = new StringBuffer();
        this.inputLength = 0;
        this.lastKey = -1;
        this.repeatIndex = 0;
        this.screen = screen;
        this.scratchBuffer = new StringBuffer();
        PlayMenu.insertedSlot = -1;
        PlayMenu.nameEntered = false;
        // Six digits per code, matching the six-digit numbers update compares.
        PlayMenu.keyCodes = new int[6];
        PlayMenu.keyCount = -1;
        PlayMenu.hintTimer = 0;
        PlayMenu.cheatsArmed = false;
        PlayMenu.infiniteLives = false;
        PlayMenu.stageSkip = false;
        PlayMenu.infiniteResources = false;
        PlayMenu.instantClear = false;
        PlayMenu.alwaysHighScore = false;
        PlayMenu.toggleI = false;
        PlayMenu.toggleJ = false;
        this.wrapScroll = 0;
        this.wrapCount = 0;
        this.lineCount = 0;
        this.textLines = new StringBuffer[4];
        PlayMenu.textBuffer = new StringBuffer();
        PlayMenu.useHint = true;
        PlayMenu.playing = false;
        // The first stage in GameStage.stageSequence is always unlocked in mask A. Demo builds
        // also unlock it in mask B.
        if (GameCanvas.isDemo) {
            PlayMenu.unlockedMaskA = 1 << GameStage.stageSequence[0];
            PlayMenu.unlockedMaskB = 1 << GameStage.stageSequence[0];
        }
        else {
            PlayMenu.unlockedMaskA = 1 << GameStage.stageSequence[0];
            PlayMenu.unlockedMaskB = 0;
        }
    }

    /**
     * Opens the splash and clears pendingDelay so menu music can start on the next update that
     * allows it.
     */
    public final void start() {
        this.setState(PlayMenu.stateMainMenu, 0);
        GameCanvas.pendingDelay = 0;
    }

    /**
     * Puts the menu over running play on the pause state and starts music at once unless a delay
     * is pending.
     */
    public final void showPauseMenu() {
        PlayMenu.playing = true;
        this.setState(PlayMenu.stateGameOver, 0);
        if (GameCanvas.pendingDelay == 0) {
            GameCanvas.soundPlayer.play((byte)0, 64, 0);
        }
    }

    /**
     * Rewrites the stateChallengeStart rows in place: the title, and a page range of one stage
     * string. setState then shows it as a single text page, which saveState can restore.
     */
    public static final void startChallenge(final int stage, final int titleId, final boolean challengeRetry) {
        stateFlags[stateChallengeStart][0] = titleId;
        stateItems[stateChallengeStart][0] = stage;
        stateItems[stateChallengeStart][1] = stage;
        PlayMenu.challengeMode = true;
        PlayMenu.challengeRetry = challengeRetry;
        GameCanvas.menuScreen.setState(stateChallengeStart, 0);
    }

    /**
     * Sets the state fields directly without setState and starts transition (1, 131, 0); callers
     * here pass -1 for both.
     */
    public static void returnToState(final int currentState, final int selectedIndex) {
        PlayMenu.currentState = currentState;
        PlayMenu.selectedIndex = selectedIndex;
        PlayMenu.playing = false;
        GameCanvas.startTransition(1, 131, 0);
    }

    private static void exitGame() {
        SoundPlayer.stopCurrent();
        GameCanvas.stopped = true;
    }

    /**
     * Setting 0 flips the default sound choice only when sound is enabled, stopping playback when
     * it turns off and starting track 0 when it turns on. Other settings do nothing.
     */
    private static void toggleMute(final int setting) {
        switch (setting) {
            case 0: {
                if (GameCanvas.soundEnabled) {
                    GameCanvas.soundDefault = !GameCanvas.soundDefault;
                    if (!GameCanvas.soundDefault) {
                        SoundPlayer.stopCurrent();
                        break;
                    }
                    GameCanvas.soundPlayer.play((byte)0, 64, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Widest of the two value labels, so addItem can size the panel to either without the width
     * changing on toggle.
     */
    private static int maxLabelWidth(final int setting) {
        switch (setting) {
            case 0: {
                return Math.max(GameCanvas.measureString(StringTable.strings[22], 3), GameCanvas.measureString(StringTable.strings[21], 3));
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Returns string 22 when soundDefault is on and 21 when it is off for setting 0, and -1 for
     * any other setting.
     */
    private static int valueLabel(final int setting) {
        switch (setting) {
            case 0: {
                if (GameCanvas.soundDefault) {
                    return 22;
                }
                return 21;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Writes each page's ten entries in page then rank order as a UTF name and an int value.
     * loadScores reads the same order, so the two must change together.
     */
    public static synchronized void saveScores(final DataOutputStream dataOutputStream) throws Exception {
        if (dataOutputStream == null) {
            return;
        }
        for (int idx = 0; idx < PlayMenu.scoreValues.length; ++idx) {
            for (int idx2 = 0; idx2 < PlayMenu.scoreCount; ++idx2) {
                dataOutputStream.writeUTF(PlayMenu.scoreNames[idx][idx2]);
                dataOutputStream.writeInt(Integer.parseInt(PlayMenu.scoreValues[idx][idx2]));
            }
        }
    }

    /**
     * Copies defaults element by element so the live and default arrays stay separate, then saves
     * the score record.
     */
    private static void resetScores() {
        for (int idx = PlayMenu.scoreValues.length - 1; idx >= 0; --idx) {
            for (int idx2 = 0; idx2 < PlayMenu.scoreCount; ++idx2) {
                PlayMenu.scoreNames[idx][idx2] = PlayMenu.defaultNames[idx][idx2];
                PlayMenu.scoreValues[idx][idx2] = PlayMenu.defaultScores[idx][idx2];
            }
        }
        GameCanvas.saveRecord("Score_0-1-6", -1559221480);
    }

    /**
     * The new entry always overwrites the bottom row, then a bubble sort restores descending order
     * on that page. Names move in step with values.
     */
    private static void insertScore(final int page, final int score) {
        // This runs even when score is below the old last score, so the old bottom entry is always
        // dropped.
        PlayMenu.scoreValues[page][PlayMenu.scoreCount - 1] = Integer.toString(score);
        // The old bottom name is replaced along with its value, so the two arrays stay aligned
        // before sorting.
        PlayMenu.scoreNames[page][PlayMenu.scoreCount - 1] = PlayMenu.playerName;
        boolean swapped;
        // The sort repeats full passes until one makes no swap; with ten entries and one new
        // value, at most nine passes move it to the top.
        do {
            swapped = false;
            for (int idx = 0; idx < PlayMenu.scoreCount - 1; ++idx) {
                if (Integer.parseInt(PlayMenu.scoreValues[page][idx]) < Integer.parseInt(PlayMenu.scoreValues[page][idx + 1])) {
                    final String value = PlayMenu.scoreValues[page][idx];
                    PlayMenu.scoreValues[page][idx] = PlayMenu.scoreValues[page][idx + 1];
                    PlayMenu.scoreValues[page][idx + 1] = value;
                    final String name = PlayMenu.scoreNames[page][idx];
                    PlayMenu.scoreNames[page][idx] = PlayMenu.scoreNames[page][idx + 1];
                    PlayMenu.scoreNames[page][idx + 1] = name;
                    swapped = true;
                }
            }
        } while (swapped);
        // Scan up from the bottom for the inserted value. The sort swaps only on strictly less, so
        // equal scores keep their order. With ties, the lowest row holding score is the new entry;
        // for example, inserting 20000 into a page that already has 20000 highlights the lower of
        // the two rows.
        int row = PlayMenu.scoreCount;
        while (true) {
            PlayMenu.insertedSlot = row - 1;
            if (Integer.parseInt(PlayMenu.scoreValues[page][PlayMenu.insertedSlot]) == score) {
                break;
            }
            row = PlayMenu.insertedSlot;
        }
        // The sorted table is saved right away under the same record as resetScores uses.
        GameCanvas.saveRecord("Score_0-1-6", -1559221480);
    }

    /**
     * Reads exactly the layout saveScores writes; each int is stored back as a decimal string.
     */
    public static synchronized void loadScores(final DataInputStream dataInputStream) throws Exception {
        if (dataInputStream == null) {
            return;
        }
        for (int idx = 0; idx < PlayMenu.scoreValues.length; ++idx) {
            for (int idx2 = 0; idx2 < PlayMenu.scoreCount; ++idx2) {
                PlayMenu.scoreNames[idx][idx2] = dataInputStream.readUTF();
                PlayMenu.scoreValues[idx][idx2] = Integer.toString(dataInputStream.readInt());
            }
        }
    }

    /**
     * Field order here defines the saved layout and must match loadState. The challenge fields are
     * written only when challengeMode is true, and the title and stage go as shorts, so they must
     * fit in 16 bits.
     */
    public static synchronized void saveState(final DataOutputStream dataOutputStream) throws Exception {
        if (dataOutputStream == null) {
            return;
        }
        dataOutputStream.writeBoolean(GameCanvas.gameLoaded);
        dataOutputStream.writeBoolean(PlayMenu.useHint);
        dataOutputStream.writeInt(PlayMenu.savedSlot);
        dataOutputStream.writeInt(PlayMenu.slotChoice);
        dataOutputStream.writeInt(PlayMenu.unlockedMaskA);
        dataOutputStream.writeInt(PlayMenu.unlockedMaskB);
        dataOutputStream.writeInt(GameStage.stageType);
        dataOutputStream.writeInt(GameStage.sequencePos);
        dataOutputStream.writeBoolean(GameStage.stageStarted);
        dataOutputStream.writeUTF(PlayMenu.playerName);
        dataOutputStream.writeByte(GameStage.optionIndex);
        dataOutputStream.writeBoolean(PlayMenu.nameEntered);
        dataOutputStream.writeBoolean(PlayMenu.challengeMode);
        if (PlayMenu.challengeMode) {
            dataOutputStream.writeShort(PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
            dataOutputStream.writeShort(PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
            dataOutputStream.writeBoolean(PlayMenu.challengeRetry);
        }
    }

    /**
     * Reads back the saveState layout in the same order, with the challenge fields only when the
     * saved challengeMode was true.
     */
    public static synchronized void loadState(final DataInputStream dataInputStream) throws Exception {
        if (dataInputStream == null) {
            return;
        }
        GameCanvas.gameLoaded = dataInputStream.readBoolean();
        PlayMenu.useHint = dataInputStream.readBoolean();
        PlayMenu.savedSlot = dataInputStream.readInt();
        PlayMenu.slotChoice = dataInputStream.readInt();
        PlayMenu.unlockedMaskA = dataInputStream.readInt();
        PlayMenu.unlockedMaskB = dataInputStream.readInt();
        GameStage.stageType = dataInputStream.readInt();
        GameStage.sequencePos = dataInputStream.readInt();
        GameStage.stageStarted = dataInputStream.readBoolean();
        PlayMenu.playerName = dataInputStream.readUTF();
        GameStage.optionIndex = dataInputStream.readByte();
        PlayMenu.nameEntered = dataInputStream.readBoolean();
        PlayMenu.challengeMode = dataInputStream.readBoolean();
        if (PlayMenu.challengeMode) {
            PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0] = dataInputStream.readShort();
            PlayMenu.stateItems[PlayMenu.stateChallengeStart][0] = dataInputStream.readShort();
            // Both range ends get the saved stage, so the restored challenge screen again has
            // exactly one page.
            PlayMenu.stateItems[PlayMenu.stateChallengeStart][1] = PlayMenu.stateItems[PlayMenu.stateChallengeStart][0];
            PlayMenu.challengeRetry = dataInputStream.readBoolean();
        }
    }

    /**
     * Wraps text into wrapLines for drawText and resets scrolling. An empty or null text leaves
     * wrapCount 0, so drawText draws nothing.
     */
    public final void setText(final StringBuffer text, final StringBuffer footer, final int width, final int font, final int top, final int bottom, final int start, int end, final boolean scrollable) {
        this.wrapScroll = 0;
        this.wrapCount = 0;
        if (text == null || text.length() == 0) {
            return;
        }
        // An end at or before start means wrap to the end of the text.
        if (end <= start) {
            end = text.length();
        }
        this.textTop = top;
        this.textBottom = bottom;
        this.wrapScrollable = scrollable;
        // The buffers are created once and reused by later calls and by clearText.
        if (this.wrapLines == null) {
            this.wrapLines = new StringBuffer[100];
            for (int i = 0; i < 100; ++i) {
                this.wrapLines[i] = new StringBuffer();
            }
        }
        // The font index is kept here, where drawText reads it back as the font.
        this.wrapWidth = font;
        this.wrapCount = this.wrapText(text, this.wrapLines, 0, width, font, start, end);
        // A footer is wrapped after one empty slot. With five body lines, footer lines go at
        // indexes 6 and 7.
        if (footer != null && this.wrapCount < 99) {
            this.overflowLines = this.wrapText(footer, this.wrapLines, this.wrapCount + 1, width, font, 0, footer.length());
            this.overflowHeight = 4;
        }
        else {
            this.overflowLines = 0;
            this.overflowHeight = 0;
        }
        // The wrap width is kept for sizing '-' separator lines.
        this.wrapX = width;
    }

    /**
     * Wraps text[start..end) into lines starting at index lineIndex, breaking at spaces, '/' and '\n'. A line
     * is full when its width reaches width - 6, measured in that font. Returns the number of lines
     * written; the count stops at the end of the array.
     */
    private int wrapText(final StringBuffer text, final StringBuffer[] lines, int lineIndex, final int width, final int font, final int start, final int end) {
        // An empty text gets a space appended, which changes the caller's buffer, so the reads
        // below have a character.
        if (text.length() == 0) {
            text.append(" ");
        }
        int count = 0;
        int pos = start;
        // Line count is capped by the array length, four for titles and 100 for wrapped bodies.
        final int length = lines.length;
        char char1;
        do {
            int n9 = 0;
            if (lines[lineIndex] == null) {
                lines[lineIndex] = new StringBuffer();
            }
            final StringBuffer line = lines[lineIndex++];
            line.delete(0, line.length());
            // A line does not start with the space or newline that ended the previous one.
            if ((char1 = text.charAt(pos)) == ' ' || char1 == '\n') {
                ++pos;
            }
            if (pos < text.length()) {
                int lineWidth;
                do {
                    final int wordStart = pos;
                    char1 = text.charAt(pos);
                    // collect one word; a space before '!' stays with the word
                    do {
                        if (char1 != '\n') {
                            this.scratchBuffer.append(char1);
                            ++pos;
                            try {
                                char1 = text.charAt(pos);
                            }
                            catch (IndexOutOfBoundsException ex) {
                                char1 = '\0';
                            }
                        }
                    } while (pos < end && ((char1 == ' ' && pos + 1 < end && text.charAt(pos + 1) == '!') ? true : (char1 != ' ' && char1 != '/' && char1 != '\0' && char1 != '\n')));
                    // A word joins the line only while the total stays under width - 6; with width
                    // 100 the line must measure below 94. The space or '/' that ended the previous
                    // word leads this one, so it counts toward the width.
                    if ((lineWidth = GameCanvas.measureText(line, font) + GameCanvas.measureText(this.scratchBuffer, font)) < width - 6) {
                        GameCanvas.appendChunked(line, this.scratchBuffer);
                        ++n9;
                    }
                    else {
                        // A word that does not fit is reread from its start for the next line,
                        // unless it is the first on this line.
                        pos = wordStart;
                        char1 = text.charAt(pos);
                        if (n9 == 0) {
                            // a word wider than the line is split by characters
                            this.scratchBuffer.delete(0, this.scratchBuffer.length());
                            do {
                                final char next = text.charAt(pos++);
                                this.scratchBuffer.append(next);
                            } while ((lineWidth = GameCanvas.measureText(line, font) + GameCanvas.measureText(this.scratchBuffer, font)) < width - 6);
                            // The last character made the line too wide, so it is removed, and pos
                            // steps back onto it for the next line.
                            this.scratchBuffer.deleteCharAt(this.scratchBuffer.length() - 1);
                            GameCanvas.appendChunked(line, this.scratchBuffer);
                            // The outer loop then starts a new line at that character.
                            char1 = text.charAt(--pos);
                        }
                    }
                    this.scratchBuffer.delete(0, this.scratchBuffer.length());
                } while (lineWidth < width - 6 && char1 != '\0' && char1 != '\n');
            }
            ++count;
        } while ((char1 != '\n' || pos + 1 < end) && lineIndex < length && lineIndex < end && char1 != '\0');
        return count;
    }

    /**
     * Moves the first visible line by one in the direction of n's sign, only when more lines
     * remain on that side.
     */
    public final void scrollText(final int n) {
        int wrapScroll;
        if (n < 0) {
            if (this.wrapScroll <= 0) {
                return;
            }
            wrapScroll = this.wrapScroll - 1;
        }
        else {
            final int barRowHeight = GameStage.barRowHeight;
            int textBottom = this.textBottom;
            if (this.overflowLines > 0) {
                // The footer and its gap are subtracted first, so only the body area counts as
                // visible.
                textBottom -= barRowHeight * this.overflowLines + this.overflowHeight;
            }
            final int n2 = (textBottom - this.textTop) / barRowHeight;
            int n3;
            if (this.wrapScrollable) {
                // A scrollable body that overflows loses two arrow heights plus margins. Column 5
                // of the arrow frame plus 4, doubled, comes off before dividing by barRowHeight.
                n3 = (textBottom - this.textTop - (GameStage.frameRects[GameStage.spriteFrameIndex(1, -1, -1) + 0][5] + 4 << 1)) / barRowHeight;
            }
            else {
                n3 = n2;
            }
            // Visible rows are the fitted count, capped at wrapCount. With 12 lines and 8 visible
            // rows, wrapScroll can reach 4.
            final int min = Math.min((this.wrapCount > n2) ? n3 : n2, this.wrapCount);
            if (this.wrapScroll >= this.wrapCount - min) {
                return;
            }
            wrapScroll = this.wrapScroll + 1;
        }
        this.wrapScroll = wrapScroll;
    }

    /**
     * Uses the same visible-row calculation as scrollText and drawText. It reports whether a step
     * in n's direction would move, so the three must change together.
     */
    public final boolean canScroll(final int n) {
        final int barRowHeight = GameStage.barRowHeight;
        int textBottom = this.textBottom;
        if (this.overflowLines > 0) {
            textBottom -= barRowHeight * this.overflowLines + this.overflowHeight;
        }
        final int n2 = (textBottom - this.textTop) / barRowHeight;
        int n3;
        if (this.wrapScrollable) {
            n3 = (textBottom - this.textTop - (GameStage.frameRects[GameStage.spriteFrameIndex(1, -1, -1) + 0][5] + 4 << 1)) / barRowHeight;
        }
        else {
            n3 = n2;
        }
        final int min = Math.min((this.wrapCount > n2) ? n3 : n2, this.wrapCount);
        if (n < 0) {
            if (this.wrapScroll > 0) {
                return true;
            }
            return false;
        }
        else {
            if (this.wrapScroll + min < this.wrapCount) {
                return true;
            }
            return false;
        }
    }

    /**
     * Draws the footer bottom-up from textBottom with a divider, then the body block from line
     * firstLine, centred in the space left, and scroll arrows when the body overflows. n is the
     * colour, and -1 keeps the current one.
     */
    public final void drawText(final Graphics graphics, final int left, int firstLine, final int n, final boolean b) {
        if (this.wrapCount == 0) {
            return;
        }
        if (this.wrapLines == null) {
            return;
        }
        int color = n;
        if (n == -1) {
            color = graphics.getColor();
        }
        graphics.setColor(color);
        final int barRowHeight = GameStage.barRowHeight;
        int textBottom = this.textBottom;
        if (this.overflowLines > 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            int footerLine = this.wrapCount + this.overflowLines;
            int overflowLines = this.overflowLines;
            while (overflowLines > 0) {
                // Footer lines are drawn from the highest index down, each one barRowHeight above
                // the last, so the first footer line ends up topmost.
                GameCanvas.drawText(graphics, this.wrapLines[footerLine], null, left, textBottom, 33, this.wrapWidth, -1, -1);
                --overflowLines;
                --footerLine;
                textBottom -= barRowHeight;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
            graphics.setColor(0);
            // The divider sits in the middle of the 4-pixel gap, and the body area ends above it.
            final int n2 = textBottom - (this.overflowHeight >> 1);
            final int n3 = GameCanvas.screenWidth >> 1;
            graphics.drawLine(left - (n3 >> 1), n2, left + (n3 >> 1), n2);
            textBottom = n2 - (this.overflowHeight >> 1);
            graphics.setColor(color);
        }
        final int n4 = (textBottom - this.textTop) / barRowHeight;
        int n5;
        if (this.wrapScrollable) {
            n5 = (textBottom - this.textTop - (GameStage.frameRects[GameStage.spriteFrameIndex(1, -1, -1) + 0][5] + 4 << 1)) / barRowHeight;
        }
        else {
            n5 = n4;
        }
        int arrowInset = 0;
        final int min;
        int n7;
        if (this.wrapScrollable && this.wrapCount > n4) {
            min = Math.min(n5, this.wrapCount);
            // The body block is centred in the remaining space. 100 pixels with five 12-pixel
            // lines leaves 40, so the first line starts at textTop + 21. The arrows sit halfway
            // into the top gap.
            n7 = this.textTop + (textBottom - this.textTop - barRowHeight * min >> 1) + 1;
            arrowInset = n7 - this.textTop >> 1;
        }
        else {
            min = Math.min(n4, this.wrapCount);
            n7 = this.textTop + (textBottom - this.textTop - barRowHeight * min >> 1) + 1;
        }
        // A start past the last line is pulled back to the last line.
        if (firstLine >= this.wrapCount) {
            firstLine = this.wrapCount - 1;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
        if (this.wrapCount > 0) {
            for (int l = Math.min(min, this.wrapCount); l > 0; --l, ++firstLine, n7 += barRowHeight) {
                // a line holding only '-' is drawn as a separator
                if (this.wrapLines[firstLine].length() == 1 && this.wrapLines[firstLine].charAt(0) == '-') {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.hudTop);
                    graphics.setColor(0);
                    graphics.drawLine(left - (this.wrapX >> 1) + 10, n7 + (barRowHeight >> 1), left + (this.wrapX >> 1) - 10, n7 + (barRowHeight >> 1));
                    graphics.setColor(color);
                }
                else {
                    GameCanvas.drawText(graphics, this.wrapLines[firstLine], null, left, n7, 17, this.wrapWidth, -1, -1);
                }
            }
        }
        if (this.wrapScrollable && this.wrapCount > n4) {
            // The arrows bob toward the text by up to blinkPhase * 4 / 8 pixels, offset by 2. The
            // up arrow shows once scrolled, and the down arrow while lines remain below.
            int n8 = -(GameCanvas.blinkPhase * 4) / 8;
            n8 += 2;
            if (this.wrapScroll != 0) {
                GameStage.drawFrame(graphics, 1, 0, left, this.textTop + arrowInset + n8, 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
            }
            if (this.wrapScroll + min < this.wrapCount) {
                GameStage.drawFrame(graphics, 1, 1, left, textBottom - arrowInset - n8, 3, true, GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
            }
        }
    }

    /**
     * Empties every buffer but keeps it for reuse; wrapCount 0 makes updateHint wrap the text
     * again.
     */
    private void clearText() {
        if (this.wrapLines != null) {
            for (int i = 99; i >= 0; --i) {
                this.wrapLines[i].delete(0, this.wrapLines[i].length());
            }
        }
        this.wrapCount = 0;
    }
}
