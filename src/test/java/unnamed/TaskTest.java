package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import trireme.Trireme;

/**
 * Task's rules, which every background job's end rests on: a cancel
 * cleans up and sets the owner's cancel status once, a completed request is
 * no longer cancelled, and a server error goes to a new login (16050), a fatal
 * warning (1304) or the error text with the owner's error status.
 */
public class TaskTest {

	/** The app, but recording the two ways out that open whole screens. */
	static class App extends Trireme {
		String fatal;
		int sessionLost;

		public void showFatalError(String text) {
			fatal = text;
		}

		public void handleSessionError() {
			sessionLost++;
		}
	}

	/** The owner: records the statuses it is given. */
	static class Owner extends BaseScreen {
		List statuses = new ArrayList();

		protected void onStatus(int code) {
			statuses.add(new Integer(code));
		}

		public void refresh() {
		}

		public void paint(Graphics g) {
		}
	}

	/** Cancel status 9, error status 7 (TrackInfoTask's pair). */
	static class Job extends Task {
		int cleanUps;
		volatile boolean interrupted;

		Job(BaseScreen owner) {
			super(owner);
		}

		/**
		 * Sleeps far longer than the test waits, so only an interrupt ends it in time. The flag
		 * shows the cancel reached the thread.
		 */
		protected void execute() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}

		protected int getCancelStatus() {
			return 9;
		}

		protected int getErrorStatus() {
			return 7;
		}

		protected void onCancel() {
			cleanUps++;
		}
	}

	private static App app;
	private static ScreenCanvas canvas;
	private Owner owner;
	private Job job;

	@BeforeClass
	public static void startEmulator() throws Exception {
		AppHarness.emulator("--rms", "memory");
		app = new App();
		app.resources = new ResourceLoader();
		app.resources.setLocale(LocaleInfo.getCurrent().toString());
		canvas = new ScreenCanvas(app); // BaseScreen's app and display
	}

	@Before
	public void newJob() {
		owner = new Owner();
		job = new Job(owner);
		// Cleared so that a text shown by an earlier test cannot satisfy this test's checks.
		canvas.attributes.clear();
	}

	/**
	 * A client over an in-memory service answer holding only an error element with the given code
	 * and message.
	 */
	private static ServiceClient error(int code, String message) throws Exception {
		String xml = "<?xml version=\"1.0\"?><shazamResponse><error code=\"" + code
				+ "\" message=\"" + message + "\"/></shazamResponse>";
		return new ServiceClient(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
	}

	private static Object shown(String key) {
		return canvas.attributes.get(key);
	}

	@Test
	public void aCancelInterruptsCleansUpAndSetsTheCancelStatusOnce() throws Exception {
		job.start();
		// Gives the thread time to enter execute before the cancel.
		Thread.sleep(100);
		Task.cancel(job);
		// The second cancel changes nothing: still one clean-up and one status.
		Task.cancel(job);
		assertTrue(job.cancelled);
		assertEquals(1, job.cleanUps);
		assertEquals("[9]", owner.statuses.toString());
		// Polls for up to 50 × 20 ms = 1 s for the interrupt to arrive.
		for (int i = 0; i < 50 && !job.interrupted; i++) Thread.sleep(20);
		assertTrue(job.interrupted);

		job.fail(error(1201, "Full")); // a cancelled task reports nothing more
		job.handleError(new RuntimeException(), (short) 0);
		assertEquals("[9]", owner.statuses.toString());
		assertNull(shown("{error-text}"));
	}

	@Test
	public void aCompletedRequestIsNoLongerCancelled() {
		// The job is never started: complete alone keeps a later cancel from acting.
		job.complete();
		Task.cancel(job);
		assertFalse(job.cancelled);
		assertEquals(0, job.cleanUps);
		assertTrue(owner.statuses.isEmpty());
	}

	@Test
	public void aServerErrorShowsItsTextAndCodeAndSetsTheErrorStatus() throws Exception {
		job.fail(error(1201, "Store full"));
		assertEquals("Store full", shown("{error-text}"));
		assertEquals("#1201", shown("{error-code}"));
		assertEquals("[7]", owner.statuses.toString());

		job.fail(error(1155, "")); // no message: the network error text
		assertEquals(app.getText((short) 16899), shown("{error-text}"));
		assertEquals("#1155", shown("{error-code}"));
		assertEquals("[7, 7]", owner.statuses.toString());
		assertNull(app.fatal);
		assertEquals(0, app.sessionLost);
	}

	@Test
	public void aLostSessionLogsInAgainAndError1304IsFatal() throws Exception {
		job.fail(error(16050, "Not logged in"));
		assertEquals(1, app.sessionLost);
		job.fail(error(1304, "Blocked"));
		assertEquals("Blocked", app.fatal);
		assertTrue(owner.statuses.isEmpty()); // neither sets the error status
		assertNull(shown("{error-text}"));
	}

	@Test
	public void anExceptionShowsTheGivenTextOrTheDefaultOne() throws Exception {
		// A given text id replaces the default text. The 0 below gives the default text instead.
		job.handleError(new ErrorCodeException(1160), (short) 16899);
		assertEquals(app.getText((short) 16899), shown("{error-text}"));
		assertEquals("#1160", shown("{error-code}"));
		job.handleError(new java.io.IOException(), (short) 0);
		assertEquals(app.getText((short) 17159), shown("{error-text}"));
		// With no error code, the exception's simple class name is shown as the code.
		assertEquals("IOException", shown("{error-code}"));
		// Both calls set the error status, unlike the lost-session and fatal ways out.
		assertEquals("[7, 7]", owner.statuses.toString());
	}
}
