package com.mirario.insititute.token.server.security.domain.token.store;

/**
 * Where the expiry of each issued token is kept, so that all nodes refuse a token revoked on one
 * (expiration -1) before its JWT expiry.
 */
public interface JWTTokenStore {

	/**
	 * expirationMillis: epoch milliseconds, or -1 for a revoked token.
	 */
	void storeTokenExpiration(String token, Long expirationMillis);

	/**
	 * The stored expiry, or defaultValue when the token is unknown.
	 */
	Long loadTokenExpiration(String token, Long defaultValue);

}
