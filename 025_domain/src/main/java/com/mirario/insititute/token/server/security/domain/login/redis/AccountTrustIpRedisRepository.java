/*
 * Reads the IPs a user trusts from a Redis hash keyed by user id, through a template passed to the
 * constructor and kept final; it offers lookup only.
 */
package com.mirario.insititute.token.server.security.domain.login.redis;

import com.mirario.insititute.token.server.core.utils.RedisUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedIp;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class AccountTrustIpRedisRepository {

    private static final Logger log = LoggerFactory.getLogger(AccountTrustIpRedisRepository.class);

    /**
     * User id 42 maps to CAS_SERVER_ACCOUNT_TRUST_IP:userId:42, a namespace apart from the
     * trust-agent hashes.
     */
    public static final String ACCOUNT_TRUST_IP_PREFIX = "CAS_SERVER_ACCOUNT_TRUST_IP:userId:";
    private final RedisTemplate<String, AccountUsedIp> accountTrustIpRedisTemplate;

    private static String getRedisKey(final String prefix, final String key) {
        return prefix + key;
    }

    /**
     * 获得用户信任的终端IP列表
     * @param userId
     * @return
     */
    public Map<String, AccountUsedIp> loadTrustIpByUserId(String userId) {
        // Null or empty ids yield null and skip Redis; any other id returns the full hash, field
        // by field as stored.
        if (userId == null || userId.isEmpty()) {
            return null;
        }

        String redisKey = getRedisKey(ACCOUNT_TRUST_IP_PREFIX, userId);

        return RedisUtils.redisTemplate(accountTrustIpRedisTemplate).getAllFromHash(redisKey);
    }

    public AccountTrustIpRedisRepository(final RedisTemplate<String, AccountUsedIp> accountTrustIpRedisTemplate) {
        this.accountTrustIpRedisTemplate = accountTrustIpRedisTemplate;
    }

}
