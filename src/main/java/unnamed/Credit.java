package unnamed;

import java.util.Date;
import java.util.Vector;

public final class Credit {
	public Vector records;
	public int offset;
	public int length;
	public Date timestamp;

	public Credit() {
		records = new Vector(1);
	}
}
