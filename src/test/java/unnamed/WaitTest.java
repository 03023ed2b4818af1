package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** While the registration is not ready the app waits on its queue screen, then goes on or reports. */
public class WaitTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void waitsUntilTheServiceIsReadyThenGoesOn() throws Exception {
		h = new AppHarness("busy.txt"); // no "service" in the first two config answers
		h.start();
		h.waitFor(QueueScreen.class);
		assertEquals("Loading...", h.attribute("{progress-info}"));
		assertFalse(h.app().registration.configured);
		h.waitFor(WelcomeScreen.class); // the welcome screen, once the third answer names the service
		// One config request per answer: two without a service, then the third.
		assertEquals(3, h.count("POST /config "));
		assertEquals("trireme", h.app().registration.serviceName);
		assertTrue(h.app().registration.configured);
	}

	@Test
	public void reportsWhenTheServiceTurnsTheAppAway() throws Exception {
		File closed = File.createTempFile("closed", ".txt");
		closed.deleteOnExit();
		// A config answer carrying messageko turns the app away, and its text is shown.
		Files.write(closed.toPath(), "config messageko Closed for maintenance until 6 am.\n".getBytes());
		h = new AppHarness(closed.getPath());
		h.start();
		h.waitFor(QueueScreen.class);
		h.waitFor(WarningScreen.class);
		assertEquals("Closed for maintenance until 6 am.", h.attribute("{error-text}"));
		assertEquals(2, h.count("POST /config "));
		assertFalse(h.app().registration.configured);
	}
}
