import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceModeTest
{
    @Test
    public void pushingLeftScrollsTheTrack() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        // The intro prompt closes on fire, then the player glides in.
        Host.startMode(2, new Host.Condition() { public boolean holds() { return RaceLevel.modePhase == 1; } });
        final int start = RaceLevel.aSprite;
        // Past the left limit the player's push scrolls the track; gravity alone keeps it clear of
        // the obstacles for that long.
        GameCanvas.midlet.canvas.keyPressed(Canvas.KEY_NUM4);
        Host.waitFor(new Host.Condition() { public boolean holds() { return RaceLevel.aSprite > start; } }, 3000);
        assertTrue(GameStage.spriteX[RaceLevel.spritePlayer] == RaceLevel.horizonMinX && RaceLevel.modePhase == 1);
    }
}
