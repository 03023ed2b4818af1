package unnamed;

/**
 * Orders an add-on from the service (orderAddOn1) for the add-on screen and
 * hands the order's fulfilment URL to it.
 */
final class OrderAddOnTask extends Task {

	private final AddOnScreen owner;

	private final String addOnId;

	/**
	 * @param owner the add-on screen to tell the outcome
	 * @param addOnId the id of the add-on to order
	 */
	OrderAddOnTask(AddOnScreen owner, String addOnId) {
		super(owner);
		this.owner = owner;
		this.addOnId = addOnId;
	}

	/** back to the add-on's details */
	protected final int getCancelStatus() {
		return 3;
	}

	/** the error panel */
	protected final int getErrorStatus() {
		return 8;
	}

	protected final void execute() {
		try {
			ServiceClient res = BaseScreen.app.client.orderAddOn(addOnId);

			// A cancelled order reports no status; the outcome is dropped.
			if (cancelled) return;

			if (res.hasError()) {
				BaseScreen.app.log(this, "failed order: " + res.getErrorDescription());
				fail(res);
				return;
			}
			complete();

			// 7 offers the fulfilment URL, 6 says the order is done
			owner.pendingUrl = res.fulfilmentDetail;
			if (owner.pendingUrl != null) {
				owner.onStatus(7);
			} else {
				owner.onStatus(6);
			}
		}
		catch (Throwable t) {
			// Any failure, including unchecked ones, goes through the task's error handling.
			handleError(t, (short) 0);
		}
	}
}
