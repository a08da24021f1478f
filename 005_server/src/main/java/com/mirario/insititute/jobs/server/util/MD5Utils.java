/*
 * Encodes the text in the named charset, hashes it with MD5 and prints each of the 16 digest bytes
 * as two hex digits, 32 characters in all.
 */
package com.mirario.insititute.jobs.server.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of a text in the given charset, as 32 lower-case hex digits. */
public class MD5Utils {

	public static String MD5Encode(String text, String charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName(charset)));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a signed byte such as -1 into 255, which prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
