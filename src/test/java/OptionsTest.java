/*
 * Runs the Options menu end to end. Sound is switched on and off, and with the loop held
 * SoundPlayer's queued sound is compared with its immediate playback. The high-score reset is
 * tested by altering a name and checking both memory and the Score store. Last, the Help and About
 * pages are turned, and backing out is checked to return to the About row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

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
        Host.row(1);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateOptions);
        assertFalse(GameCanvas.soundDefault);
        Host.press(Host.LEFT_SOFT);
        assertTrue(GameCanvas.soundDefault && SoundPlayer.isPlaying());
        // A sound asked for while the music plays waits out the cooldown, then plays; playNow
        // starts its sound at once.
        Host.holdLoop();
        GameCanvas.soundPlayer.play((byte) 1, 128, 1);
        // Twelve updates run the player past the cooldown, so the sound queued during the music
        // becomes current; currentSound is private, so reflection reads it.
        for (int i = 0; i < 12; i++) GameCanvas.soundPlayer.update();
        Field current = SoundPlayer.class.getDeclaredField("currentSound");
        current.setAccessible(true);
        assertEquals(1, current.getInt(null));
        GameCanvas.soundPlayer.playNow((byte) 0, 64, 0);
        assertTrue(SoundPlayer.isPlaying());
        GameCanvas.paused = false;
        Host.press(Canvas.KEY_NUM6);
        assertFalse(GameCanvas.soundDefault || SoundPlayer.isPlaying());
        // Spoiling a stored name lets the reset be seen putting the default back.
        PlayMenu.scoreNames[1][0] = "ZZZ";
        Host.row(1);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateTutorial);
        assertEquals(1, PlayMenu.selectedIndex); // no
        Host.row(0);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateResults);
        assertEquals("JEK", PlayMenu.scoreNames[1][0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Score_0-1-6", false).getRecord(1)));
        // Skips the 12-byte header and page 0's ten entries of 9 bytes each (2-byte length, 3
        // letters, 4-byte score) to reach page 1's first name.
        in.skipBytes(12 + 10 * 9);
        assertEquals("JEK", in.readUTF());
        Host.go(Host.LEFT_SOFT, PlayMenu.stateOptions);
        Host.row(2);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateSelect);
        assertEquals(5, PlayMenu.itemCount);
        // 4 on the first Help page wraps to the last of its five pages.
        Host.press(Canvas.KEY_NUM4);
        assertEquals(4, PlayMenu.selectedIndex);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        Host.row(3);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateScores);
        assertEquals(2, PlayMenu.itemCount);
        Host.press(Canvas.KEY_NUM6);
        assertEquals(1, PlayMenu.selectedIndex);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateOptions);
        // Back from About the selection returns to row 3, where About was opened.
        assertEquals(3, PlayMenu.selectedIndex);
    }
}
