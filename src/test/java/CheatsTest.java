import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest
{
    @Test
    public void codesOnAHelpPageTurnOnTheFrameRateAndMemoryDisplay() throws Exception
    {
        Host.start("MIDlet-Cheats-En: true");
        Host.toMainMenu();
        Host.toHelp();
        Host.enterCode("664433");
        Host.enterCode("324324");
        assertTrue(PlayMenu.toggleI && PlayMenu.toggleJ);
        // The game loop appends the values to the corner labels (frames once a second).
        Host.waitFor(new Host.Condition() { public boolean holds() {
            return GameCanvas.hudLabels[3].length() > GameCanvas.hudLabelLengths[3] && GameCanvas.hudLabels[5].length() > GameCanvas.hudLabelLengths[5];
        } }, 3000);
    }
}
