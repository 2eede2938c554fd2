import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatsTest
{
    @Test
    public void codesOnAHelpPageTurnOnTheFrameRateAndMemoryDisplayAndWipeTheRecords() throws Exception
    {
        Host.start("MIDlet-Cheats-En: true");
        Host.toMainMenu();
        // A saved game on a phone with no high-score store yet.
        GameCanvas.gameLoaded = true;
        GameCanvas.saveAll();
        Host.toHelp();
        Host.enterCode("664433");
        Host.enterCode("324324");
        assertTrue(PlayMenu.toggleI && PlayMenu.toggleJ);
        // The game loop appends the values to the corner labels (frames once a second).
        Host.waitFor(new Host.Condition() { public boolean holds() {
            return GameCanvas.hudLabels[3].length() > GameCanvas.hudLabelLengths[3] && GameCanvas.hudLabels[5].length() > GameCanvas.hudLabelLengths[5];
        } }, 3000);
        List stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.contains("Setting_0-1-6") && !stores.contains("Score_0-1-6"));
        Host.enterCode("782233");
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Setting_0-1-6"));
    }
}
