package www.glinkwin.com.glink.common;

/**
 * Conversions between numbers and bytes; every multi-byte value is little-endian (low byte
 * first).
 */
public class JCType {

	/** The byte read as unsigned, 0..255. */
	public static int ubyteToInt(byte b) {
		return b & 0xFF;
	}

	public static int byte2int(byte[] b, int off) {
		return (b[off] & 0xFF)
				| ((b[off + 1] & 0xFF) << 8)
				| ((b[off + 2] & 0xFF) << 16)
				| ((b[off + 3] & 0xFF) << 24);
	}

	public static void int2byte(int v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static short byte2short(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
	}

	public static void short2byte(short v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
