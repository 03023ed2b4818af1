package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import trireme.Trireme;

/** Back on the main menu asks; No returns to the menu, Yes ends the application. */
public class ExitTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void exitAsksThenEnds() throws Exception {
		h = new AppHarness();
		h.startToTags();
		h.press("sr");
		h.waitFor(MainMenuScreen.class);
		// the upgrade check is answered: no upgrade offered, nothing shows
		h.waitUntil("the upgrade check", () -> h.count("POST /config ") == 2);
		// The pause gives a late upgrade prompt time to appear, so the next assertion would catch
		// it.
		AppHarness.pause(500);
		assertTrue(h.screen() instanceof MainMenuScreen);

		h.press("sr"); // Exit -> "Do you want to leave Trireme?"
		ConfirmScreen dialog = h.waitFor(ConfirmScreen.class);
		assertEquals(10, dialog.actionId);
		h.press("sr"); // No
		h.waitFor(MainMenuScreen.class);

		final Trireme app = h.app();
		h.press("sr", "sl"); // Exit, Yes
		h.waitUntil("the application ended", () -> Boolean.TRUE.equals(AppHarness.field(app, "destroyed")));
		assertTrue(h.output().contains("notifyDestroyed"));
		h.server.stop(); // the MIDlet is gone: only the stand-in is left to stop
		// Clearing h keeps @After from stopping the ended application again.
		h = null;
	}
}
