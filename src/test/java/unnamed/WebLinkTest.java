/*
 * From the main menu, key 4 hands the registration's web URL to the phone; the test waits for the
 * harness output to report it and checks the main menu stays shown.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Main menu 4 hands the service's web URL (JAD Trireme-Web-Url) to the phone. */
public class WebLinkTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void webLinkHandedOn() throws Exception {
		h = new AppHarness();
		h.startToTags();
		h.press("sr");
		h.waitFor(MainMenuScreen.class);
		String web = "http://127.0.0.1:" + h.port + "/web";
		assertEquals(web, h.app().registration.randomUrl);

		h.press("4");
		final String url = "the following URL: " + web;
		h.waitUntil("the web URL handed on", () -> h.output().contains(url));
		assertTrue(h.screen() instanceof MainMenuScreen);
	}
}
