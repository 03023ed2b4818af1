package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

import trireme.Trireme;

/**
 * The data a saved tag rests on: the service's base64 cover art
 * of any length and padding decodes to its bytes, and tags saved in the same
 * millisecond still list newest (the later record) first.
 */
public class TagDataTest {

	private static Trireme app;

	@BeforeClass
	public static void startEmulator() throws Exception {
		AppHarness.emulator("--rms", "memory");
		app = new Trireme();
		app.canvas = new ScreenCanvas(app);
	}

	@Test
	public void base64OfEveryPaddingDecodes() {
		for (int length = 0; length <= 6; length++) { // "==", "=" and no padding, twice
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) data[i] = (byte) (0xF0 - 37 * i); // high bits set too
			String text = java.util.Base64.getEncoder().encodeToString(data);
			assertArrayEquals(text, data, Base64Decoder.decode(text.getBytes()));
		}
	}

	/**
	 * Loads the first page of up to ten tags and joins their titles with no separator, as in
	 * "CBA".
	 */
	private static String titles(TagStore store) {
		store.loadLibrary(0, 10);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < store.tags.size(); i++)
			sb.append(store.getTag(i).getTrack().title);
		return sb.toString();
	}

	@Test
	public void tagsOfTheSameMillisecondListTheLaterSavedFirst() {
		// One timestamp for all three, so only the order in which records were saved can decide
		// the listing order.
		long when = System.currentTimeMillis();
		TagStore store = new TagStore(app, "same");
		String[] names = { "A", "B", "C" };
		for (int i = 0; i < names.length; i++) {
			ContentItem track = new ContentItem();
			track.title = names[i];
			Episode tag = new Episode(0, track);
			tag.getDate().setTime(when);
			assertTrue(store.saveTag(tag, true));
		}
		assertEquals("CBA", titles(store));
		// A new store over the same records gives the same order, so the order does not rest on
		// the first store's memory.
		assertEquals("CBA", titles(new TagStore(app, "same")));
	}
}
