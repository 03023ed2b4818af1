package trireme;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.SetupScreen;
import unnamed.AppRegistration;
import unnamed.AppScreen;
import unnamed.AudioFormat;
import unnamed.AudioRecorder;
import unnamed.BaseScreen;
import unnamed.AddOnScreen;
import unnamed.ConfirmScreen;
import unnamed.ContactPickerScreen;
import unnamed.ContentItem;
import unnamed.Episode;
import unnamed.ErrorCodeException;
import unnamed.HelpScreen;
import unnamed.TagListScreen;
import unnamed.InfoScreen;
import unnamed.LayoutNode;
import unnamed.LocaleInfo;
import unnamed.Log;
import unnamed.WelcomeScreen;
import unnamed.MainMenuScreen;
import unnamed.PagedListScreen;
import unnamed.QueueScreen;
import unnamed.RecognitionClient;
import unnamed.RecommendationsScreen;
import unnamed.RecordStoreInputStream;
import unnamed.RecordStoreOutputStream;
import unnamed.RecorderListener;
import unnamed.RegisterThread;
import unnamed.ResourceLoader;
import unnamed.ScreenCanvas;
import unnamed.ServiceClient;
import unnamed.Settings;
import unnamed.SplashScreen;
import unnamed.StageScreen;
import unnamed.AccountScreen;
import unnamed.TagStore;
import unnamed.ChartScreen;
import unnamed.TrackInfoScreen;
import unnamed.TrackView;
import unnamed.WarningScreen;

/**
 * The MIDlet: builds the parts of the application when it starts, and is the
 * hub the screens reach as BaseScreen.app for navigation, messages, logging,
 * the recording stage and the facts of the device.
 */
public class Trireme extends MIDlet {

	//Fields-------------------------------------------------------------------
	public Display display;
	public ScreenCanvas canvas;
	public ResourceLoader resources;
	public AppRegistration registration;
	public RecognitionClient client;
	public Settings settings;
	public TagStore playlist;			// the user's tags
	public Vector history;				// the screens to go back to, last on top
	public int roundCount;				// tagging attempts made since the stage opened
	public int statusCode;				// last status code set by the registration
	public String appName, appVersion;
	public boolean pendingFullScreen;	// set full screen again when shown after a pause
	public boolean warningPending;		// a warning is on the screen
	public int pendingRequest;			// the request to resume after a warning
	public Object pendingParam;
	public BaseScreen currentPage;		// the screen a warning was shown over

	private TagStore charts, recommendations;
	private AudioRecorder recorder;
	private StageScreen stage;
	private volatile boolean stageCancelled;
	private volatile Thread stageThread;	// the thread of the stage now shown; an earlier one is cancelled
	private final Object recordLock = new Object();
	private boolean recordDone;
	private Object recordError;
	private boolean dropCurrent;		// the current screen is not kept in the history
	private boolean started, destroyed;

	// actions of the dialogs shown with showDialog
	private static final int DIALOG_EXIT = 10;
	private static final int DIALOG_UPGRADE = 11;

	// the record store the sample is recorded into, and the recording time
	private static final String SAMPLE_STORE = "romeletrecord";
	private static final int SAMPLE_SECONDS = 10;

