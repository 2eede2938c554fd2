import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DemoTest
{
    @Test
    public void demoOpensOnlyTheFirstModeSavesNothingAndIgnoresCheats() throws Exception
    {
        Host.start("MIDlet-Demo: true", "MIDlet-Cheats-En: true");
        Host.toMainMenu();
        Host.toHelp();
        // The unlock-all code on a Help page: it must do nothing in the demo.
        Host.enterCode("886200");
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(PlayMenu.stateOptions);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(PlayMenu.stateLevelSelect);
        Host.press(Canvas.KEY_NUM2);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateMenuItem);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.waitForState(PlayMenu.stateRight);
        // The second mode is locked, so selecting it stays in the list; the first one starts.
        Host.press(Canvas.KEY_NUM8);
        Host.press(Host.FIRE);
        Host.frames(5);
        assertEquals(PlayMenu.stateRight, PlayMenu.currentState);
        Host.press(Canvas.KEY_NUM2);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() { public boolean holds() { return GameCanvas.screenState == 2 && GameCanvas.gameLoaded; } }, 10000);
        assertEquals(0, GameStage.stageType);
        assertNull(RecordStore.listRecordStores());
    }
}
