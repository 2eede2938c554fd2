import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundTogglesResetRestoresAndSavesTheTablesHelpAndAboutPagesTurn() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateOptions);
        assertFalse(GameCanvas.soundDefault);
        Host.press(Host.LEFT_SOFT);
        assertTrue(GameCanvas.soundDefault && SoundPlayer.isPlaying());
        Host.press(Canvas.KEY_NUM6);
        assertFalse(GameCanvas.soundDefault || SoundPlayer.isPlaying());
        PlayMenu.scoreNames[1][0] = "ZZZ";
        row(1);
        go(Host.LEFT_SOFT, PlayMenu.stateTutorial);
        assertEquals(1, PlayMenu.selectedIndex); // no
        row(0);
        go(Host.LEFT_SOFT, PlayMenu.stateResults);
        assertEquals("JEK", PlayMenu.scoreNames[1][0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Score_0-1-6", false).getRecord(1)));
        in.skipBytes(12 + 10 * 9);
        assertEquals("JEK", in.readUTF());
        go(Host.LEFT_SOFT, PlayMenu.stateOptions);
        row(2);
        go(Host.LEFT_SOFT, PlayMenu.stateSelect);
        assertEquals(5, PlayMenu.itemCount);
        Host.press(Canvas.KEY_NUM4);
        assertEquals(4, PlayMenu.selectedIndex);
        go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        row(3);
        go(Host.LEFT_SOFT, PlayMenu.stateScores);
        assertEquals(2, PlayMenu.itemCount);
        Host.press(Canvas.KEY_NUM6);
        assertEquals(1, PlayMenu.selectedIndex);
        go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        assertEquals(3, PlayMenu.selectedIndex);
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
