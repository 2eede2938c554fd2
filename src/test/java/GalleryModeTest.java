import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryModeTest
{
    private static void key(int code, boolean down)
    {
        if (down) GameCanvas.midlet.canvas.keyPressed(code);
        else GameCanvas.midlet.canvas.keyReleased(code);
    }

    @Test
    public void shotOnTheTargetScores() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        Host.startMode(3, new Host.Condition() { public boolean holds() { return !GameStage.isTimerRunning(); } });
        // Steer the crosshair onto the target's body (its sprite is anchored at the feet) and fire.
        Host.waitFor(new Host.Condition() { public boolean holds() {
            int target = 0;
            while (GameStage.spriteType[target] != 32) target++;
            int dx = (GameStage.spriteX[target] - GameStage.spriteX[StageController.playerSprite]) >> 10;
            int dy = ((GameStage.spriteY[target] - GameStage.spriteY[StageController.playerSprite]) >> 10) - 20;
            key(Canvas.KEY_NUM4, dx < -6);
            key(Canvas.KEY_NUM6, dx > 6);
            key(Canvas.KEY_NUM2, dy < -6);
            key(Canvas.KEY_NUM8, dy > 6);
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) Host.press(Host.FIRE);
            return StageController.score > 0; } }, 20000);
    }
}
