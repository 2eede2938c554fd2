/*
 * Checks the Exit row of the main menu. Backing out of its confirmation keeps the selection, and
 * confirming shows the ending screen. Confirming also ends the MIDlet and leaves exactly one
 * record in the Game store.
 */
import static org.junit.Assert.assertEquals;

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
        Host.row(3);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLast);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        // Leaving the confirmation with the right soft key returns to the Exit row, not the top of
        // the menu.
        assertEquals(3, PlayMenu.selectedIndex);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLast);
        Host.row(0);
        Host.press(Host.LEFT_SOFT);
        assertEquals(PlayMenu.stateEnding, PlayMenu.currentState);
        Host.waitFor(new Host.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet; } }, 10000);
        assertEquals(1, RecordStore.openRecordStore("Game_0-1-6", false).getNumRecords());
    }
}
