/*
 * Stores per-user login history in Redis hashes, one hash per username, whose fields are a remote
 * IP or a device id and whose values are AccountLoginHistory records. Each group of methods loads
 * a whole hash, writes one field with an expiry, removes one field, or acts on the whole hash;
 * every key is a prefix followed by the username. Reads return null for a missing username. Writes
 * and removals return false for missing input and for any exception from RedisUtils, which is
 * logged rather than thrown. Callers must pass a non-null record, since only its fields are
 * checked.
 */
package com.mirario.insititute.token.server.security.domain.login.redis;

import com.mirario.insititute.token.server.core.utils.RedisUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

public class AccountLoginHistoryRedis {

    private static final Logger log = LoggerFactory.getLogger(AccountLoginHistoryRedis.class);

    /**
     * Hash key prefix used by the deprecated device methods and by all the remote-IP methods, so
     * for one username both kinds of entry live in the same hash; username alice gives the key
     * TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:alice.
     */
    public static final String ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX = "TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:";

    /**
     * Holds exactly the same text as the prefix above, so a key built from either one names the
     * same hash.
     */
    public static final String ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_REMOTE_IP_PREFIX = "TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:";

    /**
     * Separate namespace for the current device-id methods: username alice maps to
     * TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:alice, which does not collide with the
     * hash above.
     */
    public static final String ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_DEVICE_ID_PREFIX = "TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:";

    /**
     * Filled by Spring after construction, so no method can reach Redis until injection has
     * happened.
     */
    @Autowired
    private RedisTemplate<String, AccountLoginHistory> accountLoginHistoryRedisTemplate;

    /**
     * Plain concatenation with no separator added; each prefix already ends with a colon.
     */
    private static String getRedisKey(final String prefix, final String key) {
        return prefix + key;
    }

    /**
     * @Note 账户登录历史记录，根据username查询map
     *
     * @param username
     * @return
     */
    @Deprecated
    public Map<String, AccountLoginHistory> loadByUsername(String username) {
        // Null and empty usernames return null without touching Redis.
        if (username == null || username.isEmpty()) {
            return null;
        }

        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, username);

