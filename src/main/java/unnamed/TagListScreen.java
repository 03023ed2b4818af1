/*
 * Lists items in pages; while the list is empty the select command starts tagging, and in busy
 * states 2 and 3 key presses are swallowed. It draws the list, the page item and, only when items
 * exist, the footer, repainting after each status change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a paged list screen for the help items
 * 
 */
public class TagListScreen extends PagedListScreen {
	//BaseScreen-------------------------------------------------------------
	protected final void onStatus(int status) {
		super.onStatus(status);
		display.requestRepaint();
	}
	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		super.paint(g);
		
		pageItem.paintWith(g, display.attributes);
		if (hasItems()) {
			footerItem.paintWith(g, display.attributes);
		}
	}
	public final boolean onKeyPressed(int keyCode, int repeatCount) {
		// State 6 or a non-empty list lets the base screen scroll; otherwise soft left on an empty
		// list becomes the select command.
		if ((selection == 6) ||
			  hasItems()) {
			//fall through to PagedListScreen for scrolling
		}
		else if ((selection == 2) ||
				   (selection == 3)) {
			//ignore all keys while busy
			return true;
		}
		else if (keyCode == display.softLeftKey) {
			handleCommand(0, 0, (short)16642);
			return true;
		}
		return super
			.onKeyPressed(keyCode, repeatCount);
	}	
	public final boolean handleCommand(int keyCode, int repeatCount, short id) {
		switch (selection) {
		// State 6 leaves every command to the base screen.
		case 6:
		  break;
		  
		default:
			if (!hasItems() && (id == 16642)) {
				display.flashAttribute((short)16642);
				app.startTagging();
				return true;
			}
			break;
		}
		return super
			.handleCommand(keyCode, repeatCount, id);
	}
	
	//PagedScreen--------------------------------------------------------------
	protected final short getNoResultsKey() {
		return 0;
	}
	protected final short getTitleKey() {
		return 0x4304;
	}
	protected final short getEmptyKey() {
		return 0x1506;
	}	
	protected final void loadItems() {
		loadItemViews((short)0x1501, (short)0x1502);
	}
	protected final int getSelectKey() {
		return 2;
	}
	protected final int getMenuKey() {
		return 50;
	}
}
