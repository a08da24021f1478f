/*
 * Builds a DelegatingPasswordEncoder from a map of id to encoder. Stored hashes carry their id in
 * braces as a prefix, and matching picks the encoder by that prefix. Encoding always uses the
 * bcrypt entry.
 */
package com.mirario.insititute.token.server.security.domain.passwordencoder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.crypto.password.StandardPasswordEncoder;

/**
 * A delegating password encoder over the encodings Spring's own factory offers without extra
 * libraries ({bcrypt}, {pbkdf2}, {SHA-256}, {sha256}, {noop}) plus {HNUST_SHA1}; new passwords are
 * encoded with bcrypt.
 */
public class CustomPasswordEncoderFactories {

	private static final String ENCODING_ID = "bcrypt";

	/**
	 * NoOpPasswordEncoder, StandardPasswordEncoder and MessageDigestPasswordEncoder are deprecated
	 * in Spring Security, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static PasswordEncoder createDelegatingPasswordEncoder() {
		Map<String, PasswordEncoder> encoders = new HashMap<>();
		// ENCODING_ID both keys this encoder and names the encoding for encode, so new hashes
		// start with "{bcrypt}".
		encoders.put(ENCODING_ID, new BCryptPasswordEncoder());
		encoders.put("pbkdf2", new Pbkdf2PasswordEncoder());
		encoders.put("SHA-256", new MessageDigestPasswordEncoder("SHA-256"));
		encoders.put("sha256", new StandardPasswordEncoder());
		encoders.put("noop", NoOpPasswordEncoder.getInstance());
		// Keyed by HNUSTSHA1PasswordEncoder.PREFIX, so hashes whose brace prefix equals that
		// constant go to it.
		encoders.put(HNUSTSHA1PasswordEncoder.PREFIX, new HNUSTSHA1PasswordEncoder());
		// No default encoder for matching is set, so a hash with a missing or unknown prefix makes
		// matches throw IllegalArgumentException.
		return new DelegatingPasswordEncoder(ENCODING_ID, encoders);
	}

	private CustomPasswordEncoderFactories() {
	}

}
