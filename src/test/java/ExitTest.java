import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitConfirmsShowsTheExitScreenSavesAndEndsTheMidlet() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        row(3);
        go(Host.LEFT_SOFT, PlayMenu.stateLast);
        go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        assertEquals(3, PlayMenu.selectedIndex);
        go(Host.LEFT_SOFT, PlayMenu.stateLast);
        row(0);
        Host.press(Host.LEFT_SOFT);
        assertEquals(PlayMenu.stateEnding, PlayMenu.currentState);
        Host.waitFor(new Host.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet; } }, 10000);
        assertEquals(1, RecordStore.openRecordStore("Game_0-1-6", false).getNumRecords());
    }

    private static void go(final int key, final int state)
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.currentState != state || GameCanvas.screenState != 1) Host.press(key);
            return PlayMenu.currentState == state && GameCanvas.screenState == 1; } }, 15000);
    }

    private static void row(final int row)
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.selectedIndex != row) Host.press(Canvas.KEY_NUM8);
            return PlayMenu.selectedIndex == row; } }, 5000);
    }
}
