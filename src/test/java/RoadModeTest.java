import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoadModeTest
{
    @Test
    public void carSteersBothWays() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        PlayMenu.slotChoice = 1;
        GameCanvas.startTransition(1, GameStage.stageMask(1), 2);
        // The intro prompt closes on fire, then the car drives into place.
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (GameStage.isTimerRunning()) Host.press(Host.FIRE);
            return GameCanvas.screenState == 2 && GameStage.stageType == 1 && RoadLevel.phase == 1; } }, 15000);
        int x = GameStage.spriteX[RoadLevel.playerCarId];
        Host.hold(Canvas.KEY_NUM4, 3);
        assertTrue(GameStage.spriteX[RoadLevel.playerCarId] < x);
        x = GameStage.spriteX[RoadLevel.playerCarId];
        Host.hold(Canvas.KEY_NUM6, 5);
        assertTrue(GameStage.spriteX[RoadLevel.playerCarId] > x);
    }
}
