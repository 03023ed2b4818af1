/*
 * Phone-book stand-in (JSR-75 PIM, which MicroEmulator lacks): one item of a
 * list, with the members the MIDlet calls. See PIM.java.
 */
package javax.microedition.pim;

public interface PIMItem {

	public static final int ATTR_NONE = 0;

	/** The fields that hold at least one value. */
	int[] getFields();

	/** The value at index of a string field. */
	String getString(int field, int index);

	/** The value at index of a string array field (such as Contact.NAME). */
	String[] getStringArray(int field, int index);

	/** The number of values the field holds. */
	int countValues(int field);

	/** The attribute bits of the value at index (ATTR_NONE for none). */
	int getAttributes(int field, int index);
}
