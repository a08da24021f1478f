package com.mirario.insititute.token.server.security.domain.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * RSA key pairs from PEM text or a key store, and public keys as PEM.
 */
public class CertUtil {

	private static final String PUBLIC_KEY_BEGIN = "-----BEGIN PUBLIC KEY-----";
	private static final String PUBLIC_KEY_END = "-----END PUBLIC KEY-----";

	/**
	 * From an X.509 public key and a PKCS#8 private key, each as PEM or bare Base64. Throws
	 * InvalidKeySpecException when either is blank or does not parse.
	 */
	public static KeyPair initKeyFromPem(String publicKeyPem, String privateKeyPemPKCS8)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (StringUtils.isAnyBlank(publicKeyPem, privateKeyPemPKCS8)) {
			throw new InvalidKeySpecException("public or private key PEM is empty");
		}
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decode(publicKeyPem)));
		PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decode(privateKeyPemPKCS8)));
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * From a key store (a Spring resource location, e.g. classpath:jwt.p12 or file:/etc/jwt.jks;
	 * its type is taken from the .jks extension, else PKCS12).
	 */
	public static KeyPair initKeyFromKeyStore(String keyStore, String keyStorePassword, String keyAlias, String keyPassword)
			throws UnrecoverableKeyException, KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		if (StringUtils.isBlank(keyStore)) {
			throw new KeyStoreException("key store is not configured");
		}
		KeyStore store = KeyStore.getInstance(keyStore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
		try (InputStream in = new DefaultResourceLoader().getResource(keyStore).getInputStream()) {
			store.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
		}
		Key key = store.getKey(keyAlias, keyPassword == null ? null : keyPassword.toCharArray());
		if (!(key instanceof PrivateKey) || store.getCertificate(keyAlias) == null) {
			throw new UnrecoverableKeyException("no key pair under alias " + keyAlias);
		}
		return new KeyPair(store.getCertificate(keyAlias).getPublicKey(), (PrivateKey) key);
	}

	public static String publicKeyToPem(RSAPublicKey publicKey) {
		return PUBLIC_KEY_BEGIN + "\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(publicKey.getEncoded()) + "\n" + PUBLIC_KEY_END;
	}

	/**
	 * The Base64 body of a PEM, without BEGIN/END lines and white space.
	 */
	public static String publicKeyPemToPlain(String publicKeyPem) {
		if (publicKeyPem == null) {
			return null;
		}
		return publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
	}

	public static PublicKey stringToPublicKey(String publicKeyPem) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (StringUtils.isBlank(publicKeyPem)) {
			throw new InvalidKeySpecException("public key is empty");
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(publicKeyPem)));
	}

	private static byte[] decode(String pem) throws InvalidKeySpecException {
		try {
			return Base64.getDecoder().decode(publicKeyPemToPlain(pem));
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("key is not Base64", e);
		}
	}

}
