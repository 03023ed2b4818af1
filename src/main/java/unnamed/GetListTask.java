package unnamed;

/**
 * a task used to fetch the list for a particular screen
 * 
 */
final class GetListTask extends Task {
	//Constructors-------------------------------------------------------------
	/**
	 * constructs a new task for a particular screen
	 * 
	 */
	public GetListTask(PagedListScreen owner, int mode, String listName, int maxItems) {
		super(owner);
		this.owner = owner;
		this.mode = mode;
		this.listName = listName;
		this.maxItems = maxItems;
	}
	
	//Properties---------------------------------------------------------------
	protected final void onCancel() {
		// Cancelling also resets the shared RecognitionClient state.
		RecognitionClient.reset();
	}
	
	//Hooks -- Task------------------------------------------------------------
	/**
	 * fetches the list and updates the owner with the track results. 
	 * if the first fetch fails, an action may be run and the fetch 
	 * is then tried once more
	 * 
	 */
	protected final void execute() {
		
		// Set only when the store fills, so the catch below does not report an error for the
		// interrupted load.
		boolean done = false;
		try {
			ServiceClient response = 
				BaseScreen.app.client.fetchList(listName, 0, maxItems);
			if (response.hasError()) {
				BaseScreen.app.log(this, "failed get-list #1: " + response.getErrorDescription());
				// Checked after each network call so a cancelled task never touches the screen.
				if (cancelled) return;
				
				int errorCode = response.getErrorCode();
				// Session errors and status 1304 stop at once and are never retried.
				if (ErrorCodeException.isErrorCode16050(errorCode)) {
					BaseScreen.app.handleSessionError();
					return;
				}
				if (errorCode == 1304) {
					BaseScreen.app.showFatalError(response.getErrorMessage());
					return;
				}
				
				// Without a retry the same failed response falls through to the second check and
				// is logged again as #2.
				if (BaseScreen.app.canRetry()) {
					// A failed register ends the task with no message shown.
					if (!BaseScreen.app.registerAndRetry(mode, 8)) {
						return;
					}
					if (cancelled) return;
					
					//we only allow for a single retry
					response = BaseScreen.app.client.fetchList(listName, 0, maxItems);
				}
			}
			if (response.hasError()) {
				BaseScreen.app.log(this, "failed get-list #2: " + response.getErrorDescription());
				if (cancelled) return;
				
				int errorCode = response.getErrorCode();
				if (ErrorCodeException.isErrorCode16050(errorCode)) {
					BaseScreen.app.handleSessionError();
					return;
				}
				if (errorCode == 1304) {
					BaseScreen.app.showFatalError(response.getErrorMessage());
					return;
				}
				
				int titleKey;
				// Codes in the 1150 to 1165 range use title text 16899, all others 16908.
				if (ErrorCodeException.isErrorRange1150To1165(errorCode)) {
					titleKey = 16899;
				}
				else {
					titleKey = 16908;
				}
				response.getErrorMessage();
				BaseScreen.app.pendingRequest = 11;
				BaseScreen.app.pendingParam = owner.getSelectKey();
				BaseScreen.app.showMessage(
					BaseScreen.app.getText((short)titleKey), 
					errorCode, 
					0);
				return;
			}
			
			if (cancelled) return;
			// Marked complete before the owner's page model is rebuilt.
			complete();

			owner.onStatus(3);
			
			owner.pageModel.clear();
			// Tracks are saved from the last to the first.
			for (int i = response.getTrackCount() - 1; i >= 0; i--) {//note reverse order
				final ContentItem item = response.getTrack(i);
				final Episode episode = new Episode(0, item);
				owner.pageModel.saveTag(episode, false);
				
				if (BaseScreen.app.shouldAbort(owner.pageModel.storeFull)){
					done = true;//stop adding once the limit is reached
					break;
				}
			}
			if (done) {
				interrupt();
				return;
			}
			
			owner.resetToFirst();
			// Status 6 is used only when the owner has a no-results view, otherwise an empty list
			// still reports 4 and then 0.
			if ((owner.pageModel.tagCount == 0) && (owner.noResultsView != null)) {
				owner.onStatus(6);
				return;
			}
			owner.onStatus(4);
			owner.onStatus(0);
		}
		catch (Throwable x) {
			if (!done) {
				handleError(x, (short)0);
			}
		}
	}
	
	protected final int getErrorStatus() {
		return 5;
	}
	protected final int getCancelStatus() {
		return 7;
	}

	//Fields-------------------------------------------------------------------
	private final PagedListScreen owner;
	private int mode;
	private String listName;
	private int maxItems;
}
