/*
 * Holds one subscription's fields as public values; construction starts with an empty bundled list
 * and a type id of -1.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class Subscription {
	public Vector
		bundled;
	public String
		state, id, description;
	public String
		stateCode;
	public Date
		renewalDate;
	public int
		typeId;
	public String
		body, imageUrl;
	public Subscription() {
		this.bundled = new Vector(0);
		this.typeId = -1;
	}
}
