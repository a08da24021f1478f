/*
 * Persists tokens in Redis as JSON under a fixed prefix plus the gid, through the RedisUtils
 * wrapper around an injected template. storeToken records the concrete class name beside the
 * token's fields and sets a 300-second lifetime. loadToken returns null, deleting the key, unless
 * that name equals the requested class exactly and the rebuilt token is neither expired nor
 * refuses the class.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.utils.RedisUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于redis保存GuardToken
 */
public class RedisGuardTokenStore implements GuardTokenStore {
	private static final Logger log = LoggerFactory.getLogger(RedisGuardTokenStore.class);

	/** GlobalGuardToken */
	public static final String GUARD_TOKEN_PREFIX = "GUARD_TOKEN:gid:";

	/** The token's class, so that a gid is only loaded as the kind of token it was created as. */
	private static final String GUARD_TOKEN_CLASS = "__guardTokenClass";

	@Autowired
	private RedisTemplate<String, JSONObject> jsonGuardTokenRedisTemplate;

	/**
	 * For gid ab_cd the key is GUARD_TOKEN:gid:ab_cd.
	 */
	private static String getRedisKey(final String prefix, final String key) {
		return prefix + key;
	}

	@Override
	public <T extends GuardToken> void storeToken(T guardToken) {
		String gid = guardToken.getGid();
		// Serializing and reparsing turns the token's properties into a JSONObject that can take
		// the extra class-name field.
		JSONObject jsonGuardToken = JSONObject.parseObject(JSONObject.toJSONString(guardToken));
		jsonGuardToken.put(GUARD_TOKEN_CLASS, guardToken.getClass().getName());
		log.debug("storeToken gid is {}", gid);
		String redisKey = getRedisKey(GUARD_TOKEN_PREFIX, gid);
		// Each store restarts the lifetime at five minutes, so Redis drops the key then, whatever
		// the token's own expiry says.
		Long expireTime = 300L;
		RedisUtils.redisTemplate(jsonGuardTokenRedisTemplate).setValue(redisKey, expireTime, jsonGuardToken);
	}

	@Override
	public <T extends GuardToken> T loadToken(String gid, Class<T> cls) {
		String redisKey = getRedisKey(GUARD_TOKEN_PREFIX, gid);
		JSONObject jsonGuardToken = RedisUtils.redisTemplate(jsonGuardTokenRedisTemplate).getValue(redisKey);
		if (jsonGuardToken == null) {
			return null;
		}
		log.debug("loadToken gid is {}", gid);
		// A token stored as a subclass of cls fails here, because only the exact name is compared.
		if (!cls.getName().equals(jsonGuardToken.getString(GUARD_TOKEN_CLASS))) {
			this.removeToken(gid);
			return null;
		}
		// The token is rebuilt as cls, the class it was stored as.
		T guardToken = jsonGuardToken.toJavaObject(cls);
		if (guardToken.expired()) {
			this.removeToken(gid);
			return null;
		}
		if (!guardToken.supports(cls)) {
			this.removeToken(gid);
			return null;
		}
		return guardToken;
	}

	@Override
	public void removeToken(String gid) {
		String redisKey = getRedisKey(GUARD_TOKEN_PREFIX, gid);
		RedisUtils.redisTemplate(jsonGuardTokenRedisTemplate).expireValue(redisKey);
	}
}
