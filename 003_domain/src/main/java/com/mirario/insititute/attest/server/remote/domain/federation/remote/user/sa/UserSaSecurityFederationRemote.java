/*
 * Reads federation bindings from the user data service over HTTP GET and turns the JSON replies
 * into Federation objects. Both public lookups pass a path template and its values to load. load
 * builds the full URL from the configured base, checks the reply envelope and hands back its data
 * object, which the caller then converts.
 */
package com.mirario.insititute.attest.server.remote.domain.federation.remote.user.sa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.federation.entity.Federation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the user data service federation API. A failed call (no body, code other than 0,
 * or an exception) gives null.
 */
public class UserSaSecurityFederationRemote {

	private static final Logger log = LoggerFactory.getLogger(UserSaSecurityFederationRemote.class);

	private final RestTemplate restTemplate;
	private final String userDataServiceSaApiServerUrl;

	public UserSaSecurityFederationRemote(RestTemplate restTemplate, String userDataServiceSaApiServerUrl) {
		this.restTemplate = restTemplate;
		this.userDataServiceSaApiServerUrl = userDataServiceSaApiServerUrl;
	}

	public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
		// The varargs fill the {federatedType} and {federatedId} placeholders in the order given.
		JSONObject data = load("/api/v1/security/federations/federatedType/{federatedType}/federatedId/{federatedId}", federatedType, federatedId);
		return data == null ? null : data.toJavaObject(Federation.class);
	}

	public List<Federation> loadByUser(String userId) {
		JSONObject data = load("/api/v1/security/federations/userId/{userId}", userId);
		// The list sits under data.items; a missing data object or items array yields null, not an
		// empty list.
		JSONArray items = data == null ? null : data.getJSONArray("items");
		return items == null ? null : items.toJavaList(Federation.class);
	}

	private JSONObject load(String path, Object... uriVariables) {
		try {
			JSONObject jsonObject = restTemplate.getForObject(userDataServiceSaApiServerUrl + path, JSONObject.class, uriVariables);
			log.debug("{}: {}", path, jsonObject);
			// fastjson's getIntValue gives 0 for a missing code, so a body without a code field
			// counts as success.
			if (jsonObject == null || jsonObject.getIntValue("code") != 0) {
				return null;
			}
			return jsonObject.getJSONObject("data");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
