import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host inside the test JVM (system
 * class loader, so the tests see the game's static fields) and drives it through its canvas.
 */
final class Host
{
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = Canvas.KEY_NUM5;

    interface Condition { boolean holds(); }

    /** Starts the MIDlet with a JAD of the base keys plus the given "Key: value" lines. */
    static void start(String... jadLines) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n");
        for (int i = 0; i < jadLines.length; i++) out.write(jadLines[i] + "\n");
        out.close();
        Headless.main(new String[] { "--rms", "memory", "-d", "org/microemu/device/default/game-device.xml", "--appclassloader", "system",
            "GameMIDlet", "--propertiesjad", jad.getPath() });
        waitFor(new Condition() { public boolean holds() { return GameCanvas.running; } }, 10000);
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    static void waitFor(Condition condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in menu state " + PlayMenu.currentState + ", screen " + GameCanvas.screenState);
            frames(1);
        }
    }

    static void waitForState(final int state)
    {
        waitFor(new Condition() { public boolean holds() { return PlayMenu.currentState == state && GameCanvas.screenState == 1; } }, 15000);
    }

    /** Skips the splash screens and answers the sound question (if asked) with its default. */
    static void toMainMenu()
    {
        waitFor(new Condition() { public boolean holds() {
            if (GameCanvas.screenState == 1 && PlayMenu.currentState == PlayMenu.stateSettings) press(RIGHT_SOFT);
            else if (PlayMenu.currentState == PlayMenu.stateMainMenu) press(FIRE);
            return GameCanvas.screenState == 1 && PlayMenu.currentState == PlayMenu.stateLevelSelect;
        } }, 20000);
    }

    /** Starts mode t as the menu does, closes its intro prompt with fire and waits until it plays. */
    static void startMode(final int t, final Condition playing)
    {
        // The menu starts it on the game thread: hold the loop meanwhile, so that the two threads
        // do not build the sprite lists at once.
        holdLoop();
        PlayMenu.slotChoice = t;
        GameCanvas.startTransition(1, GameStage.stageMask(t), 2);
        GameCanvas.paused = false;
        waitFor(new Condition() { public boolean holds() {
            if (GameStage.isTimerRunning()) press(FIRE);
            return GameCanvas.screenState == 2 && GameStage.stageType == t && playing.holds(); } }, 15000);
    }

    /** Holds the game loop (it resumes when GameCanvas.paused is cleared) and waits out its current frame. */
    static void holdLoop()
    {
        GameCanvas.paused = true;
        frames(2);
    }

    /** From the main menu to the first Help page (Options, Help), where cheat codes are read. */
    static void toHelp()
    {
        row(1);
        go(LEFT_SOFT, PlayMenu.stateOptions);
        row(2);
        go(LEFT_SOFT, PlayMenu.stateSelect);
    }

    /** Types # and a six-digit cheat code. */
    static void enterCode(String code)
    {
        press(Canvas.KEY_POUND);
        for (int i = 0; i < code.length(); i++) press(Canvas.KEY_NUM0 + code.charAt(i) - '0');
    }

    /** Presses the key until the menu shows the state (a press may be swallowed by the input delay). */
    static void go(final int key, final int state)
    {
        waitFor(new Condition() { public boolean holds() {
            if (PlayMenu.currentState != state || GameCanvas.screenState != 1) press(key);
            return PlayMenu.currentState == state && GameCanvas.screenState == 1; } }, 15000);
    }

    /** Moves the menu selection down to the row. */
    static void row(final int row)
    {
        waitFor(new Condition() { public boolean holds() {
            if (PlayMenu.selectedIndex != row) press(Canvas.KEY_NUM8);
            return PlayMenu.selectedIndex == row; } }, 5000);
    }

    /** Sleeps for about n frames of the 59 ms game loop. */
    static void frames(int n)
    {
        try { Thread.sleep(60L * n); } catch (InterruptedException e) { }
    }

    /** A short press: the game sees it on its next frame. */
    static void press(int code)
    {
        GameCanvas canvas = GameCanvas.midlet.canvas;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(3);
    }

    static void hold(int code, int frameCount)
    {
        GameCanvas canvas = GameCanvas.midlet.canvas;
        canvas.keyPressed(code);
        frames(frameCount);
        canvas.keyReleased(code);
        frames(2);
    }
}
