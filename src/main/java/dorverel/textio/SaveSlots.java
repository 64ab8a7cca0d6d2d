/*
 * Treats each MIDP record store as a single-record blob. write creates the store if needed and
 * then adds or overwrites its first record, read opens without creating and returns record 1, and
 * exists scans the list of stores. Record-store failures are swallowed: read returns null and
 * write only prints the message.
 */
package dorverel.textio;

import javax.microedition.rms.RecordStore;

/**
 * Save slots in the phone's record store: each name is a record store holding one record.
 * keys[i] names slot i's record; the record "gameRes" holds the slot labels (gameRes).
 */
public final class SaveSlots
{
	public static String[] keys = {
		"save0", "save1", "save2"
	};
	public static String[] gameRes = {
		"<\u6682\u65e0\u8bb0\u5f55>", "<\u6682\u65e0\u8bb0\u5f55>", "<\u6682\u65e0\u8bb0\u5f55>"
	};

	public final boolean exists(String name)
	{
		String[] names = RecordStore.listRecordStores();
		// listRecordStores may return null when no store exists, which gives false.
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].equals(name))
				return true;
		}
		return false;
	}

	/** Returns the record's bytes, or null when there is none. */
	public final byte[] read(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Relies on record id 1, which is the id of the first record that write adds to a new
			// store.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Identical to read for the same name.
	 */
	public final byte[] loadResource(String name)
	{
		return read(name);
	}

	public final void write(byte[] data, String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// An empty store gets its first record; otherwise record 1 is overwritten in place.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
}
