/*
 * Implements both the binding and the lookup contracts by delegating to
 * CasServerSaApiFederationRemote and converting between the entity Federation and the remote
 * Federation of the same name. Each lookup returns null when the remote returns null, and
 * otherwise copies six fields into a fresh entity. Bind copies five fields, leaving out the id.
 * The class is marked deprecated.
 */
package com.mirario.insititute.token.server.federation.domain.service;

import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.entity.UserFederatedIdWXOpenid;
import com.mirario.insititute.token.server.federation.domain.remote.CasServerSaApiFederationRemote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class CasServerSaApiFederationService implements FederationManager, FederationRetriever {
    private static final Logger log = LoggerFactory.getLogger(CasServerSaApiFederationService.class);

    /**
     * Injected by field, so the class works only as a Spring bean; built with new, this field
     * stays null and every delegating method throws NullPointerException.
     */
    @Autowired
    private CasServerSaApiFederationRemote casServerSaApiFederationRemote;

    @Override
    public Federation loadByFederatedTypeUser(String federatedType, String userNo) {
        log.debug("load federation by federatedType, userNo [{}, {}] from [{}]", federatedType, userNo, casServerSaApiFederationRemote);

        // Fully qualified because the entity Federation is imported under the short name; the two
        // types share a name but are distinct classes.
        com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = casServerSaApiFederationRemote.loadByFederatedTypeUser(federatedType, userNo);
        if (remoteFederation == null) {
            return null;
        }

        // A new entity is built field by field; a field added to either class is not carried
        // across unless it is copied here too.
        Federation federation = new Federation();
        federation.setId(remoteFederation.getId());
        federation.setUserNo(remoteFederation.getUserNo());
        federation.setFederatedType(remoteFederation.getFederatedType());
        federation.setFederatedId(remoteFederation.getFederatedId());
        federation.setFederatedInfo(remoteFederation.getFederatedInfo());
        federation.setFederatedLogo(remoteFederation.getFederatedLogo());
        return federation;
    }

    @Override
    public void bind(Federation federation, String wxType, String openid) {
        log.debug("bind federation [{}] to [{}]", federation, casServerSaApiFederationRemote);

        // A fresh remote object is sent, so the caller's entity is not modified by this method;
        // its id is left unset.
        com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = new com.mirario.insititute.token.server.federation.domain.remote.Federation();
        remoteFederation.setUserNo(federation.getUserNo());
        remoteFederation.setFederatedType(federation.getFederatedType());
        remoteFederation.setFederatedId(federation.getFederatedId());
        remoteFederation.setFederatedInfo(federation.getFederatedInfo());
        remoteFederation.setFederatedLogo(federation.getFederatedLogo());

        casServerSaApiFederationRemote.bind(remoteFederation);
    }

    @Override
    public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
        log.debug("load federation by federatedType, federatedId [{}, {}] from [{}]", federatedType, federatedId, casServerSaApiFederationRemote);

        com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = casServerSaApiFederationRemote.loadByFederatedTypeId(federatedType, federatedId);
        if (remoteFederation == null) {
            return null;
        }

        Federation federation = new Federation();
        federation.setId(remoteFederation.getId());
        federation.setUserNo(remoteFederation.getUserNo());
        federation.setFederatedType(remoteFederation.getFederatedType());
        federation.setFederatedId(remoteFederation.getFederatedId());
        federation.setFederatedInfo(remoteFederation.getFederatedInfo());
        federation.setFederatedLogo(remoteFederation.getFederatedLogo());
        return federation;
    }

    @Override
    public UserFederatedIdWXOpenid loadByUser(String userNo) {
        return null;
    }
}
