import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwapSoftkeysTest
{
    @Test
    public void softKeysSwapRolesAndTextsFollow() throws Exception
    {
        Host.start("MIDlet-Swap-Softkeys: true");
        // On the sound question the left soft key now goes on instead of changing the sound.
        Host.waitFor(new Host.Condition() { public boolean holds() {
            if (GameCanvas.screenState == 1 && PlayMenu.currentState == PlayMenu.stateSettings) Host.press(Host.LEFT_SOFT);
            else if (PlayMenu.currentState == PlayMenu.stateMainMenu) Host.press(Host.FIRE);
            return GameCanvas.screenState == 1 && PlayMenu.currentState == PlayMenu.stateLevelSelect;
        } }, 20000);
        assertFalse(GameCanvas.soundDefault);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(PlayMenu.stateMenuItem);
        // @+ (select) now names the right soft key, @- (back) the left one.
        String help = StringTable.strings[41];
        int right = help.indexOf(StringTable.replacements[11][1]);
        assertTrue(right >= 0 && right < help.indexOf(StringTable.replacements[10][1]));
    }
}
