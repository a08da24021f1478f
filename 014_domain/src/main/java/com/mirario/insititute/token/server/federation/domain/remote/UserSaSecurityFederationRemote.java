/*
 * Calls the user data service over HTTP to bind federated identities and to look them up by type
 * and ID, by type and user, or by user alone. Each method builds a URL by appending a fixed path
 * to the base URL given at construction, sends it through the shared RestTemplate, and unwraps the
 * data field of the response wrapper. Only the constructor sets the two fields, so every call uses
 * the same client and base URL.
 */
package com.mirario.insititute.token.server.federation.domain.remote;

import com.mirario.insititute.token.server.federation.domain.remote.vo.request.FederationApiBindRequest;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiCreateResponse;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiListResponse;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiListResponseData;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiLoadResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the user data service federation API. Most calls swallow exceptions and return
 * null, so their callers cannot tell "not found" from "service unreachable".
 */
public class UserSaSecurityFederationRemote {

    private RestTemplate restTemplate;

    private String userDataServiceSaApiServerUrl;

    /**
     * Copies six fields from the given Federation into a bind request, posts it as the request
     * body, and returns the data of the create response; a failed call, an error status or an
     * empty body leaves the result null.
     */
    public Federation bind(Federation federation) {
        Federation result = null;
        try{
            String url = userDataServiceSaApiServerUrl + "/api/v1/security/federations/bind";

            FederationApiBindRequest federationApiBindRequest = new FederationApiBindRequest();

            federationApiBindRequest.setUserNo(federation.getUserNo());
            federationApiBindRequest.setFederatedType(federation.getFederatedType());
            federationApiBindRequest.setFederatedId(federation.getFederatedId());
            federationApiBindRequest.setFederatedInfo(federation.getFederatedInfo());
            federationApiBindRequest.setWxType(federation.getWxType());
            federationApiBindRequest.setOpenid(federation.getOpenid());


            FederationApiCreateResponse federationApiCreateResponse = restTemplate.postForObject(url, federationApiBindRequest, FederationApiCreateResponse.class);

            result = federationApiCreateResponse.getData();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
        Federation result = null;
        try{
            // The placeholders are filled from the map by name, so each map key must match its
            // template variable exactly; with type qq and ID x1 the path ends in
            // /federatedType/qq/federatedId/x1.
            String url = userDataServiceSaApiServerUrl + "/api/v1/security/federations/federatedType/{federatedType}/federatedId/{federatedId}";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("federatedType", federatedType);
            map.put("federatedId", federatedId);

            FederationApiLoadResponse federationApiLoadResponse = restTemplate.getForObject(url, FederationApiLoadResponse.class, map);
            result = federationApiLoadResponse.getData();
        }catch(ResourceAccessException | HttpServerErrorException e) {
            throw e;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public Federation loadByFederatedTypeUser(String federatedType, String userNo) {
        Federation result = null;
        try{
            String url = userDataServiceSaApiServerUrl + "/api/v1/security/federations/federatedType/{federatedType}/userId/{userId}";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("federatedType", federatedType);
            // The template variable is named userId but receives the caller's userNo.
            map.put("userId", userNo);

            FederationApiLoadResponse federationApiLoadResponse = restTemplate.getForObject(url, FederationApiLoadResponse.class, map);
            result = federationApiLoadResponse.getData();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns the list payload for a user, holding the federation items and the WeChat openid
     * record; any failure yields null.
     */
    public FederationApiListResponseData loadByUser(String userNo) {
        FederationApiListResponseData result = null;
        try{
            String url = userDataServiceSaApiServerUrl + "/api/v1/security/federations/userId/{userId}";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userId", userNo);

            FederationApiListResponse federationApiListResponse = restTemplate.getForObject(url, FederationApiListResponse.class, map);
            result = federationApiListResponse.getData();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The base URL is prefixed verbatim to every path, so a trailing slash in it produces a double
     * slash in each request URL.
     */
    public UserSaSecurityFederationRemote(RestTemplate restTemplate, String userDataServiceSaApiServerUrl) {
        this.restTemplate = restTemplate;
        this.userDataServiceSaApiServerUrl = userDataServiceSaApiServerUrl;
    }
}
