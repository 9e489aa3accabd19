/*
 * Hex-encodes bytes as two uppercase digits each, so {0x0A, (byte) 0xFF} gives "0AFF" and an empty
 * array gives an empty string.
 */
package cn.com.milevia.rfBleService.util;

public class ByteUtils {
	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String byte2HexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}
}
