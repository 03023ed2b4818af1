package unnamed;

/**
 * Loads account and subscription information.
 */
final class AccountInfoLoader extends Task
{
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
		StringBuffer sb = new StringBuffer();

		try
		{
			// Load the latest account information
			this.owner.holder = BaseScreen.app.client.fetchUserDetails();
			
			if (this.owner.holder.hasError())
			{
				BaseScreen.app.log(this, "failed acc-get #1: " + this.owner.holder.getErrorDescription());
				if (cancelled) return;

				int errorCode = this.owner.holder.getErrorCode();

				if (ErrorCodeException.isErrorCode16050(errorCode))
				{
					// Log in again
					BaseScreen.app.handleSessionError();
					return;
				}
				else if (errorCode == 1304)
				{
					BaseScreen.app.showFatalError(this.owner.holder.getErrorMessage());
					return;
				}
				else if (BaseScreen.app.canRetry())
				{
					if (!BaseScreen.app.registerAndRetry(14, 8))
					{
						return;
					}
					if (cancelled) return;
		
					// Reload account information after reconnection
					this.owner.holder = BaseScreen.app.client.fetchUserDetails();
				}
			}
			if (this.owner.holder.hasError())
			{
				BaseScreen.app.log(this, "failed acc-get #2: " + this.owner.holder.getErrorDescription());
				fail(this.owner.holder);
				return;
			}

			if (cancelled) return;
			complete();

			// Get subscription information
			if (this.owner.holder.subscriptions.size() > 0)
			{
				this.owner.secondProduct = (Subscription)this.owner.holder.subscriptions.elementAt(0);
			}
			else
			{
				this.owner.secondProduct = null;
			}

			this.owner.items = this.owner.holder.getAvailableSubscriptions(16);
			this.owner.firstProduct = this.owner.holder.findActiveSubscription(16);

			if (this.owner.firstProduct != null)
			{
				this.owner.hasDetail = "SUB".equalsIgnoreCase(this.owner.firstProduct.stateCode);

				sb.append(BaseScreen.app.getText((short) 16400)).append(' ').append(this.owner.firstProduct.body).append("\n");

				if (this.owner.firstProduct.imageUrl != null)
				{
					sb.append(BaseScreen.app.getText((short) 16428)).append(' ').append(this.owner.firstProduct.imageUrl).append("\n");
				}

				if (this.owner.firstProduct.state != null)
				{
					sb.append(BaseScreen.app.getText((short) 16431)).append(' ').append(this.owner.firstProduct.state).append("\n");
				}
				
				if (this.owner.firstProduct.id != null)
				{
					sb.append(BaseScreen.app.getText((short) 16439)).append(' ').append(this.owner.firstProduct.id).append("\n");
				}
				
				if (this.owner.firstProduct.renewalDate != null)
				{
					sb.append(BaseScreen.app.getText((short) 16443)).append(' ').append(DateUtil.formatDate(this.owner.firstProduct.renewalDate)).append("\n");
				}

				sb.append("\n");
			}
			else
			{
				// User has no subscriptions
				sb.append(BaseScreen.app.getText((short) 16429)).append("\n\n");
			
				if (this.owner.secondProduct != null)
				{
					sb.append(BaseScreen.app.getText((short) 16445)).append(' ').append(this.owner.secondProduct.body).append("\n");
					if (this.owner.secondProduct.state != null) sb.append(BaseScreen.app.getText((short) 16431)).append(' ').append(this.owner.secondProduct.state).append("\n");
					if (this.owner.secondProduct.id != null) sb.append(BaseScreen.app.getText((short) 16439)).append(' ').append(this.owner.secondProduct.id).append("\n");
					if (this.owner.secondProduct.renewalDate != null) sb.append(BaseScreen.app.getText((short) 16446)).append(' ').append(DateUtil.formatDate(this.owner.secondProduct.renewalDate)).append("\n");
					sb.append("\n");
				}
			}

			// Get credit information
			this.owner.scrollHint = this.owner.holder.findCredit("500");
			if (this.owner.scrollHint != null)
			{
				if (this.owner.scrollHint.availableUnits == -1)
				{
					sb.append(BaseScreen.app.getText((short) 16451));
				}
				else
				{
					sb.append(BaseScreen.app.getText((short) 16444)).append(' ').append(this.owner.scrollHint.availableUnits);
				}
				sb.append("\n");
				
				if (this.owner.scrollHint.expiryDate != null)
				{
					sb.append(BaseScreen.app.getText((short) 16443)).append(' ').append(DateUtil.formatDate(this.owner.scrollHint.expiryDate)).append("\n");
				}
				
				sb.append("\n");
			}
			else
			{
				sb.append(BaseScreen.app.getText((short) 16427)).append("\n\n");
			}

			if (this.owner.firstProduct == null && this.owner.scrollHint == null)
			{
				sb.insert(0, "\n\n");
				sb.insert(0, BaseScreen.app.getText((short) 16441));
			}

			((BaseCanvas)BaseScreen.display).putAttribute("{accountinfo}", sb.toString().trim());
			this.owner.onStatus(2);
		}
		catch (Throwable e)
		{
			handleError(e, (short) 16915);
		}
	}


	protected final void onCancel()
	{
		RecognitionClient.reset();
	}
}
