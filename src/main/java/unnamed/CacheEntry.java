package unnamed;

import java.util.Date;
import java.util.Vector;

public final class CacheEntry {
	public Vector records;
	public int offset;
	public int length;
	public Date timestamp;

	public CacheEntry() {
		records = new Vector(1);
	}
}
