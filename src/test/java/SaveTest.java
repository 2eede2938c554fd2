import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void raceSavedAfterAllObstaclesSpawnedContinuesAfterARestart() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        Host.startMode(2, new Host.Condition() { public boolean holds() { return RaceLevel.modePhase == 1; } });
        // Fly left, so the track scrolls, until the level's last obstacle is out; then pause.
        final GameCanvas canvas = GameCanvas.midlet.canvas;
        canvas.keyPressed(Canvas.KEY_NUM4);
        Host.waitFor(new Host.Condition() { public boolean holds() {
            // thrust (2) while low, to stay off the bottom
            if (GameStage.spriteY[RaceLevel.spritePlayer] > RaceLevel.horizonStartY) canvas.keyPressed(Canvas.KEY_NUM2); else canvas.keyReleased(Canvas.KEY_NUM2);
            return RaceLevel.spawnPlanA > RaceLevel.spawnPlanB; } }, 20000);
        canvas.keyReleased(Canvas.KEY_NUM2);
        canvas.keyReleased(Canvas.KEY_NUM4);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.currentState == PlayMenu.stateGameOver; } }, 3000);
        // Obstacle kinds are recorded from slot 0 up, so the first spawnPlanB + 1 slots, which the
        // save writes, hold them all.
        assertTrue(RaceLevel.spriteKinds[0][0] > -1);
        int[] kinds = new int[30];
        for (int s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) kinds[s] = kindOf(s);
        int level = RaceLevel.aScore, score = RaceLevel.aBase, lives = RaceLevel.bForm, distance = RaceLevel.aSprite, head = GameStage.spriteHead;
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateLevelSelect);
        // Quitting saves (stopThread); a restart starts from fresh statics and reads the records.
        GameCanvas.saveAll();
        RaceLevel.spriteKinds = new int[30][2];
        RaceLevel.aScore = RaceLevel.aBase = RaceLevel.bForm = RaceLevel.aSprite = GameStage.stageType = 0;
        GameStage.resetSprites();
        GameCanvas.gameLoaded = false;
        Method loadAll = GameCanvas.class.getDeclaredMethod("loadAll", boolean.class);
        loadAll.setAccessible(true);
        loadAll.invoke(null, false);
        assertTrue(GameCanvas.gameLoaded);
        assertEquals(2, GameStage.stageType);
        assertEquals(level, RaceLevel.aScore);
        assertEquals(score, RaceLevel.aBase);
        assertEquals(lives, RaceLevel.bForm);
        assertEquals(distance, RaceLevel.aSprite);
        assertEquals(head, GameStage.spriteHead);
        for (int s = GameStage.spriteHead; s > -1; s = GameStage.spriteNext[s]) if (GameStage.spriteType[s] == 26) assertEquals(kinds[s], kindOf(s));
        Host.press(Host.FIRE); // Continue
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.screenState == 2 && !PlayMenu.playing; } }, 5000);
        // The loop runs on; it would die on an obstacle without a kind.
        final int frame = GameCanvas.frameCounter;
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.frameCounter > frame + 20 && GameCanvas.screenState == 2; } }, 3000);
        // A save with all thirty sprite slots in use loads back.
        Host.holdLoop();
        int p = RaceLevel.spritePlayer;
        while (GameStage.spriteFree != -1) GameStage.addSprite(GameStage.spriteType[p], 0, 0, GameStage.spriteGroup[p], 0, 0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        GameStage.saveSprites(new DataOutputStream(saved));
        GameStage.loadSprites(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(30, GameStage.spriteCount);
        assertEquals(-1, GameStage.spriteFree);
    }

    private static int kindOf(int sprite)
    {
        for (int k = 0; k < 30; k++) if (RaceLevel.spriteKinds[k][0] == sprite) return RaceLevel.spriteKinds[k][1];
        return -1;
    }
}
