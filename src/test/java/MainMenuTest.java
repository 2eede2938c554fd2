/*
 * Walks the main menu with no save: it has four items, and selecting a locked mode row does
 * nothing. A new game is then started and paused, and quitting gives a fifth item, Continue, at
 * the top. New game, now on row 1, asks to overwrite; its first answer goes on to the game menu
 * while the save stays loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void continueOnlyWithASavedGameNewGameAsksToOverwriteAndLockedModesDoNothing() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        assertEquals(4, PlayMenu.itemCount); // new game, options, high scores, exit
        Host.go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        Host.row(1);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateRight);
        // Row 1 of the mode list is locked, so the left soft key leaves the state unchanged.
        Host.press(Host.LEFT_SOFT); // locked row
        Host.frames(5);
        assertEquals(PlayMenu.stateRight, PlayMenu.currentState);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateMenuItem);
        Host.row(0);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLeft);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.screenState == 2 && GameCanvas.gameLoaded; } }, 15000);
        Host.waitFor(new Host.Condition() { public boolean holds() { // closes the intro page, then pauses
            // challengeMode tells the intro page from play, so the right key is pressed for each.
            Host.press(PlayMenu.challengeMode ? Host.FIRE : Host.RIGHT_SOFT);
            return PlayMenu.playing; } }, 10000);
        Host.row(1);
        // Row 1 of the pause menu quits to the main menu.
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLevelSelect);
        assertEquals(5, PlayMenu.itemCount); // continue comes first
        Host.row(1);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateSpecial);
        Host.row(0);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        assertTrue(GameCanvas.gameLoaded);
    }
}
