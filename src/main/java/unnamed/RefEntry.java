package unnamed;

public final class RefEntry {
	public Ref
		product;
	public String
		key, value, label;
	
	public RefEntry() {
	}
}
