package unnamed;

public final class TimedText {
	public String
		text, label;
	public long
		timestamp;
	
	public TimedText() {
	}
	
	public TimedText(long ts, String text) {
		this.timestamp = ts;
		this.text = text;
	}
}
