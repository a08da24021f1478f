/*
 * Passes safety lookups straight to UserSafetyRemote with no caching or extra handling, so callers
 * get its result unchanged, including null when the call fails or returns no body.
 */
package com.mirario.insititute.attest.server.remote.domain.safety.service;

import com.mirario.insititute.attest.server.remote.domain.safety.entity.Safety;
import com.mirario.insititute.attest.server.remote.domain.safety.remote.UserSafetyRemote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSafetyService {
    private final static Logger log = LoggerFactory.getLogger(UserSafetyService.class);

    private final UserSafetyRemote userSafetyRemote;

    public Safety loadSafetyByUserId(String userId){
        return userSafetyRemote.loadSafetyByUserId(userId);
    }

    public UserSafetyService(UserSafetyRemote userSafetyRemote) {
        this.userSafetyRemote = userSafetyRemote;
    }
}
