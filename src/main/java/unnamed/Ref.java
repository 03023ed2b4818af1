package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A reference to a service record (label, product, genre, add-on type): its id and its name.
 */
public final class Ref {
	public long recordId;
	public String label;

	public static boolean isValid(Ref ref) {
		// A ref counts only when it has a label; recordId is not checked.
		return ref != null && ref.label != null;
	}

	public static Ref read(DataInputStream in) throws IOException {
		// A leading flag marks presence: false reads as null with nothing after it.
		if (!in.readBoolean()) {
			return null;
		}
		Ref ref = new Ref();
		ref.recordId = in.readLong();
		ref.label = ContentItem.readOptionalString(in);
		return ref;
	}

	public static void write(Ref ref, DataOutputStream out) throws IOException {
		// Same order as read: flag, then id and label only when present.
		out.writeBoolean(ref != null);
		if (ref != null) {
			out.writeLong(ref.recordId);
			ContentItem.writeOptionalString(ref.label, out);
		}
	}
}