        return RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).getAllFromHash(redisKey);
    }

    /**
     * @Note 账户登录历史记录，根据username,deciceId存map
     *
     * @param expireTime tokenServer后台过程失效时间
     * @return
     */
    @Deprecated
    public boolean setByUsernameDevice(AccountLoginHistory accountLoginHistory, Long expireTime) {
        // The username selects the hash and the device id names the field, so both must be
        // non-empty or nothing is written.
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getDeviceId() == null || accountLoginHistory.getDeviceId().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            // expireTime is handed to RedisUtils together with the hash key and field; true is
            // returned only when this call completes without throwing.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).setToHash(redisKey, expireTime, accountLoginHistory.getDeviceId(),
                accountLoginHistory);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils setToHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }
    
    /**
     * @Note 账户登录历史记录，根据username,deviceId删除map项
     *
     * @return
     */
    @Deprecated
    public boolean delByUsernameDevice(AccountLoginHistory accountLoginHistory) {
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getDeviceId() == null || accountLoginHistory.getDeviceId().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            // Removes only this device's field; other fields of the same hash, including IP
            // entries, stay.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).delFromHash(redisKey, accountLoginHistory.getDeviceId());
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils delFromHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

    /**
     * @Note 账户登录历史记录，根据username删除map
     *
     * @param username
     * @return
     */
    @Deprecated
    public boolean delByUsername(String username) {
        if (username == null || username.isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, username);
        boolean result = false;
        try {
            // Acts on the whole hash for the username rather than on one field, so every device
            // and IP entry under this key is affected.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).expireHash(redisKey);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils expireHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

    /**
     * Returns the whole shared hash, so the map's keys can be device ids as well as IPs when the
     * deprecated device methods have written to it.
     */
    public Map<String, AccountLoginHistory> loadByUsernameRemoteIp(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }

        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, username);

        // @NOTE 注意，当获取的username不存在，map可能为空集，而不是null
        return RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).getAllFromHash(redisKey);
    }

    /**
     * @Note 账户登录历史记录，根据username,remoteIp存map
     *
     * @param expireTime tokenServer后台过程失效时间
     * @return
     */
    public boolean setByUsernameRemoteIp(AccountLoginHistory accountLoginHistory, Long expireTime) {
        // Requires a non-empty username and remote IP; the IP becomes the hash field under the
        // username's key.
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getRemoteIp() == null || accountLoginHistory.getRemoteIp().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            // expireTime is passed through to RedisUtils with the key, and a thrown exception is
            // logged and turns into false.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).setToHash(redisKey, expireTime, accountLoginHistory.getRemoteIp(),
                accountLoginHistory);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils setToHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

    /**
     * @Note 账户登录历史记录，根据username,remoteIp删除map项
     *
     * @param accountLoginHistory
     * @return
     */
    public boolean delByUsernameRemoteIp(AccountLoginHistory accountLoginHistory) {
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getRemoteIp() == null || accountLoginHistory.getRemoteIp().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            // Drops only the field for this IP, leaving the user's other IPs in place.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).delFromHash(redisKey, accountLoginHistory.getRemoteIp());
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils delFromHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

    /**
     * @Note 账户登录历史记录，根据username删除map
     *
     * @param username
     * @return
     */
    public boolean delByUsernameRemoteIp(String username) {
        // This overload takes only a username and acts on the whole hash; because that hash shares
        // its key with the deprecated device methods, their entries are covered too.
        if (username == null || username.isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_PREFIX, username);
        boolean result = false;
        try {
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).expireHash(redisKey);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils expireHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }
    
    /**
     * @Note 账户登录历史记录，根据username查询map
     *
     * @param username
     * @return
     */
    public Map<String, AccountLoginHistory> loadByUsernameDeviceId(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }

        // Reads from the username_dvid namespace, so entries from the IP hash of the same user
        // never appear here.
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_DEVICE_ID_PREFIX, username);

        return RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).getAllFromHash(redisKey);
    }

    /**
     * @Note 账户登录历史记录，根据username,deciceId存map
     *
     * @param expireTime tokenServer后台过程失效时间
     * @return
     */
    public boolean setByUsernameDeviceId(AccountLoginHistory accountLoginHistory, Long expireTime) {
        // Same checks as the IP variant, but the device id is the field and the hash sits under
        // the device-id prefix.
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getDeviceId() == null || accountLoginHistory.getDeviceId().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_DEVICE_ID_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).setToHash(redisKey, expireTime, accountLoginHistory.getDeviceId(),
                accountLoginHistory);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils setToHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }
    
    /**
     * @Note 账户登录历史记录，根据username,deviceId删除map项
     *
     * @return
     */
    public boolean delByUsernameDeviceId(AccountLoginHistory accountLoginHistory) {
        if (accountLoginHistory.getUsername() == null || accountLoginHistory.getUsername().isEmpty()) {
            return false;
        }
        if (accountLoginHistory.getDeviceId() == null || accountLoginHistory.getDeviceId().isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_DEVICE_ID_PREFIX, accountLoginHistory.getUsername());
        boolean result = false;
        try {
            // Removes one device field; the whole-hash overload below is the way to act on all
            // devices of a user.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).delFromHash(redisKey, accountLoginHistory.getDeviceId());
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils delFromHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

    /**
     * @Note 账户登录历史记录，根据username删除map
     *
     * @param username
     * @return
     */
    public boolean delByUsernameDeviceId(String username) {
        if (username == null || username.isEmpty()) {
            return false;
        }
        String redisKey = getRedisKey(ACCOUNT_LOGIN_HISTORY_MAP_USERNAME_DEVICE_ID_PREFIX, username);
        boolean result = false;
        try {
            // Targets the device-id hash only; the IP hash for the same username is left alone.
            RedisUtils.redisTemplate(accountLoginHistoryRedisTemplate).expireHash(redisKey);
            result = true;
        } catch (Exception e) {
            log.error("RedisUtils expireHash:" + e.getMessage(), e.getMessage());
        }
        return result;
    }

}
