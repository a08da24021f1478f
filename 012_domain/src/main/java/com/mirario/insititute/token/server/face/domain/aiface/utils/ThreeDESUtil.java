/*
 * Encrypts and decrypts text for the AIFACE exchange. The key string's UTF-8 bytes become the
 * DESede key, plain text is UTF-8 encoded before encryption, and decrypted bytes are read back as
 * UTF-8. For the same key, the two methods undo each other: decryptMode(k, encryptMode(k, s))
 * gives s.
 */
package com.mirario.insititute.token.server.face.domain.aiface.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with a 24-byte key, the cipher of the AIFACE server's request_data
 * and replies; the cipher text travels as Base64. Null on any failure.
 */
public class ThreeDESUtil {

	private static final Logger log = LoggerFactory.getLogger(ThreeDESUtil.class);

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	public static String encryptMode(String key, String plain) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// A key whose UTF-8 bytes have a length DESede rejects makes init throw, and the catch
			// turns that into null.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error("3DES encrypt error: {}", e.toString());
			return null;
		}
	}

	public static String decryptMode(String key, String cipherText) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			// Bad Base64, a wrong key and broken padding all throw here and all give null, so
			// callers cannot tell these cases apart.
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("3DES decrypt error: {}", e.toString());
			return null;
		}
	}

}
