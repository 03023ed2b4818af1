/*
 * Drives the app in the emulator from the tags list into the account screen, then subscribes,
 * unsubscribes and subscribes again, checking the screen's text attributes after each step. Each
 * key press is followed by an await on the AccountScreen's selection, which polls until the state
 * the press should lead to; state 2 is the account summary, 4 the offer with its name and price, 8
 * the error panel.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** The account (main menu 6) shows, subscribes, unsubscribes; a second subscribe is refused (2101). */
public class AccountTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	private void await(final int state) {
		// Polls through the harness until both the screen class and its selection match, failing
		// after the harness time-out.
		h.waitUntil("AccountScreen state " + state, () -> h.screen() instanceof AccountScreen && h.screen().selection == state);
	}

	private String info() {
		return (String) h.attribute("{accountinfo}");
	}

	@Test
	public void subscribeUnsubscribeAndSecondSubscribe() throws Exception {
		h = new AppHarness();
		h.startToTags();
		h.press("sr");
		h.waitFor(MainMenuScreen.class);
		h.press("6");
		await(2);
		assertTrue(info(), info().startsWith("You have no subscription."));
		assertTrue(info(), info().contains("Credits left: 5"));

		// Subscribe -> the offer's menu -> Subscribe -> Yes -> done -> OK: shown as active
		h.press("sl");
		await(4);
		assertEquals("Music Unlimited", h.attribute("{sub-name}"));
		assertEquals("EUR 3.00 a month", h.attribute("{sub-price}"));
		h.press("fire");
		await(13);
		h.press("sl");
		await(9);
		h.press("sl");
		await(2);
		assertTrue(info(), info().contains("Music Unlimited") && info().contains("Status: Active"));

		// Unsubscribe -> Yes -> OK: the service keeps it as cancelled
		h.press("sl");
		await(14);
		h.press("sl");
		await(12);
		h.press("sl");
		await(2);
		assertTrue(info(), info().startsWith("You have no subscription.") && info().contains("Status: Cancelled"));

		// the same account subscribes elsewhere meanwhile; this screen's subscribe is refused
		h.press("sl");
		await(4);
		h.press("fire");
		await(13);
		// Posts a subscription for this device's guid straight to the local server on h.port, so
		// the server already holds one when the app confirms its own subscribe.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.port + "/subscriptions").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("service=trireme&deviceId=" + h.app().registration.guid + "&subscriptionTypeId=16").getBytes());
		out.close();
		assertEquals(200, c.getResponseCode());
		// The confirmation now meets code 2101 and lands in state 8; OK then returns to the
		// summary, which shows the subscription made by the direct post as active.
		h.press("sl");
		await(8);
		assertEquals("Error", h.attribute("{title}"));
		assertTrue(String.valueOf(h.attribute("{error-code}")).contains("2101"));
		h.press("sl");
		await(2);
		assertTrue(info(), info().contains("Status: Active"));
	}
}
