package com.mirario.insititute.attest.server.remote.domain.token;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestTemplate;

/**
 * Checks the id tokens (JWT, RS512) that the token server signs. The public key comes from
 * token-server.security.jwt.publicKey, or else from the token server's GET /jwt/publicKey.
 */
public class JWTTokenValidator {

	private static final Logger log = LoggerFactory.getLogger(JWTTokenValidator.class);

	@Value("${token-server.server.url:http://localhost:8080}")
	private String tokenServerUrl;

	@Value("${token-server.security.jwt.publicKey:}")
	private String publicKeyPem;

	@Value("${token-server.security.jwt.iss:token.issuer.example}")
	private String iss;

	/**
	 * Set on first use and kept for the life of the validator, so a changed key needs a new
	 * instance or a restart.
	 */
	private RSAPublicKey publicKey;

	/**
	 * The token's claims, or null when the token is not valid (signature, issuer, expiry) or the
	 * key cannot be had.
	 */
	public Claims getClaimsFromToken(String token) {
		// Any exception becomes null, whether it comes from loading the key or from parsing; jjwt
		// checks the expiry itself.
		try {
			return Jwts.parser()
					.setSigningKey(getPublicKey())
					.requireIssuer(iss)
					.parseClaimsJws(token)
					.getBody();
		} catch (Exception e) {
			log.debug("invalid token: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls fetch and parse the key only once. If loading
	 * fails, publicKey stays null and the next call tries again.
	 */
	private synchronized RSAPublicKey getPublicKey() throws Exception {
		if (publicKey == null) {
			String pem = StringUtils.isNotBlank(publicKeyPem) ? publicKeyPem
					: new RestTemplate().getForObject(tokenServerUrl + "/jwt/publicKey", String.class);
			// Drops the BEGIN/END armour lines and every whitespace, leaving only the Base64 of
			// the X.509 key. MIME line breaks, as in the test's PEM, therefore decode fine.
			String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
		}
		return publicKey;
	}
}
