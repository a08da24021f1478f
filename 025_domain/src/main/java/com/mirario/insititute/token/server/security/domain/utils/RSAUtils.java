package com.mirario.insititute.token.server.security.domain.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

/**
 * Decrypts what a login form encrypted with the server's RSA public key ("__RSA__" + Base64 of
 * RSA/ECB/PKCS1Padding cipher text). The key pair is the JWT key pair, whose public half GET
 * /jwt/publicKey serves. The bean publishes itself to instance().
 */
public class RSAUtils implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(RSAUtils.class);

	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	private static RSAUtils instance;

	@Value("${token-server.security.jwt.public-key-pem:}")
	private String publicKeyPem;

	@Value("${token-server.security.jwt.private-key-pem-pkcs8:}")
	private String privateKeyPemPKCS8;

	private PrivateKey privateKey;

	public RSAUtils() {
	}

	public static RSAUtils instance() {
		return instance;
	}

	@Override
	public void afterPropertiesSet() {
		try {
			KeyPair keyPair = CertUtil.initKeyFromPem(publicKeyPem, privateKeyPemPKCS8);
			privateKey = keyPair.getPrivate();
		} catch (Exception e) {
			log.warn("RSA key pair not configured, encrypted login fields cannot be decrypted: {}", e.toString());
		}
		instance = this;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * The UTF-8 text of the Base64 cipher text, decrypted block by block. Throws
	 * IllegalArgumentException when it cannot be decrypted with this key.
	 */
	public static String privateDecrypt(String base64, PrivateKey privateKey) {
		if (base64 == null || privateKey == null) {
			throw new IllegalArgumentException("nothing to decrypt or no private key");
		}
		try {
			byte[] data = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
			int blockSize = ((RSAPrivateKey) privateKey).getModulus().bitLength() / 8;
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length; offset += blockSize) {
				byte[] block = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
				plain.write(block, 0, block.length);
			}
			return new String(plain.toByteArray(), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
		}
	}

}
