package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** A tag is shared with a number from the phone book, listed sorted; an empty phone book lists none. */
public class ShareTagTest {
	private AppHarness h;

	@After
	public void stop() {
		// System properties outlive the test, and the test switches this one to the empty file, so
		// it is put back here.
		System.setProperty("trireme.contacts", "stubs/contacts.txt");
		if (h != null) h.stop();
	}

	// Options on the shown tag, then "Send to a friend" (5126)
	private ContactPickerScreen share() throws Exception {
		h.waitFor(TrackView.class);
		if (!((Boolean) h.field("menuShown")).booleanValue())
			h.press("sl");	// the menu shows
		while (((ItemList) h.field("menu")).getSelectedId() != 5126)
			h.press("down");
		h.press("fire");
		ContactPickerScreen picker = h.waitFor(ContactPickerScreen.class);
		// Selection leaves 0 once the phone book has been read: 1 when numbers were found, 2 when
		// none were.
		h.waitUntil("the phone book read", () -> picker.selection != 0);
		return picker;
	}

	@Test
	public void shareWithAContact() throws Exception {
		System.setProperty("trireme.contacts", "stubs/contacts.txt");
		h = new AppHarness();
		h.startToTags();
		h.press("1");
		ContactPickerScreen picker = share();
		assertEquals(1, picker.selection);
		Vector numbers = (Vector) h.field("contacts");
		assertEquals(5, numbers.size());	// the numbers of stubs/contacts.txt
		// Keys must strictly increase, which means the list is sorted and no two numbers share a
		// key.
		for (int i = 1; i < numbers.size(); i++)
			assertTrue(((LabeledValue) numbers.elementAt(i - 1)).getKey()
					.compareTo(((LabeledValue) numbers.elementAt(i)).getKey()) < 0);
		LabeledValue first = (LabeledValue) numbers.elementAt(0);
		assertEquals("anna smith/home", first.getKey());

		// The expected body is this tag's share message, URL-encoded as it appears in the sms:
		// URI.
		String message = h.app().playlist.loadFirstTag(0).getTrack().shareMessage;
		h.press("fire");	// the first number
		h.waitUntil("the sms handed on", () -> h.output().contains(
				"sms:" + first.number + "?body=" + UrlEncoder.encode(message)));

		// Switched before the second share, so the phone book read for it finds no numbers.
		System.setProperty("trireme.contacts", "stubs/contacts-none.txt");
		h.waitFor(TagListScreen.class);	// back on the tags
		h.press("fire");
		assertEquals(2, share().selection);
		assertEquals(0, ((Vector) h.field("contacts")).size());
		// With no numbers, the picker shows text 0x4331 as its error.
		assertEquals(h.app().getText((short) 0x4331), h.attribute("{error-text}"));
	}
}