	//MIDlet-------------------------------------------------------------------
	protected void startApp() {
		// startApp also runs when the phone resumes the MIDlet after a pause, so this flag keeps
		// the setup below to the first start only.
		if (started) {
			// back from a pause: showNotify calls onResume
			display.setCurrent(canvas);
			return;
		}
		started = true;

		display = Display.getDisplay(this);
		history = new Vector(5);
		appName = getAppProperty("MIDlet-Name");
		appVersion = getAppProperty("MIDlet-Version");

		try {
			resources = new ResourceLoader();
			// A failure to load the resources ends the application, since no screen can be built
			// without them.
			resources.setLocale(LocaleInfo.getCurrent().toString());
		} catch (IOException ex) {
			log(this, "resources failed", ex);
			notifyDestroyed();
			return;
		}

		canvas = new ScreenCanvas(this);
		canvas.setResources(resources);
		// The canvas is given its own current size before layoutCanvas reads getWidth and
		// getHeight.
		canvas.setSize(canvas.getWidth(), canvas.getHeight());
		layoutCanvas();

		client = new RecognitionClient();
		// an answer's download shows as the canvas's progress (while it
		// runs, the loading screens offer Cancel)
		RecognitionClient.setReportProgress(true);
		client.addListener(new RecorderListener() {
			public void onEvent(Object source, int event, Object data) {
				// Events 14 and 15 carry an Integer, and 16 carries nothing. Any other event
				// returns before the repaint.
				if (event == 14) canvas.setProgressMax(((Integer) data).intValue());
				else if (event == 15) canvas.setProgress(((Integer) data).intValue());
				else if (event == 16) canvas.clearProgress();
				else return;
				canvas.requestRepaint();
			}
		});
		recorder = new AudioRecorder(null);
		recorder.listeners.addElement(new RecorderListener() {
			public void onEvent(Object source, int event, Object data) {
				recorded(event, data);
			}
		});
		registration = new AppRegistration(this);
		settings = new Settings();
		playlist = new TagStore(this, "triidlib");
		charts = new TagStore(this, "triidchart");
		recommendations = new TagStore(this, "triidrecoms");

		final SplashScreen splash = (SplashScreen) canvas.makeScreen(SplashScreen.class);
		canvas.switchScreen(splash, true);
		display.setCurrent(canvas);

		// The splash and the registration run on their own thread, so startApp returns at once.
		new Thread() {
			public void run() {
				splash.execute();

				// a saved registration goes straight on
				if (!registration.configured)
					RegisterThread.registerWithServer(Trireme.this, null);
				// configured is read again because the registration above may have just set it.
				// While it is still unset, the queue screen waits for it.
				if (registration.configured)
					proceed();
				else
					showQueue();
			}
		}.start();
	}

	protected void pauseApp() {
		// showNotify reads this flag after the pause to set full screen again.
		pendingFullScreen = true;
		canvas.stopTicker();
	}

	public void destroyApp(boolean unconditional) {
		// This can be reached from the exit dialog, from openUrl and from the platform, but it
		// runs only once.
		if (destroyed) return;
		destroyed = true;

		// The flag is set before the recorder stops, so a stage thread woken by the stop returns
		// without showing anything.
		stageCancelled = true;
		recorder.stop();
		RecognitionClient.reset();
		canvas.stopTicker();
		BaseScreen.releaseResources();
		notifyDestroyed();
	}

	/** Called by the canvas when it is shown again after a pause. */
	public void onResume() {
		// restart the current screen's ticks
		canvas.setScreen(canvas.screen);
	}

	/** Called by the registration once its urls are applied to the client. */
	public void prepare() {
		client.setDeviceModel(getModelName());
	}

	// paints the frame the screens share as the background, and finds the
	// content area between its bars at the top and at the bottom
	private void layoutCanvas() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		LayoutNode frame = canvas.getResource((short) 4097);

		// The frame is painted once into an offscreen image that the screens share as their
		// background.
		Image background = Image.createImage(w, h);
		frame.paintWith(background.getGraphics(), canvas.attributes);
		canvas.background = background;

		int top = 0, bottom = h;
		LayoutNode[] parts = frame.getChildren();
		for (int i = 0; i < parts.length; i++) {
			LayoutNode part = parts[i];
			int y = part.getY(), height = part.getHeight();
			// Parts of at least half the height are skipped. For example, h = 320 with a top bar
			// of 30 and a bottom bar at y = 290 gives top 30, bottom 290, contentHeight 260 and
			// bottomBarHeight 30.
			if (height >= h / 2) continue; // the page itself
			// With several bars at y = 0, the tallest one sets the top. With several bars reaching
			// h, the one that starts highest sets the bottom.
			if (y == 0 && height > top) top = height;
			if (y + height == h && y < bottom) bottom = y;
		}
		ScreenCanvas.contentTop = top;
		ScreenCanvas.contentBottom = bottom;
		ScreenCanvas.contentHeight = bottom - top;
		ScreenCanvas.bottomBarHeight = h - bottom;

