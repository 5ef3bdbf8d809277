/*
 * Builds socket frames: UTF-8 text, zipped or not, behind a 4-byte big-endian payload length, with
 * converters between that length and its bytes.
 */
package com.ralvalor.publicclass;

import java.nio.charset.StandardCharsets;

/**
 * socket数据帧：4字节长度(big-endian) + 数据
 */
public class Functions {

	/**
	 * 4字节长度 + Gzip压缩后的UTF-8字节
	 */
	public static byte[] formatSocketSendData(String str) {
		return frame(Gzip.zip(str.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 4字节长度 + 未压缩的UTF-8字节
	 */
	public static byte[] formatSocketSendDataNoZip(String str) {
		return frame(str.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] frame(byte[] data) {
		// The prefix counts only the payload: 300 bytes of data give a 304-byte frame beginning 0,
		// 0, 1, 44.
		byte[] result = new byte[4 + data.length];
		System.arraycopy(intToBytes4(data.length), 0, result, 0, 4);
		System.arraycopy(data, 0, result, 4, data.length);
		return result;
	}

	public static byte[] intToBytes4(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytes4ToInt(byte[] bytes) {
		// Masking with 0xff stops a negative byte from sign-extending over the higher bytes.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
