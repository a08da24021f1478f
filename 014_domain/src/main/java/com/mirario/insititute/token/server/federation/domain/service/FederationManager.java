/*
 * Contract for binding a federated identity, with WeChat type and openid, to a user.
 */
package com.mirario.insititute.token.server.federation.domain.service;

import com.mirario.insititute.token.server.federation.domain.entity.Federation;

public interface FederationManager {
    void bind(Federation federation, String wxType, String openid);
}
