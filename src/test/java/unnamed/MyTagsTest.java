/*
 * Tags two samples by feeding each to the microphone and pressing 1. It then checks the saved-tags
 * list from the row data the list screen builds, opens the older entry, and lists the tags again
 * after a restart.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/** The saved tags are listed newest first and open; they survive a restart. */
public class MyTagsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/**
	 * Reads the display name that the list screen stored under the {libidtname} key in row i's
	 * table.
	 */
	private String row(int i) throws Exception {
		return (String) ((Hashtable[]) h.field("rowData"))[i].get("{libidtname}");
	}

	private void tag(String wav) {
		// Waiting for the stage screen first ensures that the track view matched next belongs to
		// this tag, not to the one still showing from the previous tag.
		h.mic(wav).press("1");
		h.waitFor(StageScreen.class);
		h.waitFor(TrackView.class);
	}

	@Test
	public void tagsAreListedNewestFirstOpenAndSurviveARestart() throws Exception {
		h = new AppHarness();
		h.startToTags();
		tag("sunrise.wav");
		tag("harbour.wav");

		h.press("2"); // my tags
		h.waitFor(TagListScreen.class);
		// The page attribute reads 1/2 once the list is filled, so rows are read only after
		// loading finishes.
		h.waitUntil("two rows", () -> "1/2".equals(h.attribute("{page}")));
		assertEquals("Harbour Lights", row(0));
		assertEquals("Sine Sunrise (Radio edit)", row(1));
		h.press("down", "fire"); // open the older one
		h.waitFor(TrackView.class);
		assertEquals("Sine Sunrise (Radio edit)", h.attribute("{idtrack}"));
		assertNotNull(h.attribute("{idart}")); // its cover art, from RMS

		h.restart();
		h.waitFor(MainMenuScreen.class);
		h.press("2");
		h.waitFor(TagListScreen.class);
		h.waitUntil("two rows", () -> "1/2".equals(h.attribute("{page}")));
		assertEquals("Harbour Lights", row(0));
		assertEquals("Sine Sunrise (Radio edit)", row(1));
		// After the restart the selection starts on row 0, so fire opens the newest tag.
		h.press("fire");
		h.waitFor(TrackView.class);
		assertEquals("Nils Strand / Mira Vale", h.attribute("{idartist}"));
	}
}
