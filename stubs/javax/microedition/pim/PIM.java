/*
 * Device stand-in: the phone book (JSR-75 PIM; MicroEmulator has none).
 *
 * One contact list, "Contacts", read when it is opened from the UTF-8 text
 * file named by the system property trireme.contacts. It stands before or
 * beside the emulator's jar on the JVM class path (the emulator loads javax.*
 * classes with its parent class loader). The list is read only.
 *
 * The file: one contact per line; blank lines and lines starting with '#'
 * are skipped. A line is fields separated by '|', each field key=value:
 *
 *   fn=Anna Smith              formatted name (Contact.FORMATTED_NAME)
 *   n=Smith,Anna,,Dr,          name in parts (Contact.NAME), comma separated
 *                              in the order family,given,other,prefix,suffix;
 *                              empty parts are left out
 *   nick=Annie                 nickname (Contact.NICKNAME)
 *   tel.mobile=+44 7700 900123 phone number (Contact.TEL); the words after
 *                              "tel", each after a '.', are its attributes:
 *                              home, work, mobile, sms, pager, fax, other,
 *                              pref; plain "tel=" has none
 *
 * Keys may repeat (several numbers). For example:
 *
 *   fn=Anna Smith|tel.mobile=+447700900123|tel.home.pref=+441632960000
 *   n=Jones,Bob|tel.work=+441632960001
 *   nick=Cat|tel.sms=07700900999
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int TODO_LIST = 3;

	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	/** The system property naming the contacts file. */
	public static final String CONTACTS_PROPERTY = "trireme.contacts";

	private static final String LIST_NAME = "Contacts";

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) instance = new PhoneBook();
		return instance;
	}

	/** The names of the lists of a type. */
	public abstract String[] listPIMLists(int pimListType);

	/** Opens a list by its type and name. */
	public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

	/** The phone book: its one contact list comes from the contacts file. */
	private static final class PhoneBook extends PIM {

		public String[] listPIMLists(int pimListType) {
			if (pimListType == CONTACT_LIST) return new String[] { LIST_NAME };
			return new String[0];
		}

		public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
			if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name))
				throw new PIMException("no such list: " + name);
			String file = System.getProperty(CONTACTS_PROPERTY);
			if (file == null) throw new PIMException("no phone book: " + CONTACTS_PROPERTY + " is not set");
			try {
				return new ContactList(file);
			} catch (IOException e) {
				throw new PIMException("cannot read " + file + ": " + e.getMessage());
			}
		}
	}

	/** The contact list as read from the file. */
	private static final class ContactList implements PIMList {

		private Vector contacts = new Vector();
		private boolean closed;

		ContactList(String file) throws IOException, PIMException {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				int lineNo = 0;
				while ((line = in.readLine()) != null) {
					++lineNo;
					line = line.trim();
					if (line.length() == 0 || line.charAt(0) == '#') continue;
					ContactEntry contact = new ContactEntry();
					Vector fields = split(line, '|');
					for (int i = 0; i < fields.size(); i++) {
						String field = (String) fields.elementAt(i);
						int eq = field.indexOf('=');
						if (eq < 0) throw new PIMException("line " + lineNo + ": no '=' in " + field);
						if (!contact.add(field.substring(0, eq).trim().toLowerCase(), field.substring(eq + 1).trim()))
							throw new PIMException("line " + lineNo + ": unknown key in " + field);
					}
					contacts.addElement(contact);
				}
			} finally {
				in.close();
			}
		}

		public boolean isSupportedField(int field) {
			return field == Contact.FORMATTED_NAME || field == Contact.NAME
				|| field == Contact.NICKNAME || field == Contact.TEL;
		}

		public Enumeration items() throws PIMException {
			if (closed) throw new PIMException("list is closed");
			return contacts.elements();
		}

		public void close() throws PIMException {
			if (closed) throw new PIMException("list is closed");
			closed = true;
		}
	}

	/** One contact: its values in file order, each with its field and attributes. */
	private static final class ContactEntry implements Contact {

		private static final String[] ATTR_NAMES = { "home", "work", "mobile", "sms", "pager", "fax", "other", "pref" };
		private static final int[] ATTR_BITS = { ATTR_HOME, ATTR_WORK, ATTR_MOBILE, ATTR_SMS, ATTR_PAGER, ATTR_FAX, ATTR_OTHER, ATTR_PREFERRED };

		private Vector fieldOf = new Vector();		// Integer field of each value
		private Vector values = new Vector();		// String, or String[] for NAME
		private Vector attributes = new Vector();	// Integer attribute bits of each value

		/** Adds the value of a file key; false for a key the format lacks. */
		boolean add(String key, String value) {
			int attr = ATTR_NONE;
			if (key.equals("fn")) {
				addValue(FORMATTED_NAME, value, attr);
			} else if (key.equals("nick")) {
				addValue(NICKNAME, value, attr);
			} else if (key.equals("n")) {
				Vector parts = split(value, ',');
				String[] name = new String[5];
				for (int i = 0; i < name.length && i < parts.size(); i++) {
					String part = ((String) parts.elementAt(i)).trim();
					if (part.length() > 0) name[i] = part;
				}
				addValue(NAME, name, attr);
			} else if (key.equals("tel") || key.startsWith("tel.")) {
				Vector words = split(key, '.');
				for (int i = 1; i < words.size(); i++) {
					int a = ATTR_NAMES.length - 1;
					while (a >= 0 && !ATTR_NAMES[a].equals(words.elementAt(i))) --a;
					if (a < 0) return false;
					attr |= ATTR_BITS[a];
				}
				addValue(TEL, value, attr);
			} else {
				return false;
			}
			return true;
		}

		private void addValue(int field, Object value, int attr) {
			fieldOf.addElement(new Integer(field));
			values.addElement(value);
			attributes.addElement(new Integer(attr));
		}

		/** The position in values of the field's value at index. */
		private int position(int field, int index) {
			int seen = 0;
			for (int i = 0; i < values.size(); i++) {
				if (((Integer) fieldOf.elementAt(i)).intValue() == field && seen++ == index) return i;
			}
			throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
		}

		public int[] getFields() {
			Vector distinct = new Vector();
			for (int i = 0; i < fieldOf.size(); i++) {
				if (!distinct.contains(fieldOf.elementAt(i))) distinct.addElement(fieldOf.elementAt(i));
			}
			int[] fields = new int[distinct.size()];
			for (int i = 0; i < fields.length; i++) fields[i] = ((Integer) distinct.elementAt(i)).intValue();
			return fields;
		}

		public String getString(int field, int index) {
			return (String) values.elementAt(position(field, index));
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) values.elementAt(position(field, index));
		}

		public int countValues(int field) {
			int count = 0;
			for (int i = 0; i < fieldOf.size(); i++) {
				if (((Integer) fieldOf.elementAt(i)).intValue() == field) ++count;
			}
			return count;
		}

		public int getAttributes(int field, int index) {
			return ((Integer) attributes.elementAt(position(field, index))).intValue();
		}
	}

	/** Splits s at every sep, keeping empty pieces. */
	private static Vector split(String s, char sep) {
		Vector pieces = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			pieces.addElement(s.substring(start, end));
			start = end + 1;
		}
		pieces.addElement(s.substring(start));
		return pieces;
	}
}
