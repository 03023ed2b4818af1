package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Various methods to encode raw bytes
 */
public final class ByteEncodings {

    /**
     * Encode a string as one or more bytes with a default encoding.
     *
     * @param str the string
     * @return the bytes, or null if the string is empty or null
     */
    public static byte[] toBytes(String str) {
        try {
            // No encoding name is passed, so decodeBytes falls back to the platform default
            // charset for plain text.
            return decodeBytes(str, null);
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked because decodeBytes never looks up a charset by name, so this
            // checked exception is not expected here.
            throw new RuntimeException("ByteEncodings: ASSERT");
        }
    }

    private static byte[] decodeBytes(String str, String encoding) throws UnsupportedEncodingException {
        if (str == null || str.length() == 0) {
            return null;
        }

        // Hex data is given as "#0x" followed by an even number of hex digits
        boolean isHex = str.toLowerCase().startsWith("#0x") && ((str.length() + 1) % 2 == 0);
        if (isHex) {
            str = str.substring(3, str.length());
            // 16 hex digits give 8 bytes, the same boundary that text is padded to.
            if (str.length() % 16 != 0) {
                throw new RuntimeException("Hex encoded byte data must be manually padded to 8 byte boundaries");
            }
            byte[] data = new byte[str.length() / 2];
            try {
                byte high, low;
                for (int i = 0; i < data.length; i++) {
                    high = Byte.parseByte(str.substring(i * 2, (i * 2) + 1), 16);
                    low = Byte.parseByte(str.substring((i * 2) + 1, (i * 2) + 2), 16);
                    // Each digit is parsed alone, so every nibble is 0..15. For example, "a7"
                    // gives (10 << 4) | 7 = 0xA7, stored as the byte -89.
                    data[i] = (byte) ((high << 4) | low);
                }
                return data;
            } catch (NumberFormatException e) {
                throw new RuntimeException("Specified hex string '" + str + "' contains invalid hex chars");
            }
        } else { // padded with NUL chars to a multiple of 8
            int extra = str.getBytes().length % 8; // bytes, not characters, are padded
            if (extra != 0) {
                int newLength = str.length() + 8 - extra;
                StringBuffer buf = new StringBuffer(newLength);
                buf.append(str);
                buf.setLength(newLength);
                str = buf.toString();
            }
            // Use default encoding
            return str.getBytes();
        }
    }

    /**
     * Hex encode a byte array to a string
     *
     * @param b byte array to encode
     * @return the encoded bytes
     */
    public static String toHexString(byte b[]) {
        // Two hex digits per byte, so the result is always exactly 2 * b.length chars. A null
        // array throws.
        StringBuffer buffer = new StringBuffer(b.length << 1);
        for (int i = 0; i < b.length; i++) {
            // Masking before the shift drops sign extension, so negative bytes still give one
            // digit 0..f.
            buffer.append(Integer.toHexString((b[i] & 0xF0) >>> 4));
            buffer.append(Integer.toHexString(b[i] & 0x0F));
        }
        return buffer.toString();
    }
}
