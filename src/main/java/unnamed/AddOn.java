/*
 * Holds one add-on's type, content type, content and id as public fields set after construction.
 */
package unnamed;

public final class AddOn {
	public Ref
		type;
	public String
		contentType, content, addOnId;
	
	public AddOn() {
	}
}
