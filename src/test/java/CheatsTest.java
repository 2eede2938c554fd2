import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatsTest
{
    private static void enterCode(String code)
    {
        Host.press(Canvas.KEY_POUND);
        for (int i = 0; i < code.length(); i++) Host.press(Canvas.KEY_NUM0 + code.charAt(i) - '0');
    }

    @Test
    public void codesOnAHelpPageTurnOnTheFrameRateAndMemoryDisplay() throws Exception
    {
        Host.start("MIDlet-Cheats-En: true");
        Host.toMainMenu();
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateOptions);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateSelect);
        enterCode("664433");
        enterCode("324324");
        assertTrue(PlayMenu.toggleI && PlayMenu.toggleJ);
        // The game loop appends the values to the corner labels (frames once a second).
        Host.waitFor(new Host.Condition() { public boolean holds() {
            return GameCanvas.hudLabels[3].length() > GameCanvas.hudLabelLengths[3] && GameCanvas.hudLabels[5].length() > GameCanvas.hudLabelLengths[5];
        } }, 3000);
    }
}
