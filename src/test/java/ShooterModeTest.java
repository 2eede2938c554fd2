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
        PlayMenu.slotChoice = 0;
        GameCanvas.startTransition(1, GameStage.stageMask(0), 2);
        // The intro prompt closes on fire, then the level intro runs into play.
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (GameStage.isTimerRunning()) Host.press(Host.FIRE);
            return GameCanvas.screenState == 2 && GameStage.stageType == 0 && ShooterGame.phase == 1; } }, 15000);
        int x = ShooterGame.paddleX;
        Host.hold(Canvas.KEY_NUM4, 4);
        assertTrue(ShooterGame.paddleX < x);
        Host.hold(Canvas.KEY_NUM6, 4);
        // The grid hangs over the middle, so shots from there hit a block.
        Host.waitFor(new Host.Condition() { public boolean holds() { Host.press(Host.FIRE); return ShooterGame.score >= 110; } }, 10000);
    }
}
