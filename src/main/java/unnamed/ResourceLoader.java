/*
 * Reads packed .res files: a header, typed properties, font metrics and per-locale blocks, in that
 * order on one stream. The constructor reads only the header and properties; setLocale caches file
 * 0 in a static byte array and, when the locale changes, rereads everything from that cache so
 * blocks of the new locale replace the old. Lookups go through Hashtables keyed by Short or Byte
 * ids.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

/**
* loads the application resources from the .res files: 
* header, properties, font metrics and localized blocks
*/
public class ResourceLoader {

//Constructors-------------------------------------------------------------

/**
* load the first chunk.
*/
public ResourceLoader() throws IOException {
	final DataInputStream in = openStream(0);
	// On failure the stream is closed before the exception is rethrown.
	try {
		readHeader(in, true);
		readProperties(in);
	}
	catch (Throwable x) {
		if (in != null) {
			in.close();
		}
		throw x;
	}
	in.close();
}

//ResourceMgr--------------------------------------------------------------
/**
 * caches the first resource file and reloads the 
 * resources if the locale changed
*/
public final void setLocale(final String locale) throws IOException {
	// The caching below runs on every call, before the locale is compared.
	final String RESOURCE_NAME = "/" + 0 + ".res";
	
	{
		//cache the first resource file
		final int resourceLength;
		InputStream in = null;
		DataInputStream dataIn = null;
		try {
			// The length is found by reading into a scratch buffer; the count stops at 150000
			// bytes, since a read with no room left returns 0.
			final byte[] temp = new byte[150000];
			in = ResourceLoader.class.getResourceAsStream(RESOURCE_NAME);
			dataIn = new DataInputStream(in);
			int count = 0;
			for (int n; (n = dataIn.read(temp, count, temp.length - count)) > 0; ) {
				count += n;
			}
			resourceLength = count;
		}
		finally {
			if (dataIn != null) {
				try {dataIn.close();} catch (Throwable x) {}
			}
			if (in != null) {				
				try {in.close();} catch (Throwable x) {}
				in = null;
			}
		}		
		
		// A second stream then fills an array of exactly that length.
		resourceBytes = new byte[resourceLength];
		try {
			in = ResourceLoader.class.getResourceAsStream(RESOURCE_NAME);
			new DataInputStream(in).readFully(resourceBytes);
		}
		finally {
			if (in != null) {				
				try {in.close();} catch (Throwable x) {}
			}
		}		
		FontMetrics.initMetrics();
	}
		
	DataInputStream in = null;
	
	// A null locale never changes anything, and the same locale again returns without reloading.
	if (this.locale == null) {
		if (locale == null) {
			return;
		}
	}
	else if (locale == null || this.locale.equals(locale)) {
		return;
	}
	
	this.locale = locale;
	TextUtil.strictWrap = this.locale.startsWith("zh");

	try {	
		in = openStream(0);
		// openStream(0) now reads the cached bytes; the header is read without printing, and
		// properties, entries and blocks merge into the existing tables.
		readHeader(in, false);
		readProperties(in);
		readEntries(in);
		readBlocks(in);
	}
	finally {
		if (in != null) {
			try {in.close();} catch (Throwable x) {}
		}
	}
}

/** 
* opens a stream to read the resource file with the given index, 
* the first file is read from the cached bytes once loaded
*/
public static DataInputStream openStream(int index) throws IOException {
	InputStream in = null;
	// The cache serves only index 0 and only once setLocale has filled it; other files come from
	// the class path, such as "/3.res".
	if ((index == 0) && (resourceBytes != null)) {
		in = new ByteArrayInputStream(resourceBytes);
	}
	else {
		final String RESOURCE_NAME = "/" + index + ".res";

		in = ResourceLoader.class.getResourceAsStream(RESOURCE_NAME);
			
		if (in == null) {
			throw new IOException(RESOURCE_NAME);
		}
	}
	
	return new DataInputStream(in);
}

//Variables----------------------------------------------------------------

private Object getProperty(final short propertyId) {
	return properties.get(new Short(propertyId));
}

public final String getString(final short propertyId) {
	return (String)getProperty(propertyId);
}
public final int getInt(final short propertyId) {
	// A missing id fails on null, and a value of another type fails the cast.
	return ((Integer)getProperty(propertyId)).intValue();
}
public final boolean getBoolean(final short propertyId) {
	final Object value = getProperty(propertyId);
	if (value == null) {
		return false;
	}
	return ((Boolean)value).booleanValue();
}

//Entries----------------------------------------------------------------

public final FontMetrics getEntry(final byte fontId) {
	// Matches only if readEntries stored the metrics under a Byte equal to fontId.
	return (FontMetrics) entries.get(new Byte(fontId));
}
/**
 * @return the block for the resource, a missing block 
 * throws an IOException that callers do not declare
 */
public final ResourceEntry getBlock(final short resourceId) {
	ResourceEntry block = (ResourceEntry)blocks.get(new Short(resourceId));
	if (block == null) {
		// The id is shown in hex; a negative id is sign-extended, so (short)0x8000 gives
		// "ffff8000".
		throw sneakyThrow(new IOException(
			"missing resource 0x" + Integer.toHexString(resourceId)));
	}
	return block;
}

//visuals-------------------------------------------------------------------

public final LayoutNode loadLayout(short resourceId, int width, int height) {
	return loadLayout(resourceId, width, height, null);
}

/**
 * @return the layout built from the block of the resource
 */
public final LayoutNode loadLayout(
		short resourceId, 
		int width, 
		int height, 
		Hashtable attributes) {
	
	ResourceEntry record = getBlock(resourceId);
	return record.buildLayout(this, width, height, attributes);
}

//ResourceMgr--------------------------------------------------------------
/**
* reads the header fields: resource name, version, build date and locale
*/
private void readHeader(DataInputStream in, boolean printName)
							 throws IOException {
	// Fields are read in file order, so the magic value 0x2580 must come first.
	if (in.readShort() != 0x2580) {
		throw new IOException("bad resource");
	}
	resourceName = in.readUTF();
	version = in.readUTF();
	
	versionParts = new int[3];
	versionParts[0] = in.readByte();
	versionParts[1] = in.readByte();
	versionParts[2] = in.readByte();
	buildDate = new Date(in.readLong());
	targetLocale = in.readUTF();
	
	if (printName) {		
		System.out.println(
			"<ROMER>  Resource [ " + resourceName + " ] " + version + 
			" @ " + buildDate + " for [ " + targetLocale + " ]");
	}
}

private void readProperties(DataInputStream in) throws IOException {
	Short propertyId;
	short propertyCount = in.readShort();
	// The table is made only once; later reads add to it, and a repeated id overwrites the earlier
	// value.
	if (properties == null) properties = new Hashtable(propertyCount);
	for (int i = 0; i < propertyCount; i++) {
		propertyId = new Short(in.readShort());
		final int type = in.readByte();
		// Type 1 is a UTF string, 2 an int and 3 a boolean; any other type but 7 throws.
		switch (type) {
		case 1:
			String stringValue = in.readUTF();
			properties.put(propertyId, stringValue);
			break;
			
		case 2:
			int intValue = in.readInt();
			properties.put(propertyId, new Integer(intValue));
			break;
			
		case 3:
			boolean booleanValue = in.readBoolean();
			properties.put(propertyId, new Boolean(booleanValue));
			break;
			
		//obfuscated string, three bytes per character
		case 7:
			// The length byte minus 7 counts characters; each takes three bytes, the middle one
			// skipped and the other two joined by a shift and XORed with the character's index
			// plus 107.
			int length = in.readByte() - 7;
			final StringBuffer value = new StringBuffer();
			for (int keyIndex = 0; keyIndex < length; keyIndex++) {
				final byte valueHi = in.readByte();
				in.readByte();//skipped
				final byte valueLo = in.readByte();
				final int  charValue = 
					((valueHi << 4) + valueLo) ^ (keyIndex + 107);
				value.append((char)charValue);
			}
			properties.put(propertyId, value.toString());
			break;

		default:
			throw new IOException("bad property [ " + type + " ]");
		}
	}
}

/**
 * reads just metrics into entries
 */
private void readEntries(final DataInputStream in) 
		throws IOException {
	FontMetrics entry;
	short entryCount = in.readShort();
	if (entries == null) {
		entries = new Hashtable(entryCount);
	}
	for (int i = 0; i < entryCount; i++) {
		// Each FontMetrics reads its own bytes, so entries must be consumed in order.
		entry = new FontMetrics(in);
		entries.put(entry.getKind(), entry);
	}
}

private void readBlocks(final DataInputStream in) 
		throws IOException {
	Short key;
	ResourceEntry block = null;
	final short localeCount = in.readShort();
	for (int localeIndex = 0; localeIndex < localeCount; localeIndex++) {
		final String targetLocale = in.readUTF();
		final short blockCount = in.readShort();
		final boolean skipLocale;
		// The table is created while reading the first locale ever, which is loaded in full.
		if (blocks == null) {
			blocks = new Hashtable(blockCount);
			skipLocale = false;
		}
		else if (localeIndex > 0) {
			// Later locales load only on a match: with locale "pt_BR", blocks for "pt" and "pt_BR"
			// load and others are skipped.
			skipLocale = 
				(this.locale == null) || 
				!(this.locale.equals(targetLocale) ||
				  this.locale.startsWith(targetLocale + "_"));
		}
		else {
			//the first locale is always loaded
			skipLocale = false;
		}
		for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			key = new Short(in.readShort());
			
			if (skipLocale) {
				//read past the block into a scratch entry
				if (block == null) {
					block = new ResourceEntry(in);
				}
				else {
					block.readFrom(in);
				}
				continue;
			}
			ResourceEntry localizedBlock = 
				(ResourceEntry)blocks.get(key);
			// An existing block is refilled in place, so a later matching locale overrides earlier
			// text under the same key.
			if (localizedBlock == null) {
				blocks.put(key, new ResourceEntry(in));
			}
			else {
				localizedBlock.readFrom(in);
			}
		}
	}
}

//META_DATA----------------------------------------------------------------
/** 
* get the version of the resource bundle.
*/
public final String getVersion(){
	return version;
}
/**
* @return the date the resource file was built
*/
public final Date getBuildDate() {
	return buildDate;	
}
/**
 * return the locale of the target resources read from the header
 */
public final String getLocale() {
	// This is the header's locale, not the one passed to setLocale.
	return targetLocale;
}

private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast is unchecked and erased, so the checked exception escapes undeclared; the return
	// type lets callers write throw.
	throw (T) thrown;
}
	
//Fields-------------------------------------------------------------------
private String locale;
private String targetLocale;

//active state
private String version;
private int[]  versionParts;
private Date   buildDate;
private String resourceName;
private Hashtable properties;
private Hashtable entries;
private Hashtable blocks;

//shared bytes
private static byte[] resourceBytes = null;
}
