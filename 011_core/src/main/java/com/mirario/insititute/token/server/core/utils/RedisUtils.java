/*
 * Wraps a RedisTemplate with string keys in helpers for plain values and hashes, each call binding
 * to one key. Instances come only from the static redisTemplate factory, since both constructors
 * are private. Writes set the value first and then, if given, a time to live in seconds as a
 * separate command. Removal is done by expiring a key with -1 seconds, which Redis answers by
 * deleting it at once.
 */
package com.mirario.insititute.token.server.core.utils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis工具类
 * 
 *
 * @param <T>
 */
public class RedisUtils<T> {

	private final RedisTemplate<String, T> redisTemplate;

	private RedisUtils() {
		redisTemplate = null;
	}

	private RedisUtils(RedisTemplate<String, T> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public static <T> RedisUtils<T> redisTemplate(RedisTemplate<String, T> redisTemplate) {
		return new RedisUtils<T>(redisTemplate);
	}

	/**
	 * A null expireTime sets no expiry.
	 */
	public void setValue(final String redisKey, final Long expireTime, final T t) {

		BoundValueOperations<String, T> boundValue = redisTemplate.boundValueOps(redisKey);
		boundValue.set(t);
		if (null != expireTime) {
			boundValue.expire(expireTime, TimeUnit.SECONDS);
		}
	}

	/**
	 * Null when the key is absent.
	 */
	public T getValue(final String redisKey) {

		BoundValueOperations<String, T> boundValue = redisTemplate.boundValueOps(redisKey);
		if (null == boundValue) {
			return null;
		}

		return boundValue.get();
	}

	public void expireValue(final String redisKey) {

		BoundValueOperations<String, T> boundValue = redisTemplate.boundValueOps(redisKey);
		if (null == boundValue) {
			return;
		}

		// A non-positive time to live makes Redis delete the key, so the value is gone at once.
		boundValue.expire(-1, TimeUnit.SECONDS);
	}






	/**
	 * The expiry covers the whole key, so each write with expireTime gives every field in the hash
	 * a fresh time to live. For example, 300 means all fields last 300 seconds from this write.
	 */
	public void setToHash(final String redisKey, final Long expireTime, final String field, final T value) {

		BoundHashOperations<String, String, T> boundHash = redisTemplate.boundHashOps(redisKey);
		boundHash.put(field, value);
		if (null != expireTime) {
			boundHash.expire(expireTime, TimeUnit.SECONDS);
		}
	}

	/**
	 * An empty map when the key does not exist.
	 */
	public Map<String, T> getAllFromHash(final String redisKey) {

		BoundHashOperations<String, String, T> boundHash = redisTemplate.boundHashOps(redisKey);
		if (null == boundHash) {
			return null;
		}

		return boundHash.entries();
	}


	public void delFromHash(final String redisKey, final String field) {

		BoundHashOperations<String, String, T> boundHash = redisTemplate.boundHashOps(redisKey);
		if (null == boundHash) {
			return;
		}

		boundHash.delete(field);
		// Once the last field is gone, the key is also expired at once, the same way expireHash
		// drops it.
		if (boundHash.size() == 0) {
			boundHash.expire(-1, TimeUnit.SECONDS);
		}
	}

	public void expireHash(final String redisKey) {

		BoundHashOperations<String, String, T> boundHash = redisTemplate.boundHashOps(redisKey);
		if (null == boundHash) {
			return;
		}

		// Drops every field of the hash together.
		boundHash.expire(-1, TimeUnit.SECONDS);
	}

}
