package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import trireme.Trireme;

/**
 * The recorded sample's way through the record store:
 * RecordStoreOutputStream writes it in records, RecordStoreInputStream reads
 * it back for the upload. The emulator is set up as in TagStoreTest.
 */
public class RecordStoreStreamTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		AppHarness.emulator("--rms", "memory");
		new Trireme(); // the MIDlet whose record stores these are
	}

	private static byte[] sample(int length, int seed) {
		byte[] b = new byte[length];
		// Multiplying by 31 makes neighbouring bytes differ, so a shifted or repeated chunk fails
		// the comparison. Seed 3 gives 3, 34, 65, ...
		for (int i = 0; i < length; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1000];
		for (int n; (n = in.read(chunk)) != -1;) out.write(chunk, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aSampleOfManyRecordsReadsBackWhole() throws Exception {
		// 20000 = 8192 + 8192 + 3616.
		byte[] data = sample(20000, 3); // more than two 8192-byte records
		RecordStoreOutputStream out = new RecordStoreOutputStream("rsstream", 0);
		// The three writes cover indexes 0, 1..9000 and 9001..19999 with no gap. The 9000-byte
		// write crosses the first record boundary at 8192.
		out.write(data[0]); // single bytes and arrays mixed
		out.write(data, 1, 9000);
		out.write(data, 9001, data.length - 9001);
		out.close();

		RecordStore store = RecordStore.openRecordStore("rsstream", false);
		// The empty last record marks a finished recording. The last test shows a store without it
		// is refused.
		assertEquals(4, store.getNumRecords()); // 8192 + 8192 + 3616 + the empty end mark
		store.closeRecordStore();

		InputStream in = new RecordStoreInputStream("rsstream");
		// read returns 0 to 255, so the byte is masked to match it.
		assertEquals(data[0] & 0xff, in.read());
		byte[] rest = readAll(in);
		assertEquals(data.length - 1, rest.length);
		for (int i = 0; i < rest.length; i++) assertEquals(data[i + 1], rest[i]);
	}

	@Test
	public void aNewRecordingReplacesTheOldOne() throws Exception {
		RecordStoreOutputStream out = new RecordStoreOutputStream("rsagain", 0);
		// The shorter second recording must replace every record of the first. Leftover records
		// would appear after its 500 bytes.
		out.write(sample(10000, 1));
		out.close();
		byte[] second = sample(500, 2);
		out = new RecordStoreOutputStream("rsagain", 0);
		out.write(second);
		out.close();
		assertArrayEquals(second, readAll(new RecordStoreInputStream("rsagain")));
	}

	@Test
	public void aRecordingWithoutItsEndMarkIsRefused() throws Exception {
		RecordStoreOutputStream out = new RecordStoreOutputStream("rscut", 0);
		out.write(sample(100, 4));
		// Flushing without closing writes no end mark, so opening the stream for reading must
		// throw RecordStoreException.
		out.flush(); // written, but never closed: no end mark
		try {
			new RecordStoreInputStream("rscut");
			fail("an unfinished recording was read");
		} catch (RecordStoreException expected) {
		}
	}
}
