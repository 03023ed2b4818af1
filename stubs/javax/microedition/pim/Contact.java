/*
 * Phone-book stand-in (JSR-75 PIM, which MicroEmulator lacks): a contact, with
 * the constants the MIDlet uses and JSR-75's values. See PIM.java.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	// fields
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int NICKNAME = 107;
	public static final int TEL = 115;

	// indexes into the NAME array
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;
	public static final int NAME_OTHER = 2;
	public static final int NAME_PREFIX = 3;
	public static final int NAME_SUFFIX = 4;

	// attributes of TEL values
	public static final int ATTR_FAX = 4;
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_OTHER = 32;
	public static final int ATTR_PAGER = 64;
	public static final int ATTR_PREFERRED = 128;
	public static final int ATTR_SMS = 256;
	public static final int ATTR_WORK = 512;
}
