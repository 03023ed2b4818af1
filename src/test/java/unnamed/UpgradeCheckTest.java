package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The service offers an upgrade; the main menu shows it in a dialog and Yes hands its URL on. */
public class UpgradeCheckTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void upgradeOfferedAndHandedOn() throws Exception {
		h = new AppHarness("upgrade.txt");
		h.startToTags();
		h.press("sr"); // Back -> main menu, which checks for an upgrade
		ConfirmScreen dialog = h.waitFor(ConfirmScreen.class);
		assertEquals(11, dialog.actionId);
		assertEquals("Trireme 2.1 is out: faster tagging and bigger charts.", h.attribute("{confirm-msg}"));
		// The URL is held while the dialog waits. Yes clears it, as checked at the end.
		assertEquals("http://127.0.0.1:" + h.port + "/upgrade", h.app().registration.upgradeUrl);

		h.press("sl"); // Yes: the URL goes to the phone, back on the main menu
		// Handing the URL on appears in the output as this text.
		final String url = "the following URL: http://127.0.0.1:" + h.port + "/upgrade";
		h.waitUntil("the upgrade URL handed on", () -> h.output().contains(url));
		h.waitFor(MainMenuScreen.class);
		assertNull(h.app().registration.upgradeUrl);
	}
}
