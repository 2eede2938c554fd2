import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShooterModeTest
{
    @Test
    public void paddleMovesAndShotsAtTheGridScore() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        // The intro prompt closes on fire, then the level intro runs into play.
        Host.startMode(0, new Host.Condition() { public boolean holds() { return ShooterGame.phase == 1; } });
        int x = ShooterGame.paddleX;
        Host.hold(Canvas.KEY_NUM4, 4);
        assertTrue(ShooterGame.paddleX < x);
        Host.hold(Canvas.KEY_NUM6, 4);
        // The grid hangs over the middle, so shots from there hit a block.
        Host.waitFor(new Host.Condition() { public boolean holds() { Host.press(Host.FIRE); return ShooterGame.score >= 110; } }, 10000);
        // A prompt started while another shows is drawn too.
        Host.holdLoop();
        GameStage.startTimer(65, -1, 1);
        GameCanvas.paused = false;
        Host.waitFor(new Host.Condition() { public boolean holds() { return !GameStage.needsFlush; } }, 3000);
        Host.holdLoop();
        GameStage.startTimer(66, -1, 1);
        assertTrue(GameStage.needsFlush);
        GameCanvas.paused = false;
    }
}
