/*
 * Phone-book stand-in (JSR-75 PIM, which MicroEmulator lacks): a list of
 * items, with the members the MIDlet calls. See PIM.java.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	/** Tells whether the list's items can hold the field. */
	boolean isSupportedField(int field);

	/** The list's items (PIMItem), in the list's order. */
	Enumeration items() throws PIMException;

	/** Closes the list; its items can no longer be enumerated. */
	void close() throws PIMException;
}
