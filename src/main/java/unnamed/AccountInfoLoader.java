/*
 * Fetches the user's account details, tries once more after re-registering when the first fetch
 * fails with a retryable error, then builds a text summary of the active or previous subscription
 * and of one credit entry. Results are written straight into fields of the owning AccountScreen,
 * so the screen can read them once the load ends. The summary is published as the "{accountinfo}"
 * display attribute, and the screen then gets status 2. The cancelled flag is checked after each
 * blocking step, so a cancelled load stops before it changes the screen further.
 */
package unnamed;

/**
 * Loads account and subscription information.
 */
final class AccountInfoLoader extends Task
{
	/**
	 * Kept with its AccountScreen type, as well as being passed to super, so the loader can set
	 * the screen's fields directly.
	 */
	private final AccountScreen owner;



	/**
	 * Creates a new {@link AccountInfoLoader}.
	 * 
	 * @param owner the owning screen
	 */
	AccountInfoLoader(AccountScreen owner)
	{
		super(owner);
		this.owner = owner;
	}


	protected final int getCancelStatus()
	{
		return 15;
	}


	/**
	 * Gets the owner's status after an error.
	 * 
	 * @return the status that shows the error
	 */
	protected final int getErrorStatus()
	{
		return 1;
	}


	/**
	 * Loads the account information and publishes it as the "{accountinfo}" attribute.
	 */
	protected final void execute()
	{
		// Each section ends with a blank line; the final trim drops the trailing newlines of the
		// last section.
		StringBuffer sb = new StringBuffer();

		try
		{
			// Load the latest account information
			this.owner.accountResponse = BaseScreen.app.client.fetchUserDetails();
			
			if (this.owner.accountResponse.hasError())
			{
				BaseScreen.app.log(this, "failed acc-get #1: " + this.owner.accountResponse.getErrorDescription());
				// Checked after logging, so a cancelled load shows no session, fatal-error or
				// retry handling.
				if (cancelled) return;

				int errorCode = this.owner.accountResponse.getErrorCode();

				// A session error leads to a new login and returns without calling fail, so no
				// error status is reported.
				if (ErrorCodeException.isErrorCode16050(errorCode))
				{
					// Log in again
					BaseScreen.app.handleSessionError();
					return;
				}
				else if (errorCode == 1304)
				{
					BaseScreen.app.showFatalError(this.owner.accountResponse.getErrorMessage());
					return;
				}
				else if (BaseScreen.app.canRetry())
				{
					// If re-registration fails, the load ends quietly; on success the details are
					// fetched exactly once more.
					if (!BaseScreen.app.registerAndRetry(14, 8))
					{
						return;
					}
					if (cancelled) return;
		
					// Reload account information after reconnection
					this.owner.accountResponse = BaseScreen.app.client.fetchUserDetails();
				}
			}
			// Covers both the retried response and an original error that was not retried, for
			// example when canRetry returns false.
			if (this.owner.accountResponse.hasError())
			{
				BaseScreen.app.log(this, "failed acc-get #2: " + this.owner.accountResponse.getErrorDescription());
				fail(this.owner.accountResponse);
				return;
			}

			if (cancelled) return;
			// Called before the summary is built, so an exception below still goes to handleError.
			complete();

			// Get subscription information
			if (this.owner.accountResponse.subscriptions.size() > 0)
			{
				// The first listed subscription is taken whatever its state; it is shown only when
				// no active one is found.
				this.owner.previousSubscription = (Subscription)this.owner.accountResponse.subscriptions.elementAt(0);
			}
			else
			{
				this.owner.previousSubscription = null;
			}

			this.owner.items = this.owner.accountResponse.getAvailableSubscriptions(16);
			this.owner.activeSubscription = this.owner.accountResponse.findActiveSubscription(16);

			if (this.owner.activeSubscription != null)
			{
				// Unsubscribing is offered only when the state code equals "SUB", ignoring case.
				this.owner.canUnsubscribe = "SUB".equalsIgnoreCase(this.owner.activeSubscription.stateCode);

				// Each line is a localized label, a space, the value and a newline; optional
				// values are added only when non-null.
				sb.append(BaseScreen.app.getText((short) 16400)).append(' ').append(this.owner.activeSubscription.body).append("\n");

				if (this.owner.activeSubscription.imageUrl != null)
				{
					sb.append(BaseScreen.app.getText((short) 16428)).append(' ').append(this.owner.activeSubscription.imageUrl).append("\n");
				}

				if (this.owner.activeSubscription.state != null)
				{
					sb.append(BaseScreen.app.getText((short) 16431)).append(' ').append(this.owner.activeSubscription.state).append("\n");
				}
				
				if (this.owner.activeSubscription.id != null)
				{
					sb.append(BaseScreen.app.getText((short) 16439)).append(' ').append(this.owner.activeSubscription.id).append("\n");
				}
				
				if (this.owner.activeSubscription.renewalDate != null)
				{
					sb.append(BaseScreen.app.getText((short) 16443)).append(' ').append(DateUtil.formatDate(this.owner.activeSubscription.renewalDate)).append("\n");
				}

				sb.append("\n");
			}
			else
			{
				// User has no subscriptions
				sb.append(BaseScreen.app.getText((short) 16429)).append("\n\n");
			
				if (this.owner.previousSubscription != null)
				{
					sb.append(BaseScreen.app.getText((short) 16445)).append(' ').append(this.owner.previousSubscription.body).append("\n");
					if (this.owner.previousSubscription.state != null) sb.append(BaseScreen.app.getText((short) 16431)).append(' ').append(this.owner.previousSubscription.state).append("\n");
					if (this.owner.previousSubscription.id != null) sb.append(BaseScreen.app.getText((short) 16439)).append(' ').append(this.owner.previousSubscription.id).append("\n");
					if (this.owner.previousSubscription.renewalDate != null) sb.append(BaseScreen.app.getText((short) 16446)).append(' ').append(DateUtil.formatDate(this.owner.previousSubscription.renewalDate)).append("\n");
					sb.append("\n");
				}
			}

			// Get credit information
			this.owner.credit = this.owner.accountResponse.findCredit("500");
			if (this.owner.credit != null)
			{
				// An availableUnits of -1 gets its own text instead of a number.
				if (this.owner.credit.availableUnits == -1)
				{
					sb.append(BaseScreen.app.getText((short) 16451));
				}
				else
				{
					sb.append(BaseScreen.app.getText((short) 16444)).append(' ').append(this.owner.credit.availableUnits);
				}
				sb.append("\n");
				
				if (this.owner.credit.expiryDate != null)
				{
					sb.append(BaseScreen.app.getText((short) 16443)).append(' ').append(DateUtil.formatDate(this.owner.credit.expiryDate)).append("\n");
				}
				
				sb.append("\n");
			}
			else
			{
				sb.append(BaseScreen.app.getText((short) 16427)).append("\n\n");
			}

			if (this.owner.activeSubscription == null && this.owner.credit == null)
			{
				// Both inserts go at index 0, so the heading inserted next ends up before this
				// blank line.
				sb.insert(0, "\n\n");
				sb.insert(0, BaseScreen.app.getText((short) 16441));
			}

			((BaseCanvas)BaseScreen.display).putAttribute("{accountinfo}", sb.toString().trim());
			// Sent only after the attribute is set, so the screen finds the finished text.
			this.owner.onStatus(2);
		}
		catch (Throwable e)
		{
			// Any Throwable, runtime errors included, goes through the base error handling with a
			// message ID.
			handleError(e, (short) 16915);
		}
	}


	protected final void onCancel()
	{
		RecognitionClient.reset();
	}
}
