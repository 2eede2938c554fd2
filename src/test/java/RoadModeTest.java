/*
 * Starts mode 1, waits for the car to settle, then holds 4 and then 6 and checks that the car's x
 * falls and then rises.
 */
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
        // The intro prompt closes on fire, then the car drives into place.
        Host.startMode(1, new Host.Condition() { public boolean holds() { return RoadLevel.phase == 1; } });
        // x is read only after phase 1, so the car's entry drive does not move it between the
        // readings.
        int x = GameStage.spriteX[RoadLevel.playerCarId];
        Host.hold(Canvas.KEY_NUM4, 3);
        assertTrue(GameStage.spriteX[RoadLevel.playerCarId] < x);
        x = GameStage.spriteX[RoadLevel.playerCarId];
        Host.hold(Canvas.KEY_NUM6, 5);
        assertTrue(GameStage.spriteX[RoadLevel.playerCarId] > x);
    }
}
