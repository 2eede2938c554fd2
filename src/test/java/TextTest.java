import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest
{
    @Test(timeout = 60000)
    public void stringsLoadAndAboutPagesShowVersionAndPortingCredits() throws Exception
    {
        Host.start("MIDlet-Version: 9.8.7", "MIDlet-Porting-Credits: ACME PORTS, BOB");
        assertEquals("MAIN MENU", StringTable.strings[PlayMenu.stateFlags[PlayMenu.stateLevelSelect][0]]);
        assertTrue(GameCanvas.cellHeights[3] > 0);
        // The About pages run from id 51 to 53; the last holds the credits, one per line.
        assertEquals(53, PlayMenu.stateItems[PlayMenu.stateScores][1]);
        assertTrue(StringTable.strings[51].indexOf("9.8.7") >= 0);
        assertTrue(StringTable.strings[53].indexOf("ACME PORTS\nBOB") >= 0);
        assertTrue(StringTable.strings[53].indexOf("Left softkey") < 0);
        // A replacement that holds the searched text is not searched again.
        assertEquals("A--B", GameStage.replaceAll("A-B", "-", "--"));
    }
}
