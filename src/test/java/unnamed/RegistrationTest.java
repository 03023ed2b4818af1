/*
 * Writes registration records straight into the in-memory "trireg" store in the exact field order
 * the loader reads. It then builds AppRegistration objects against one shared Trireme whose phone
 * ids come from system properties. Each test begins with the store deleted, so it sees only the
 * records it writes. The tests cover the fields of a loaded record and a save through
 * markUploadPending. They also cover rejection by age or by phone and SIM, and a store that is
 * gone after its record fails to parse.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import trireme.Trireme;

/**
 * The registration kept in the record store "trireg": loaded at the
 * start, it counts as configured only while it is at most 7 days old and was
 * made on this phone with this SIM; else the service is asked again.
 */
public class RegistrationTest {

	/**
	 * One day in milliseconds, the unit of System.currentTimeMillis, so record ages can be given
	 * as multiples of it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static Trireme app;

	@BeforeClass
	public static void startEmulator() throws Exception {
		AppHarness.emulator("--rms", "memory");
		// Set before the MIDlet is built; tests compare against what getDeviceId and getImsi
		// report rather than against these literals.
		System.setProperty("phone.imei", "350000111122223");
		System.setProperty("phone.imsi", "262019876543210");
		app = new Trireme();
		app.client = new RecognitionClient(); // the registration applies its urls there
	}

	@Before
	public void clear() {
		noSavedRegistration();
	}

	/**
	 * Deleting throws when no store exists; the exception is ignored because either way no record
	 * is left.
	 */
	private static void noSavedRegistration() {
		try {
			RecordStore.deleteRecordStore("trireg");
		} catch (Exception none) {
		}
	}

	/**
	 * A nullable string is a presence flag followed, only when true, by a modified-UTF string.
	 */
	private static void optional(DataOutputStream out, String s) throws Exception {
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	// a record as saveRegistration writes it
	private static void saveRecord(String imei, String imsi, long registeredAt) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The loader needs this exact order: a leading short, then guid, IMSI, IMEI, the service
		// name and reg code, an absent reg word, the registration time, three flags, and further
		// optional strings that include the chart and tag list ids.
		out.writeShort(1);
		optional(out, "guid-7");
		optional(out, imsi);
		optional(out, imei);
		optional(out, "trireme");
		optional(out, "RC");
		optional(out, null);
		// The registration time that the record's age is measured from.
		out.writeLong(registeredAt);
		out.writeBoolean(false);
		out.writeBoolean(true); // a refresh is pending
		out.writeBoolean(false);
		optional(out, "Model X");
		optional(out, "Top 20");
		optional(out, null);
		optional(out, "tags");
		out.writeBoolean(true);
		saveRecord(bytes.toByteArray());
	}

	private static void saveRecord(byte[] b) throws Exception {
		RecordStore store = RecordStore.openRecordStore("trireg", true);
		store.addRecord(b, 0, b.length);
		store.closeRecordStore();
	}

	/**
	 * Replaces the store with one record that is age milliseconds old and reports whether a fresh
	 * load accepts it.
	 */
	private static boolean configuredWith(String imei, String imsi, long age) throws Exception {
		noSavedRegistration();
		saveRecord(imei, imsi, System.currentTimeMillis() - age);
		return new AppRegistration(app).configured;
	}

	private static boolean storeExists() {
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains("trireg");
	}

	@Test
	public void aRecentRegistrationOfThisPhoneIsLoadedAndSavedAgain() throws Exception {
		// Using the app's own ids makes this record count as made on this phone.
		saveRecord(app.getDeviceId(), app.getImsi(), System.currentTimeMillis() - DAY);
		AppRegistration r = new AppRegistration(app);
		assertTrue(r.configured);
		assertEquals("guid-7", r.guid);
		assertEquals("RC", r.regCode);
		assertNull(r.regWord);
		assertEquals("trireme", r.serviceName);
		assertEquals("Top 20", r.chartListId);
		assertEquals("tags", r.tagListId);
		assertTrue(r.refreshPending);
		assertFalse(r.uploadPending);
		assertTrue(r.hasRecommendations);

		app.registration = r;
		r.chartListId = "Top 40";
		// Returns true and writes the whole registration, including the chartListId changed just
		// before, so a new load sees both the flag and the new list id.
		assertTrue(r.markUploadPending()); // saves
		AppRegistration again = new AppRegistration(app);
		assertTrue(again.configured); // its date is kept
		assertTrue(again.uploadPending);
		assertEquals("Top 40", again.chartListId);
		assertEquals("guid-7", again.guid);
	}

	@Test
	public void onlyAFreshRegistrationFromThisPhoneAndSimCounts() throws Exception {
		String imei = app.getDeviceId(), imsi = app.getImsi();
		assertTrue(configuredWith(imei, imsi, 6 * DAY));
		assertFalse(configuredWith(imei, imsi, 8 * DAY)); // expired: configure again
		assertFalse(configuredWith("350000999999999", imsi, DAY)); // another phone
		assertFalse(configuredWith(imei, "262010000000000", DAY)); // another SIM
		// A record with no IMSI fails the match as well.
		assertFalse(configuredWith(imei, null, DAY));
	}

	@Test
	public void anUnreadableRecordIsDroppedAndNoneMeansNotConfigured() throws Exception {
		assertFalse(new AppRegistration(app).configured);
		assertFalse(storeExists()); // loading does not create it

		// Three bytes are too short for the layout above. Loading fails, and the next asserts show
		// the store deleted rather than left holding the bad record.
		saveRecord(new byte[] { 0, 1, 1 });
		AppRegistration r = new AppRegistration(app);
		assertFalse(r.configured);
		assertNull(r.guid);
		assertFalse(storeExists());
	}
}
