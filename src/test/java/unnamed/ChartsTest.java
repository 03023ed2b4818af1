/*
 * Reads the expected chart from the catalog and starts the app with the slow.txt responses, so a
 * chart load stays running long enough to interrupt. It then watches the chart screen's selection
 * and its store's tag count: Cancel leaves the store empty, and a second Select fills it in
 * catalog order.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The service's chart is listed in its order and its tracks open; loading can be cancelled. */
public class ChartsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void chartListedAndOpened() throws Exception {
		// Index 1 of the catalog row holds the comma-separated entries, so chart.length is the tag
		// count a full load must reach.
		String[] chart = TagSongTest.catalog("list", 0, "Chart,Top")[1].split(",");
		h = new AppHarness("slow.txt");
		h.startToTags();
		h.press("3");
		final ChartScreen s = h.waitFor(ChartScreen.class);
		final TagStore chartStore = (TagStore) h.field("pageModel");
		assertEquals(0, chartStore.tagCount);

		h.press("sl"); // Select on the empty chart: load it
		// Selection 2 on the active screen means the load is running with Cancel offered.
		h.waitUntil("Cancel offered", () -> s.selection == 2 && s.isActive());
		h.press("sr");
		h.waitUntil("cancelled", () -> s.selection == 0);
		assertEquals(0, chartStore.tagCount);

		h.press("sl");
		h.waitUntil("the chart", () -> chartStore.tagCount == chart.length && s.selection == 0);
		assertTrue(h.output().contains("listId=Chart,Top"));
		// Only the first two entries are opened; after Back, down moves to the next row so fire
		// opens entry i+1.
		for (int i = 0; i < 2; i++) {
			String[] track = TagSongTest.catalog("track", 0, chart[i].trim());
			assertEquals(track[1], chartStore.getTag(i).getTrack().title);
			h.press("fire");
			h.waitFor(TrackView.class);
			// The track view shows catalog columns 1 and 2 as "a (b)".
			assertEquals(track[1] + " (" + track[2] + ")", h.attribute("{idtrack}"));
			h.press("sr", "down");
			h.waitFor(ChartScreen.class);
		}
	}
}
