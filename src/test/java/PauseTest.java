/*
 * Starts the first mode from a new game and exercises the pause menu drawn over the running stage.
 * Help opened from it returns to the same row, and Continue resumes so the stage timer advances.
 * The right soft key also resumes, and Quit returns to the main menu with the game still saved.
 * The local go counts the pause menu, shown while playing on the game screen, as reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void rightSoftKeyPausesHelpReturnsToThePauseMenuAndContinueResumesTheStage() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        go(Host.LEFT_SOFT, PlayMenu.stateLeft);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() { // closes the intro page and the first prompt
            Host.press(Host.FIRE);
            return GameCanvas.screenState == 2 && !PlayMenu.challengeMode && !GameStage.isTimerRunning(); } }, 15000);
        pause();
        assertEquals(PlayMenu.stateGameOver, PlayMenu.currentState);
        assertEquals(2, GameCanvas.screenState);
        Host.row(3);
        go(Host.LEFT_SOFT, PlayMenu.stateSelect);
        go(Host.RIGHT_SOFT, PlayMenu.stateGameOver);
        assertEquals(3, PlayMenu.selectedIndex);
        Host.row(0);
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.playing) Host.press(Host.LEFT_SOFT);
            return !PlayMenu.playing; } }, 5000);
        // Sampling the stage's state timer proves the game itself runs again after Continue, not
        // only the menu closing.
        final int tick = ShooterGame.stateTimer;
        Host.waitFor(new Host.Condition() { public boolean holds() { return ShooterGame.stateTimer > tick + 5; } }, 5000);
        pause();
        // Pressed while the pause menu is open, this closes it just as Continue does.
        Host.press(Host.RIGHT_SOFT); // the right soft key continues too
        Host.frames(3);
        assertFalse(PlayMenu.playing);
        pause();
        Host.row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateLevelSelect);
        assertTrue(GameCanvas.gameLoaded);
    }

    /**
     * Presses right soft until PlayMenu.playing is set, which marks the pause menu as open.
     */
    private static void pause()
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (!PlayMenu.playing) Host.press(Host.RIGHT_SOFT);
            return PlayMenu.playing; } }, 5000);
    }

    private static void go(final int key, final int state)
    {
        Host.waitFor(new Host.Condition() { public boolean holds() {
            // A state counts as reached either on the menu screen or, during play, as the pause
            // menu over the stage.
            boolean there = PlayMenu.currentState == state && (PlayMenu.playing || GameCanvas.screenState == 1);
            if (!there) Host.press(key);
            return there; } }, 15000);
    }
}
