/*
 * Exercises TagStore against the emulator's in-memory record store. One app and canvas serve every
 * test, and the stores live for the whole class, so each test uses a store name of its own. The
 * tag helper builds tags dated relative to a single shared instant. The tests save tags, load
 * pages with loadLibrary and read them back through titles. A second TagStore opened on the same
 * name shows what was written to the records, not what one object holds in memory.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import trireme.Trireme;

/**
 * TagStore against the emulator's record store: the context is set up as
 * org.microemu.app.Headless sets it up, with "--rms memory".
 */
public class TagStoreTest {

	private static Trireme app;
	/**
	 * Fixed once for the class, so the secondsAgo offsets order the tags the same way in every
	 * test.
	 */
	private static long now = System.currentTimeMillis();

	@BeforeClass
	public static void startEmulator() throws Exception {
		AppHarness.emulator("--rms", "memory");
		app = new Trireme();
		app.canvas = new ScreenCanvas(app); // TagStore shows its loading progress there
	}

	/**
	 * Dated secondsAgo seconds before now, e.g. 30 gives now - 30000 ms; cover art is given as
	 * base64 text in coverArtData.
	 */
	private static Episode tag(String title, long secondsAgo, byte[] art) {
		ContentItem track = new ContentItem();
		track.title = title;
		track.subtitle = title + " artist";
		if (art != null) track.coverArtData = java.util.Base64.getEncoder().encodeToString(art);
		Episode tag = new Episode(0, track);
		tag.getDate().setTime(now - secondsAgo * 1000);
		return tag;
	}

	/**
	 * Reads only the page the last loadLibrary left in store.tags, joined with commas.
	 */
	private static String titles(TagStore store) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < store.tags.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(store.getTag(i).getTrack().title);
		}
		return sb.toString();
	}

	/**
	 * listRecordStores gives null, not an empty array, when no store exists.
	 */
	private static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains(name);
	}

	@Test
	public void savedTagsAreListedNewestFirstAndSurviveReopening() {
		TagStore store = new TagStore(app, "list");
		assertEquals(0, store.tagCount);
		assertTrue(store.saveTag(tag("A", 30, null), true));
		assertTrue(store.saveTag(tag("B", 10, null), true));
		// Saved last but dated between the others, so the listing shows the order is by date and
		// not by save order.
		assertTrue(store.saveTag(tag("C", 20, null), false));
		assertEquals(3, store.tagCount);

		assertTrue(store.loadLibrary(0, 10));
		assertEquals("B,C,A", titles(store));
		assertEquals("B artist", store.getTag(0).getTrack().subtitle);
		// The arguments are start index and count: start 1, count 1 of B,C,A gives C.
		assertTrue(store.loadLibrary(1, 1)); // a page of one
		assertEquals("C", titles(store));
		assertNull(store.getTag(1));
		// Start 2 with count 2 reaches past the end and yields just A.
		assertTrue(store.loadLibrary(2, 2)); // the last page, shorter than a page
		assertEquals("A", titles(store));

		TagStore reopened = new TagStore(app, "list");
		assertEquals(3, reopened.tagCount);
		assertEquals("B", reopened.loadFirstTag(0).getTrack().title);
		assertTrue(reopened.loadLibrary(0, 3));
		assertEquals("B,C,A", titles(reopened));
	}

	@Test
	public void deletingTagsRemovesThemAndTheLastOneClearsTheStore() {
		TagStore store = new TagStore(app, "del");
		store.saveTag(tag("A", 30, null), true);
		store.saveTag(tag("B", 20, null), true);
		store.saveTag(tag("C", 10, null), true);
		store.loadLibrary(0, 3);
		// The loaded page is C,A,B newest first, so index 1 is B.
		assertTrue(store.deleteTag(store.getTag(1))); // B
		assertEquals(2, store.tagCount);
		store.loadLibrary(0, 3);
		assertEquals("C,A", titles(store));
		// A fresh TagStore reads the count from the records, so the delete was written there.
		assertEquals(2, new TagStore(app, "del").tagCount);

		assertTrue(store.deleteTag(store.getTag(0)));
		assertTrue(store.deleteTag(store.getTag(1)));
		assertEquals(0, store.tagCount);
		// Removing the last tag deletes the record store itself.
		assertFalse(storeExists("del"));
		assertNull(store.loadFirstTag(0));
	}

	@Test
	public void coverArtIsKeptInItsOwnStoreAndDeletedWithTheTag() {
		// i * 7 wraps past 127, so the bytes cover the full signed range.
		byte[] art = new byte[3000];
		for (int i = 0; i < art.length; i++) art[i] = (byte) (i * 7);
		TagStore store = new TagStore(app, "art");
		Episode saved = tag("Pic", 5, art);
		assertTrue(store.saveTag(saved, true));
		store.saveTag(tag("NoPic", 50, null), true);
		assertTrue(saved.getCoverArtId() > 0); // the cover art record id
		// The art store's name is the tag store's name followed by "ca".
		assertTrue(storeExists("artca"));

		store.loadLibrary(0, 2);
		Episode loaded = store.getTag(0);
		assertEquals("Pic", loaded.getTrack().title);
		assertNull(loaded.getTrack().coverArtData); // the text is not kept in the tag record
		assertArrayEquals(art, store.loadCoverArt(loaded));
		assertNull(store.loadCoverArt(store.getTag(1)));

		assertTrue(store.deleteTag(loaded));
		// The deleted tag's art record is gone with it.
		assertNull(store.loadCoverArt(loaded));
		assertEquals(1, store.tagCount);
	}

	@Test
	public void anUpdatedTagIsWrittenOverItsRecord() {
		TagStore store = new TagStore(app, "upd");
		store.saveTag(tag("Old", 5, null), true);
		store.loadLibrary(0, 1);
		Episode tag = store.getTag(0);
		tag.getTrack().title = "New";
		// A reopened store still counts one tag, so update rewrote the record instead of adding
		// one.
		assertTrue(store.update(tag));

		TagStore reopened = new TagStore(app, "upd");
		assertEquals(1, reopened.tagCount);
		reopened.loadLibrary(0, 1);
		assertEquals("New", titles(reopened));
	}
}
