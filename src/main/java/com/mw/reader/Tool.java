package com.mw.reader;

/**
 * Byte helpers shared by the card classes: the frame check byte and the conversions between
 * bytes, hex text and integers.
 */
public final class Tool {

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Check byte of a frame
	 * @param data	the bytes it covers
	 * @return the XOR of every byte given
	 */
	public static byte bcc(byte[] data) {
		// An empty array gives 0. XOR ignores order, so {0x02, 0x03} and {0x03, 0x02} both give
		// 0x01.
		byte bBcc = 0;
		for (int i = 0; i < data.length; i++) {
			bBcc ^= data[i];
		}
		return bBcc;
	}

	/**
	 * Bytes to hex text
	 * @param data	bytes
	 * @return two upper-case hex digits a byte, no separators
	 */
	public static String bytesToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The shift keeps the sign, so the mask is needed. (byte) 0xA5 >> 4 is -6, and -6 &
			// 0x0F is 10, which gives 'A'.
			sb.append(HEX_DIGITS.charAt((data[i] >> 4) & 0x0F));
			sb.append(HEX_DIGITS.charAt(data[i] & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Hex text to bytes
	 * @param hexString	hex digits, two a byte, either case
	 * @return the bytes, or null when the text is not hex or has an odd number of digits
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// A null string throws NullPointerException here instead of returning null.
		if (hexString.length() % 2 != 0) {
			return null;
		}
		String strUpper = hexString.toUpperCase();
		byte[] bArrayResult = new byte[strUpper.length() / 2];
		for (int i = 0; i < bArrayResult.length; i++) {
			int iHigh = HEX_DIGITS.indexOf(strUpper.charAt(2 * i));
			int iLow = HEX_DIGITS.indexOf(strUpper.charAt(2 * i + 1));
			if (iHigh < 0 || iLow < 0) {
				return null;
			}
			// For example, "7F" gives 7 * 16 + 15 = 127, and "FF" gives 255, which the cast stores
			// as -1.
			bArrayResult[i] = (byte) (iHigh * 16 + iLow);
		}
		return bArrayResult;
	}

	/**
	 * Integer to bytes, in the order of a Mifare value block
	 * @param value	value
	 * @return 4 bytes, least significant first
	 */
	public static byte[] intToByteArray(int value) {
		byte[] bArrayResult = new byte[4];
		for (int i = 0; i < 4; i++) {
			// The cast keeps the low 8 bits. 120 gives 78 00 00 00, and -1 gives FF FF FF FF.
			bArrayResult[i] = (byte) (value >> (8 * i));
		}
		return bArrayResult;
	}
}
