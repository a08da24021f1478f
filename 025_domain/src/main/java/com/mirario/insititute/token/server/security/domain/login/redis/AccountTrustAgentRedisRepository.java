/*
 * Reads the agents a user trusts from a Redis hash keyed by user id, through a template supplied
 * at construction and kept final. It has no write methods, so the hash is filled outside this
 * class.
 */
package com.mirario.insititute.token.server.security.domain.login.redis;

import com.mirario.insititute.token.server.core.utils.RedisUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedAgent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class AccountTrustAgentRedisRepository {

    private static final Logger log = LoggerFactory.getLogger(AccountTrustAgentRedisRepository.class);

    /**
     * Keys are built from a user id, not a username: user id 42 gives
     * CAS_SERVER_ACCOUNT_TRUST_AGENT:userId:42.
     */
    public static final String ACCOUNT_TRUST_AGENT_PREFIX = "CAS_SERVER_ACCOUNT_TRUST_AGENT:userId:";
    private final RedisTemplate<String, AccountUsedAgent> accountTrustAgentRedisTemplate;

    private static String getRedisKey(final String prefix, final String key) {
        return prefix + key;
    }

    /**
     * 获得用户信任的设备
     * @param userId
     * @return
     */
    public Map<String, AccountUsedAgent> loadTrustAgentByUserId(String userId) {
        // A null or empty id returns null without a Redis call; any other id returns the whole
        // hash as stored.
        if (userId == null || userId.isEmpty()) {
            return null;
        }

        String redisKey = getRedisKey(ACCOUNT_TRUST_AGENT_PREFIX, userId);

        return RedisUtils.redisTemplate(accountTrustAgentRedisTemplate).getAllFromHash(redisKey);
    }

    public AccountTrustAgentRedisRepository(final RedisTemplate<String, AccountUsedAgent> accountTrustAgentRedisTemplate) {
        this.accountTrustAgentRedisTemplate = accountTrustAgentRedisTemplate;
    }

}
