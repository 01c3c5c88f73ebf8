/*
 * Stores lives and the continue unlock as five bytes, a 4-byte int then a 1-byte boolean, which
 * save writes and load reads back in that order from the store's record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps MainCanvas.lives and MainCanvas.continueAvailable in one RMS record.
 */
public final class SaveData {

    private static final String STORE_NAME = "save";

    /**
     * Keeps the defaults when nothing was saved yet.
     */
    public void load() {
        try {
            // Not created here, so before the first save this throws and the catch keeps the
            // values already set.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            MainCanvas.lives = input.readInt();
            MainCanvas.continueAvailable = input.readBoolean();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(MainCanvas.lives);
            output.writeBoolean(MainCanvas.continueAvailable);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                // The first record added to an RMS store gets id 1, which load and later saves
                // then use.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
