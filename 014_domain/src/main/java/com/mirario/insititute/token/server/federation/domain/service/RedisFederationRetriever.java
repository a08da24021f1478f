/*
 * Reads federation records from Redis by federated type and ID through the injected template,
 * without ever writing to it.
 */
package com.mirario.insititute.token.server.federation.domain.service;

import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.entity.UserFederatedIdWXOpenid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisFederationRetriever implements FederationRetriever {
    private static final Logger log = LoggerFactory.getLogger(RedisFederationRetriever.class);

    @Autowired
    private RedisTemplate<String, Federation> federationRedisTemplate;


    /**
     * Every key read here is this prefix, the federated type, a colon and the federated ID.
     */
    public static final String FEDERATION_FEDERATED_TYPE_ID_PREFIX = "CAS_SERVER_FEDERATION:federatedTypeId:";


    private static String getRedisKey(String root, String key) {
        return root + key;
    }


    @Override
    public Federation loadByFederatedTypeUser(String federatedType, String useNo) {
        return null;
    }

    @Override
    public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
        // With type qq and ID x1 the key becomes CAS_SERVER_FEDERATION:federatedTypeId:qq:x1.
        String redisKey = getRedisKey(FEDERATION_FEDERATED_TYPE_ID_PREFIX, federatedType + ":" + federatedId);
        BoundValueOperations<String, Federation> boundValue = federationRedisTemplate.boundValueOps(redisKey);
        if (boundValue != null) {
            // Redis GET yields null for an absent key, so a cache miss also returns null, and a
            // stored value is deserialized by the template's configured serializer.
            Federation federation = boundValue.get();
            log.debug("loadByFederatedTypeId [{}, {}], account is {}", federatedType, federatedId, federation);
            return federation;
        }

        return null;
    }

    @Override
    public UserFederatedIdWXOpenid loadByUser(String useNo) {
        return null;
    }
}
