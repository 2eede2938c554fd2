/*
 * Checks that a settings record whose last byte no longer matches is thrown away at load. The test
 * saves with every mode unlocked and alters that byte. It then reruns the loader as a fresh start
 * would and expects the store deleted, only the first sequence stage's mode unlocked and no saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DamagedRecordTest
{
    @Test
    public void aSettingsRecordWithAWrongChecksumIsDeletedAndTheDefaultsComeBack() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        // All modes unlocked and a game saved, then the settings record's checksum is spoilt.
        PlayMenu.unlockedMaskA = 15;
        GameCanvas.gameLoaded = true;
        GameCanvas.saveAll();
        RecordStore store = RecordStore.openRecordStore("Setting_0-1-6", false);
        byte[] data = store.getRecord(1);
        data[data.length - 1]++;
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        // loadAll is private and static, so reflection reaches it and invoke takes null as its
        // target.
        Method loadAll = GameCanvas.class.getDeclaredMethod("loadAll", boolean.class);
        loadAll.setAccessible(true);
        loadAll.invoke(null, false); // as at the next start
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Setting_0-1-6"));
        assertEquals(1 << GameStage.stageSequence[0], PlayMenu.unlockedMaskA);
        assertFalse(GameCanvas.gameLoaded);
    }
}
