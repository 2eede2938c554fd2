/*
 * Simulates the platform hiding and then showing the app during mode 2. While hidden the frame
 * counter must stay still. After resume the loop runs again, with the pause menu open over the
 * game screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPauseTest
{
    @Test
    public void theHostsPauseStopsTheLoopAndItsResumeShowsThePauseMenu() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        Host.startMode(2, new Host.Condition() { public boolean holds() { return RaceLevel.modePhase == 1; } });
        GameCanvas.midlet.pauseApp(); // hideNotify
        // Two frames let the frame in progress finish before the counter is sampled.
        Host.frames(2);
        int frame = GameCanvas.frameCounter;
        Host.frames(5);
        assertEquals(frame, GameCanvas.frameCounter);
        GameCanvas.midlet.startApp(); // showNotify
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.currentState == PlayMenu.stateGameOver && PlayMenu.playing; } }, 3000);
        assertTrue(GameCanvas.frameCounter > frame);
        assertEquals(2, GameCanvas.screenState);
    }
}
