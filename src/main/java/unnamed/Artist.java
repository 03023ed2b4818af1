/*
 * Plain holder pairing a numeric id with a name and an art string.
 */
package unnamed;

public final class Artist {
	public String
		name, art;
	public long
		id;
	
	public Artist() {
	}
	
	public Artist(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
