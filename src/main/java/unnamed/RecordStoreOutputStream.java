/*
 * Collects written bytes in memory and appends each full 8192-byte chunk as a new record in a
 * freshly recreated RecordStore. close flushes what remains, appends a zero-length record after
 * the data, and closes the store. attachListener first tells the reader how many records already
 * exist and then registers it for later additions. From then on the reader is the lock object, so
 * record appends synchronize on it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * An OutputStream implementation which writes to a J2ME RecordStore in
 * chunks. A RecordStoreInputStream can then be connected to it, using
 * attachListener(), to view the results.
 */
public final class RecordStoreOutputStream extends OutputStream {

	RecordStore recordStore;

	private ByteArrayOutputStream buffer;

	private int bufferLimit;

	public boolean storeFull;

	/**
	 * Any existing store of this name is deleted first and deletion failures are ignored; open
	 * errors other than a full store are reported as RecordStoreFullException.
	 */
	public RecordStoreOutputStream(String storeName, int writeOnlySliverLength)
			throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		} catch (Throwable t) { // error or exception
		}

		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException rsfe) {
			throw rsfe;
		} catch (RecordStoreException rse) {
			throw new RecordStoreFullException("<rsos> Creation");
		}
		if (recordStore.getNumRecords() > 0) { // still open elsewhere, so not deleted: its old records would be read
			recordStore.closeRecordStore();
			throw new RecordStoreException("<rsos> Store in use");
		}

		lock = new Object();
		buffer = new ByteArrayOutputStream();
		bufferLimit = 8192;
		storeFull = false;
	}

	public final void attachListener(RecordStoreInputStream in)
			throws IOException {
		try {
			// The listener replaces the private lock, so later appends synchronize on the reader
			// object.
			lock = in;
			int n = recordStore.getNumRecords();
			// Reports records written before the listener registered, since addRecordListener only
			// announces later additions.
			in.recordAdded(recordStore, n);
			recordStore.addRecordListener(in);
			storeFull = false;
		} catch (RecordStoreNotOpenException x) {
			throw new IOException("Can't connect to closed stream");
		}
	}

	public final void write(int b) throws IOException {
		buffer.write(b);

		if (buffer.size() >= bufferLimit) {
			flush();
		}
	}

	public final void write(byte[] b, int offset, int length)
			throws IOException {
		int space = bufferLimit - buffer.size();

		// When length equals the free space, the else branch fills the buffer, flushes, and
		// recurses with zero length. With 8000 bytes buffered, writing 500 stores 192, flushes,
		// then buffers the other 308.
		if (space > length) {
			buffer.write(b, offset, length);
		} else {
			buffer.write(b, offset, space);
			flush();
			write(b, offset + space, length - space);
		}
	}

	public final void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public final void close() throws java.io.IOException {
		Throwable deferred = null;

		// A null buffer marks the stream as closed, so a second close only rethrows nothing.
		if (buffer != null) {
			try {
				this.flush();
			} catch (Throwable e1) {
				deferred = e1;
			}
			try {
				buffer.close();
			} catch (Throwable e2) {
				deferred = null;
			}

			buffer = null;

			// Of several failures, the last one recorded is the one thrown below as an
			// IOException.
			synchronized (lock) {
				try {
					recordStore.addRecord(new byte[0], 0, 0);
				} catch (Throwable e1) {
					deferred = e1;
				}
				try {
					recordStore.closeRecordStore();
				} catch (Throwable e3) {
					deferred = e3;
				}

				recordStore = null;
			}
		}

		if (deferred != null) {
			throw new java.io.IOException("Nested: "
					+ deferred.getClass().getName() + ": "
					+ deferred.getMessage());
		}
	}

	Object lock;

	/**
	 * An empty buffer adds no record. A full store sets storeFull, and both store errors are
	 * rethrown as IOException.
	 */
	public final void flush() throws IOException {
		try {
			if (buffer.size() > 0) {
				byte[] b = buffer.toByteArray();
				buffer.reset(); // ready for next record
				synchronized (lock) {
					recordStore.addRecord(b, 0, b.length);
				}
			}
		} catch (RecordStoreFullException rsfe) {
			System.err.println("<rsos> flush: rsfe " + rsfe + "; "
					+ rsfe.getMessage());
			storeFull = true;
			throw new IOException("Nested: " + rsfe.getClass().getName()
					+ ": " + rsfe.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println("<rsos> flush: ex " + rse + "; "
					+ rse.getMessage());
			throw new IOException("Nested: " + rse.getClass().getName() + ": "
					+ rse.getMessage());
		}
	}
}
