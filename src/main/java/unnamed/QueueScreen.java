package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Waits, with a ConnectionWaiter, while the registration is not ready; then
 * goes on, or reports why the service cannot be used.
 */
public class QueueScreen extends BaseScreen {

	private LayoutNode progressPanel;
	private LayoutNode errorPanel;
	private ConnectionWaiter waiter;
	private boolean failed;

	public final void refresh() {
		showScreen((short) 17153);
		display.putAttribute("{progress-info}", app.getText((short) 16402));
		progressPanel = display.getResource((short) 4229);
		errorPanel = display.getResource((short) 4864);
		// Cleared on each refresh, so the progress panel shows again.
		failed = false;
	}

	public final void onEnter() {
		// A new waiter on every entry; the previous one is not reused.
		waiter = new ConnectionWaiter(this);
		waiter.start();
	}

	public final int getTickRate() {
		// Once failed, the dots stop, because the error panel does not animate.
		return failed ? 0 : 3;
	}

	public final void onTick(long elapsedTime) {
		advanceDot();
	}

	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		if (failed) {
			errorPanel.paintWith(g, display.attributes);
			headerItem.paintWith(g, display.attributes);
		} else {
			progressPanel.paintWith(g, display.attributes);
			drawPageDots(g);
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {
		if (keyCode == display.softRightKey || keyCode == display.backKey) {
			handleCommand(0, 0, (short) 16641);
		} else if (keyCode == display.softLeftKey) {
			handleCommand(0, 0, (short) 16642);
		}
		// the other keys wait with the screen
		return true;
	}

	public final boolean handleCommand(int x, int y, short command) {
		if (command == 16641) {
			// leave the application
			display.flashAttribute((short) 16641);
			// A waiter is cancelled only while it is still waiting; after a failure it is done.
			if (!failed) cancelThread(waiter);
			app.destroyApp(true);
		} else if (command == 16642 && failed) {
			// wait once more
			display.flashAttribute((short) 16642);
			// Waiting again is offered only after a failure; otherwise confirm does nothing.
			app.reconnect();
		}
		return true;
	}

	/** The waiter failed: its error text is in the attributes. */
	protected final void onStatus(int status) {
		// Any status from the waiter means failure.
		failed = true;
		errorPanel.relayout(display.attributes);
		restartTicker();
		display.requestRepaint();
	}

	/** The waiter's answer: ready goes on, else the reason shows. */
	final void onConnectionReady(boolean ready) {
		if (ready) {
			app.proceed();
			return;
		}

		AppRegistration registration = app.registration;
		// A rejection message from the service wins over any error text.
		if (registration.messageKoText != null) {
			// the service turns the application away
			app.showMessage(registration.messageKoText, registration.errorCode, 4);
		} else {
			String text = registration.errorMessage;
			// a network error's message is the exception's: say the service was not reached
			if (ErrorCodeException.isErrorRange1150To1165(registration.errorCode)) text = app.getText((short) 16897);
			else if (text == null) text = getStatusText(registration.errorCode);
			app.showMessage(text, registration.errorCode, 13);
		}
	}
}
