package unnamed;

/**
 * Name and number entry with a type index.
 */
public final class LabeledValue {

	/** Type index, shown through typeName. */
	public int kind;

	/** Entry name. */
	public String name;

	public String number;

	/** Returns "name/type" in lower case. */
	public final String getKey() {
		// The key joins the name with the type name and is lower-cased, so keys that differ only
		// in case are equal.
		StringBuffer v = new StringBuffer().append(name);
		v.append('/');
		v.append(LabeledValue.typeName(kind));
		return v.toString().toLowerCase();
	}

	/** Names for type indexes. */
	public static String[] typeNames;

	/**
	 * Returns name for given type, or the number itself if there is none.
	 */
	public static String typeName(int type) {
		// With no table, or a negative or out-of-range type, this falls back to the decimal text,
		// so type 7 gives "7".
		if (typeNames == null || type < 0 || type >= typeNames.length) {
			return String.valueOf(type);
		}
		return typeNames[type];
	}

	/**
	 * Creates an entry; a missing name or number gets a placeholder.
	 */
	public LabeledValue(String name, String number, int kind) {
		// Placeholders ensure getKey never appends a null name.
		if (name == null) name = "(name)";
		if (number == null) number = "(number)";
		this.name = name;
		this.number = number;
		this.kind = kind;
	}
}
