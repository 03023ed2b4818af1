/*
 * Holds a credit balance: available and total units, an expiry date, and its redeemables.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class Credit {
	public Vector redeemables;
	public int availableUnits;
	public int totalUnits;
	public Date expiryDate;

	public Credit() {
		redeemables = new Vector(1);
	}
}
