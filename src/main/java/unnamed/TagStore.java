/*
 * Keeps Episode records in an MIDP record store named by storeName, and their decoded cover art in
 * a companion store whose name adds "ca"; each tag record holds the id of its art record. An
 * in-memory index of TimestampedEntry objects, ordered newest first, is built from the whole store
 * at construction and kept in step by saves and deletes, with tagCount mirroring its size.
 * loadLibrary decodes one window of that index into tags for display, getTag reads from that
 * window, and loadFirstTag reads the first index entry directly. Each method that touches storage
 * opens the stores it needs and closes them before returning. Failures are mostly reported through
 * a boolean or null result plus host.log, and storeFull is set when the platform reports no space,
 * so saveTag can evict the oldest tags and retry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import trireme.Trireme;

public final class TagStore {

	/**
	 * Page of fully decoded Episode objects filled by loadLibrary; getTag positions are relative
	 * to the fromIndex of the last load.
	 */
	public Vector tags;
	/**
	 * Milliseconds since the epoch, taken from the clock by initialize and saveNewTag and from the
	 * store itself by readStoreInfo.
	 */
	public long lastModified;
	/**
	 * Reset at the start of each load, save and update, and set only when the platform throws
	 * RecordStoreFullException; saveTag keeps evicting only while it stays true.
	 */
	public boolean storeFull;
	/**
	 * Mirrors index.size(); reset to zero when loadIndex starts and recomputed after every index
	 * insert or removal.
	 */
	public int tagCount;
	/**
	 * Position kept for the caller; initialize and every successful saveTag reset it to 0, 0.
	 */
	public int savedPageOffset;
	public int savedCursorRow;
	
	private Trireme host;
	private String storeName;
	/**
	 * Id the store will give the next added record, as last read by readStoreInfo.
	 */
	private int nextRecordId;
	/**
	 * True only while the constructor loads the index, so progress goes to the canvas then and not
	 * on reloads triggered later by clear.
	 */
	private boolean loading;
	/**
	 * One TimestampedEntry per stored record, holding its record id, in the order addToIndex
	 * maintains.
	 */
	private Vector index;
	
	public TagStore(Trireme host, String name) {
		this.host = host;
		storeName = name;
		tags = new Vector(10);
		index = new Vector(0);
		storeFull = false;
		
		// Runs first so nextRecordId, position and lastModified have values even when the store is
		// empty.
		initialize();
		loading = true;
		// If any record fails to decode or the store errors, both stores are wiped so the index
		// starts consistent with storage.
		if (!loadIndex()) {
			clear();
		}
		loading = false;
	}
	
	private void initialize() {
		nextRecordId = 1;
		storePosition(0, 0);
		lastModified = Calendar.getInstance().getTime().getTime();
	}
	
	/**
	 * Rebuilds the index by decoding every record in the main store; a missing store counts as
	 * success with an empty index, while decode failures and store errors return false.
	 */
	private boolean loadIndex() {
		boolean ok = false;
		int trackCount;
		RecordStore store;
		RecordEnumeration en;
		
		store = null;
		index.removeAllElements();
		tagCount = 0;
		System.gc();
		storeFull = false;
		try {
			// create is false, so a store never written raises RecordStoreNotFoundException,
			// handled below as an empty index.
			store = RecordStore.openRecordStore(storeName, false);
			// The enumeration is unordered; ordering comes from addToIndex inserting each entry in
			// place.
			en = store.enumerateRecords(null, null, false); // compare against sorted index in RecordFilter?
			if (en != null) {
				trackCount = en.numRecords();
				if (loading) host.canvas.setProgressMax(trackCount);
				index.ensureCapacity(trackCount);
				try {
					// Reused as the progress counter.
					trackCount = 0;
					while (en.hasNextElement()) {
						// One undecodable record aborts the load with false; the finally blocks
						// still clear progress, destroy the enumeration and close the store, but
						// entries added so far stay in the index.
						if (!loadAndAddToIndex(en.nextRecord())) return false;
						++trackCount;
						if (loading) host.canvas.setProgress(trackCount);
					}
					ok = true;
				} finally {
					host.canvas.clearProgress();
					try { en.destroy(); }
					catch (Throwable t) {}
				} // finally
			} else {
				ok = true;
			}		
		} catch (RecordStoreNotFoundException e) {
			// nothing has been saved yet. empty index is OK.
			ok = true;
		} catch (RecordStoreFullException e) {
			storeFull = true;
			host.log(this, "loadIndex: record store is full");
		} catch (RecordStoreException e) {
			host.log(this, "loadIndex: record store error", e);
		} catch (Exception e) {
			host.log(this, "loadIndex: general error", e);
		} finally {
			store = closeStore(store);
		}
		
		// finished; give it a rest
		System.gc();
		return ok;
	} // loadIndex

	/**
	 * Decodes one raw record just far enough to index it and adds its entry; truncated or
	 * otherwise undecodable data is logged and returns false.
	 */
	private boolean loadAndAddToIndex(byte[] record) {
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		boolean ok = false;
		
		try {
			bin = new ByteArrayInputStream(record);
			din = new DataInputStream(bin);
			addToIndex(new Episode(din, false));
			ok = true;
		} 
		catch (EOFException e) { 
			host.log(this, "loadAndAddToIndex: corruption", e); 
		} 
		catch (Exception e) { 
			host.log(this, "loadAndAddToIndex: failed decoding", e); 
		} 
		finally {
			if (din != null) try { din.close(); } catch (Throwable t) {}
			if (bin != null) try { bin.close(); } catch (Throwable t) {}
		}
		return ok;
	}
	
	/**
	 * Inserts the new entry before the first existing entry it is newer than, searching only when
	 * it is newer than the last entry; otherwise it is appended, which also covers an empty index.
	 * For entries A, B, C where the new N is newer than B and C but not A, the loop stops at
	 * position 1, giving A, N, B, C.
	 */
	private void addToIndex(Episode tag) {
		boolean inserted = false;
		int tagCount, a;
		TimestampedEntry entry = new TimestampedEntry(this, tag);
		TimestampedEntry aEntry;
		
		tagCount = index.size();
		if (tagCount > 0) {
			// only look for a place inside the index if the tag is newer than the last entry
			aEntry = (TimestampedEntry) index.elementAt(tagCount - 1);
			if (entry.isNewerThan(aEntry)) {
				for (a = 0; a < tagCount; ++a) {
					aEntry = (TimestampedEntry) index.elementAt(a);
					if (entry.isNewerThan(aEntry)) {
						index.insertElementAt(entry, a);
						inserted = true;
						break;
					}
				}
			}
		}
		
		// if the tag is oldest of all, or index is empty, then just add to end
		if (!inserted) {
			index.addElement(entry);
		}
		
		// now update count to match
		this.tagCount = index.size();
	}
	
	/**
	 * Linear search matching recordId against tag.getId(); only the first match is removed, and
	 * nothing changes when none matches.
	 */
	private void removeFromIndex(Episode tag) {
		TimestampedEntry entry = null;
		boolean found = false;
		int index_pos = -1;
		int tagCount, a;
		
		tagCount = index.size();
		for (a = 0; a < tagCount; ++a) {
			entry = (TimestampedEntry) index.elementAt(a);
			if (entry.recordId == tag.getId()) {
				found = true;
				index_pos = a;
				break;
			}
		}
		
		if (found) index.removeElementAt(index_pos);

		this.tagCount = index.size();
	}
	
	/**
	 * Closes quietly and always returns null, so callers write store = closeStore(store) and a
	 * later close in a finally block does nothing.
	 */
	private static RecordStore closeStore(RecordStore store) {
		if (store != null) {
			try { store.closeRecordStore(); }
			catch (Throwable t) {}
			store = null;
		}
		return store;
	}
	
	/**
	 * Replaces tags with up to maxCount fully decoded records, starting at index position
	 * fromIndex.
	 */
	public final boolean loadLibrary(int fromIndex, int maxCount) {
		boolean ok = false;
		RecordStore store = null;
		ByteArrayInputStream bin;
		DataInputStream din;
		byte[] record;
		int stop_point, tag_record_id, a;
		Episode tag;
		
		tags.removeAllElements();
		tags.ensureCapacity(maxCount);
		System.gc();
		storeFull = false;
		try {
			// create is true, so this works before anything has been saved; readStoreInfo then
			// refreshes nextRecordId and lastModified.
			store = RecordStore.openRecordStore(storeName, true);
			readStoreInfo(store);
			tag = null;
			bin = null;
			din = null;
			
			// With 25 entries, fromIndex 20 and maxCount 10, maxCount becomes 5 and positions 20
			// to 24 are read; a fromIndex past the end gives a negative count and no reads.
			if (maxCount > index.size() - fromIndex) maxCount = index.size() - fromIndex;
			stop_point = fromIndex + maxCount;
			for (a = fromIndex; a < stop_point; ++a) {
				tag_record_id = ((TimestampedEntry) index.elementAt(a)).recordId;
				record = store.getRecord(tag_record_id);
				bin = new ByteArrayInputStream(record);
				try {
					din = new DataInputStream(bin);
					try {
						tags.addElement(new Episode(din, true));
					} // try
					finally {
						try { din.close(); }
						catch (Throwable t) {}
						din = null;
					}
				} // try
				catch (Exception e) {
					// A failure on any record returns false with tags holding the records read
					// before it; the outer finally still closes the store.
					host.log(this, "failed reading library tag", e);
					return false;
				}
				finally {
					try { bin.close(); }
					catch (Throwable t) {}
					bin = null;
				}
			} // for
			ok = true;
		} catch (RecordStoreFullException e) {
			storeFull = true;
			host.log(this, "loadLibrary: record store is full");
		} catch (RecordStoreException e) {
			host.log(this, "loadLibrary: record store error", e);
		} catch (Exception e) {
			host.log(this, "loadLibrary: general error", e);
		} finally {
			store = closeStore(store);
		}
		System.gc();
		return ok;		
	}
	
	/**
	 * Errors are swallowed, leaving nextRecordId and lastModified at their previous values.
	 */
	private void readStoreInfo(RecordStore store) {
		try {
			nextRecordId = store.getNextRecordID();
			lastModified = store.getLastModified();
		}
		catch (Throwable t) {}
	}

	/**
	 * Deletes both stores and resets in-memory state; returns true if the main store was deleted
	 * or never existed.
	 */
	public final boolean clear() {
		boolean ok = false;
		// Failure to delete the cover-art store is ignored and does not affect the result.
		try { RecordStore.deleteRecordStore(storeName+"ca"); } catch (Exception e) {}
		try {
			RecordStore.deleteRecordStore(storeName);
			ok = true;
		} catch (RecordStoreNotFoundException e) {
			ok = true;	// nothing saved yet.
		} catch (Exception e) {}
		tags.removeAllElements();
		initialize();
		// Rebuilds the index from what remains: empty after a successful delete, the surviving
		// records if the delete failed.
		loadIndex();
		if (ok) initialize();
		return ok;
	}
	
	
	/**
	 * Evicts the last index entry, which addToIndex keeps as the oldest. The record is read first
	 * only to learn its cover art id; then the tag record, its index entry and its art record are
	 * removed. An empty index, a record id below 1 or a storage error returns false and leaves the
	 * index unchanged.
	 */
	private boolean deleteOldestTag() {
		boolean ok = false;
		TimestampedEntry entry;
		RecordStore store;
		ByteArrayInputStream bin;
		DataInputStream din;
		int tagCount, recordId, coverArtId;
		Episode tag;
		
		store = null;
		bin = null;
		din = null;
		tagCount = index.size();
		if (tagCount == 0) return ok;
		entry = (TimestampedEntry) index.elementAt(tagCount - 1);
		recordId = entry.recordId;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			if (recordId > 0) {
				tag = null;
				coverArtId = 0;
				bin = null;
				din = null;
				try {
					byte[] record = store.getRecord(recordId);
					bin = new ByteArrayInputStream(record);
					din = new DataInputStream(bin);
					tag = new Episode(din, false);
					coverArtId = tag.getCoverArtId();
				} finally {
					if (din != null) try { din.close(); } catch (Throwable t) {}
					if (bin != null) try { bin.close(); } catch (Throwable t) {}
					bin = null;
					din = null;
				}
				store.deleteRecord(recordId);
				store = closeStore(store);
				ok = true;
				removeFromIndex(tag);
				deleteCoverArt(coverArtId);
			}
		}
		catch (Exception e) {
			host.log(this, "deleteOldestTag: ignoring!", e);
		}
		finally {
			store = closeStore(store);
		}
		return ok;
	} // deleteOldestTag
	
	/**
	 * Out-of-range positions are logged and return null.
	 */
	public final Episode getTag(int idx) {
		if (idx < 0) {
			host.log(this, "getTag: too low with "+idx);
			return null;
		}
		if (idx >= tags.size()) {
			host.log(this, "getTag: too high with "+idx+", max "+(tags.size()-1));
			return null;
		}
		return (Episode) tags.elementAt(idx);
	}
	
	/**
	 * After one failed save with deleteOld set, each pass retries the save and, if it still fails,
	 * evicts the oldest tag; if eviction fails, clear wipes both stores and the loop stops with
	 * false. The loop also ends when the index empties or a failure is not a full store.
	 */
	public final boolean saveTag(Episode tag, boolean deleteOld) {
		boolean ok = false;
		
		if (saveNewTag(tag)) ok = true;
		if (deleteOld) {
			while (tagCount > 0 && !ok && storeFull) { // only a full store is helped by deleting
				if (saveNewTag(tag)) ok = true;
				else if (!deleteOldestTag()) {
					clear();
					break;
				}
			} // while
		}
		// A successful save resets the saved position to the top.
		if (ok) storePosition(0, 0);
		return ok;
	}

	/**
	 * Adds a new tag record and, for base64 cover art, a separate art record; art failures are
	 * logged inside saveCoverArt and do not change the result.
	 */
	private boolean saveNewTag(Episode tag) {
		boolean ok = false;
		RecordStore store = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		ContentItem track;
		boolean b64;
		byte[] buffer;
		storeFull = false;
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
			readStoreInfo(store);
			// Predicted from getNextRecordID before addRecord, so the serialized record carries
			// the id addRecord will assign.
			tag.setId(nextRecordId);
			track = tag.getTrack();
			b64 = track.getSourceType().equalsIgnoreCase("base64");
			buffer = null;
			
			// decode art as binary if available
			if (b64) {
				// If decoding fails, no art record is written, but coverArtData is still cleared
				// below.
				try { buffer = Base64Decoder.decode(track.coverArtData.getBytes()); }
				catch (Throwable t) { b64 = false; }
				// do NOT keep the base64 text in the tag record
				track.coverArtData = null; 
			} // if
				
			try {
				bout = new ByteArrayOutputStream();
				dout = new DataOutputStream(bout);
				tag.writeTo(dout);
				byte[] tagRecord = bout.toByteArray();
				store.addRecord(tagRecord, 0, tagRecord.length);
				ok = true;
				lastModified = Calendar.getInstance().getTime().getTime();
				addToIndex(tag);
				// Refreshes nextRecordId so the next save predicts the following id.
				readStoreInfo(store);
			} // try
			finally {
				if (dout != null) try { dout.close(); } catch (Throwable t) {}
				if (bout != null) try { bout.close(); } catch (Throwable t) {}
				dout = null;
				bout = null;
			} // finally
			// Closed before saveCoverArt, which reopens this store to rewrite the tag with its art
			// id.
			store = closeStore(store);

			// store art record only AFTER completed the tag save operation, 
			// to ensure ca index can be saved in the tag record
			if (b64) saveCoverArt(tag, buffer);
		} // try
		catch (RecordStoreFullException e) {
			// On failure the tag's id becomes -1 instead of the predicted id.
			tag.setId(-1);
			storeFull = true;
			host.log(this, "saveNewTag: record store is full");
		} catch (Exception e) {
			tag.setId(-1);
			host.log(this, "saveNewTag: general error", e);
		} finally {
			store = closeStore(store);
		}

		return ok;
	}
	
	/** Writes an edited tag back over its own record. */
	public final boolean update(Episode tag) {
		boolean ok = false;
		RecordStore store = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		storeFull = false;

		try {
			// create is false, so a missing store is logged as a record store error; the index is
			// not touched, so the entry keeps its position even if the tag's data changed.
			store = RecordStore.openRecordStore(storeName, false);
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			tag.writeTo(dout);
			byte[] tagRecord = bout.toByteArray();
			store.setRecord(tag.getId(), tagRecord, 0, tagRecord.length);
			ok = true;
			readStoreInfo(store);
		} catch (RecordStoreFullException e) {
			storeFull = true;
			host.log(this, "update: record store is full");
		} catch (RecordStoreException e) {
			host.log(this, "update: record store error", e);
		} catch (Exception e) {
			host.log(this, "update: general error", e);
		} finally {
			if (dout != null) try { dout.close(); } catch (Throwable t) {}
			if (bout != null) try { bout.close(); } catch (Throwable t) {}
			store = closeStore(store);
		}
		return ok;
	}

	/**
	 * Deletes the record whose id the tag carries. If that empties the store, clear wipes both
	 * stores and resets state; otherwise the tag's art record and index entry are removed. A null
	 * tag is logged and returns false.
	 */
	public final boolean deleteTag(Episode tag) {
		boolean ok = false;
		RecordStore store = null;
		int tagCount;
			
		if (tag == null) {
			host.log(this, "deleteTag: no tag supplied");
		} else try {
			store = RecordStore.openRecordStore(storeName, false);
			store.deleteRecord(tag.getId());
			ok = true;
			readStoreInfo(store);
			tagCount = store.getNumRecords();
			// Closed first because clear deletes this store, and MIDP refuses to delete a store
			// that is still open.
			store = closeStore(store);
			if (tagCount == 0) clear();
			else {
				deleteCoverArt(tag.getCoverArtId()); // delete the cover art record
				removeFromIndex(tag);
			}
		} catch (RecordStoreException e) {
			host.log(this, "deleteTag: record store error", e);
		} catch (Exception e) {
			host.log(this, "deleteTag: general error", e);
		} finally {
			store = closeStore(store);
		}
		return ok;
	}
	
	/**
	 * Art records hold a four-byte length followed by that many bytes. Returns null when the tag's
	 * art id is below 1, or when the art store or record is missing.
	 */
	public final byte[] loadCoverArt(Episode tag) {
		int caRecordId;
		RecordStore store = null;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		byte[] record = null;
		byte[] buffer = null;
		
		caRecordId = tag.getCoverArtId();
		if (caRecordId < 1) return buffer;
		try {
			store = RecordStore.openRecordStore(storeName+"ca", false);
			record = store.getRecord(caRecordId);
			bin = new ByteArrayInputStream(record);
			din = new DataInputStream(bin);
			buffer = new byte[din.readInt()];
			din.readFully(buffer);
		}
		catch (InvalidRecordIDException e) {}
		catch (RecordStoreNotFoundException e) { 
			// no cover art store => no image at all
		} catch (RecordStoreException e) {
			host.log(this, "loadCoverArt: record store error", e);
		} catch (Exception e) {
			host.log(this, "loadCoverArt: general error", e);
		} finally {
			if (din != null) try { din.close(); } catch (Throwable t) {}
			if (bin != null) try { bin.close(); } catch (Throwable t) {}
			closeStore(store);
		}
		return buffer;
	} // loadCoverArt
	
	/**
	 * Adds the art as a length-prefixed record in the ca store and sets the returned id on the
	 * tag. It then rewrites the tag's record in the main store so the stored tag points at its
	 * art, so the tag must already have a valid record id.
	 */
	public final void saveCoverArt(Episode tag, byte[] coverArt) {
		RecordStore store = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		int caRecordId;
		
		try {
			store = RecordStore.openRecordStore(storeName+"ca", true);
			
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			dout.writeInt(coverArt.length);
			dout.write(coverArt);
			byte[] caRecord = bout.toByteArray();
			caRecordId = store.addRecord(caRecord, 0, caRecord.length);
			tag.setCoverArtId(caRecordId);
			
			// update the tag for the rec id; 
			// Base64 image data has already been removed from the record before going into store!
			RecordStore tagStore = null;
			try {
				tagStore = RecordStore.openRecordStore(storeName, false);
				ByteArrayOutputStream bout2 = new ByteArrayOutputStream();
				DataOutputStream dout2 = new DataOutputStream(bout2);
				tag.writeTo(dout2);
				byte[] tagRecord = bout2.toByteArray();
				tagStore.setRecord(tag.getId(), tagRecord, 0, tagRecord.length);
			} catch (InvalidRecordIDException e) {
				host.log(this, "saveCoverArt: weird: invalid tag record id "+tag.getId());
				try { store.deleteRecord(caRecordId); } catch (Throwable t) { host.log(this, "saveCoverArt: weirder: failed deleting CA for dodgy tag update", t); } 
			} catch (RecordStoreFullException e) {
				storeFull = true;
				host.log(this, "saveCoverArt: record store is full");
			} catch (RecordStoreException e) {
				host.log(this, "saveCoverArt: record store error", e);
			} catch (Exception e) {
				host.log(this, "saveCoverArt: general error", e);
			} finally {
				closeStore(tagStore);
			}
		} // try
		catch (RecordStoreFullException e) {
			host.log(this, "saveCoverArt: CA record store is full");
			storeFull = true;
		}
		catch (RecordStoreException e) {
			host.log(this, "saveCoverArt: CA record store error", e);
		} 
		catch (Exception e) {
			host.log(this, "saveCoverArt: CA general error", e);
		} 
		finally {
			if (dout != null) try { dout.close(); } catch (Throwable t) {}
			if (bout != null) try { bout.close(); } catch (Throwable t) {}
			closeStore(store);
		} // finally
	} // saveCoverArt
		
	/**
	 * Ids below 1 mean no art and count as success; a missing art record returns false without
	 * logging.
	 */
	private boolean deleteCoverArt(int recId) {
		RecordStore store = null;
		boolean ok = false;
		
		if (recId < 1) return true;
		try { 
			store = RecordStore.openRecordStore(storeName+"ca", false);
			store.deleteRecord(recId);
			ok = true;
		} catch (InvalidRecordIDException e) { /* ca record is missing! */ }
		catch (RecordStoreException e) {
			host.log(this, "deleteCoverArt: record store error", e);
		} catch (Exception e) {
			host.log(this, "deleteCoverArt: general error", e);
		} finally {
			closeStore(store);
		}
		return ok;
	} // deleteCoverArt
	
	/**
	 * Reads and fully decodes the record of the first index entry, independent of the tags page;
	 * returns null if the index is empty or the record cannot be read.
	 */
	public final Episode loadFirstTag(int _rangeStart) {
		if (0 >= index.size()) return null;
		TimestampedEntry entry = (TimestampedEntry) index.elementAt(0);
		Episode tag = null;
		RecordStore store = null;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		byte[] record;
		
		try {
			store = RecordStore.openRecordStore(storeName, false);
			record = store.getRecord(entry.recordId);
			bin = new ByteArrayInputStream(record);
			try {
				din = new DataInputStream(bin);
				try {
					tag = new Episode(din, true);
				} // try
				finally {
					try { din.close(); }
					catch (Throwable t) {}
					din = null;
				}
			} // try
			catch (Exception e2) {
				host.log(this, "loadSingleTag: failed reading tag, record "+entry.recordId, e2);
			}
			finally {
				try { bin.close(); }
				catch (Throwable t) {}
				bin = null;
			}

		} catch (RecordStoreException e1) {
			host.log(this, "loadSingleTag: record store error", e1);
		} catch (Exception e) {
			host.log(this, "loadSingleTag: general error", e);
		} finally {
			closeStore(store);
		}
		return tag;
	} // loadFirstTag

	public final void storePosition(int pageOffset, int cursorRow) {
		savedPageOffset = pageOffset;
		savedCursorRow = cursorRow;
	} // storePosition

} // class TagStore
