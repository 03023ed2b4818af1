/*
 * Form-encodes a string: it becomes UTF-8 bytes (the platform's default encoding if UTF-8 is
 * missing), ASCII letters, digits and - _ . * stay, a space becomes + and every other byte becomes
 * % with two upper-case hex digits.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * URL form encoding (application/x-www-form-urlencoded) of UTF-8 text.
 */
public final class UrlEncoder {
	private static final String HEX = "0123456789ABCDEF";

	public static String encode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++) {
			// Masking makes the signed byte 0..255, so é's UTF-8 bytes 0xC3 0xA9 give %C3%A9, not
			// a negative index into HEX.
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append(HEX.charAt(c >> 4));
				sb.append(HEX.charAt(c & 0x0f));
			}
		}
		return sb.toString();
	}
}
