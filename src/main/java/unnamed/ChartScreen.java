/*
 * Shows a paged list fetched from the service, and a loading view with step panel and page dots,
 * choosing what to draw and how keys act from the current selection value. refresh resets to state
 * 0, and onEnter may show the out-of-date prompt as state 1. updateSelection moves to state 2 and
 * starts a GetListTask, which reports back with 3, then 4 and 0, or 6 on an empty result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ChartScreen extends PagedListScreen {
	//PagedListScreen----------------------------------------------------------
	public final void refresh() {
		super.refresh();
		
		ready = false;
		
		loadingSprite = 
			((BaseCanvas)display).getResource((short)0x1008);
		outOfDatePrompt = 
			((BaseCanvas)display).getResource((short)0x1508);
		loadingLabel =
			((BaseCanvas)display).getResource((short)0x1509);
		stepsPanel = 
			((BaseCanvas)display).getResource((short)0x150A);
		
		stepList = stepsPanel.findList();
		display.positionBottom(stepList);

		onStatus(0);
	}
	public final void onEnter() {
		super.onEnter();
		
		// finished is static, so once any instance has fetched or dismissed the prompt, later
		// visits skip this check.
		if (finished) {
			return;
		}
		
		if (pageModel.tagCount == 0) {
			return;
		}
		
		// A stored time later than the clock counts as ready; otherwise DateUtil.isExpired decides
		// with the argument 7, and a true result opens state 1.
		ready = (pageModel.lastModified > System.currentTimeMillis()) ?
			true : 
			DateUtil.isExpired(
				pageModel.lastModified, 7);
		
		if (ready) {
			onStatus(1);
		}
	}
	
	public final int getTickRate() {
		// While busy in state 2 the tick rate is 3, and each tick advances the dots instead of
		// running the base tick.
		if (selection == 2) {
			return 3;
		}
		return super.getTickRate();
	}
	
	public final void onTick(long time) {
		if (selection == 2) {
			advanceDot();
			return;
		}
		super.onTick(time);
	}
	
	protected final void onStatus(int newStatus) {
		super.onStatus(newStatus);
		
		// States 4 and 6 are the ones GetListTask reports when a fetch finishes.
		switch (selection) {
		case 4:
		case 6:
			finished = true;
			break;
			
		default:
			break;
		}
		
		display.requestRepaint();
	}
	
	protected final void loadItems() {
		loadItemViews((short)0x1503, (short)0x1504);
	}
	protected final int getSelectKey() {
		return 3;
	}
	protected final int getMenuKey() {
		return 51;
	}
	protected final short getTitleKey() {
		return 0x4305;
	}
	protected final short getNoResultsKey() {
		return 0;
	}
	protected final short getEmptyKey() {
		return 0x1507;
	}

	//PagedScreen--------------------------------------------------------------
	public final void updateSelection() {
		// State 2 is set first so the busy view shows while registering; a failed registration or
		// a null chart list id drops back to state 0 and no task starts.
		onStatus(2);
		
		if (!app.registration.configured) {
			if (!app.registerAndRetry(3, 7)) {
				onStatus(0);
				return;
			}
		}
		finished = true;
		
		final String url = app.registration.chartListId;
		if (url == null) {
			app.showMessage(
				app.getText((short)0x4206), 
				0, 
				8);
			onStatus(0);
			return;
		}	
		
		// Mode 3 goes to registerAndRetry if the first fetch fails, and at most 20 items are
		// requested.
		listTask = new GetListTask(
			this, 
			3, 
			url,
			20);
		listTask.start();
	}
		
	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		// State 0 with no items and state 1 break out to draw the loading sprite; state 2 adds the
		// back item, then falls through to the view of 3 and 4.
		switch (selection) {
		case 0:
			super.paint(g);
			pageItem.paintWith(g, display.attributes);
			if (hasItems()) {
				footerItem.paintWith(g, display.attributes);
				return;
			}
			break;
			
		case 1:
			outOfDatePrompt.paintWith(g, display.attributes);
			pageItem.paintWith(g, display.attributes);
			break;
			
		case 2:
			if (isActive()) {
				backItem.paintWith(g, display.attributes);
			}
			//falls through to the button panel
		case 3:
		case 4:
			stepsPanel.paintWith(g, display.attributes);
			loadingLabel.paintWith(g, display.attributes);
			drawPageDots(g);
			return;
		
		case 5:
		case 6:
			super.paint(g);
			return;
			
		default:
			return;
		}
		loadingSprite.paintWith(g, display.attributes);
	}
	public final boolean onKeyPressed(int keyCode, int repeat) {
		return super.onKeyPressed(keyCode, repeat);
	}
	public final boolean handleCommand(int keyCode, int repeat, short id) {
		// Select refetches from state 0 only when the list is empty, always refetches from state
		// 1, and returns from state 5 to state 0.
		if (id == 16642) {
			switch (selection) {
			case 0:
				if (!hasItems()) {
					display.flashAttribute((short)16642);
					updateSelection();
					return true;
				}
				break;
			
			case 1:
				display.flashAttribute((short)16642);
				updateSelection();
				return true;
			
			case 5:
				display.flashAttribute((short)16642);
				onStatus(0);
				return true;
			
			default:
				break;
			}
		}
		else if (id == 16641) {
			// Back is always consumed here: it leaves in state 0, dismisses the prompt in state 1
			// and cancels a running fetch in state 2.
			switch (selection) {
			case 0:
				display.flashAttribute((short)16641);
				app.goBack();
				break;
			
			case 1:
				display.flashAttribute((short)16641);
				finished = true;
				onStatus(0);
				break;
				
			case 2:
				if (isActive()) {
					cancelThread(listTask);
				}
				break;
					
			default:
				break;
			}
			return true;
		}
		return super.handleCommand(keyCode, repeat, id);
	}
	
	//Fields-------------------------------------------------------------------
	private boolean ready;
	private LayoutNode stepsPanel;
	private LayoutNode loadingSprite;
	private LayoutNode loadingLabel;
	private LayoutNode outOfDatePrompt;
	private static boolean finished = false;
}
