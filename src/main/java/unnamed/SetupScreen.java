package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The first-run setup screen: checks that the phone records audio, fetches
 * the account from the service and loads the user's tags; when done it
 * marks the session set up and opens the tags.
 */
public class SetupScreen extends BaseScreen {

	/**
	 * Set by AccountGetTask before it calls setReady; setReady reads its error message and code
	 * only when ready is false.
	 */
	ServiceClient lastResponse;	// the account, as AccountGetTask fetched it

	private LayoutNode progressPanel;
	private LayoutNode errorPanel;
	private int status;

	// statuses: working, tags loaded, the account failed, the tags failed
	private static final int WORKING = 0;
	/**
	 * Only ACCOUNT_FAILED and TAGS_FAILED count as failed. Every other status, including LOADED,
	 * keeps the progress panel, the ticker and the swallowed keys.
	 */
	private static final int LOADED = 9;
	private static final int ACCOUNT_FAILED = 5;
	private static final int TAGS_FAILED = 10;

	public final void refresh() {
		showScreen((short) 17153);
		display.putAttribute("{progress-info}", app.getText((short) 16402));
		progressPanel = display.getResource((short) 4229);
		errorPanel = display.getResource((short) 4864);
		// A refreshed screen always starts out working, whatever status it held before.
		status = WORKING;
	}

	/** Starts the setup with the audio check. */
	public final void begin() {
		status = WORKING;
		restartTicker();
		display.requestRepaint();
		new AudioCaptureTest(this).start();
	}

	public final int getTickRate() {
		// While failed the rate is 0. onStatus restarts the ticker after changing the status, so
		// the new rate applies.
		return failed() ? 0 : 3;
	}

	public final void onTick(long elapsedTime) {
		advanceDot();
	}

	public final void paint(Graphics g) {
		listItem.paintWith(g, display.attributes);
		if (failed()) {
			errorPanel.paintWith(g, display.attributes);
			headerItem.paintWith(g, display.attributes);
		} else {
			progressPanel.paintWith(g, display.attributes);
			drawPageDots(g);
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {
		if (failed()) {
			if (keyCode == display.softLeftKey) {
				handleCommand(0, 0, (short) 16642);
			} else if (keyCode == display.softRightKey || keyCode == display.backKey) {
				handleCommand(0, 0, (short) 16641);
			}
		}
		// keys wait while the setup works
		return true;
	}

	public final boolean handleCommand(int x, int y, short command) {
		// Commands act only on the error panel. While working they are consumed and do nothing.
		if (!failed()) return true;

		if (command == 16642) {
			// try again
			display.flashAttribute((short) 16642);
			// begin resets the status to WORKING, so a retry always starts again from the audio
			// check.
			begin();
		} else if (command == 16641) {
			// back to the welcome screen
			display.flashAttribute((short) 16641);
			app.showLogin();
		}
		return true;
	}

	private boolean failed() {
		return status == ACCOUNT_FAILED || status == TAGS_FAILED;
	}

	/** An error status: its text is in the attributes. */
	protected final void onStatus(int code) {
		status = code;
		errorPanel.relayout(display.attributes);
		restartTicker();
		display.requestRepaint();
	}

	//AudioCaptureTest----------------------------------------------------------
	final void onAudioCheckComplete(boolean audioDetected) {
		if (!audioDetected) {
			// the phone records nothing: it cannot tag
			display.showErrorCode((short) 0, new ErrorCodeException(1156));
			// A silent microphone also ends in ACCOUNT_FAILED, with the same Retry and Back keys.
			onStatus(ACCOUNT_FAILED);
			return;
		}
		// Each step starts the next only on success: audio check, then AccountGetTask, then
		// PlaylistLoadTask.
		new AccountGetTask(this).start();
	}

	//AccountGetTask------------------------------------------------------------
	final void setReady(boolean ready) {
		if (!ready) {
			String text = lastResponse.getErrorMessage();
			// A null or empty server message falls back to the text for the error code.
			if (text == null || text.length() == 0) text = getStatusText(lastResponse.getErrorCode());
			display.showErrorText(text, lastResponse.getErrorCode());
			onStatus(ACCOUNT_FAILED);
			return;
		}
		new PlaylistLoadTask(this).start();
	}

	//PlaylistLoadTask----------------------------------------------------------
	final void setStatus(int status) {
		// Sets the status without relayout or repaint. onTaskDone decides what follows from it.
		this.status = status;
	}

	/** The tags task ended: once the tags are loaded the setup is done. */
	final void onTaskDone() {
		// Any status but LOADED, such as an error or a cancel, leaves the screen as it is.
		if (status != LOADED) return;

		// the session is set up: later starts go straight to the player
		if (!app.registration.markResetPending()) return;
		app.openTagList();
	}
}
