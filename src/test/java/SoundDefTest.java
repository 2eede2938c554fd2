/*
 * Starts the program with a sound-default attribute and a support text, checks that the sound
 * question opens with sound on, then goes from the main menu through options to the scores state.
 * There a right press moves to index 1, and string 52 carries the support text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundDefTest
{
    @Test
    public void soundIsOnAtStartAndTheSupportTextIsOnTheAboutPages() throws Exception
    {
        Host.start("MIDlet-Sound-Def: true", "MIDlet-Support: MAIL HELP AT EXAMPLE");
        Host.waitFor(new Host.Condition() { public boolean holds() {
            // Fire is pressed on each poll while the main menu shows, to move past it.
            if (PlayMenu.currentState == PlayMenu.stateMainMenu) Host.press(Host.FIRE);
            return GameCanvas.screenState == 1 && PlayMenu.currentState == PlayMenu.stateSettings;
        } }, 20000);
        assertTrue(GameCanvas.soundDefault);
        Host.toMainMenu();
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateOptions);
        for (int i = 0; i < 3; i++) Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateScores);
        Host.press(Canvas.KEY_NUM6);
        assertEquals(1, PlayMenu.selectedIndex);
        assertTrue(StringTable.strings[52].indexOf("MAIL HELP AT EXAMPLE") >= 0);
    }
}
