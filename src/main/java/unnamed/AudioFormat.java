/*
 * Maps audio MIME type strings to four fixed format constants, each holding a display name
 * returned by toString and a file extension; several MIME types share one constant, so lookups are
 * many-to-one.
 */
package unnamed;

import java.util.Hashtable;

public final class AudioFormat {
	private static AudioFormat sigFormat = new AudioFormat("SIG", "sig");
	private static AudioFormat wavFormat = new AudioFormat("WAVE", "wav");
	public static final AudioFormat amrFormat = new AudioFormat(
			"AMR", "amr");
	private static AudioFormat qcelpFormat = new AudioFormat("QCELP", "qcp");

	private static final Hashtable mimeTypes = new Hashtable();
	static {
		mimeTypes.put("audio/vnd.shazam.sig", sigFormat);
		mimeTypes.put("audio/amr-wb", amrFormat);
		mimeTypes.put("audio/amr", amrFormat);
		mimeTypes.put("audio/qcelp", qcelpFormat);
		mimeTypes.put("audio/vnd.qcelp", qcelpFormat);
		mimeTypes.put("audio/x-wav", wavFormat);
		mimeTypes.put("audio/wav", wavFormat);
		mimeTypes.put("audio/au", wavFormat);
	}

	private String name;
	private String extension;

	private AudioFormat(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}

	public final String getExtension() {
		return extension;
	}

	public final String toString() {
		return name;
	}

	public static AudioFormat fromMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		// Any MIME type not put in the static block gives null, and so does a differently cased
		// one, since Hashtable keys match exactly.
		AudioFormat value = (AudioFormat) mimeTypes.get(mimeType);
		return value;
	}

	public static boolean isKnown(AudioFormat format) {
		if (format == null) {
			return false;
		}
		// Hashtable.contains searches values, not keys, so this is true for each of the four
		// constants, because every one is registered under at least one MIME type.
		return mimeTypes.contains(format);
	}
}
