package unnamed;

/**
 * The price of one add-on, as the service formats it.
 */
public final class AddOnPrice {
	public String id;
	public String formattedPrice;

	/**
	 * The amount is kept as given, already formatted for display.
	 */
	public AddOnPrice(String id, String amount) {
		this.id = id;
		this.formattedPrice = amount;
	}
}
