package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lists the phone book's numbers, read by a PimLoader in the background and
 * sorted by name and kind; picking one hands the tag's share message to the
 * phone as a text message to that number.
 */
public class ContactPickerScreen extends BaseScreen {

	/** command id of the first listed number */
	private static final int FIRST_ID = 0x7000;

	/** the screen's title */
	private static final short TITLE = 0x4330;

	// Layout nodes of this screen.
	private LayoutNode listView;
	private ItemList list;
	private LayoutNode progressPanel;
	private LayoutNode messagePanel;

	/** the numbers read so far, LabeledValue entries in key order */
	private Vector contacts;
	/** set once a phone book list has been read */
	private boolean loaded;
	/** the share message of the tag */
	private String message;

	//BaseScreen---------------------------------------------------------------
	public final void refresh() {
		showScreen(TITLE);

		listView = display.getResourceWithCache((short) 0x1702);
		list = listView.findList();
		// The number list is placed at the top of the display.
		ScreenCanvas.positionTop(list);
		progressPanel = display.getResource((short) 4229);
		messagePanel = display.getResource((short) 4864);

		// kind names: home, work, sms, pager, mobile
		String[] names = new String[5];
		for (int i = 0; i < names.length; i++) {
			names[i] = app.getText((short) (0x4332 + i));
		}
		// Set statically on LabeledValue, so every entry's kind name comes from this array.
		LabeledValue.typeNames = names;

		// A fresh, unloaded list, so a re-read never shows the numbers of an earlier read.
		contacts = new Vector();
		loaded = false;
		onStatus(0);
		// shown anew (Back after a number key): read the phone book again
		if (message != null) new PimLoader(this).start();
	}

	protected final void onStatus(int status) {
		selection = status;
		switch (selection) {
		case 0:
			// reading the phone book
			setTitleResource(TITLE);
			display.putAttribute("{progress-info}", app.getText((short) 16402));
			restartTicker();
			break;
		case 1:
			// the numbers
			setTitleResource(TITLE);
			// Rebuilt from contacts on every call, so entries are never listed twice.
			list.items.removeAllElements();
			for (int i = 0; i < contacts.size(); i++) {
				LabeledValue entry = (LabeledValue) contacts.elementAt(i);
				String text = entry.name + " (" + LabeledValue.typeName(entry.kind) + ") " + entry.number;
				// Row i gets id FIRST_ID + i; handleCommand maps the id back to the same index in
				// contacts.
				list.items.addElement(list.owner.createText(text, (short) (FIRST_ID + i)));
			}
			list.layout();
			list.setFocus(0);
			restartTicker();
			break;
		case 2:
			// no numbers found
			setTitleResource(TITLE);
			display.putAttribute("{error-text}", app.getText((short) 0x4331));
			// Emptied so an error code from an earlier message does not show.
			display.putAttribute("{error-code}", "");
			messagePanel.relayout(display.attributes);
			restartTicker();
			break;
		}
		display.requestRepaint();
	}

	public final int getTickRate() {
		if (selection == 0) {
			return 3;
		}
		return 0;
	}

	public final void onTick(long time) {
		if (selection == 0) {
			advanceDot();
		}
	}

	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		switch (selection) {
		case 0:
			drawPageDots(g);
			progressPanel.paintWith(g, display.attributes);
			break;
		case 1:
			footerItem.paintWith(g, display.attributes);
			pageItem.paintWith(g, display.attributes);
			listView.paintWith(g, display.attributes);
			// The up arrow shows unless the first row has focus; the down arrow shows unless the
			// last one has.
			drawOverlayIcons(g, list.selected > 0, list.selected < list.items.size() - 1);
			break;
		case 2:
			messagePanel.paintWith(g, display.attributes);
			headerItem.paintWith(g, display.attributes);
			break;
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {
		if (selection == 0) {
			// ignore all keys while the phone book is read
			return true;
		}
		// Back leaves the screen from both the list and the no-numbers message.
		if (keyCode == display.softRightKey || keyCode == display.backKey) {
			return handleCommand(0, 0, (short) 16641);
		}
		if (selection == 1) {
			// The left soft key acts as fire, so it picks the focused number.
			if (keyCode == display.softLeftKey) {
				gameAction = Canvas.FIRE;
			}
			if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN
					|| gameAction == Canvas.UP) {
				if (list.move(gameAction)) {
					display.requestRepaint();
				}
				if (gameAction == Canvas.FIRE) {
					handleCommand(0, 0, list.getSelectedId());
				}
				return true;
			}
		} else if (keyCode == display.softLeftKey) {
			return handleCommand(0, 0, (short) 16642);
		}
		return super.onKeyPressed(keyCode, gameAction);
	}

	public final boolean handleCommand(int x, int y, short command) {
		// On the no-numbers message, 16642 is its OK and leaves the screen like Back.
		if (command == 16641 || (command == 16642 && selection == 2)) {
			display.flashAttribute(command);
			app.goBack();
			return true;
		}

		// a listed number: send the share message to it
		if (command >= FIRST_ID && command < FIRST_ID + contacts.size()) {
			LabeledValue entry = (LabeledValue) contacts.elementAt(command - FIRST_ID);
			list.selectById(command);
			display.flashAttribute((short) 16642);
			// The message is URL-encoded into the sms: body; the screen is left once the phone has
			// the message.
			app.openUrl("sms:" + entry.number + "?body=" + UrlEncoder.encode(message), (short) 0, 0);
			app.goBack();
			return true;
		}

		return super.handleCommand(x, y, command);
	}

	//Sharing------------------------------------------------------------------
	/**
	 * Starts reading the phone book to share the given track's message;
	 * called once the screen is shown.
	 */
	public final void share(ContentItem track) {
		message = track.getFullText();
		new PimLoader(this).start();
	}

	//PimLoader----------------------------------------------------------------
	/** the list the loader fills */
	static Vector getContacts(ContactPickerScreen screen) {
		return screen.contacts;
	}

	/** marks that a phone book list has been read */
	static void setLoaded(ContactPickerScreen screen, boolean loaded) {
		screen.loaded = loaded;
	}

	/** shows the numbers read, or that there are none */
	static void resetView(ContactPickerScreen screen) {
		// Numbers show only when a list was read and it holds entries; otherwise the none-found
		// message shows.
		if (screen.loaded && screen.contacts.size() > 0) {
			screen.onStatus(1);
		} else {
			screen.onStatus(2);
		}
	}
}
