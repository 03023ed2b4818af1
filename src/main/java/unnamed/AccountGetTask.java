package unnamed;

/**
 * a task used to fetch the data for an account screen
 * 
 */
final class AccountGetTask extends Task {
	//Constructors-------------------------------------------------------------
	/**
	 * constructs a new task for an account screen
	 * 
	 */
	AccountGetTask(SetupScreen account) {
		super(account);
		this.account = account;
	}
	
	//Hooks -- Task------------------------------------------------------------
	/**
	 * fetches the account data and marks the account ready 
	 * if the response has no error
	 */
	protected final void execute() {
		// Stays false unless a response arrives without an error, so an exception never marks the
		// account ready.
		boolean ready = false;
		
		try {
			account.lastResponse = BaseScreen.app.client.fetchUserDetails();
			
			ready = !account.lastResponse.hasError();
			account.setReady(ready);
		}
		catch (Throwable x) {
			BaseScreen.app.log(this, "accget", x);
			int statusCode = 0;
			String displayText = BaseScreen.app.getText((short)16897);
			
			if (x instanceof ErrorCodeException) {
				ErrorCodeException y = (ErrorCodeException)x;
				statusCode = y.errorCode;
				// Status 1304 goes straight to the fatal error screen, skipping the error text and
				// the status 5 update below.
				if (statusCode == 1304) {
					BaseScreen.app.showFatalError(y.getMessage());
					return;
					
				}
				else if (statusCode != 0) {
					// A nonzero code adds its status text as a second line under the generic
					// message.
					y.getMessage();
					displayText += 
						"\n" + BaseScreen.getStatusText(statusCode);
				}
			}
			
			BaseScreen.display.showErrorText(displayText, statusCode);
			account.onStatus(5);
			return;
		}
	}
	
	protected final int getErrorStatus() {
		return 5;
	}
	protected final int getCancelStatus() {
		// The cancel status is -1, unlike the other tasks here.
		return -1;
	}

	//Fields-------------------------------------------------------------------
	private final SetupScreen account;
}
