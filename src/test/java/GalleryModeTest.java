/*
 * Plays mode 3 by steering the player sprite, used as a crosshair, onto the type-32 sprite until
 * the score rises. With the loop held, it then checks a new sprite's first frame timer. Last, it
 * checks that one update turns a target that has walked off the left edge while a walker in the
 * middle keeps its frame group. The enemy arrays are private to StageController and are reached by
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryModeTest
{
    /**
     * Calls the canvas key handlers directly, without the frame wait that Host.press adds, so
     * several direction keys can stay held at once.
     */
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
            // Positions are fixed point with 10 fraction bits, so >> 10 gives pixels, and the
            // extra 20 aims above the target's feet. Example: a target 30 px right of and level
            // with the crosshair gives dx 30 and dy -20, so 6 and 2 are held.
            int dx = (GameStage.spriteX[target] - GameStage.spriteX[StageController.playerSprite]) >> 10;
            int dy = ((GameStage.spriteY[target] - GameStage.spriteY[StageController.playerSprite]) >> 10) - 20;
            // Each direction key is held while the offset is more than 6 px that way and released
            // otherwise, so the crosshair settles in a 13 by 13 pixel square before firing.
            key(Canvas.KEY_NUM4, dx < -6);
            key(Canvas.KEY_NUM6, dx > 6);
            key(Canvas.KEY_NUM2, dy < -6);
            key(Canvas.KEY_NUM8, dy > 6);
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) Host.press(Host.FIRE);
            return StageController.score > 0; } }, 20000);
        key(Canvas.KEY_NUM4, false);
        key(Canvas.KEY_NUM6, false);
        key(Canvas.KEY_NUM2, false);
        key(Canvas.KEY_NUM8, false);
        // A new sprite shows its first frame for that frame's time.
        Host.holdLoop();
        int walker = GameStage.addSprite(33, 88, 120, 103, 0, 0);
        assertEquals(GameStage.frameTable[103][1], GameStage.getSpriteTimer(walker, 0));
        // The target walks out on the left and turns; a second walker in the middle keeps its way.
        int[] sprites = (int[]) field("enemySprite").get(null), states = (int[]) field("enemyState").get(null), timers = (int[]) field("enemyTimer").get(null);
        sprites[1] = walker;
        states[0] = states[1] = 0;
        timers[0] = timers[1] = 5000;
        GameStage.setSpriteFrame(sprites[0], 101, 0, false);
        // -1024 is one pixel left of x 0 in the same 10-bit fixed point; y is 120 px.
        GameStage.spriteX[sprites[0]] = -1024;
        GameStage.spriteY[sprites[0]] = 120 << 10;
        StageController.updateGame();
        // The target switched from frame group 101 to 100, while the walker stayed in 103.
        assertEquals(100, GameStage.spriteGroup[sprites[0]]);
        assertEquals(103, GameStage.spriteGroup[walker]);
    }

    /**
     * get(null) works on the returned field because the enemy arrays are static.
     */
    private static Field field(String name) throws Exception
    {
        Field f = StageController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
