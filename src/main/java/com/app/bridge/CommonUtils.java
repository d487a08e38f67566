/*
 * Hashes bytes, or a string's bytes in the platform's default charset, with MD5 and writes the
 * 16-byte digest as 32 lower-case hex characters.
 */
package com.app.bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

	/**
	 * Lower-case hex MD5 of the data.
	 */
	public static String toMd5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as
				// "ff" and never with a sign.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5OfString(String text) {
		return toMd5Hex(text.getBytes());
	}
}
