package com.mirario.insititute.token.server.security.domain.token.store;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Keeps token expiries in Redis under "TOKEN_SERVER:JWT_EXPIRATION:<sha256 of the token>". An entry
 * lives until its token expires; a revoked one (-1) lives as long as the token would have.
 */
public class RedisJWTTokenStore implements JWTTokenStore {

	private static final Logger log = LoggerFactory.getLogger(RedisJWTTokenStore.class);

	private static final String KEY_PREFIX = "TOKEN_SERVER:JWT_EXPIRATION:";

	/** How long a revoked token's entry is kept when its expiry is no longer known. */
	private static final long REVOKED_TTL_SECONDS = 60L * 60 * 24 * 30;

	private final StringRedisTemplate redisTemplate;

	public RedisJWTTokenStore(RedisConnectionFactory connectionFactory) {
		this.redisTemplate = new StringRedisTemplate(connectionFactory);
	}

	private static String key(String token) {
		return KEY_PREFIX + DigestUtils.sha256Hex(token.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void storeTokenExpiration(String token, Long expirationMillis) {
		String key = key(token);
		long ttlSeconds;
		if (expirationMillis != null && expirationMillis > 0) {
			ttlSeconds = Math.max(1, (expirationMillis - System.currentTimeMillis()) / 1000);
		} else {
			Long left = redisTemplate.getExpire(key, TimeUnit.SECONDS);
			ttlSeconds = left != null && left > 0 ? left : REVOKED_TTL_SECONDS;
		}
		redisTemplate.opsForValue().set(key, String.valueOf(expirationMillis), ttlSeconds, TimeUnit.SECONDS);
		log.debug("token expiration stored, key [{}], expiration [{}]", key, expirationMillis);
	}

	@Override
	public Long loadTokenExpiration(String token, Long defaultValue) {
		String value = redisTemplate.opsForValue().get(key(token));
		return value == null ? defaultValue : Long.valueOf(value);
	}

}
