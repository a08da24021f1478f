package com.mirario.insititute.token.server.core.utils;

import java.security.SecureRandom;

/**
 * Random strings of a fixed length, each character picked from 0-9A-Za-z with SecureRandom. The
 * no-arg form gives 32 characters, enough for state keys (nonce, cid) that are guessable only by
 * chance. Thread-safe.
 */
public class RandomValueStringGenerator {

	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	private static final int DEFAULT_LENGTH = 32;

	private final SecureRandom random = new SecureRandom();

	private final int length;

	public RandomValueStringGenerator() {
		this(DEFAULT_LENGTH);
	}

	public RandomValueStringGenerator(int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("length must be positive");
		}
		this.length = length;
	}

	public String generate() {
		char[] value = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(62) is uniform, so each character carries about 5.95 bits; 32 characters
			// give about 190 bits.
			value[i] = CHARS[random.nextInt(CHARS.length)];
		}
		return new String(value);
	}

}
