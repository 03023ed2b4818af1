package unnamed;

/**
 * The base of every background job. A task belongs to a screen, does its
 * work on a thread of its own and tells its screen how it ended through
 * the screen's status: the cancel status after a cancel, the error status
 * after a server error or an exception.
 */
public abstract class Task {
	//Constructors-------------------------------------------------------------
	/**
	 * constructs a new task owned by a screen
	 */
	protected Task(BaseScreen owner) {
		this.owner = owner;
	}

	//Thread-------------------------------------------------------------------
	/**
	 * runs execute() on a new thread
	 */
	public final void start() {
		// Each start makes a new thread and keeps only the latest, so interrupt reaches only that
		// one.
		thread = new Thread() {
			public void run() {
				execute();
			}
		};
		thread.start();
	}

	/**
	 * interrupts the task's thread, if it has one
	 */
	public final void interrupt() {
		// Read once into a local, so the null check and the interrupt see the same thread.
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	/**
	 * cancels a task: marks it cancelled, interrupts it, runs its clean-up
	 * and sets its owner's cancel status. A task whose request is
	 * complete can no longer be cancelled.
	 */
	public static void cancel(Task t) {
		// The check and the set hold the task's lock, which complete() also takes. A task is
		// cancelled at most once, and never after it is completed.
		synchronized (t) {
			if (t.cancelled || t.completed) {
				return;
			}
			t.cancelled = true;
		}
		// Interrupt, clean-up and status run outside the lock, once per task.
		t.interrupt();
		t.onCancel();
		t.setStatus(t.getCancelStatus());
	}

	//Hooks--------------------------------------------------------------------
	/**
	 * the work of the task, run on its own thread
	 */
	protected abstract void execute();

	/**
	 * the owner's status after a cancel, -1 for none
	 */
	protected int getCancelStatus() {
		return -1;
	}

	/**
	 * the owner's status after an error, -1 for none
	 */
	protected int getErrorStatus() {
		return -1;
	}

	/**
	 * clean-up on cancel: aborts the running service request
	 */
	protected void onCancel() {
		RecognitionClient.reset();
	}

	//Results------------------------------------------------------------------
	/**
	 * marks the request done: the task can no longer be cancelled
	 */
	protected final synchronized void complete() {
		completed = true;
	}

	/**
	 * reports a server error: shows its message and code and sets the
	 * owner's error status; a lost session logs in again, error 1304 is
	 * fatal
	 */
	protected final void fail(ServiceClient response) {
		// After a cancel the owner already holds the cancel status, so the error is dropped.
		if (cancelled) {
			return;
		}
		int errorCode = response.getErrorCode();
		if (ErrorCodeException.isErrorCode16050(errorCode)) {
			BaseScreen.app.handleSessionError();
			return;
		}
		if (errorCode == 1304) {
			BaseScreen.app.showFatalError(response.getErrorMessage());
			return;
		}
		String text = response.getErrorMessage();
		if (text.length() == 0) {
			text = BaseScreen.getStatusText(errorCode);
		}
		BaseScreen.display.showErrorText(text, errorCode);
		setStatus(getErrorStatus());
	}

	/**
	 * reports an exception: logs it, shows the text (0: the default error
	 * text) with the exception's code and sets the owner's error status
	 */
	protected final void handleError(Throwable x, short textId) {
		// Logged even after a cancel. Only the display and the status are skipped.
		BaseScreen.app.log(this, "task failed", x);
		if (cancelled) {
			return;
		}
		BaseScreen.display.showErrorCode(textId, x);
		setStatus(getErrorStatus());
	}

	private void setStatus(int status) {
		// -1 means no status change, which is what both hooks return unless overridden.
		if (status != -1) {
			owner.onStatus(status);
		}
	}

	//Fields-------------------------------------------------------------------
	/** set once the task is cancelled; the work checks it and stops */
	public volatile boolean cancelled;

	/**
	 * Guarded by the task's lock. cancelled is volatile, so the worker can read it without the
	 * lock.
	 */
	private boolean completed;
	private Thread thread;
	private final BaseScreen owner;
}
