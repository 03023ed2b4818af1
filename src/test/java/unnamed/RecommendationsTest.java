package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Tracks recommended for a tag (same genre first) are listed and open; the list is kept. */
public class RecommendationsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	// waits for the recommendations of the tag whose catalog track is given, and checks them
	private TagStore recommended(String[] track) throws Exception {
		final RecommendationsScreen s = h.waitFor(RecommendationsScreen.class);
		final long id = Long.parseLong(track[0]);
		// The list is read only once settings.timestamp holds this track's id and the screen's
		// selection is 0.
		h.waitUntil("listed", () -> h.app().settings.timestamp == id && s.selection == 0);
		TagStore list = (TagStore) h.field("pageModel");
		assertEquals(3, list.tagCount); // the other tracks of the catalog
		// The first entry must share the tagged track's parent genre, taken from field 4 of the
		// catalog row.
		assertEquals(Long.parseLong(track[4]), list.getTag(0).getTrack().parentGenre.recordId);
		for (int i = 0; i < 3; i++)
			assertTrue(list.getTag(i).getTrack().id != id);
		// Exactly one request per tag. Opening the same tag again must reuse the kept list, so the
		// count stays 1.
		assertEquals(1, h.count("listId=Recommendations,Track," + id + ","));
		return list;
	}

	@Test
	public void recommendationsForTwoTags() throws Exception {
		String[] sunrise = TagSongTest.catalog("track", 10, "sunrise.wav");
		String[] harbour = TagSongTest.catalog("track", 10, "harbour.wav");
		h = new AppHarness();
		h.startToTags();
		h.press("1");
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
		h.press("5"); // main menu 5: for the newest tag
		String title = recommended(sunrise).getTag(0).getTrack().title;
		h.press("fire");
		h.waitFor(TrackView.class);
		assertTrue(((String) h.attribute("{idtrack}")).startsWith(title));

		h.mic("harbour.wav");
		h.press("1");
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
		// The menu is opened only if hidden, then walked down to the Recommendations entry, 5125.
		if (!((Boolean) h.field("menuShown")).booleanValue())
			h.press("sl");
		while (((ItemList) h.field("menu")).getSelectedId() != 5125)
			h.press("down");
		h.press("fire"); // the tag's menu: Recommendations
		recommended(harbour);
		h.press("sr");
		h.waitFor(TrackView.class);
		h.press("5"); // the same tag again: the kept list, no request
		recommended(harbour);
	}
}
