package com.mirario.insititute.attest.server.guard.domain.core.utils;

import java.security.SecureRandom;

/**
 * Random strings of a fixed length, each character picked from a given set with SecureRandom.
 * Instances are shared by static fields and SecureRandom is thread-safe, so generate() may be
 * called from many threads.
 */
public class RandomValueStringGenerator {

	private static final String DEFAULT_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private final SecureRandom random = new SecureRandom();

	private final int length;

	private final char[] chars;

	public RandomValueStringGenerator(int length) {
		this(length, DEFAULT_CHARS);
	}

	public RandomValueStringGenerator(int length, String chars) {
		// Rejecting empty chars here keeps nextInt from ever getting bound 0.
		if (length <= 0 || chars == null || chars.isEmpty()) {
			throw new IllegalArgumentException("length must be positive and chars must not be empty");
		}
		this.length = length;
		this.chars = chars.toCharArray();
	}

	public String generate() {
		char[] value = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(bound) is uniform. The 62 default characters give about 5.95 bits each, so
			// length 6 gives about 35.7 bits.
			value[i] = chars[random.nextInt(chars.length)];
		}
		return new String(value);
	}

}
