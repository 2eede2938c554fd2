import static org.junit.Assert.assertEquals;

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
    }
}
