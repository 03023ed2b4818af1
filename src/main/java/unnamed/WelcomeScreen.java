/*
 * Main menu screen with two modes chosen by `showingAbout`: a selectable list and a paged about
 * text. `refresh` fetches the layout nodes and resets to the menu. The key, paint and command
 * handlers branch on `showingAbout`, and `handleCommand` switches between the two modes.
 * `openPlayer` chooses the next screen from the registration and settings state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen.
 */
public class WelcomeScreen extends BaseScreen {

	private ItemList cursor;
	private LayoutNode aboutText;
	private LayoutNode welcomePanel;
	private LayoutNode exitSoftKey;
	private LayoutNode pageCounter;

	private boolean showingAbout;
	private int itemCount;
	private int selectedIndex;

	public final void refresh() {
		// Every refresh returns to the main menu on its first page, whatever mode was showing
		// before.
		showScreen((short) 17153);
		showingAbout = false;

		// main menu
		welcomePanel = ((BaseCanvas) display).getResourceWithCache((short) 4224);
		exitSoftKey = ((BaseCanvas) display).getResourceWithCache((short) 4369);
		cursor = welcomePanel.findList();

		// hide item 4226 when flag 47 is set
		if (app.hasFlag((short) 47)) {
			// The list is trimmed before `positionTop`, so focus lands on an item that is still
			// present.
			cursor.removeById((short) 4226);
		}

		// focus the first item
		ScreenCanvas.positionTop(cursor);

		// sub-menu pages
		this.aboutText = ((BaseCanvas) display).getResource((short) 4227);
		this.pageCounter = ((BaseCanvas) display).getResource((short) 5381);
		// The page count is taken once per refresh, and `selectedIndex` is kept within 0 to
		// itemCount - 1 by the paging keys.
		itemCount = countPages(aboutText);
		selectedIndex = 0;
		showPage(selectedIndex, itemCount);
	}

	public final void paint(Graphics g) {

		// paint header and background
		listItem.paintWith(g, ((BaseCanvas) display).attributes);

		if (showingAbout) {
			headerItem.paintWith(g, ((BaseCanvas) display).attributes);
			aboutText.paintWith(g, ((BaseCanvas) display).attributes);
			// The page counter and arrows appear only when there is more than one page; each arrow
			// shows only when a page exists in that direction.
			if (itemCount > 1) {
				pageCounter.paintWith(g, ((BaseCanvas) display).attributes);
				drawOverlayIcons(g, selectedIndex > 0, selectedIndex < itemCount - 1);
			}
		} else {
			footerItem.paintWith(g, ((BaseCanvas) display).attributes);
			welcomePanel.paintWith(g, ((BaseCanvas) display).attributes);
			exitSoftKey.paintWith(g, ((BaseCanvas) display).attributes);
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {
		if (!showingAbout) {
			// handle buttons
			if (keyCode == ((BaseCanvas) display).softRightKey || keyCode == ((BaseCanvas) display).backKey) {
				handleCommand(0, 0, (short) 16641);
				return true;
			} else if (keyCode == ((BaseCanvas) display).softLeftKey) {
				// The left soft key is treated as FIRE, so it runs the same path as the select
				// key: move, then dispatch the selected id.
				gameAction = Canvas.FIRE;
			}

			// accept select command when fire is pressed
			if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN
					|| gameAction == Canvas.UP) {

				// navigate
				if (cursor.move(gameAction)) {
					// repaint if focus changed
					display.requestRepaint();
				}

				if (gameAction == Canvas.FIRE) {

					// pass through the selected item as a command
					short id = cursor.getSelectedId();
					handleCommand(0, 0, id);
				}

				return true;
			}
		} else {
			// On the about page, the left soft key sends 16642, which `handleCommand` uses to go
			// back to the menu.
			if (keyCode == ((BaseCanvas) display).softLeftKey) {
				handleCommand(0, 0, (short) 16642);
				return true;
			}

			// delegate paging keys
			if (gameAction == Canvas.UP) {
				// At the first or last page the key falls through, so the method returns false.
				if (selectedIndex > 0) {
					--selectedIndex;
					showPage(selectedIndex, itemCount);
					display.requestRepaint();
					return true;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (selectedIndex < itemCount - 1) {
					selectedIndex++;
					showPage(selectedIndex, itemCount);
					display.requestRepaint();
					return true;
				}
			}
		}
		// Unhandled keys are reported as not consumed instead of being passed to the base class.
		return false;
	}

	public final boolean handleCommand(int type, int info, short command) {
		// Stays true unless the command matches no case for the current mode.
		boolean res = true;
		if (!showingAbout) {
			// handle main menu commands
			switch (command) {

			case 16641:
				((BaseCanvas) display).flashAttribute((short) 16641);
				app.destroyApp(true);
				break;
			case 4225:
				((BaseCanvas) display).flashAttribute((short) 16642);

				// Settings are saved before leaving this screen; `shouldAbort` decides from
				// `saveFailed` whether to stop here and stay on the menu.
				app.settings.online = true;
				app.settings.save();

				if (app.shouldAbort(app.settings.saveFailed)) {
					return true;
				}

				// advance to next screen
				openPlayer();
				break;

			// Command 4226 switches to the about mode; this item may have been removed in
			// `refresh` when flag 47 is set.
			case 4226:
				((BaseCanvas) display).flashAttribute((short) 16642);
				showingAbout = true;
				setTitleResource((short) 17154);
				display.requestRepaint();
				break;
			default:
				res = false;
			}
		} else {
			// handle sub-menu commands
			switch (command) {
			case 16642:
				((BaseCanvas) display).flashAttribute((short) 16642);
				showingAbout = false;
				setTitleResource((short) 17153);
				display.requestRepaint();
				break;
			default:
				res = false;
			}
		}
		return res;
	}

	/** Opens the account screen, or the tag or track list. */
	public static boolean openPlayer() {

		// switch to account screen
		if (!app.registration.resetPending) {
			// Without a pending reset, the setup screen is created and shown, then `begin` starts
			// it, and the method returns false. Only a pending reset goes straight to the tag list
			// or main menu and returns true.
			SetupScreen nextScreen = (SetupScreen) display.makeScreen(
					SetupScreen.class);
			display.switchScreen(nextScreen, true);

			nextScreen.begin();
			return false;
		}

		// open on track or tag view as preference
		if (app.settings.tagOnStart) {
			// `tagOnStart` chooses the tag list over the main menu.
			app.openTagList();
		} else {
			app.showMainMenu();
		}
		return true;
	}
}
