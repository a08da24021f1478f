/*
 * Checks that JWTTokenValidator.getClaimsFromToken returns claims only for a token that is signed
 * by the private half of its configured RSA public key, carries its configured issuer and has not
 * expired; every other token gives null. The test injects a fresh public key as PEM and the issuer
 * into the validator's private fields by reflection. It then mints tokens that break one condition
 * at a time.
 */
package com.mirario.insititute.attest.server.remote.domain.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The id tokens the attest server accepts: signed (RS512) by the token server's key pair and
 * issued by its issuer, and not expired.
 */
class JWTTokenValidatorTest {

	/**
	 * Each call makes a new 2048-bit RSA pair, so a second call gives a key the validator does not
	 * know.
	 */
	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * expiresInMillis is added to the current time, so -60000 gives a token that expired a minute
	 * ago.
	 */
	private static String token(KeyPair keyPair, String iss, long expiresInMillis) {
		return Jwts.builder().setSubject("zhangsan").setIssuer(iss).claim("deviceId", "d1")
				.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
				.signWith(SignatureAlgorithm.RS512, keyPair.getPrivate()).compact();
	}

	@Test
	void onlyTokensOfTheTokenServersKeyAndIssuerPass() throws Exception {
		KeyPair tokenServer = keyPair();
		JWTTokenValidator validator = new JWTTokenValidator();
		// The key is X.509 encoded and then MIME Base64 encoded, which wraps lines at 76
		// characters, between the PEM header and footer; setField fails if no field has the given
		// name.
		ReflectionTestUtils.setField(validator, "publicKeyPem", "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(tokenServer.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
		ReflectionTestUtils.setField(validator, "iss", "token.issuer.example");

		assertEquals("zhangsan", validator.getClaimsFromToken(token(tokenServer, "token.issuer.example", 60000)).getSubject());
		assertEquals("d1", validator.getClaimsFromToken(token(tokenServer, "token.issuer.example", 60000)).get("deviceId", String.class));
		// Each null case breaks exactly one condition: the issuer, then the signing key, then the
		// expiry, then the token format.
		assertNull(validator.getClaimsFromToken(token(tokenServer, "another.issuer", 60000)));
		assertNull(validator.getClaimsFromToken(token(keyPair(), "token.issuer.example", 60000)));
		assertNull(validator.getClaimsFromToken(token(tokenServer, "token.issuer.example", -60000)));
		assertNull(validator.getClaimsFromToken("not.a.token"));
	}
}
