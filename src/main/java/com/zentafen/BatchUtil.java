/*
 * Gives batch code a hex dump of a byte array, passed on to testengine.trace, and a conversion
 * from a hex string to bytes.
 */
package com.zentafen;

import com.zentafen.emengine.impl.testengine;

/**
 * 批处理工具：报文十六进制打印与十六进制串转换。
 */
public class BatchUtil {
	/**
	 * 以十六进制打印字节数组，与testengine.trace相同。
	 */
	public static void trace(byte[] bytes) {
		testengine.trace(bytes);
	}

	/**
	 * 十六进制串转换为字节数组，"0102"得到{0x01, 0x02}。
	 */
	public static byte[] HexStringTobytes(String hexStr) {
		// Length / 2 rounds down, so an odd-length string loses its last character: "0A1" gives
		// the single byte 0x0A.
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
