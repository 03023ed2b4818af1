package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The MIDlet started in the emulator reaches the welcome screen, its texts from /0.res. */
public class WelcomeTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void firstStartShowsTheWelcomeScreenWithItsTexts() throws Exception {
		h = new AppHarness();
		h.start();
		h.waitFor(SplashScreen.class);
		WelcomeScreen welcome = h.waitFor(WelcomeScreen.class);
		assertNotNull(welcome);
		// Read through getAppProperty from the MIDlet's descriptor.
		assertEquals("Trireme", h.app().getAppProperty("MIDlet-Name"));

		// the title and the two entries, as resources.txt gives them
		assertEquals("Welcome", h.attribute("{title}"));
		ItemList entries = (ItemList) h.field("cursor");
		assertEquals(2, entries.items.size());
		assertEquals("Start Trireme", ((LayoutNode) entries.items.elementAt(0)).resource.getText());
		assertEquals("About Trireme", ((LayoutNode) entries.items.elementAt(1)).resource.getText());
		// At the start, the first entry is the one selected.
		assertEquals(4225, entries.getSelectedId());

		// down and fire: the about pages, titled from the resources too
		h.press("down", "fire");
		h.waitUntil("the about pages", () -> "About Trireme".equals(h.attribute("{title}")));
		// The about pages open inside the welcome screen, not as a new screen.
		assertSame(welcome, h.screen());
	}
}
