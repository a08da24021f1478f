/*
 * Posts a JSON message to the token server's push endpoint for one user and message type and hands
 * back the parsed reply, logging either outcome.
 */
package com.mirario.insititute.attest.server.remote.domain.apppush.poa;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Client for the token server's POA push API: POST /v1/apppush/{username}/{messageType}.
 */
public class ApppushRemote {

	private static final Logger log = LoggerFactory.getLogger(ApppushRemote.class);

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * Falls back to localhost:8080 when the property is unset; the path is appended directly, so a
	 * trailing slash here gives a double slash.
	 */
	@Value("${token-server.server.url:http://localhost:8080}")
	private String tokenServerUrl;

	/**
	 * The token server answers 400 without the X-Poa-Client-Name header.
	 */
	@Value("${token-server.apppush.client-name:attest-server}")
	private String poaClientName;

	/**
	 * Returns the token server's reply, or null when the call fails.
	 */
	public JSONObject apppush(String username, String messageType, JSONObject requestBody) {
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.set("X-Poa-Client-Name", poaClientName);
			// username and messageType fill the URI template variables, so RestTemplate encodes
			// them rather than pasting them raw into the path.
			JSONObject result = restTemplate.postForObject(tokenServerUrl + "/v1/apppush/{username}/{messageType}",
					new HttpEntity<>(requestBody.toJSONString(), headers), JSONObject.class, username, messageType);
			log.info("apppush [{}] to [{}]: {}", messageType, username, result);
			return result;
		} catch (Exception e) {
			log.error("apppush [{}] to [{}] failed: {}", messageType, username, e.getMessage());
			return null;
		}
	}
}
