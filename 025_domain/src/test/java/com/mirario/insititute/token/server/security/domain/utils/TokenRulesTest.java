package com.mirario.insititute.token.server.security.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Token expiry and revocation (JWTTokenUtil) and the decryption of "__RSA__" login fields
 * (RSAUtils), over one key pair given as PEM, as application.yml gives it.
 */
class TokenRulesTest {

	private static KeyPair keyPair;
	private static String publicPem;
	private static String privatePem;

	@BeforeAll
	static void keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		publicPem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
		privatePem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
	}

	private static JWTTokenUtil jwtTokenUtil(String iss, long expirationSeconds, boolean kickout) throws Exception {
		JWTTokenUtil util = new JWTTokenUtil();
		ReflectionTestUtils.setField(util, "iss", iss);
		ReflectionTestUtils.setField(util, "expiration", expirationSeconds);
		ReflectionTestUtils.setField(util, "kickoutEnabled", kickout);
		ReflectionTestUtils.setField(util, "publicKeyPem", publicPem);
		ReflectionTestUtils.setField(util, "privateKeyPemPKCS8", privatePem);
		util.afterPropertiesSet();
		return util;
	}

	private static Map<String, Object> sub(String sub) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", sub);
		return claims;
	}

	@Test
	void aTokenLivesUntilItExpiresOrIsRevokedWithKickout() throws Exception {
		JWTTokenUtil util = jwtTokenUtil("issuer-a", 3600, true);
		String idToken = util.generateToken(sub("zhangsan"));
		String refreshToken = util.generateToken(sub("x"), true);
		assertTrue(util.getClaimsFromToken(idToken).getId().startsWith("Id-Token-"));
		assertTrue(util.getClaimsFromToken(refreshToken).getId().startsWith("Refresh-Token-"));
		assertFalse(util.isTokenExpired(idToken));
		util.expireToken(idToken);
		assertTrue(util.isTokenExpired(idToken));
		assertFalse(util.isTokenExpired(refreshToken));

		JWTTokenUtil withoutKickout = jwtTokenUtil("issuer-a", 3600, false);
		String kept = withoutKickout.generateToken(sub("zhangsan"));
		withoutKickout.expireToken(kept);
		assertFalse(withoutKickout.isTokenExpired(kept));
	}

	@Test
	void anExpiredOrForeignTokenHasNoClaims() throws Exception {
		String expired = jwtTokenUtil("issuer-a", -10, false).generateToken(sub("zhangsan"));
		assertTrue(jwtTokenUtil("issuer-a", 3600, false).isTokenExpired(expired));
		String foreign = jwtTokenUtil("issuer-b", 3600, false).generateToken(sub("zhangsan"));
		assertNull(jwtTokenUtil("issuer-a", 3600, false).getClaimsFromToken(foreign));
	}

	@Test
	void rsaFieldsDecryptWithThePrivateKeyOnly() throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("张三@123".getBytes(StandardCharsets.UTF_8)));

		RSAUtils rsaUtils = new RSAUtils();
		ReflectionTestUtils.setField(rsaUtils, "publicKeyPem", publicPem);
		ReflectionTestUtils.setField(rsaUtils, "privateKeyPemPKCS8", privatePem);
		rsaUtils.afterPropertiesSet();
		assertEquals("张三@123", RSAUtils.privateDecrypt(encrypted, RSAUtils.instance().getPrivateKey()));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		assertThrows(IllegalArgumentException.class, () -> RSAUtils.privateDecrypt(encrypted, generator.generateKeyPair().getPrivate()));
		assertThrows(IllegalArgumentException.class, () -> RSAUtils.privateDecrypt("not base64!", keyPair.getPrivate()));
	}
}
