package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import trireme.Trireme;

/** Server errors (stubs/standin/errors.txt) show their text and code and run their follow-up. */
public class ErrorsTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	// the message of the overlay's fault on a path
	static String fault(String path) throws Exception {
		// The file is read on each call. The message is the fifth |-separated field of the line
		// that starts with "fault <path> ". Comparing against the file keeps the test right when a
		// message text changes.
		for (String line : Files.readAllLines(Paths.get("stubs/standin/errors.txt")))
			if (line.startsWith("fault " + path + " ")) return line.split("\\|")[4].trim();
		throw new AssertionError(path);
	}

	// an entry of the shown tag's Options menu
	private void option(int id) throws Exception {
		// The left soft key is pressed only when the menu is hidden. The loop has no bound, so an
		// id that is not in the menu keeps it pressing down.
		if (!((Boolean) h.field("menuShown")).booleanValue())
			h.press("sl");
		while (((ItemList) h.field("menu")).getSelectedId() != id)
			h.press("down");
		h.press("fire");
	}

	@Test
	public void errorsShowAndRunTheirAction() throws Exception {
		h = new AppHarness("errors.txt");
		h.start();
		h.waitFor(WelcomeScreen.class);
		h.press("fire");	// the first list, the tags of the first start, is an error: the setup says so
		SetupScreen setup = h.waitFor(SetupScreen.class);
		// The error arrives asynchronously, so the test waits for the setup screen's status to
		// reach 10 before it reads the text.
		h.waitUntil("the tags' error", () -> Integer.valueOf(10).equals(AppHarness.field(setup, "status")));
		assertEquals(fault("/list"), h.attribute("{error-text}"));
		h.press("sl");	// try again
		h.waitFor(TagListScreen.class);
		h.press("1");	// the first result is an error: a warning, then the main menu
		h.waitFor(WarningScreen.class);
		assertEquals(fault("/results"), h.attribute("{error-text}"));
		assertEquals("#2002", h.attribute("{error-code}"));
		h.press("sl");
		h.waitFor(MainMenuScreen.class);

		h.press("1");
		h.waitFor(TrackView.class);
		option(5123);	// an add-on's price: HTTP 503, the add-ons screen's error status
		AddOnScreen addOns = h.waitFor(AddOnScreen.class);
		h.press("fire");
		h.waitUntil("the error status", () -> addOns.selection == 2);
		assertEquals("#1303", h.attribute("{error-code}"));
		h.press("sr", "sr");	// the add-ons, the tag
		h.waitFor(TrackView.class);

		option(5124);	// track details: the service's 1304, the kiosk screen
		WarningScreen kiosk = h.waitFor(WarningScreen.class);
		assertEquals(Boolean.TRUE, AppHarness.field(kiosk, "kiosk"));
		assertEquals(fault("/smoids"), h.attribute("{error-text}"));
		// This exact key sequence on the kiosk screen leads to the info screen.
		h.press("*", "#", "9", "#", "*");
		h.waitFor(InfoScreen.class);
		h.press("sl");	// back to the kiosk screen
		// Coming back must show the same kiosk instance, not a new screen.
		assertSame(kiosk, h.waitFor(WarningScreen.class));
		final Trireme app = h.app();
		h.press("sr");	// Exit
		h.waitUntil("the end", () -> Boolean.TRUE.equals(AppHarness.field(app, "destroyed")));
		h.server.stop();
		// Clearing h keeps the @After stop from running on an application that has already ended.
		h = null;
	}
}
