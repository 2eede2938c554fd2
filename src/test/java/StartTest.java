/*
 * Starts the program and waits for the canvas to show on the main menu state, then for the sound
 * question, then goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheSplashScreensThenAsksForSoundThenShowsTheMainMenu() throws Exception
    {
        Host.start();
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.midlet.canvas.isShown(); } }, 5000);
        assertEquals(PlayMenu.stateMainMenu, PlayMenu.currentState);
        Host.waitForState(PlayMenu.stateSettings);
        Host.toMainMenu();
        // A paint without double buffering, before the back buffer exists, leaves the loop running.
        GameCanvas.needsOffscreen = true;
        // Each round paints onto a new 176 by 208 image and then advances one frame, so the loop
        // has to keep running through all three rounds.
        for (int i = 0; i < 3; i++)
        {
            GameCanvas.midlet.canvas.paint(Image.createImage(176, 208).getGraphics());
            Host.frames(1);
        }
        Host.row(1);
    }
}
