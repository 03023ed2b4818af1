/*
 * Tags the recording harbour.wav, opens track details (menu id 5124) and checks the listed rows
 * and each detail screen against the catalog's track, second artist and genre fields. It then
 * checks that an artist picture, once downloaded, is kept by URL and reused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/** A tag's track details list its artists, pictures, track and genre texts, from the service. */
public class TrackDetailsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void detailsOfATag() throws Exception {
		String[] track = TagSongTest.catalog("track", 10, "harbour.wav");
		// The second name in the track's comma-separated artist field.
		String[] mira = TagSongTest.catalog("artist", 0, track[3].split(",")[1]);
		String[] genre = TagSongTest.catalog("genre", 0, track[4]);
		h = new AppHarness().mic("harbour.wav");
		h.startToTags();
		h.press("1");
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
		if (!((Boolean) h.field("menuShown")).booleanValue())
			h.press("sl");
		h.choose("menu", 5124);
		TrackInfoScreen s = h.waitFor(TrackInfoScreen.class);
		h.waitUntil("the details listed", () -> s.selection == 1);
		// two artists: a text and a picture row each, then the track and the genre
		assertEquals(6, s.selectionModel.items.size());
		assertTrue(h.output().contains("smoids=track:" + track[0] + ";genre:" + track[4] + ";peoplePerson:"));

		// Ids 81, 80 and 17 open the genre, track and artist texts; each "sr" returns to the list.
		h.choose("selectionModel", 81);
		assertEquals(5, s.selection);
		assertEquals("About " + genre[1], h.attribute("{title}"));
		assertEquals(genre[2], h.attribute("{moreinfo}"));
		h.press("sr");
		h.choose("selectionModel", 80);
		assertEquals(track[12], h.attribute("{moreinfo}"));
		h.press("sr");
		h.choose("selectionModel", 17);
		assertEquals(mira[3], h.attribute("{moreinfo}"));
		h.press("sr");

		h.choose("selectionModel", 49);	// Mira Vale's picture, downloaded once
		h.waitUntil("the picture", () -> s.selection == 12);
		Object picture = s.artistPicture;
		// The picture is kept under its URL, which carries the harness port.
		assertEquals(picture, ((Hashtable) s.picturesByUrl).get("http://127.0.0.1:" + h.port + "/art/" + mira[2]));
		h.press("sr");
		s.artistPicture = null;
		h.choose("selectionModel", 49);
		// No wait here: with the field cleared, the picture comes back at once from picturesByUrl
		// and is the same object.
		assertEquals(12, s.selection);
		assertSame(picture, s.artistPicture);
	}
}
