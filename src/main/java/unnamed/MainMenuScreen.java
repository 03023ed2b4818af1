/*
 * Shows a menu whose focused item is kept in a static index, so it survives the screen being
 * rebuilt. Keys 1 to 7 and '*' go to the base screen, navigation keys move or fire the focus, and
 * commands for items 4353 to 4359 are recorded as indices 0 to 6 before being passed on. On first
 * entry it starts an UpgradeCheckTask, whose answer returns through onStatus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * a screen showing a menu of items, keeping the 
 * selected item between visits
 * 
 */
public class MainMenuScreen extends BaseScreen {
	//BaseScreen-------------------------------------------------------------
	public final void refresh() {
		super.showScreen((short)17155);
		exitSoftKey = 
			((BaseCanvas)display).getResourceWithCache((short)4369);
		menuSprite = 
			((BaseCanvas)display).getResourceWithCache((short)4352);
		menuModel = menuSprite.findList();
		
		// Restores the focus saved by handleCommand or setSelectedIndex.
		menuModel.setFocus(selectedIndex);
	}
	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		footerItem.paintWith(g, display.attributes);
		exitSoftKey.paintWith(g, display.attributes);
		menuSprite.paintWith(g, display.attributes);
		
		// The flags tell whether items lie above and below the focus; with seven items and focus 0
		// they are false and true.
		drawOverlayIcons(
			g, 
			menuModel.selected > 0, 
			menuModel.selected < menuModel.items.size() - 1);
	}
	public final boolean onKeyPressed(int keyCode, int repeat) {
		//keys '1' to '7' and '*' are handled by the base screen
		if (((keyCode >= '1') && (keyCode <= '7')) || (keyCode == '*')) {
			return super.onKeyPressed(keyCode, repeat);
		}
			
		// The send key always opens the first item.
		if (keyCode == display.sendKey) {
			menuModel.setFocus(0);
			display.flashAttribute((short)16642);
			handleCommand(0, 0, (short)4353);
			return true;
		}
			
		// The game action is read from the second argument; soft left counts as FIRE, and any
		// action but FIRE, UP or DOWN is left unhandled.
		if ((keyCode != display.softRightKey) && (keyCode != display.backKey)) {
			if (keyCode == display.softLeftKey) {
				repeat = Canvas.FIRE;
			}	
			if ((repeat != Canvas.FIRE) && (repeat != Canvas.DOWN) &&
				 (repeat != Canvas.UP)) {
				return false;
			}
			if (menuModel.move(repeat)) {
				display.requestRepaint();
			}
			if (repeat == Canvas.FIRE) {
				handleCommand(0, 0, menuModel.getSelectedId());
			}
			return true;
		}
		
		// Soft right and back both reach the exit dialog.
		handleCommand(0, 0, (short)16641);
		return true;
	}
	
	public final boolean handleCommand(int keyCode, int repeat, short id) {
		boolean consumed = true;
		switch (id) {
		case 4353:
		case 4354:
		case 4355:
		case 4356:
		case 4357:
		case 4358:
		case 4359:
			// For example 4355 gives index 2, kept for the next visit.
			selectedIndex = id - 4353;
			menuModel.setFocus(selectedIndex);
			display.flashAttribute((short)16642);
			super.handleCommand(keyCode, repeat, id);
			break;
			
		case 16641:
			display.flashAttribute((short)16641);
			app.showDialog(null, 10, 0, 
				(short)4385,
				(short)4107,
				(short)4108);
			break;
			
		case 16642:
			display.flashAttribute((short)16642);
			// The base gets the focused item's id, and selectedIndex is left as it was.
			super.handleCommand(keyCode, repeat, menuModel.getSelectedId());
			break;

		default:
			consumed = super.handleCommand(keyCode, repeat, id);
			break;
		}
		return consumed;
	}
	
	/**
	 * checks once a run whether the service offers an upgrade
	 */
	public final void onEnter() {
		// The flag is static, so the check runs once per process, not once per instance.
		if (!upgradeChecked) {
			upgradeChecked = true;
			new UpgradeCheckTask(this).start();
		}
	}
	
	/**
	 * the upgrade check's answer: 6 an upgrade is offered, 5 none
	 */
	protected final void onStatus(int status) {
		// A non-null messageKoText is shown in place of messageOkText; other statuses are ignored.
		if (status == 6) {
			AppRegistration r = app.registration;
			app.showDialog(
				(r.messageKoText != null) ? r.messageKoText : r.messageOkText, 
				11, 0, 
				(short)4386,
				(short)4107,
				(short)4108);
		}
	}
	
	//WelcomeScreen---------------------------------------------------------------
	/**
	 * sets the menu item selected when the screen is shown, 
	 * negative values are clamped to 0
	 * 
	 */
	public static void setSelectedIndex(int v) {
		if (v < 0) {
			v = 0;
		}
		selectedIndex = v;
	}

	//Fields-------------------------------------------------------------------
	private static int selectedIndex = 0;
	private static boolean upgradeChecked = false;
	private LayoutNode exitSoftKey;
	private LayoutNode menuSprite;
	private ItemList menuModel;
}
