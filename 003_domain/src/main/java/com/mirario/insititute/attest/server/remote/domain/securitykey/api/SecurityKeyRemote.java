package com.mirario.insititute.attest.server.remote.domain.securitykey.api;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the token server's device key API: GET /api/open/securityKey/publicKey.
 */
public class SecurityKeyRemote {

	private static final Logger log = LoggerFactory.getLogger(SecurityKeyRemote.class);

	private final RestTemplate restTemplate = new RestTemplate();

	@Value("${token-server.server.url:http://localhost:8080}")
	private String tokenServerUrl;

	/**
	 * The public key the device uploaded, or null when there is none or the call fails.
	 */
	public String loadPublicKeyPem(String username, String deviceId) {
		try {
			// Template variables are encoded, so a username holding & or = cannot add query
			// parameters.
			JSONObject result = restTemplate.getForObject(tokenServerUrl + "/api/open/securityKey/publicKey?username={username}&deviceId={deviceId}",
					JSONObject.class, username, deviceId);
			// A non-zero code and a missing data object both mean no key; getIntValue reads a
			// missing code as 0.
			if (result == null || result.getIntValue("code") != 0 || result.getJSONObject("data") == null) {
				return null;
			}
			// Null when data has no publicKeyPem.
			return result.getJSONObject("data").getString("publicKeyPem");
		} catch (Exception e) {
			log.error("loadPublicKeyPem [{}] [{}] failed: {}", username, deviceId, e.getMessage());
			return null;
		}
	}
}
