import javax.microedition.rms.RecordStore;

/**
 * DESCRIPTION: Keeps saved data in the phone's record stores, one store a
 * slot. Slot 0 holds the game, slot 1 the preferences.
 */
public final class SaveStorage
{
    private static String storeName(int _slot)
    {
        return "save" + _slot;
    }

    /**
     * Returns the bytes stored in a slot. Throws if the slot was never written.
     */
    public static byte[] load(int _slot) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(storeName(_slot), false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Stores the bytes in a slot, replacing what it held. Returns whether
     * they were written.
     */
    public static boolean write(int _slot, byte[] _data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName(_slot), true);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(_data, 0, _data.length);
                }
                else
                {
                    store.setRecord(1, _data, 0, _data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            System.out.println("SaveStorage.write: " + e);
            return false;
        }
    }
}
