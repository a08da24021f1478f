package com.mirario.insititute.attest.server.guard.domain.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA public keys of client devices and SHA256withRSA checks of what they sign.
 */
public class RSAUtils {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * Accepts an X.509 (SubjectPublicKeyInfo) key either as PEM with BEGIN/END lines or as bare
	 * Base64. Line breaks inside the Base64 are allowed.
	 */
	public static RSAPublicKey getPublicKey(String pemOrBase64) throws GeneralSecurityException {
		if (pemOrBase64 == null || pemOrBase64.trim().isEmpty()) {
			throw new InvalidKeySpecException("RSA public key is empty");
		}
		// Removes every -----BEGIN ...----- / -----END ...----- line and all whitespace, leaving
		// only the Base64 body.
		String base64 = pemOrBase64.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] encoded;
		try {
			encoded = Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("RSA public key is not Base64", e);
		}
		// Bad DER or a non-RSA key throws InvalidKeySpecException. The cast holds because the RSA
		// KeyFactory returns RSAPublicKey.
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * True if signBase64 is a valid SHA256withRSA signature of the UTF-8 bytes of data. A missing,
	 * non-Base64 or malformed signature gives false.
	 */
	public static boolean verify(String signBase64, String data, RSAPublicKey key) throws Exception {
		if (signBase64 == null || data == null || key == null) {
			return false;
		}
		byte[] sign;
		try {
			// Whitespace is removed so that wrapped signatures decode. The basic decoder rejects
			// any other stray character.
			sign = Base64.getDecoder().decode(signBase64.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return false;
		}
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		try {
			// A corrupt or wrong-length signature can throw SignatureException. That counts as a
			// failed check, not as an error.
			return signature.verify(sign);
		} catch (SignatureException e) {
			return false;
		}
	}

}
