/*
 * Drives an account and subscription flow as a state machine kept in selection. onStatus enters a
 * state: it sets the title, display attributes and panel layout, and for states 0, 7 and 10 it
 * starts AccountInfoLoader, SubscribeTask or UnsubscribeTask. paint draws the panels of the
 * current state, and onKeyPressed turns keys into commands. handleCommand moves between states,
 * with 16641 stepping back and 16642 stepping forward. refresh must run first, because it fetches
 * every panel and both lists by resource id before it enters state 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AccountScreen extends BaseScreen {
	/**
	 * None of these package-visible fields is assigned in this class; activeSubscription,
	 * canUnsubscribe and items are read to choose the soft key and the way out of state 2.
	 */
	ServiceClient accountResponse;

	Subscription activeSubscription, previousSubscription;
	boolean canUnsubscribe;
	Credit credit;

	private LayoutNode errorPanel;

	private LayoutNode progressPanel;

	private LayoutNode accountInfoPanel, subscribeKey, unsubscribeKey;
	private LayoutNode subscriptionListPanel;
	private ItemList itemMenu;
	private LayoutNode pricePanel, descPanel;

	private LayoutNode pageIndicator, yesKey, noKey;

	private LayoutNode subscribeConfirmPanel;

	private LayoutNode subscribedPanel;

	private LayoutNode unsubscribeConfirmPanel, unsubscribedPanel;

	private LayoutNode subscriptionPanel;
	private ItemList detailMenu;
	/**
	 * Subscriptions listed in state 3. When it is null, state 2 offers no subscribe key; when it
	 * holds exactly one item, the list is skipped and state 4 opens directly.
	 */
	Vector items;
	/**
	 * Subscription whose name, price and description fill states 4 and 5; refresh resets it to
	 * null, and those states read it without a null check.
	 */
	Subscription selectedItem;
	/**
	 * Paging for whichever panel states 2, 5 and 6 show; each of those states resets pageIndex to
	 * 0, and key handling keeps it between 0 and pageCount - 1.
	 */
	private int pageCount, pageIndex;

	private AccountInfoLoader accountLoader;
	private SubscribeTask subscribeTask;
	private UnsubscribeTask unsubscribeTask;

	/**
	 * Rebinds every panel by resource id and then enters state 0. Both lists are taken from their
	 * panels with findList, so itemMenu belongs to subscriptionListPanel and detailMenu to
	 * subscriptionPanel.
	 */
	public final void refresh() {
		super.showScreen((short) 0);


		selectedItem = null;

		errorPanel = ((BaseCanvas) display).getResource((short) 4864);
		progressPanel = ((BaseCanvas) display).getResource((short) 4229);
		accountInfoPanel = ((BaseCanvas) display).getResource((short) 5665);

		subscribeKey = ((BaseCanvas) display).getResource((short) 5666);
		unsubscribeKey = ((BaseCanvas) display).getResource((short) 5667);

		pricePanel = ((BaseCanvas) display).getResourceWithCache((short) 5672);
		descPanel = ((BaseCanvas) display).getResourceWithCache((short) 5673);
		pageIndicator = ((BaseCanvas) display).getResource((short) 5381);

		subscriptionListPanel = ((BaseCanvas) display).getResourceWithCache((short) 5676);
		itemMenu = subscriptionListPanel.findList();

		yesKey = ((BaseCanvas) display).getResource((short) 4107);
		noKey = ((BaseCanvas) display).getResource((short) 4108);

		subscribeConfirmPanel = ((BaseCanvas) display).getResource((short) 5674);

		subscribedPanel = ((BaseCanvas) display).getResource((short) 5675);

		unsubscribeConfirmPanel = ((BaseCanvas) display).getResource((short) 5677);
		unsubscribedPanel = ((BaseCanvas) display).getResource((short) 5678);

		subscriptionPanel = ((BaseCanvas) display).getResourceWithCache((short) 5668);
		detailMenu = subscriptionPanel.findList();

		ScreenCanvas.positionTop(detailMenu);
		// Entering state 0 starts the account loader, so each refresh both resets the screen and
		// reloads the data.
		onStatus(0);
	}

	/**
	 * Stores the state in selection, which paint, getTickRate, onTick, key handling and command
	 * handling all switch on, then configures that state. A repaint is requested in every case,
	 * including state 15, which leaves through app.goBack.
	 */
	protected final void onStatus(int state) {
		selection = state;
		switch (selection) {
		case 0:
			setTitleResource((short) 17178);
			((BaseCanvas) display).putAttribute("{progress-info}",
					app.getText((short) 16402));
			restartTicker();

			// The loader runs on its own thread; while selection stays 0, every key other than
			// soft right and back is swallowed, and onTick advances the dots.
			accountLoader = new AccountInfoLoader(this);
			accountLoader.start();
			break;

		case 1: {
			ScreenCanvas canvas = display;
			errorPanel.relayout(((BaseCanvas) canvas).attributes);
			setTitleResource((short) 17159);
			break;

		}
		case 2: {
			setTitleResource((short) 17178);
			ScreenCanvas canvas = display;
			accountInfoPanel.relayout(((BaseCanvas) canvas).attributes);
			// Pages are counted after relayout because the layout with the current attributes
			// decides how many pages the panel needs.
			pageCount = BaseScreen.countPages(accountInfoPanel);
			pageIndex = 0;

			BaseScreen.showPage(pageIndex, pageCount);
			break;

		}
		case 3: {
			BaseScreen.setTitle(app.getText((short) 17183));

			ItemList itemMenu;
			(itemMenu = this.itemMenu).items.removeAllElements();
			for (int i = 0; i < items.size(); i++) {
				Subscription item = (Subscription) items.elementAt(i);

				ItemList itemMenu2 = this.itemMenu;
				StringBuffer buffer = new StringBuffer();
				Subscription item2 = item;
				StringBuffer buffer1 = buffer.append(item.body).append("  ");
				Subscription item3 = item;
				itemMenu2.addItem(
						buffer1.append(item.imageUrl).toString(),
						(short) (i + 31744));
			}
			break;

		}
		case 4: {
			BaseScreen.setTitle(app.getText((short) 17182));

			Subscription product;
			((BaseCanvas) display).putAttribute("{sub-price}",
					(product = selectedItem).imageUrl);

			Subscription product2;
			((BaseCanvas) display).putAttribute("{sub-name}",
					(product2 = selectedItem).body);
			break;

		}
		case 5: {
			setTitleResource((short) 17180);

			Subscription product;
			((BaseCanvas) display).putAttribute("{sub-desc}",
					(product = selectedItem).description);

			ScreenCanvas canvas = display;
			descPanel.relayout(((BaseCanvas) canvas).attributes);
			pageCount = BaseScreen.countPages(descPanel);
			pageIndex = 0;
			BaseScreen.showPage(pageIndex, pageCount);
			break;

		}
		case 6:
			setTitleResource((short) 17179);
			// The price panel is not relaid out here, so its pages are counted from its layout as
			// it stands.
			pageCount = BaseScreen.countPages(pricePanel);
			pageIndex = 0;
			BaseScreen.showPage(pageIndex, pageCount);
			break;
		case 7:
			setTitleResource((short) 0);
			((BaseCanvas) display).putAttribute("{progress-info}",
					app.getText((short) 16430));
			restartTicker();

			subscribeTask = new SubscribeTask(this);
			subscribeTask.start();
			break;

		case 8:
		// Failure states 8 and 11 reuse the error panel and title of state 1; they differ only in
		// that 16642 reloads through state 0 instead of calling app.proceed.
		case 11: {
			ScreenCanvas canvas = display;
			errorPanel.relayout(((BaseCanvas) canvas).attributes);
			setTitleResource((short) 17159);
			break;

		}
		case 9: {
			setTitleResource((short) 0);
			ScreenCanvas canvas = display;
			subscribedPanel.relayout(((BaseCanvas) canvas).attributes);
			break;

		}
		case 10:
			setTitleResource((short) 0);
			((BaseCanvas) display).putAttribute("{progress-info}",
					app.getText((short) 16432));
			restartTicker();

			unsubscribeTask = new UnsubscribeTask(this);
			unsubscribeTask.start();
			break;

		case 12: {
			setTitleResource((short) 0);
			ScreenCanvas canvas = display;
			unsubscribedPanel.relayout(((BaseCanvas) canvas).attributes);
			break;

		}
		case 13: {
			BaseScreen.setTitle(app.getText((short) 17181));

			ScreenCanvas canvas = display;
			subscribeConfirmPanel.relayout(((BaseCanvas) canvas).attributes);
			break;

		}
		case 14: {
			BaseScreen.setTitle(app.getText((short) 17181));

			ScreenCanvas canvas = display;
			unsubscribeConfirmPanel.relayout(((BaseCanvas) canvas).attributes);
			break;

		}
		case 15:
			app.goBack();
			break;
		}

		display.requestRepaint();
	}

	/**
	 * Ticks at rate 3 only while a background task runs (states 0, 7 and 10) and returns 0
	 * otherwise; onTick acts on the same three states.
	 */
	public final int getTickRate() {
		switch (selection) {
		case 0:
		case 7:
		case 10:
			return 3;
		default:
			return 0;
		}
	}

	public final void onTick(long tick) {
		switch (selection) {
		case 0:
		case 7:
		case 10:
			BaseScreen.advanceDot();
			break;
		}
	}

	/**
	 * Draws the shared listItem first in every state, then the panels of the current state on top
	 * of it.
	 */
	public final void paint(Graphics g) {

		ScreenCanvas canvas = display;
		BaseScreen.listItem.paintWith(g, ((BaseCanvas) canvas).attributes);

		switch (selection) {
		case 0: {
			BaseScreen.drawPageDots(g);

			ScreenCanvas canvas1 = display;
			progressPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);

			// The back item appears only while isActive holds, which in state 0 also requires the
			// display's progress to be active.
			if (isActive()) {

				ScreenCanvas canvas2 = display;
				BaseScreen.backItem.paintWith(g, ((BaseCanvas) canvas2).attributes);
			}
			break;

		}
		case 1:
		case 8:
		case 11: {

			ScreenCanvas canvas1 = display;
			errorPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			BaseScreen.headerItem.paintWith(g, ((BaseCanvas) canvas2).attributes);
			break;

		}
		case 2: {

			ScreenCanvas canvas1 = display;
			accountInfoPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			BaseScreen.pageItem.paintWith(g, ((BaseCanvas) canvas2).attributes);
			// These checks mirror state 2 in onKeyPressed. The unsubscribe key shows only with an
			// active subscription and canUnsubscribe set; the subscribe key shows only when there
			// is no active subscription and items exists.
			if (activeSubscription != null) {
				if (canUnsubscribe) {

					ScreenCanvas canvas3 = display;
					unsubscribeKey.paintWith(g, ((BaseCanvas) canvas3).attributes);
				}
			} else if (items != null) {

				ScreenCanvas canvas3 = display;
				subscribeKey.paintWith(g, ((BaseCanvas) canvas3).attributes);
			}

			// The indicator and arrows appear only for text longer than one page. With pageCount
			// 3, pageIndex 0 passes the flags false and true, and pageIndex 2 passes true and
			// false.
			if (pageCount > 1) {

				ScreenCanvas canvas3 = display;
				pageIndicator.paintWith(g, ((BaseCanvas) canvas3).attributes);

				BaseScreen.drawOverlayIcons(g, pageIndex > 0, pageIndex < pageCount - 1);
			}
			break;

		}
		case 3: {

			ScreenCanvas canvas1 = display;
			BaseScreen.pageItem.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			BaseScreen.footerItem.paintWith(g, ((BaseCanvas) canvas2).attributes);

			ScreenCanvas canvas3 = display;
			subscriptionListPanel.paintWith(g, ((BaseCanvas) canvas3).attributes);
			break;

		}
		case 4: {

			ScreenCanvas canvas1 = display;
			subscriptionPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			BaseScreen.pageItem.paintWith(g, ((BaseCanvas) canvas2).attributes);

			ScreenCanvas canvas3 = display;
			BaseScreen.footerItem.paintWith(g, ((BaseCanvas) canvas3).attributes);

			ItemList menu1, menu2, menu3;
			// The flags follow the detail list's selection: the first entry makes the first flag
			// false, and the last entry makes the second flag false.
			BaseScreen.drawOverlayIcons(g, (menu1 = detailMenu).selected > 0,
					(menu2 = detailMenu).selected < (menu3 = detailMenu).items.size() - 1);
			break;

		}
		case 5: {

			ScreenCanvas canvas2 = display;
			BaseScreen.headerItem.paintWith(g, ((BaseCanvas) canvas2).attributes);

			ScreenCanvas canvas3 = display;
			descPanel.paintWith(g, ((BaseCanvas) canvas3).attributes);

			if (pageCount > 1) {

				ScreenCanvas canvas4 = display;
				pageIndicator.paintWith(g, ((BaseCanvas) canvas4).attributes);

				BaseScreen.drawOverlayIcons(g, pageIndex > 0, pageIndex < pageCount - 1);
			}
			break;

		}
		case 6: {

			ScreenCanvas canvas1 = display;
			BaseScreen.headerItem.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			pricePanel.paintWith(g, ((BaseCanvas) canvas2).attributes);

			if (pageCount > 1) {

				ScreenCanvas canvas3 = display;
				pageIndicator.paintWith(g, ((BaseCanvas) canvas3).attributes);

				BaseScreen.drawOverlayIcons(g, pageIndex > 0, pageIndex < pageCount - 1);
			}
			break;

		}
		case 7:
		case 10: {
			BaseScreen.drawPageDots(g);

			ScreenCanvas canvas1 = display;
			progressPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);
			break;

		}
		case 9: {

			ScreenCanvas canvas1 = display;
			BaseScreen.headerItem.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			subscribedPanel.paintWith(g, ((BaseCanvas) canvas2).attributes);
			break;

		}
		case 12: {

			ScreenCanvas canvas1 = display;
			BaseScreen.headerItem.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			unsubscribedPanel.paintWith(g, ((BaseCanvas) canvas2).attributes);
			break;

		}
		case 13: {

			ScreenCanvas canvas1 = display;
			subscribeConfirmPanel.paintWith(g, ((BaseCanvas) canvas1).attributes);

			ScreenCanvas canvas2 = display;
			yesKey.paintWith(g, ((BaseCanvas) canvas2).attributes);

			ScreenCanvas canvas3 = display;
			noKey.paintWith(g, ((BaseCanvas) canvas3).attributes);
			break;

		}
		case 14: {

			ScreenCanvas canvas2 = display;
			unsubscribeConfirmPanel.paintWith(g, ((BaseCanvas) canvas2).attributes);

			ScreenCanvas canvas3 = display;
			yesKey.paintWith(g, ((BaseCanvas) canvas3).attributes);

			ScreenCanvas canvas4 = display;
			noKey.paintWith(g, ((BaseCanvas) canvas4).attributes);
			break;

		}
		}
	}

	/**
	 * width carries the key's game action and is compared with Canvas.UP, DOWN and FIRE. The order
	 * matters: NUM6 is swallowed, and soft right or back always becomes 16641, even during
	 * loading. After that, all keys are swallowed in states 0, 7 and 10, and digits and star go to
	 * the base class before any state-specific handling. Returns false when the key did nothing.
	 */
	public final boolean onKeyPressed(int keyCode, int width) {
		if (keyCode == Canvas.KEY_NUM6) {
			return true;
		}

		ScreenCanvas canvas;
		ScreenCanvas canvas1;
		if (keyCode == ((BaseCanvas) (canvas = display)).softRightKey
				|| keyCode == ((BaseCanvas) (canvas1 = display)).backKey) {
			return handleCommand(0, 0, (short) 16641);
		}

		// keys are swallowed while a background task is running
		if (selection == 0 || selection == 7 || selection == 10) {
			return true;
		}
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				|| keyCode == Canvas.KEY_STAR) {
			return super.onKeyPressed(keyCode, width);
		}

		switch (selection) {
		case 2:
			if (activeSubscription != null) {
				ScreenCanvas canvas2;
				if (canUnsubscribe && keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
					return handleCommand(0, 0, (short) 16642);
				}
			} else {
				ScreenCanvas canvas2;
				if (items != null && keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
					return handleCommand(0, 0, (short) 16642);
				}
			}

			// Paging stops at the ends: UP on page 0 or DOWN on the last page falls through and
			// returns false.
			if (width == Canvas.UP) {
				if (pageIndex > 0) {
					pageIndex--;
					BaseScreen.showPage(pageIndex, pageCount);
					BaseScreen.display.requestRepaint();
					return true;
				}
			} else if (width == Canvas.DOWN) {
				if (pageIndex < pageCount - 1) {
					pageIndex++;
					BaseScreen.showPage(pageIndex, pageCount);
					BaseScreen.display.requestRepaint();
					return true;
				}
			}
			break;

		case 3: {
			ScreenCanvas canvas2;
			// Soft left acts as FIRE here: it is passed to move, then opens the selected entry
			// through its command id.
			if (keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
				width = Canvas.FIRE;
			}
			if (width == Canvas.FIRE
					|| width == Canvas.DOWN
					|| width == Canvas.UP) {
				if (itemMenu.move(width)) {
					BaseScreen.display.requestRepaint();
				}
				if (width == Canvas.FIRE) {
					handleCommand(0, 0, itemMenu.getSelectedId());
				}
				return true;
			}
			break;

		}
		case 4: {
			ScreenCanvas canvas2;
			if (keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
				width = Canvas.FIRE;
			}
			if (width == Canvas.FIRE
					|| width == Canvas.DOWN
					|| width == Canvas.UP) {
				if (detailMenu.move(width)) {
					BaseScreen.display.requestRepaint();
				}
				if (width == Canvas.FIRE) {
					handleCommand(0, 0, detailMenu.getSelectedId());
				}
				return true;
			}
			break;

		}
		case 5:
		case 6: {
			ScreenCanvas canvas2;
			if (keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
				return handleCommand(0, 0, (short) 16642);
			}

			if (width == Canvas.UP) {
				if (pageIndex > 0) {
					pageIndex--;
					BaseScreen.showPage(pageIndex, pageCount);
					BaseScreen.display.requestRepaint();
					return true;
				}
			} else if (width == Canvas.DOWN) {
				if (pageIndex < pageCount - 1) {
					pageIndex++;
					BaseScreen.showPage(pageIndex, pageCount);
					BaseScreen.display.requestRepaint();
					return true;
				}
			}
			break;

		}
		// In every other state, soft left sends 16642, and handleCommand decides per state what
		// that does.
		default: {
			ScreenCanvas canvas2;
			if (keyCode == ((BaseCanvas) (canvas2 = display)).softLeftKey) {
				return handleCommand(0, 0, (short) 16642);
			}
			break;
		}
		}

		return false;
	}

	/**
	 * 16641 steps back and always returns true; each handled step first flashes the matching
	 * attribute. In states 3 and 4, 16642 is replaced by the selected list id and falls through to
	 * the id ranges below. Unmatched commands, including 16642 in states 0, 7 and 10, go to the
	 * base class.
	 */
	public final boolean handleCommand(int keyCode, int action, short cmd) {
		if (cmd == 16641) {
			switch (selection) {
			case 0:
				// Back during loading cancels the loader only while isActive holds; otherwise it
				// is consumed with no effect.
				if (isActive()) {
					BaseScreen.cancelThread(accountLoader);
				}
				break;
			case 1:
			case 2:
				((BaseCanvas) display)
						.flashAttribute((short) 16641);
				app.goBack();
				break;
			case 3:
			case 14:
				((BaseCanvas) display)
						.flashAttribute((short) 16641);
				onStatus(2);
				break;
			case 4:
				((BaseCanvas) display)
						.flashAttribute((short) 16641);
				// Back from the details returns to the list, or straight to account info when
				// there is a single item, because state 2 skipped the list in that case.
				if (items.size() == 1) {
					onStatus(2);
				} else {
					onStatus(3);
				}
				break;
			case 13:
				((BaseCanvas) display)
						.flashAttribute((short) 16641);
				onStatus(4);
				break;
			}
			return true;
		}

		if (cmd == 16642) {
			switch (selection) {
			case 1:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				app.proceed();
				return true;
			case 2:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				// With an active subscription this goes to the unsubscribe confirmation.
				// Otherwise, a single item is selected directly and several items show the list;
				// with items null, only the flash happens.
				if (activeSubscription != null) {
					onStatus(14);
				} else if (items != null) {
					if (items.size() == 1) {
						selectedItem = (Subscription) items.elementAt(0);
						onStatus(4);
					} else {
						onStatus(3);
					}
				}
				return true;
			case 3:
				cmd = itemMenu.getSelectedId();
				break;
			case 4:
				cmd = detailMenu.getSelectedId();
				break;
			case 5:
			case 6:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				onStatus(4);
				return true;
			case 8:
			case 9:
			case 11:
			case 12:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				onStatus(0);
				return true;
			case 13:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				onStatus(7);
				return true;
			case 14:
				((BaseCanvas) display)
						.flashAttribute((short) 16642);
				onStatus(10);
				return true;
			}
		}

		// commands of the product list carry the item index
		if (cmd >= 31744
				&& cmd < 31764) {
			// Subtracting the base id recovers the items index that state 3 encoded when it built
			// the list.
			selectedItem = (Subscription) items.elementAt(cmd
					- 31744);
			((BaseCanvas) display)
					.flashAttribute((short) 16642);
			onStatus(4);
			return true;
		}

		// Detail entries 5669, 5670 and 5671 open states 13, 5 and 6; selectById moves the list
		// highlight to the chosen entry.
		if (cmd >= 5669
				&& cmd <= 5671) {
			detailMenu.selectById(cmd);
			((BaseCanvas) display)
					.flashAttribute((short) 16642);
			switch (cmd) {
			case 5669:
				onStatus(13);
				break;
			case 5670:
				onStatus(5);
				break;
			case 5671:
				onStatus(6);
				break;
			}
			return true;
		}

		return super.handleCommand(keyCode, action, cmd);
	}

	/**
	 * Narrows the base result: in state 0 the screen counts as inactive once the display stops
	 * reporting progress, which hides the back item and stops back from cancelling the loader.
	 */
	protected final boolean isActive() {
		boolean active;
		if ((active = super.isActive()) && selection == 0
				&& !BaseScreen.display.isProgressActive())
			return false;
		return active;
	}
}
