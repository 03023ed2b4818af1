package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** *#9#* on the help screen opens the five diagnostics pages, turned with left and right. */
public class DiagnosticsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void secretSequenceShowsDiagnostics() throws Exception {
		h = new AppHarness();
		h.startToTags();
		h.press("7");
		h.waitFor(HelpScreen.class);
		h.press("*", "#", "9", "#", "*");
		h.waitFor(InfoScreen.class);
		// Pages count from 0, so the five pages are 0 to 4.
		assertEquals(0, ((Integer) h.field("page")).intValue());

		// page 2, registration: the code and guid the stand-in's catalog gives
		h.press("right");
		assertEquals(1, ((Integer) h.field("page")).intValue());
		String regcode = null;
		for (String line : Files.readAllLines(Paths.get("stubs/standin/catalog.txt")))
			if (line.startsWith("config regcode ")) regcode = line.substring(15).trim();
		assertEquals(regcode, h.app().registration.regCode);
		assertTrue(h.field("lines").toString().contains(h.app().registration.serviceName));

		// page 3, storage: the tags store
		h.press("right");
		assertTrue((String) h.field("libText"), ((String) h.field("libText")).startsWith("lib: "));
		// From page 2, three rights reach page 4 and then stay there, since no page 5 exists.
		h.press("right", "right", "right");	// key names, audio; no sixth page
		assertEquals(4, ((Integer) h.field("page")).intValue());
		h.press("left");
		assertEquals(3, ((Integer) h.field("page")).intValue());

		h.press("sl");		// back to help
		h.waitFor(HelpScreen.class);
	}
}
