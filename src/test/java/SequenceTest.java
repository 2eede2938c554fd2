import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SequenceTest
{
    @Test
    public void sequenceShowsTheIntroPlaysTheFourModesInTurnThenTheEndingAndReturnsToTheMainMenu() throws Exception
    {
        Host.start("MIDlet-Cheats-En: true");
        Host.toMainMenu();
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateOptions);
        row(2);
        go(Host.LEFT_SOFT, PlayMenu.stateSelect);
        Host.press(Canvas.KEY_POUND); // cheat 467757: # skips a stage
        int[] code = { 4, 6, 7, 7, 5, 7 };
        for (int i = 0; i < code.length; i++) Host.press(Canvas.KEY_NUM0 + code[i]);
        Host.frames(3);
        go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        row(0);
        go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        go(Host.LEFT_SOFT, PlayMenu.stateLeft);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.challengeMode && GameCanvas.screenState == 2; } }, 15000);
        assertEquals(28, PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
        assertEquals(95, PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
        assertEquals(0, GameStage.stageType);
        assertEquals(1, GameStage.sequencePos);
        Host.waitFor(new Host.Condition() { public boolean holds() { Host.press(Host.FIRE); return !PlayMenu.challengeMode; } }, 5000);
        for (int stage = 1; stage <= 4; stage++)
        {
            final int pos = stage + 1;
            Host.waitFor(new Host.Condition() { public boolean holds() {
                if (GameCanvas.screenState == 2 && !PlayMenu.challengeMode) Host.press(Canvas.KEY_POUND);
                return GameStage.sequencePos == pos; } }, 15000);
            if (stage < 4) assertEquals(stage, GameStage.stageType);
        }
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.challengeMode && GameCanvas.screenState == 2; } }, 15000);
        assertEquals(97, PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
        assertEquals(96, PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
        assertEquals(15, PlayMenu.unlockedMaskA);
        assertEquals(15, PlayMenu.unlockedMaskB);
        go(Host.FIRE, PlayMenu.stateLevelSelect);
        assertFalse(GameCanvas.gameLoaded);
    }

    private static void go(final int key, final int state)
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.currentState != state || GameCanvas.screenState != 1) Host.press(key);
            return PlayMenu.currentState == state && GameCanvas.screenState == 1; } }, 15000);
    }

    private static void row(final int row)
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.selectedIndex != row) Host.press(Canvas.KEY_NUM8);
            return PlayMenu.selectedIndex == row; } }, 5000);
    }
}
