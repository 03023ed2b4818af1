package unnamed;

import java.util.Date;
import java.util.Vector;

public final class FeedItem {
	public Vector
		entries;
	public String
		title, summary, link;
	public String
		category;
	public Date
		publishDate;
	public int
		sortOrder;
	public String
		body, imageUrl;
	public FeedItem() {
		this.entries = new Vector(0);
		this.sortOrder = -1;
	}
}
