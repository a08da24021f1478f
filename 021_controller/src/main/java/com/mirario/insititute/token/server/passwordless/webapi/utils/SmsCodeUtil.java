package com.mirario.insititute.token.server.passwordless.webapi.utils;

import java.security.SecureRandom;

/**
 * The one-time codes sent by SMS: six random digits.
 */
public class SmsCodeUtil {

	private static final int LENGTH = 6;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateCode() {
		StringBuilder code = new StringBuilder(LENGTH);
		for (int i = 0; i < LENGTH; i++) {
			// nextInt(10) gives 0 to 9, so leading zeros are kept. The code is always six
			// characters, e.g. "041937", and must be compared as text.
			code.append(RANDOM.nextInt(10));
		}
		return code.toString();
	}

}
