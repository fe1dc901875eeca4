package com.obnera.bdp.query.common;

/**
 * Ints of the socket frame header (command, body length, checksum), 4 bytes each in network byte
 * order (high byte first). Readers, reply senders and the clients all go through here.
 */
public class BytesUtils {

	/**
	 * @return the int held in the 4 bytes from offset
	 */
	public static int byteArrayToInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * Writes value into the 4 bytes from offset.
	 */
	public static void intToByteArray(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}

	/**
	 * @return the bytes as groups of 8 bits separated by spaces, for the log
	 */
	public static String byteToBits(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			for (int bit = 7; bit >= 0; bit--) {
				sb.append((bytes[i] >> bit) & 1);
			}
		}
		return sb.toString();
	}
}
