/*
 * Plays the first mode as a single mode twice. Each run is ended by forcing the loss of the last
 * life with a chosen score. A 26000 score must reach the name entry and land fourth on page 0,
 * both in memory and in the Score store. A score of 100 must go from the game-over page straight
 * back to the main menu, with no saved game left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest
{
    @Test
    public void gameOverInASingleModeAsksAQualifyingScoreForANameInsertsAndSavesItALowScoreGoesToTheMainMenu() throws Exception
    {
        Host.start("MIDlet-Cheats-En: true");
        Host.toMainMenu();
        Host.toHelp();
        Host.enterCode("886200"); // every mode unlocked
        Host.frames(3);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        lose(26000);
        // These flag and item values mark the game-over page for a qualifying single-mode score.
        assertEquals(63, PlayMenu.stateFlags[PlayMenu.stateChallengeStart][0]);
        assertEquals(98, PlayMenu.stateItems[PlayMenu.stateChallengeStart][0]);
        Host.go(Host.FIRE, PlayMenu.stateNameInput);
        Host.waitFor(new Host.Condition() { public boolean holds() { // deletes the last name
            Host.press(Host.RIGHT_SOFT);
            return GameCanvas.menuScreen.inputText.length() == 0; } }, 5000);
        // Multi-tap entry: 2 pressed twice gives B, and 6 pressed three times gives O.
        int[] name = { 2, 2, 6, 6, 6, 2, 2 }; // B O B
        for (int i = 0; i < name.length; i++) Host.press(Canvas.KEY_NUM0 + name[i]);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateChallenge);
        assertEquals(0, PlayMenu.selectedIndex);
        assertEquals(3, Arrays.asList(PlayMenu.scoreNames[0]).indexOf("BOB"));
        assertEquals("26000", PlayMenu.scoreValues[0][3]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Score_0-1-6", false).getRecord(1)));
        // After the 12-byte header each entry is a UTF name followed by an int score, so three
        // pairs are read past to reach the fourth entry.
        in.skipBytes(12);
        for (int i = 0; i < 3; i++) { in.readUTF(); in.readInt(); }
        assertEquals("BOB", in.readUTF());
        assertEquals(26000, in.readInt());
        Host.go(Host.LEFT_SOFT, PlayMenu.stateLevelSelect);
        // 100 does not qualify, so fire on the game-over page leads back to the main menu.
        lose(100);
        Host.go(Host.FIRE, PlayMenu.stateLevelSelect);
        assertFalse(GameCanvas.gameLoaded);
    }

    /** Plays Block Blaster as a single mode and loses the last life with the given score. */
    private static void lose(int score)
    {
        // From the main menu: New game, then its second row opens the mode list, whose first row
        // starts the mode.
        Host.row(0);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateMenuItem);
        Host.row(1);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateRight);
        Host.row(0);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(new Host.Condition() { public boolean holds() {
            Host.press(Host.FIRE);
            // Fire closes the intro prompts. Phase 1 with no timer running means play has begun
            // and the fields below can be set.
            return GameCanvas.screenState == 2 && ShooterGame.phase == 1 && !GameStage.isTimerRunning(); } }, 15000);
        // A hit with one life left makes the game end with exactly this score.
        ShooterGame.score = score;
        ShooterGame.lives = 1;
        ShooterGame.playerHit = true;
        Host.waitFor(new Host.Condition() { public boolean holds() { // the game-over prompt, then the game-over page
            if (GameStage.isTimerRunning()) Host.press(Host.FIRE);
            return PlayMenu.challengeMode; } }, 10000);
    }
}