		PagedListScreen.loadPageCounter();
	}

	//Logging------------------------------------------------------------------
	public void log(Object source, String message) {
		Log.println(nameOf(source) + ": " + message);
	}

	public void log(Object source, String message, Throwable t) {
		Log.logError(nameOf(source) + ": " + message, t);
	}

	private static String nameOf(Object source) {
		if (source == null) return "(null)";
		if (source instanceof String) return (String) source;
		return source.getClass().getName();
	}

	public static String describe(BaseScreen screen) {
		return (screen == null) ? "(no screen)" : screen.getClass().getName();
	}

	/** The code shown with an error: "#" and its number, or the exception's class. */
	public static String errorCodeOf(Throwable t) {
		// No throwable gives an empty code.
		if (t == null) return "";
		if (t instanceof ErrorCodeException) return "#" + ((ErrorCodeException) t).errorCode;

		String name = t.getClass().getName();
		// Only the simple class name is kept, so "java.io.IOException" becomes "IOException". A
		// name without a dot is kept whole, because lastIndexOf returns -1.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {
		}
	}

	//Texts--------------------------------------------------------------------
	public String getText(short id) {
		return resources.getString(id);
	}

	// the text for an error code: network errors or any other
	private String statusText(int code) {
		// Codes the ErrorCodeException range check accepts get one text, and every other code, 0
		// included, gets the other.
		return getText(ErrorCodeException.isErrorRange1150To1165(code) ? (short) 16899 : (short) 16908);
	}

	//Device facts-------------------------------------------------------------
	/** A JAD property, else a system property. */
	public String getProperty(String key) {
		// A JAD value wins over a system property of the same key.
		String value = getAppProperty(key);
		if (value == null)
			value = System.getProperty(key);
		return value;
	}

	// the first of the given system properties that is set
	private static String firstProperty(String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			String value = System.getProperty(keys[i]);
			// Blank values count as unset. The first non-blank one is returned trimmed, and null
			// is returned when none of the keys is set.
			if (value != null && value.trim().length() > 0)
				return value.trim();
		}
		return null;
	}

	public String getImei() {
		return firstProperty(new String[] {
				"com.nokia.mid.imei", "com.sonyericsson.imei", "phone.imei", "IMEI", "device.imei" });
	}

	public String getImsi() {
		return firstProperty(new String[] {
				"com.nokia.mid.imsi", "com.sonyericsson.sim.subscribernumber", "phone.imsi", "IMSI", "device.imsi" });
	}

	/** The id the service knows the phone by: its IMEI, null when the phone tells none. */
	public String getDeviceId() {
		return getImei();
	}

	/** Whether the phone's own id is used rather than the guid the service hands out. */
	public boolean useDeviceId() {
		return getDeviceId() != null;
	}

	public String getDeviceName() {
		return System.getProperty("microedition.platform");
	}

	public String getModelName() {
		String platform = getDeviceName();
		if (platform == null) return null;
		// "Model/1.0" gives the model "Model" and the version "1.0". Without a slash, the whole
		// string is the model and the version is null.
		int slash = platform.indexOf('/');
		return (slash < 0) ? platform : platform.substring(0, slash);
	}

	public String getModelVersion() {
		String platform = getDeviceName();
		if (platform == null) return null;
		int slash = platform.indexOf('/');
		return (slash < 0) ? null : platform.substring(slash + 1);
	}

	public String getApplicationIdentifier() {
		return appName + "/" + appVersion;
	}

	public String getAppInfo() {
		return appName + " " + appVersion + ";   res " + resources.getVersion();
	}

	public String getPlatformInfo() {
		return getDeviceName() + ";   " + System.getProperty("microedition.configuration")
				+ " " + System.getProperty("microedition.profiles");
	}

	public AudioRecorder getAudioRecorder() {
		return recorder;
	}

	/** Whether a flag is in the JAD's comma separated "Trireme-Flags" list. */
	public boolean hasFlag(int flag) {
		String flags = getAppProperty("Trireme-Flags");
		if (flags == null) return false;

		String wanted = String.valueOf(flag);
		int start = 0;
		// Using <= lets a trailing empty entry after the last comma be checked. start then passes
		// the length, which ends the loop.
		while (start <= flags.length()) {
			int end = flags.indexOf(',', start);
			if (end < 0) end = flags.length();
			// Entries are compared whole after trimming. With "2, 11", flag 1 is not found, while
			// flag 11 is.
			if (flags.substring(start, end).trim().equals(wanted)) return true;
			start = end + 1;
		}
		return false;
	}

	/** A demo build: flag 1. */
	public boolean isDemo() {
		return hasFlag(1);
	}

	/** When the record store is full, says so and tells the caller to stop. */
	public boolean shouldAbort(boolean storeFull) {
		// When the store is not full, nothing is shown and the caller goes on.
		if (!storeFull) return false;
		showMessage(getText((short) 17159), 1201, 8);
		return true;
	}

	//Messages and dialogs-----------------------------------------------------
	/** Shows a warning; once seen, its action runs (see WarningScreen). */
	public void showMessage(String text, int code, int action) {
		BaseScreen current = canvas.screen;
		// A warning shown over another warning keeps the page below the first warning as the one
		// to return to.
		if (!(current instanceof WarningScreen))
			currentPage = current;

		WarningScreen warning = (WarningScreen) canvas.makeScreen(WarningScreen.class);
		warning.setup(false, text, code, action);
		warningPending = true;
		canvas.switchScreen(warning, true);
	}

	/** Shows an error the application cannot go on after: the warning exits. */
	public void showFatalError(String text) {
		WarningScreen warning = (WarningScreen) canvas.makeScreen(WarningScreen.class);
		warning.setup(true, text, 0, 4);
		warningPending = true;
		// The history is emptied so that nothing can be reached behind the fatal warning.
		history.removeAllElements();
		canvas.switchScreen(warning, true);
	}

	public void showDialog(String message, int action, int messageId,
			short primaryId, short secondaryId, short tertiaryId) {
		ConfirmScreen dialog = (ConfirmScreen) canvas.makeScreen(ConfirmScreen.class);
		dialog.confirmMessage = message;
		dialog.actionId = action;
		dialog.messageId = messageId;
		dialog.primaryWidgetId = primaryId;
		dialog.secondaryWidgetId = secondaryId;
		dialog.tertiaryWidgetId = tertiaryId;
		show(dialog);
	}

	public void onConfirm(int action, boolean yes) {
		switch (action) {
		case DIALOG_EXIT:
			if (yes) {
				destroyApp(true);
				return;
			}
			break;
		case DIALOG_UPGRADE:
			// The upgrade url is read before it is cleared. It is cleared for either answer.
			String url = registration.upgradeUrl;
			registration.clearUpgrade();
			if (yes) {
				// The dialog is left before the url goes to the phone, which may end the
				// application.
				goBack();
				openUrl(url, (short) 0, 0);
				return;
			}
			break;
		}
		// A "no", and any unknown action, returns to the previous screen.
		goBack();
	}

	//Session------------------------------------------------------------------
	/** The service no longer knows the session: register again. */
	public void handleSessionError() {
		// The session is marked unregistered even when no message follows.
		registration.configured = false;
		// When markRefreshPending returns false, no further warning is shown.
		if (!registration.markRefreshPending()) return;
		showMessage(getText((short) 16908), 16050, 15);
	}

	/** A failed request may be tried again once the session is registered anew. */
	public boolean canRetry() {
		return registration.configured;
	}

	/**
	 * Registers again, remembering the request to resume; tells whether the
	 * request can be retried, else shows why not with the given action.
	 */
	public boolean registerAndRetry(int request, int action) {
		setPendingRequest(request, null);
		if (RegisterThread.registerWithServer(this, null)) return true;

		// The text falls back from the server's message to the error message, and then to the text
		// for the code.
		String text = registration.messageKoText;
		if (text == null) text = registration.errorMessage;
		if (text == null) text = statusText(registration.errorCode);
		showMessage(text, registration.errorCode, action);
		return false;
	}

	/** Registers again, waiting on the queue screen, then goes on. */
	public void restartSession() {
		// The pending request is cleared here, while reconnect keeps it for after the
		// registration.
		setPendingRequest(0, null);
		registration.configured = false;
		showQueue();
	}

	/** Waits on the queue screen for the registration, then goes on. */
	public void reconnect() {
		registration.configured = false;
		showQueue();
	}

	private void showQueue() {
		history.removeAllElements();
		canvas.switchScreen(canvas.makeScreen(QueueScreen.class), true);
	}

	//Navigation---------------------------------------------------------------
	// keeps the current screen in the history, unless it is one that is not
	// returned to, then the next screen replaces it
	private void leave(BaseScreen next) {
		BaseScreen current = canvas.screen;
		// The flag set by popScreen or openTagList is used once: the current screen is dropped
		// this time only.
		if (dropCurrent) {
			dropCurrent = false;
		} else if (current != null && current != next
				&& !(current instanceof AppScreen || current instanceof StageScreen
						|| current instanceof WarningScreen || current instanceof ConfirmScreen
						|| current instanceof QueueScreen || current instanceof SetupScreen
						|| current instanceof WelcomeScreen)) {
			// The screens excluded above are never returned to by goBack. The same screen is never
			// pushed over itself.
			history.addElement(current);
		}
	}

	private void show(BaseScreen next) {
		leave(next);
		canvas.switchScreen(next, true);
	}

	public void goBack() {
		int n = history.size();
		// With an empty history, back leads to the main menu.
		if (n == 0) {
			showMainMenu();
			return;
		}
		BaseScreen previous = (BaseScreen) history.elementAt(n - 1);
		history.removeElementAt(n - 1);
		// A popScreen request that was not yet used does not carry over to the screen that is
		// returned to.
		dropCurrent = false;
		canvas.switchScreen(previous, true);
	}

	/** The current screen is not returned to: the next one shown replaces it. */
	public void popScreen() {
		dropCurrent = true;
	}

	public void showMainMenu() {
		history.removeAllElements();
		dropCurrent = false;
		canvas.switchScreen(canvas.makeScreen(MainMenuScreen.class), true);
	}

	/** The welcome screen: go online, the info pages, or exit. */
	public void showLogin() {
		history.removeAllElements();
		dropCurrent = false;
		canvas.switchScreen(canvas.makeScreen(WelcomeScreen.class), true);
	}

	/** Goes on from the start: the welcome screen on a first run, else the player. */
	public void proceed() {
		if (!settings.online)
			showLogin();
		else
			WelcomeScreen.openPlayer();
	}

	/** The request the user is on, resumed after a warning (0: none). */
	public void setPendingRequest(int request, Object param) {
		pendingRequest = request;
		pendingParam = param;
	}

	/** Runs a main menu entry (1-7) again, else shows the main menu. */
	public void resumeRequest(int request, Object param) {
		setPendingRequest(request, param);
		showMainMenu();
		// The command is sent to the main menu that was just shown, so request 3 sends 4355. Other
		// requests leave the menu as it is.
		if (request >= 1 && request <= 7)
			canvas.screen.handleCommand(0, 0, (short) (4352 + request));
	}

	/** Shows the page a warning was shown over again. */
	public void openPage(BaseScreen page) {
		if (page == null) {
			showMainMenu();
			return;
		}
		dropCurrent = false;
		canvas.switchScreen(page, true);
	}

	/** The tags list, over the main menu. */
	public void openTagList() {
		history.removeAllElements();
		// Back from the tags list leads to a new main menu. dropCurrent keeps the screen that was
		// current out of the history.
		history.addElement(canvas.makeScreen(MainMenuScreen.class));
		dropCurrent = true;
		showTags();
	}

	public void openItem(TagStore source, Episode tag) {
		TrackView view = (TrackView) canvas.makeScreen(TrackView.class);
		leave(view);
		// The screen is switched to with false and filled, and only then set as the screen.
		// showLinks and showDetails keep the same order.
		canvas.switchScreen(view, false);
		view.showTag(source, tag);
		canvas.setScreen(view);
	}

	// main menu 2: the user's tags
	public void showTags() {
		TagListScreen tags = (TagListScreen) canvas.makeScreen(TagListScreen.class);
		tags.setModel(playlist);
		show(tags);
	}

	// main menu 3: the service's chart
	public void showChart() {
		ChartScreen chart = (ChartScreen) canvas.makeScreen(ChartScreen.class);
		chart.setModel(charts);
		show(chart);
	}

	/** Hands a url to the phone; a text, when given, then shows with its action. */
	public void openUrl(String url, short textId, int action) {
		try {
			if (platformRequest(url)) {
				// the phone opens it once the application has ended
				destroyApp(true);
				return;
			}
			if (textId != 0)
				showMessage(getText(textId), 0, action);
		} catch (ConnectionNotFoundException ex) {
			log(this, "openUrl " + url, ex);
			// Without a connection, the url is reported with code 1165 and its text, and nothing
			// else is tried.
			showMessage(statusText(1165), 1165, 8);
		}
	}

	// main menu 5: recommendations for a track (0: the newest tag's)
	public void openRecommendations(long trackId) {
		RecommendationsScreen.setLastTrackId(trackId);
		RecommendationsScreen screen = (RecommendationsScreen) canvas.makeScreen(RecommendationsScreen.class);
		screen.setModel(recommendations);
		show(screen);
	}

	// main menu 6: the account
	public void showAccount() {
		show(canvas.makeScreen(AccountScreen.class));
	}

	// main menu 7: help
	public void showHelp() {
		HelpScreen help = (HelpScreen) canvas.makeScreen(HelpScreen.class);
		help.setHelpTextId((short) 5889);
		show(help);
	}

	// the diagnostics return to the screen they were opened on (the kiosk warning too)
	public void openHiddenScreen() {
		// The current screen is pushed directly, past the filter in leave, so back returns here
		// even from a screen that leave would drop.
		history.addElement(canvas.screen);
		dropCurrent = false;
		canvas.switchScreen(canvas.makeScreen(InfoScreen.class), true);
	}

	public void showLinks(ContentItem track) {
		AddOnScreen links = (AddOnScreen) canvas.makeScreen(AddOnScreen.class);
		leave(links);
		canvas.switchScreen(links, false);
		links.loadTracks(track);
		canvas.setScreen(links);
	}

	public void showDetails(ContentItem track) {
		// The track is set before the screen is made, because loadTrack takes no track.
		TrackInfoScreen.pendingTrack = track;
		TrackInfoScreen details = (TrackInfoScreen) canvas.makeScreen(TrackInfoScreen.class);
		leave(details);
		canvas.switchScreen(details, false);
		details.loadTrack();
		canvas.setScreen(details);
	}

	/** Shares the track's message with a contact from the phone book. */
	public void shareTrack(ContentItem track) {
		ContactPickerScreen picker = (ContactPickerScreen) canvas.makeScreen(ContactPickerScreen.class);
		show(picker);
		// The share starts once the picker is on the screen.
		picker.share(track);
	}

	/** Select on an empty tags list: tag a song. */
	//Recording stage----------------------------------------------------------
	// main menu 1: tag a song
	public void startTagging() {
		// A new tagging starts counting tries from zero. Leaving, cancelling and a match also
		// reset the count.
		roundCount = 0;
		startStage();
	}

	/** No match: leave the stage. */
	public void finishStage() {
		roundCount = 0;
		goBack();
	}

	/** Back while recording or sending: stop and leave the stage. */
	public void cancelStage() {
		stageCancelled = true;
		recorder.stop();
		RecognitionClient.reset();
		// The cancel flag is set and the recorder stopped before leaving, so the stage thread
		// drops whatever it gets afterwards.
		roundCount = 0;
		goBack();
	}

	/** No match: try once more. */
	public void continueStage() {
		roundCount++;
		startStage();
	}

	private void startStage() {
		StageScreen screen = (StageScreen) canvas.makeScreen(StageScreen.class);
		show(screen);
		// stage and stageThread are both set before the thread starts. The new thread's
		// isStageCancelled compares against itself, and a thread started earlier sees itself as
		// cancelled.
		stage = screen;
		stageCancelled = false;
		stageThread = new Thread() {
			public void run() {
				tagSong();
			}
		};
		stageThread.start();
	}

	// the stage was left, or a later one started
	private boolean isStageCancelled() {
		// A thread that is no longer the latest stage's thread counts as cancelled, even though
		// the flag was cleared for the new stage.
		return stageCancelled || stageThread != Thread.currentThread();
	}

	// the recorder's events: wakes the stage when the recording ended
	private void recorded(int event, Object data) {
		// Only the end of the timed recording and an error wake the stage. recordError is set only
		// on an error.
		if (event == AudioRecorder.EVENT_POST_TIMED || event == AudioRecorder.EVENT_ERROR) {
			synchronized (recordLock) {
				if (event == AudioRecorder.EVENT_ERROR) recordError = data;
				recordDone = true;
				recordLock.notifyAll();
			}
		}
	}

	// records a sample, sends it, fetches the result: a match is saved in
	// the tags and shown, else the stage offers another try
	private void tagSong() {
		// The screen is kept locally, so a later stage replacing stage does not receive this
		// thread's updates.
		StageScreen screen = stage;
		RecordStoreOutputStream out = null;
		try {
			screen.showListening();
			out = new RecordStoreOutputStream(SAMPLE_STORE, 0);
			// The flags are reset and the recorder started inside the lock. recorded needs that
			// lock, so its event cannot slip in before the wait, and the loop waits again on a
			// wake without recordDone.
			synchronized (recordLock) {
				recordDone = false;
				recordError = null;
				recorder.start(out, SAMPLE_SECONDS);
				while (!recordDone)
					recordLock.wait();
			}
			out.close();
			// Nulling out keeps the finally block from closing the stream a second time.
			out = null;
			// Cancellation is checked before the recording error, so a cancelled stage reports
			// nothing.
			if (isStageCancelled()) return;
			// A recording error goes to the catch below, which shows it with its code.
			if (recordError != null) throw (Throwable) recordError;

			screen.showIdentifying();
			client.setSampler(AudioFormat.fromMimeType(recorder.contentType));
			ServiceClient sent = client.recognize(new RecordStoreInputStream(SAMPLE_STORE));
			// A null answer ends the stage without a message.
			if (sent == null || isStageCancelled()) return;
			if (sent.hasError()) {
				showServiceError(sent);
				return;
			}

			ServiceClient result = client.fetchResult(sent.requestId);
			if (result == null || isStageCancelled()) return;
			if (result.hasError()) {
				showServiceError(result);
				return;
			}

			ContentItem track = result.currentTrack;
			if (track == null) {
				screen.showNoMatch();
				return;
			}

			Episode tag = new Episode(0, track);
			// A failed save stops only when the store is full, after the warning. Otherwise the
			// match is still shown.
			if (!playlist.saveTag(tag, true) && shouldAbort(playlist.storeFull)) return;
			roundCount = 0;
			openItem(playlist, tag);
		} catch (Throwable t) {
			// Errors from a stage that was left or replaced are dropped without a log entry or a
			// message.
			if (isStageCancelled()) return;
			log(this, "tagging failed", t);
			// Errors without a code are shown with code 0 and the general text.
			int code = (t instanceof ErrorCodeException) ? ((ErrorCodeException) t).errorCode : 0;
			showMessage(statusText(code), code, 8);
		} finally {
			if (out != null) {
				// The stream is closed on every early exit, and errors from that close are
				// ignored.
				try {
					out.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}

	// a server error: as a task's fail does
	private void showServiceError(ServiceClient response) {
		int code = response.getErrorCode();
		// Session errors register again, the other checked code ends the application, and any
		// other error is shown with the server's text or the text for its code.
		if (ErrorCodeException.isErrorCode16050(code)) {
			handleSessionError();
		} else if (ErrorCodeException.isErrorCode1304(code)) {
			showFatalError(response.getErrorMessage());
		} else {
			String text = response.getErrorMessage();
			if (text == null || text.length() == 0) text = statusText(code);
			showMessage(text, code, 8);
		}
	}
}
