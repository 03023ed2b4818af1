/*
 * Presents the records of an MIDP record store as one continuous byte stream. Records are read in
 * ID order from 1, and each is served through a ByteArrayInputStream. When the reader gets ahead
 * of the records written so far, fillBuffer waits, polling every 300 ms, until recordAdded raises
 * the count or close clears the store. A record with no data ends the stream. Any change or
 * deletion in the store makes the next refill fail.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream implements RecordListener {
    /**
     * The record store, or null if the record store is already closed.
     */
    private RecordStore store;
    /**
     * The stream representing the current record.
     */
    private ByteArrayInputStream buffer;
    /**
     * The current number of records in the attached store.
     */
    private int recordCount;
    /**
     * The index of the next record to read.
     */
    private int nextRecord;

    public RecordStoreInputStream(String storeName) throws RecordStoreException {
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // The count doubles as the ID of the last record, so IDs are taken to run from 1
            // without gaps. getRecord yields null for a record with no data.
            recordCount = store.getNumRecords();
            nextRecord = 1;
            // The last record must be an empty end marker
            if (recordCount == 0 || store.getRecord(recordCount) != null)
              throw new RecordStoreException("Invalid data");
            store.addRecordListener(this);
            buffer = new ByteArrayInputStream(new byte[0]);
        } finally {
          // buffer is set last, so a null buffer here means a step failed, and the opened store is
          // closed before the exception leaves.
          if (buffer == null) {
            try {
          close();
        } catch (Throwable ignored) {
        }
          }
        }
    }

    public RecordStoreInputStream(RecordStoreOutputStream connection)
        throws IOException {
        if (store != null)
            throw new IOException("Invalid state");
        connection.attachListener(this);
        try {
            // openRecordStore returns the same object for a store already open in this suite, so a
            // different object means another store. The extra handle is closed before the
            // connection is rejected.
            RecordStore reopened = RecordStore.openRecordStore(store.getName(), false);
            if (reopened != store) {
                reopened.closeRecordStore();
                throw new IOException("Invalid connection");
            }
        } catch (RecordStoreException exc) {
            throw new IOException("Nested: " + exc.getClass().getName() + ": " + exc.getMessage());
        }
        nextRecord = 1;
        buffer = new ByteArrayInputStream(new byte[0]);
    }

    public final int read() throws IOException {
        return fillBuffer().read();
    }

    public final int read(byte[] b, int off, int len)
        throws IOException {
        return fillBuffer().read(b, off, len);
    }

    public final int read(byte[] b) throws IOException {
        return fillBuffer().read(b);
    }

    public final int available() throws IOException {
        return (buffer == null ? 0 : buffer.available());
    }

    public synchronized void close() throws IOException {
        // Both resources are released even if one of them fails; the last failure is rethrown
        // afterwards, wrapped in an IOException.
        Throwable ex = null;
        if (buffer != null) {
            try {
                buffer.close();
            } catch (Throwable ignore1) {
                ex = ignore1;
            }
            buffer = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable ignore1) {
                ex = ignore1;
            }
            store = null;
            // Wakes any reader waiting in fillBuffer, which then sees a null store and ends the
            // stream.
            this.notifyAll();
        }
        if (ex != null)
            throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
    }

    private synchronized InputStream fillBuffer()
        throws IOException {
        try {
            // Refills only once the current record is drained. nextRecord 0 means the end was
            // reached, so the empty buffer is returned and reads give -1.
            if (buffer.available() == 0) {
                if (nextRecord < 0)
                    throw new IOException("Record store inconsistent");
                if (nextRecord > 0) {
                    try {
                        while (store != null && nextRecord > recordCount)
                            this.wait(300L);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("interrupted waiting for data");
                    }
                    // Example: with 3 records where record 3 is empty, records 1 and 2 are served.
                    // Record 3 then reads null, nextRecord becomes 0 and the store is closed.
                    byte[] record = store == null ? null : store.getRecord(nextRecord++);
                    if (record == null) {
                        nextRecord = 0;
                        if (store != null) {
                            store.closeRecordStore();
                            store = null;
                        }
                    } else
                        buffer = new ByteArrayInputStream(record);
                }
            }
            return buffer;
        } catch (RecordStoreException exc) {
            throw new IOException("Nested: " + exc.getClass().getName() + ": " + exc.getMessage());
        }
    }

    public synchronized void recordAdded(RecordStore recordStore, int recordId) {
        if (store == null)
            store = recordStore;
        if (store == recordStore) {
            // The new record's ID is taken as the new count, which lets a waiting reader move on
            // to that record.
            recordCount = recordId;
            this.notifyAll();
        }
    }

    public synchronized void recordChanged(RecordStore recordStore, int recordId) {
        // Marks the stream inconsistent, so the next refill throws IOException rather than serve
        // altered data.
        if (store == recordStore)
            nextRecord = -1;
    }

    public synchronized void recordDeleted(RecordStore recordStore, int recordId) {
        if (store == recordStore)
            nextRecord = -1;
    }

}
