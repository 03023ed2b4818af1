package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A tag's add-ons are listed with their price; ordering one hands its fulfilment URL on. */
public class AddOnsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void priceAndOrder() throws Exception {
		String[] ringtone = TagSongTest.catalog("addon", 0, "A1001R");
		String[] web = TagSongTest.catalog("addon", 0, "A1001W");
		h = new AppHarness();
		// The emulator prints this line when the MIDlet asks the platform to open a URL. The test
		// searches the output for it.
		String handed = "MIDlet requests that the device handle the following URL: http://127.0.0.1:" + h.port;
		h.startToTags();
		h.press("1");	// sunrise.wav: track 1001
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
		// Opens the menu only if the track view has not shown it already.
		if (!((Boolean) h.field("menuShown")).booleanValue())
			h.press("sl");
		h.choose("menu", 5123);
		AddOnScreen s = h.waitFor(AddOnScreen.class);
		assertEquals(3, ((ItemList) h.field("listMenu")).items.size());
		Object title = h.attribute("{idtrack}");
		h.press("7", "sr");	// Help, then Back: the add-ons of the same track again
		// Back returns the same screen instance, still on the same track and the same three
		// add-ons.
		assertSame(s, h.waitFor(AddOnScreen.class));
		assertEquals(title, h.attribute("{idtrack}"));
		assertEquals(3, ((ItemList) h.field("listMenu")).items.size());

		h.press("fire");	// the first: the ringtone
		h.waitUntil("the price", () -> s.selection == 3);
		assertEquals(ringtone[3], h.attribute("{buytype}"));
		assertEquals(ringtone[4], h.attribute("{buyprice}"));
		h.press("fire");	// Order
		// Checked without waiting, so the key must set state 10 before press returns.
		assertEquals(10, s.selection);
		h.press("sl");	// Yes
		h.waitUntil("the order", () -> s.selection == 7);
		// The catalog's {base} is replaced by this run's server address.
		assertEquals(ringtone[6].replace("{base}", "http://127.0.0.1:" + h.port), s.pendingUrl);
		h.press("sl");	// Get
		h.waitUntil("the URL handed on", () -> h.output().contains(handed + "/fulfil/A1001R"));

		h.waitFor(AddOnScreen.class);
		h.choose("listMenu", 0x1813);	// the web page, given as application/x-url
		assertEquals(11, s.selection);
		h.press("sl");
		// substring(6) drops the first six characters of the catalog's link before matching.
		h.waitUntil("the link handed on", () -> h.output().contains(handed + web[8].substring(6)));
	}
}
