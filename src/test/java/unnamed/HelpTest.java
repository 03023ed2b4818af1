package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Main menu 7 shows the help text, paged with up and down; Back returns. */
public class HelpTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void helpIsPaged() throws Exception {
		h = new AppHarness();
		h.startToTags();
		h.press("7");
		h.waitFor(HelpScreen.class);
		assertEquals(h.app().getText((short) 17165), h.attribute("{title}"));
		// At least two pages are needed, or the paging checks below prove nothing.
		int pages = ((Integer) h.field("pageCount")).intValue();
		assertTrue("help pages: " + pages, pages > 1);
		assertEquals("1/" + pages, h.attribute("{page}"));

		// From page 1, pages presses go one past the end, so the last page must hold. The shown
		// page is one-based and pageIndex is zero-based: with 3 pages, "3/3" goes with pageIndex
		// 2.
		for (int i = 1; i <= pages; i++)
			h.press("down");	// the last one stays on the last page
		assertEquals(pages + "/" + pages, h.attribute("{page}"));
		assertEquals(pages - 1, ((Integer) h.field("pageIndex")).intValue());
		h.press("up");
		assertEquals((pages - 1) + "/" + pages, h.attribute("{page}"));

		h.press("sr");		// Back, to the tags it was opened on
		h.waitFor(TagListScreen.class);
	}
}
