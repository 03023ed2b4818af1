package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start: splash, welcome, setup, tags, main menu; a second start goes on with the saved registration. */
public class StartTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void firstRunSetsUpAndASecondStartGoesStraightOn() throws Exception {
		h = new AppHarness();
		h.start();
		h.waitFor(SplashScreen.class);
		h.waitFor(WelcomeScreen.class);
		assertEquals(1, h.count("POST /config "));
		String guid = null; // the stand-in's
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/standin/catalog.txt")))
			if (line.startsWith("config guid ")) guid = line.substring(12).trim();
		assertEquals(guid, h.app().registration.guid);
		assertFalse(h.app().settings.online);

		h.press("fire"); // Start Trireme: the setup, then the (empty) tags
		h.waitFor(TagListScreen.class);
		assertEquals("My tags", h.attribute("{title}"));
		assertTrue(h.count("POST /list {listId=Tags,User") > 0);
		assertTrue(h.app().settings.online);
		h.press("sr"); // Back: the main menu
		h.waitFor(MainMenuScreen.class);
		assertEquals("Trireme", h.attribute("{title}"));
		// Taken after setup, so the restart's count below is compared with every config request of
		// the first run.
		int configs = h.count("POST /config ");

		h.restart(); // same RMS
		h.waitFor(SplashScreen.class);
		// The splash is waited for first, so this cannot pass on the screen left over from before
		// the restart.
		h.waitUntil("the splash ends", () -> !(h.screen() instanceof SplashScreen));
		assertTrue(h.screen() instanceof MainMenuScreen);
		assertEquals(configs, h.count("POST /config ")); // no new registration
		assertTrue(h.app().registration.configured);
		assertEquals(guid, h.app().registration.guid);
	}
}
