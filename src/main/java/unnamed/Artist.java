package unnamed;

public final class Artist {
	public String
		text, label;
	public long
		timestamp;
	
	public Artist() {
	}
	
	public Artist(long ts, String text) {
		this.timestamp = ts;
		this.text = text;
	}
}
