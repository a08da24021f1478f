/*
 * Redis-backed StateStore that keeps short-lived State objects under random keys. saveState
 * generates a key with StateUtil, writes the State to "<prefix>:stateKey:<key>" with an expiry of
 * 300 and returns the key. loadState and expireState rebuild the same Redis key from prefix and
 * key. updateStateErrorCount reads the entry, sets its counter and writes it back.
 */
package com.mirario.insititute.token.server.core.state;

import com.mirario.insititute.token.server.core.utils.RedisUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisStateStore implements StateStore {

    private static final Logger log = LoggerFactory.getLogger(RedisStateStore.class);

    private final RedisTemplate<String, State> stateRedisTemplate;

    /**
     * Plain concatenation; callers pass a prefix that already ends in ":stateKey:", so
     * "login:stateKey:" and "a1b2" give "login:stateKey:a1b2".
     */
    private static String getRedisKey(String prefix, String key) {
        return prefix + key;
    }

    @Override
    public String saveState(String stateKeyPrefix, State stateData) {
        String stateKey = StateUtil.generateKey();

        // Null tells the caller nothing was stored, the same result a failed Redis write gives
        // below.
        if(stateKey == null) return null;
        log.debug("RedisStateStore saveState, stateKey [{}], stateData [{}]", stateKey, stateData);

        String redisKey = getRedisKey(stateKeyPrefix + ":stateKey:", stateKey);

        try {
            RedisUtils.redisTemplate(stateRedisTemplate).setValue(redisKey, 300L, stateData);
        }catch (Exception e){
            log.error("RedisStateStore saveState, error: " + e.getMessage(), e.getMessage());
            return null;
        }

        return stateKey;
    }

    @Override
    public State loadState(String stateKeyPrefix, String stateKey) {
        String redisKey = getRedisKey(stateKeyPrefix + ":stateKey:", stateKey);
        // Unlike the two writes, this read has no try block, so a Redis failure propagates to the
        // caller.
        State stateData = RedisUtils.redisTemplate(stateRedisTemplate).getValue(redisKey);
        log.debug("RedisStateStore loadState, stateKey [{}], stateData [{}]", stateKey, stateData);

        return stateData;
    }

    @Override
    public void expireState(String stateKeyPrefix, String stateKey) {
        String redisKey = getRedisKey(stateKeyPrefix + ":stateKey:", stateKey);
        RedisUtils.redisTemplate(stateRedisTemplate).expireValue(redisKey);
    }

    @Override
    public String updateStateErrorCount(String stateKeyPrefix, String stateKey, int errorCount)  {
        if(stateKey == null ) return null;

        State stateData = loadState(stateKeyPrefix, stateKey);
        // the state may have expired or never existed
        if(stateData == null) return null;
        stateData.setErrorCount(errorCount);
        log.debug("RedisStateStore updateStateErrorCount, stateKey [{}], stateData [{}]", stateKey, stateData);

        String redisKey = getRedisKey(stateKeyPrefix + ":stateKey:", stateKey);
        try {
            // Writing the whole object back restarts the 300 expiry, so each error-count update
            // extends the state's life.
            RedisUtils.redisTemplate(stateRedisTemplate).setValue(redisKey, 300L, stateData);
        }catch (Exception e){
            log.error("RedisStateStore updateStateErrorCount, error: " + e.getMessage(), e.getMessage());
            return null;
        }

        return stateKey;
    }

    public RedisStateStore(final RedisTemplate<String, State> stateRedisTemplate){
        this.stateRedisTemplate = stateRedisTemplate;
    }
}
