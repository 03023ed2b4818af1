package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** A recorded song is recognised as its catalog track, shown and kept; an unknown one is no match. */
public class TagSongTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** The fields of the stand-in's catalog line of a kind whose field n is value. */
	static String[] catalog(String kind, int n, String value) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/standin/catalog.txt"))) {
			// Lines of another kind give no fields. Field 0 keeps the space after the kind's name,
			// which the trim removes.
			String[] f = line.startsWith(kind + " ") ? line.substring(kind.length()).split("\\|") : new String[0];
			if (f.length > n && f[n].trim().equals(value)) {
				for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
				return f;
			}
		}
		throw new AssertionError("no " + kind + " with " + value);
	}

	@Test
	public void aKnownSongIsTaggedAndAnUnknownOneIsNot() throws Exception {
		String[] track = catalog("track", 10, "velvet.wav");
		// Field 3 of a track line lists its artists, separated by commas. The first one's artist
		// line gives the expected text.
		String[] artist = catalog("artist", 0, track[3].split(",")[0]);
		h = new AppHarness().mic("velvet.wav");
		h.startToTags();
		h.press("1"); // tag now
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
		assertEquals(track[1] + " (" + track[2] + ")", h.attribute("{idtrack}"));
		assertEquals(artist[1], h.attribute("{idartist}"));
		assertEquals(1, h.app().playlist.tagCount);
		assertEquals(track[1], h.app().playlist.loadFirstTag(0).getTrack().title);

		// The capture player reads the file again for each recording, so the next recording hears
		// this one.
		h.mic("unknown.wav");
		h.press("1");
		h.waitFor(StageScreen.class);
		h.waitUntil("no match", () -> h.field("stage").equals(StageScreen.STAGE_STOP));
		assertEquals("Tagging stopped", h.attribute("{title}"));
		assertTrue(h.output().contains("-> no match"));
		// Still one: the recording with no match saved no tag.
		assertEquals(1, h.app().playlist.tagCount);
		h.press("sr"); // back to the tag shown before
		h.waitFor(TrackView.class);
	}
}
