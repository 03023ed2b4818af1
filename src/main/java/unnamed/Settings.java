package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The user's settings, kept in the record store "trisettings".
 */
public final class Settings {
	public boolean online;		// the user chose to go online (first run done)
	public boolean tagOnStart;	// open the tags list when the application starts
	public long timestamp;		// the track the recommendations were last loaded for
	public boolean saveFailed;	// true if the last save found the store full

	private static final String STORE_NAME = "trisettings";

	public Settings() {
		// Built with the saved values, or the defaults when nothing is saved.
		load();
	}

	public final void saveTimestamp(long timestamp) {
		// Only the field changes; the value is kept after the next save().
		this.timestamp = timestamp;
	}

	// read the saved settings; none saved keeps the defaults
	private void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, false);
			// All settings live in the single record 1.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			try {
				// Read in the order save() writes them: online, tagOnStart, timestamp.
				online = in.readBoolean();
				tagOnStart = in.readBoolean();
				timestamp = in.readLong();
			} finally {
				in.close();
			}
		} catch (RecordStoreNotFoundException notFound) {
			// first run
		} catch (Exception ex) {
			// Fields read before a failure keep their values; the rest keep their defaults.
			Log.logError("settings: load failed", ex);
		} finally {
			closeStore(store);
		}
	}

	public final void save() {
		// Reset on each save, so saveFailed describes only the latest attempt.
		saveFailed = false;
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(online);
			out.writeBoolean(tagOnStart);
			out.writeLong(timestamp);
			// Closing flushes the data stream before its bytes are taken.
			out.close();
			byte[] b = bytes.toByteArray();

			store = RecordStore.openRecordStore(STORE_NAME, true);
			// A new store's first record gets id 1, which load() reads; later saves overwrite that
			// record.
			if (store.getNumRecords() == 0)
				store.addRecord(b, 0, b.length);
			else
				store.setRecord(1, b, 0, b.length);
		} catch (RecordStoreFullException full) {
			saveFailed = true;
		} catch (Exception ex) {
			Log.logError("settings: save failed", ex);
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				// Errors while closing are ignored, so they cannot hide the outcome of the load or
				// save.
				store.closeRecordStore();
			} catch (Throwable ignore) {
			}
		}
	}
}
