package unnamed;

/** 
 * a task used to subscribe for the item selected on a screen
 */
final class SubscribeTask extends Task {
	//Constructors-------------------------------------------------------------
	/**
	 * constructs a new task for a particular screen
	 */
	SubscribeTask(AccountScreen subscription) {
		super(subscription);
		this.subscription = subscription;
	}
	
	//Hooks -- Task------------------------------------------------------------
	/**
	 * subscribes for the selected item and updates the screen status
	 */
	protected final void execute() {
		try {
			ServiceClient response;
			Subscription news;
			
			// A missing selected item throws and is reported through handleError with text 16916.
			news = subscription.selectedItem;
			response = BaseScreen.app.client.subscribe(news.typeId);
			if (response.hasError()) {
				BaseScreen.app.log(this, "failed subscribe #2: " + response.getErrorDescription());
				// An error response is passed to fail and the screen does not get status 9.
				fail(response);
				return;
			}
			
			// Marked complete before the screen moves to status 9.
			complete();
			
			subscription.onStatus(9);
			return;
		}
		catch (Throwable x) {
			handleError(x, (short)16916);
		}
	}
	
	protected final int getErrorStatus() {
		return 8;
	}
	protected final int getCancelStatus() {
		return 2;
	}
	
	//Fields-------------------------------------------------------------------
	private final AccountScreen subscription;
}
