/*
 * Base for application screens; it keeps display state that all screens share in static fields.
 * setContext binds the canvas and app, showScreen loads the shared layout nodes and icons once
 * (using bottomIcon as the loaded marker), and releaseResources drops them. Subclasses supply
 * refresh and paint and may override the lifecycle hooks, with onInit run at most once through
 * initOnce. Digit keys 1 to 7 become commands 4353 to 4359, which reset the menu selection and
 * history and then open the matching app function. Static helpers draw scroll arrows and page
 * dots, count text pages, lay out track rows and publish the page number as display attributes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trireme.Trireme;

public abstract class BaseScreen {

	boolean active;

	protected boolean isActive() {
		return active;
	}

	protected static Trireme app;

	protected static ScreenCanvas display;

	public boolean changed = false;

	protected static LayoutNode headerItem;

	protected static LayoutNode listItem;

	protected static LayoutNode pageItem;

	protected static LayoutNode footerItem;

	protected static LayoutNode backItem;

	private static Image topIcon;

	private static Image bottomIcon;

	private static Image pageDot;

	private static Image activePageDot;

	private static int activeDot;

	/**
	 * A null task is only logged; a task that is already cancelled is left alone. Otherwise the
	 * attribute is pulsed and repainted at once, so the feedback is drawn before Task.cancel runs.
	 */
	public static void cancelThread(Task t) {
		if (t == null) {
			app.log("BaseScreen", "cancelThread given no thread");
			return;
		}

		if (!t.cancelled) {
			((BaseCanvas) display).pulseAttribute((short) 16641);
			((BaseCanvas) display).repaintNow();

			Task.cancel(t);
		}
	}

	public abstract void refresh();

	/**
	 * After this call, setContext must run again before any screen uses the static display or app.
	 */
	public static void releaseResources() {
		app = null;
		display = null;
		headerItem = null;
		listItem = null;
		pageItem = null;
		footerItem = null;
		topIcon = null;
		bottomIcon = null;
		pageDot = null;
		activePageDot = null;
	}

	public abstract void paint(Graphics g);

	/**
	 * Clearing bottomIcon makes the next showScreen reload all layout nodes and icons for the new
	 * canvas.
	 */
	public static void setContext(ScreenCanvas c) {
		display = c;
		app = display.trireme;
		bottomIcon = null;
		pageDot = null;
	}

	private boolean finished = false;

	protected final void showScreen(short titleResource) {
		setTitleResource(titleResource);

		// bottomIcon serves as the marker that the shared nodes and icons are already loaded.
		if (bottomIcon == null) {
			headerItem = ((BaseCanvas) display).getResource((short) 4102);
			listItem = ((BaseCanvas) display).getResource((short) 4097);
			pageItem = ((BaseCanvas) display).getResource((short) 4098);
			footerItem = ((BaseCanvas) display).getResource((short) 4099);
			backItem = ((BaseCanvas) display).getResource((short) 4100);

			ResourceLoader r = app.resources;
			topIcon = r.getBlock((short) 20481).toImage();
			bottomIcon = r.getBlock((short) 20482).toImage();
			pageDot = r.getBlock((short) 20492).toImage();
			activePageDot = r.getBlock((short) 20493).toImage();
			activeDot = 0;
		}
	}

	protected void onStatus(int code) {
	}

	protected static void setTitleResource(short title) {
		if (title == 0)
			((BaseCanvas) display).putAttribute("{title}", "");
		else
			((BaseCanvas) display).putAttribute("{title}", app.getText(title));
	}

	protected static void setTitle(String title) {
		((BaseCanvas) display).putAttribute("{title}", title);
	}

	public boolean isClosable() {
		return true;
	}

	public void onEnter() {
	}

	protected void onInit() {
	}

	/**
	 * The finished flag makes onInit run only on the first call, however often the screen is
	 * entered.
	 */
	public final void initOnce() {
		if (!finished) {
			finished = true;
			onInit();
		}
	}

	public void onLeave() {
	}

	public int getTickRate() {
		return 0;
	}

	protected int selection = 0;

	public void onTick(long elapsedTime) {
	}

	public boolean onKeyPressed(int keyCode, int keyAction) {
		if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM7)) {

			// Maps KEY_NUM1 to KEY_NUM7 onto commands 4353 to 4359; for example KEY_NUM3 gives
			// 4355, which opens the chart.
			int item = 4353 + (keyCode - Canvas.KEY_NUM1);

			handleCommand(0, 0, (short) item);
			return true;
		} else {
			return false;
		}
	}

	public boolean handleCommand(int x, int y, short command) {
		boolean handled = true;

		// The number-key commands also reset the menu selection and the history.
		if ((4353 <= command) && (command <= 4359)) {
			MainMenuScreen.setSelectedIndex(command - 4353);
			app.history.removeAllElements();
			app.setPendingRequest(0, null);
		}

		switch (command) {
		case 4353:
			app.startTagging();
			break;
		case 4354:
			app.showTags();
			break;
		case 4355:
			app.showChart();
			break;
		// The random URL is opened only when app flag 8 is not set; the command is still counted
		// as handled.
		case 4356:
			if (!app.hasFlag(8)) {
				AppRegistration reg = app.registration;
				app.openUrl(reg.randomUrl, (short) 0, 0);
			}
			break;
		case 4357:
			app.openRecommendations(0L);
			break;
		case 4358:
			app.showAccount();
			break;
		case 4359:
			app.showHelp();
			break;
		// Accepted as handled without doing anything, so it does not fall through to callers.
		case 31126:
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	protected static void drawOverlayIcons(Graphics G, boolean up, boolean down) {
		int S = display.getWidth() / 2;
		// Both arrows are centred horizontally, 2 pixels above and below the vertical middle of
		// the bottom bar.
		int Y = ScreenCanvas.contentBottom + (ScreenCanvas.bottomBarHeight / 2);

		if (up) {
			G.drawImage(topIcon, S, Y - 2, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (down) {
			G.drawImage(bottomIcon, S, Y + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	protected static void drawPageDots(Graphics g) {
		final int nDots = 3;
		final int size = pageDot.getWidth();

		// Three dots with gaps twice a dot wide: with 6-pixel dots, 18 + 24 = 42 pixels, centred
		// on the screen.
		int width = (size * nDots) + ((size * 2) * (nDots - 1));
		int X = (display.getWidth() - width) / 2;
		// Placed 5 percent of the screen height above the bottom of the content area.
		int Y = ScreenCanvas.contentBottom - (5 * display.getHeight()) / 100;

		for (int i = 0; i < nDots; i++) {
			Image icon = (i == activeDot) ? activePageDot : pageDot;

			g.drawImage(icon, X, Y, Graphics.LEFT | Graphics.VCENTER);
			X += size;
			X += (size * 2);
		}
	}

	protected static void resetAnimation() {
		activeDot = 0;
	}

	/**
	 * Cycles the highlighted dot through 0, 1 and 2.
	 */
	protected static void advanceDot() {
		activeDot++;
		if (activeDot >= 3) {
			activeDot = 0;
		}
	}

	/**
	 * Reads the first child cell's wrapped lines and works out how many fit below its top. With
	 * contentTop 20, contentHeight 200 and the cell at y 30: reserved 210, available 180; 15-pixel
	 * glyphs give 12 lines per page, so 30 lines make 2 pages plus a remainder, 3 pages. Lines per
	 * page are published only when there is at least one page.
	 */
	protected static int countPages(LayoutNode r) {
		LayoutNode cell = r.getChildren()[0];
		String[] lines = cell.getLines();

		int top = cell.getY();
		int reserved = (ScreenCanvas.contentHeight + ScreenCanvas.contentTop) - (top - ScreenCanvas.contentTop);
		int available = reserved - top;
		int lineHeight = cell.getStyle().getGlyphHeight();
		int nLines = lines.length;
		int linesPerPage = available / lineHeight;
		int nPages = nLines / linesPerPage;

		if ((nLines % linesPerPage) > 0) {
			nPages++;
		}

		if (nPages > 0) {
			((BaseCanvas) display).putAttributeByKey((short) 32257, new Integer(linesPerPage));
		}

		return nPages;
	}

	/**
	 * Publishes track name and artists, then lays out the table and left-aligns any overflowing
	 * first cell of rows 0 and 1. When an item node is given, it paints it offscreen to compute
	 * focus positions, optionally removes the first row linking to 5128, and returns 4 pixels
	 * below the focus of row 2's first child. It returns 0 when item is null.
	 */
	protected static int prepareItems(ContentItem i, TableLayout track, LayoutNode item, boolean removeMoreItem) {
		((BaseCanvas) display).putAttribute("{idtrack}", i.getDisplayName());
		((BaseCanvas) display).putAttribute("{idartist}", i.joinArtists());

		// Re-align the first cell of any row whose content overflows.
		track.layout();

		LayoutNode ti = track.owner;
		LayoutNode[] tn = ti.getChildren();

		if (track.hasCellOverflow(1, 0)) {
			LayoutNode[] atn = tn[1].getChildren();

			atn[0].alignTo(20);
		}

		if (track.hasCellOverflow(0, 0)) {
			LayoutNode[] ttn = tn[0].getChildren();

			ttn[0].alignTo(20);
		}

		if (item == null) {
			return 0;
		}

		int nextY = 0;

		try {
			LayoutNode.setFocusTracking(true);
			// A 1x1 throwaway image is only a paint target; the finally block turns focus tracking
			// off even if painting throws.
			Graphics g = Image.createImage(1, 1).getGraphics();

			item.paintWith(g, ((BaseCanvas) display).attributes);
		} finally {
			LayoutNode.setFocusTracking(false);
		}

		if (removeMoreItem) {
			int mep = 5128;
			TableLayout t = track;
			Vector items = t.items;

			for (int x = 0; x < items.size(); x++) {
				LayoutNode title = (LayoutNode) items.elementAt(x);

				if (title.getHrefId() == mep) {
					items.removeElementAt(x);
					// The table is laid out again so later rows move up into the gap left by the
					// removed row.
					t.layout();
					break;
				}
			}
		}

		LayoutNode[] in = tn[2].getChildren();
		LayoutNode start = in[0];

		nextY = start.getFocusY() + 4;
		return nextY;
	}

	protected static void showPage(int page, int numPages) {
		((BaseCanvas) display).putAttribute("{page}", (page + 1) + "/" + numPages);
		((BaseCanvas) display).putAttributeByKey((short) 32256, new Integer(page));
	}

	protected static String getStatusText(int error) {
		short errorCode;

		// Errors 1150 to 1165 get one message resource; all others get a general one.
		if (ErrorCodeException.isErrorRange1150To1165(error)) {
			errorCode = 16899;
		} else {
			errorCode = 16908;
		}

		return app.getText(errorCode);
	}

	protected final void restartTicker() {
		int h = getTickRate();
		display.startTicker(h);
	}
}
