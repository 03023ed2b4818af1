/*
 * Builds a table that maps each base64 alphabet character to its 6-bit value, with every other
 * byte value mapped to -1, then `decode` walks the input four characters at a time. Each group
 * becomes up to three bytes, and '=' padding shortens the last group.
 */
package unnamed;

/**
 * Decodes base64-encoded data.
 */
public final class Base64Decoder {

	private static byte[] decodeTable = new byte[255];
	private static byte[] encodeTable = new byte[64];
	static {
		for (int i = 0; i < 255; i++) {
			decodeTable[i] = -1;
		}
		for (int i = (int) 'Z'; i >= (int) 'A'; i--) {
			decodeTable[i] = (byte) (i - (int) 'A');
		}
		for (int i = (int) 'z'; i >= (int) 'a'; i--) {
			decodeTable[i] = (byte) (i - 97 + 26);
		}
		for (int i = (int) '9'; i >= (int) '0'; i--) {
			decodeTable[i] = (byte) (i - (int) '0' + 52);
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (byte) ((int) 'A' + i);
		}
		int i = 0;
		for (int j = 26; j <= 51; j++, i++) {
			encodeTable[j] = (byte) (97 + i);
		}
		i = 0;
		for (int j = 52; j <= 61; j++, i++) {
			encodeTable[j] = (byte) ((int) '0' + i);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	/**
	 * Decodes an array of base64-encoded data.
	 * @param v base64 encoded text.
	 * @return decoded binary data.
	 */
	public static byte[] decode(byte[] v) {
		if (v.length == 0) {
			return new byte[0];
		}
		int t, u, w, x, y, i, j, g, f = 0;
		int quads = (v.length / 4);
		int len = v.length;
		// Trailing '=' padding is trimmed so that the output size can be worked out; input made
		// only of padding gives an empty array.
		while (v[len - 1] == '=') {
			len--;
			if (len == 0) {
				return new byte[0];
			}
		}
		// Each four-character group yields one byte fewer than its unpadded characters. For
		// example, "TWE=" has len 3 and quads 1, so it gives 2 bytes.
		int newlen = len - quads;
		byte res[] = new byte[newlen];
		for (i = 0, g = 0; i < quads; i++, g = i << 2) {
			j = g + 1;
			x = g + 2;
			y = g + 3;
			t = decodeTable[v[g]];
			u = decodeTable[v[j]];
			w = v[x];
			byte ww = decodeTable[w];
			// A third character of '=' leaves one byte, a fourth of '=' leaves two, and otherwise
			// all three bytes are written.
			if (w != '=' && v[y] != '=') {
				byte zz = decodeTable[v[y]];
				res[f] = (byte) ((t << 2) | (u >> 4));
				// For "TWE=" (T=19, W=22, E=4), the first byte is 19<<2 | 22>>4 = 77 and the
				// second is (22&15)<<4 | (4>>2) = 97.
				res[f + 1] = (byte) (((u & 0x0F) << 4) | ((ww >> 2) & 0x0F));
				res[f + 2] = (byte) ((ww << 6) | zz);
			} else if (w == '=') {
				res[f] = (byte) (t << 2 | u >> 4);
			} else if (v[y] == '=') {
				res[f] = (byte) ((t << 2) | (u >> 4));
				res[f + 1] = (byte) (((u & 0x0F) << 4) | ((ww >> 2) & 0x0F));
			}
			f = f + 3;
		}
		return res;
	}

}
