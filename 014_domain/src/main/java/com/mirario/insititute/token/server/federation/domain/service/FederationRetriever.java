/*
 * Read-side contract: look up one federation by type and user or by type and federated ID, or
 * gather a user's identifiers into one entity.
 */
package com.mirario.insititute.token.server.federation.domain.service;

import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.entity.UserFederatedIdWXOpenid;

public interface FederationRetriever {
    Federation loadByFederatedTypeUser(String federatedType, String useNo);
    Federation loadByFederatedTypeId(String federatedType, String federatedId);
    UserFederatedIdWXOpenid loadByUser(String useNo);
}
