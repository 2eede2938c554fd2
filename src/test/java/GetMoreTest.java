/*
 * Starts with the get-more URL and label set in the JAD. Two presses of 2 move up to the get-more
 * row, and the test confirms the Yes answer. It then expects the ending screen, a destroy request,
 * and the full URL left in GameCanvas.scratch for the platform.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GetMoreTest
{
    @Test
    public void getMoreItemExitsThroughTheExitScreenAndAsksThePlatformToOpenTheUrl() throws Exception
    {
        Host.start("MIDlet-Get-More-URL: www.example.com/more", "MIDlet-Get-More-Label: More games");
        Host.toMainMenu();
        // Up from the first row wraps to Exit, then the get-more row; its No is preselected.
        Host.press(Canvas.KEY_NUM2);
        Host.press(Canvas.KEY_NUM2);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateCredits);
        Host.press(Canvas.KEY_NUM2);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.currentState == PlayMenu.stateEnding; } }, 5000);
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.destroyRequested; } }, 10000);
        assertEquals("http://www.example.com/more", GameCanvas.scratch.toString());
    }
}
