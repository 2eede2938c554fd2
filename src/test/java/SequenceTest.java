/*
 * Enters the skip-stage code and starts a new game in sequence mode. The intro page must show
 * first, with stage 0 and sequence position 1. Then # skips each stage in turn until the position
 * reaches 5. The ending page must then show with all four modes unlocked in both masks, and fire
 * must return to the main menu with no save.
 */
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
        Host.toHelp();
        Host.enterCode("467757"); // # skips a stage
        Host.frames(3);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        Host.row(0);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLeft);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.challengeMode && GameCanvas.screenState == 2; } }, 15000);
        // These flag and item values mark the intro page; the ending page is checked against
        // different ones below.
        assertEquals(28, PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
        assertEquals(95, PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
        assertEquals(0, GameStage.stageType);
        assertEquals(1, GameStage.sequencePos);
        // Fire is pressed until the intro page closes and challengeMode drops for play.
        Host.waitFor(new Host.Condition() { public boolean holds() { Host.press(Host.FIRE); return !PlayMenu.challengeMode; } }, 5000);
        for (int stage = 1; stage <= 4; stage++)
        {
            final int pos = stage + 1;
            Host.waitFor(new Host.Condition() { public boolean holds() {
                // # is pressed only during play, never on a prompt page, so each skip moves the
                // position on by one.
                if (GameCanvas.screenState == 2 && !PlayMenu.challengeMode) Host.press(Canvas.KEY_POUND);
                return GameStage.sequencePos == pos; } }, 15000);
            // Stage types 1 to 3 follow in order; after the fourth skip the position is 5 and no
            // stage type is checked.
            if (stage < 4) assertEquals(stage, GameStage.stageType);
        }
        Host.waitFor(new Host.Condition() { public boolean holds() { return PlayMenu.challengeMode && GameCanvas.screenState == 2; } }, 15000);
        assertEquals(97, PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
        assertEquals(96, PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
        // 15 sets the low four bits, one for each mode.
        assertEquals(15, PlayMenu.unlockedMaskA);
        assertEquals(15, PlayMenu.unlockedMaskB);
        Host.go(Host.FIRE, PlayMenu.stateLevelSelect);
        assertFalse(GameCanvas.gameLoaded);
    }
}
