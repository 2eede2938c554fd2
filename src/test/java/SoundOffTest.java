/*
 * Starts with sound disabled, checks that leaving the main menu skips the sound question, and
 * checks that the options state lists three items.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundOffTest
{
    @Test
    public void withoutSoundThereIsNoSoundQuestionAndNoSoundRow() throws Exception
    {
        Host.start("MIDlet-Sound-En: false");
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (PlayMenu.currentState == PlayMenu.stateMainMenu) Host.press(Host.FIRE);
            return GameCanvas.screenState == 1 && PlayMenu.currentState != PlayMenu.stateMainMenu;
        } }, 20000);
        // The first state after the main menu must be level select, not settings.
        assertEquals(PlayMenu.stateLevelSelect, PlayMenu.currentState);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateOptions);
        // Reset scores, Help and About only.
        assertEquals(3, PlayMenu.itemCount);
    }
}
