import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void continueOnlyWithASavedGameNewGameAsksToOverwriteAndLockedModesDoNothing() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        assertEquals(4, PlayMenu.itemCount); // new game, options, high scores, exit
        go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateRight);
        Host.press(Host.LEFT_SOFT); // locked row
        Host.frames(5);
        assertEquals(PlayMenu.stateRight, PlayMenu.currentState);
        go(Host.RIGHT_SOFT, PlayMenu.stateMenuItem);
        row(0);
        go(Host.LEFT_SOFT, PlayMenu.stateLeft);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.screenState == 2 && GameCanvas.gameLoaded; } }, 15000);
        Host.waitFor(new Host.Condition() { public boolean holds() { // closes the intro page, then pauses
            Host.press(PlayMenu.challengeMode ? Host.FIRE : Host.RIGHT_SOFT);
            return PlayMenu.playing; } }, 10000);
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateLevelSelect);
        assertEquals(5, PlayMenu.itemCount); // continue comes first
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateSpecial);
        row(0);
        go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        assertTrue(GameCanvas.gameLoaded);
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
