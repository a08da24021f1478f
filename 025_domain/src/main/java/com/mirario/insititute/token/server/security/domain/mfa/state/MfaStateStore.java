package com.mirario.insititute.token.server.security.domain.mfa.state;

import com.mirario.insititute.token.server.core.state.StateUtil;
import com.mirario.insititute.token.server.core.utils.RedisUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Keeps MfaStates in Redis under "MFA_STATE:stateKey:<key>", each for the seconds its creator
 * gives, the key being a fresh random one.
 */
public class MfaStateStore {

	private static final Logger log = LoggerFactory.getLogger(MfaStateStore.class);

	private static final String REDIS_KEY_PREFIX = "MFA_STATE:stateKey:";

	private final RedisTemplate<String, MfaState> mfaStateRedisTemplate;

	public MfaStateStore(final RedisTemplate<String, MfaState> mfaStateRedisTemplate) {
		this.mfaStateRedisTemplate = mfaStateRedisTemplate;
	}

	public String createState(MfaState mfaState, long ttlSeconds) {
		// Every call makes a new key, so createState never overwrites a state; only renewState
		// writes to an existing key.
		String stateKey = StateUtil.generateKey();
		RedisUtils.redisTemplate(mfaStateRedisTemplate).setValue(REDIS_KEY_PREFIX + stateKey, ttlSeconds, mfaState);
		log.debug("MfaStateStore createState, stateKey [{}], mfaState [{}]", stateKey, mfaState);
		return stateKey;
	}

	/**
	 * Null once the state has expired or was never created.
	 */
	public MfaState loadState(String stateKey) {
		// A null key returns null without asking Redis, instead of reading the key
		// "MFA_STATE:stateKey:null".
		if (stateKey == null) {
			return null;
		}
		return RedisUtils.redisTemplate(mfaStateRedisTemplate).getValue(REDIS_KEY_PREFIX + stateKey);
	}

	public void expireState(String stateKey) {
		RedisUtils.redisTemplate(mfaStateRedisTemplate).expireValue(REDIS_KEY_PREFIX + stateKey);
	}

	/**
	 * Stores the changed state under the same key, living ttlSeconds from now.
	 */
	public void renewState(String stateKey, MfaState mfaState, long ttlSeconds) {
		// The TTL restarts instead of continuing: with ttlSeconds 300, the state lives 300 seconds
		// from this call, whatever time it had left.
		RedisUtils.redisTemplate(mfaStateRedisTemplate).setValue(REDIS_KEY_PREFIX + stateKey, ttlSeconds, mfaState);
	}

}
