package com.mirario.insititute.token.server.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA public keys of client devices and SHA256withRSA checks of what they sign (the same
 * algorithm the attest server checks device signatures with).
 */
public class RSAUtils {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * Accepts an X.509 (SubjectPublicKeyInfo) key as PEM with BEGIN/END lines or as bare Base64.
	 */
	public static RSAPublicKey getPublicKey(String pemOrBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (pemOrBase64 == null || pemOrBase64.trim().isEmpty()) {
			throw new InvalidKeySpecException("RSA public key is empty");
		}
		byte[] encoded;
		try {
			// Strips the "-----BEGIN ...-----" and "-----END ...-----" lines and all whitespace,
			// so a wrapped PEM and a single Base64 line decode alike.
			encoded = Base64.getDecoder().decode(pemOrBase64.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("RSA public key is not Base64", e);
		}
		// Only SubjectPublicKeyInfo is accepted. A bare PKCS#1 key body fails to parse and throws
		// InvalidKeySpecException.
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * True if signBase64 is a valid SHA256withRSA signature of the UTF-8 bytes of data. A missing,
	 * non-Base64 or malformed signature gives false.
	 */
	public static boolean verify(String signBase64, String data, RSAPublicKey publicKey) {
		if (signBase64 == null || data == null || publicKey == null) {
			return false;
		}
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(publicKey);
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			// Whitespace is removed first so line-wrapped signatures decode. Bad Base64 throws
			// IllegalArgumentException, which the catch turns into false.
			return signature.verify(Base64.getDecoder().decode(signBase64.replaceAll("\\s", "")));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return false;
		}
	}

}
