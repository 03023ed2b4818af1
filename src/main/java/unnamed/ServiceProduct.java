package unnamed;

/**
 * A service product a credit can be redeemed against.
 */
public final class ServiceProduct {
	/**
	 * Null until set.
	 */
	public String typeId;
}
