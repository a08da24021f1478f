/*
 * Calls the CAS server's admin federation API over HTTP to create a binding, or to load one by
 * federated type together with either the federated id or the user number. Each method builds its
 * URL from the configured base, sends the request through the RestTemplate and returns the data
 * field of the typed response. Any exception, including a null response body reaching getData, is
 * printed and turns into a null result.
 */
package com.mirario.insititute.token.server.federation.domain.remote;

import com.mirario.insititute.token.server.federation.domain.remote.vo.request.FederationApiBindRequest;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiCreateResponse;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiLoadResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

@Deprecated
public class CasServerSaApiFederationRemote {

    private RestTemplate restTemplate;
    private String casServerSaApiServerUrl;

    public Federation bind(Federation federation) {
        try {
            String url = casServerSaApiServerUrl + "/v1/admin/federations/bind";
            // Only user number, type, id and info are copied into the request object that
            // postForObject sends as the POST body.
            FederationApiBindRequest federationApiBindRequest = new FederationApiBindRequest();
            federationApiBindRequest.setUserNo(federation.getUserNo());
            federationApiBindRequest.setFederatedType(federation.getFederatedType());
            federationApiBindRequest.setFederatedId(federation.getFederatedId());
            federationApiBindRequest.setFederatedInfo(federation.getFederatedInfo());

            FederationApiCreateResponse federationApiCreateResponse
                    = restTemplate.postForObject(url, federationApiBindRequest, FederationApiCreateResponse.class);
            // The created binding comes back in the response's data field.
            return federationApiCreateResponse.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
        try {
            String url = casServerSaApiServerUrl + "/v1/admin/federations/federatedType/{federatedType}/federatedId/{federatedId}";

            // The map binds the placeholders by name, so their order in the URL does not matter.
            Map<String, Object> uriVariables = new HashMap<String, Object>();
            uriVariables.put("federatedType", federatedType);
            uriVariables.put("federatedId", federatedId);

            FederationApiLoadResponse federationApiLoadResponse
                    = restTemplate.getForObject(url, FederationApiLoadResponse.class, uriVariables);
            return federationApiLoadResponse.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Federation loadByFederatedTypeUser(String federatedType, String userNo) {
        try {
            String url = casServerSaApiServerUrl + "/v1/admin/federations/federatedType/{federatedType}/userNo/{userNo}";

            // Works like the id lookup but is keyed by userNo, so it finds the user's binding of
            // the given type.
            Map<String, Object> uriVariables = new HashMap<String, Object>();
            uriVariables.put("federatedType", federatedType);
            uriVariables.put("userNo", userNo);

            FederationApiLoadResponse federationApiLoadResponse
                    = restTemplate.getForObject(url, FederationApiLoadResponse.class, uriVariables);
            return federationApiLoadResponse.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The base URL is joined to each path with no separator added, so each path's leading slash
     * decides how the two join.
     */
    public CasServerSaApiFederationRemote(final RestTemplate restTemplate,
                                          final String casServerSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.casServerSaApiServerUrl = casServerSaApiServerUrl;
    }

}
