package com.mirario.insititute.jobs.nwpu.esb.utils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The NWPU POA (open data platform) connection: its server URL and client credentials come from
 * the settings nwpu.poa.server.url, nwpu.poa.client.id and nwpu.poa.client.secret; the access
 * token is fetched from the server's token endpoint (OAuth2 client credentials) on first use and
 * cached until a caller clears it.
 */
@Component
public class NwpuPoaUtils {

	private static final Logger log = LoggerFactory.getLogger(NwpuPoaUtils.class);

	private static final String TOKEN_PATH = "/oauth/token";

	/**
	 * Static fields filled by instance setters: they stay empty until Spring has created this
	 * component.
	 */
	private static String serverUrl = "";
	private static String clientId = "";
	private static String clientSecret = "";
	/**
	 * volatile so that a null written by the unsynchronized clearAccessToken is seen by the next
	 * accessToken call.
	 */
	private static volatile String accessToken;

	@Value("${nwpu.poa.server.url:}")
	public void setServerUrl(String value) {
		serverUrl = value;
	}

	@Value("${nwpu.poa.client.id:}")
	public void setClientId(String value) {
		clientId = value;
	}

	@Value("${nwpu.poa.client.secret:}")
	public void setClientSecret(String value) {
		clientSecret = value;
	}

	public static String poaServerUrl() {
		return serverUrl;
	}

	/** The cached token, or a new one from the token endpoint; null when none can be had. */
	public static synchronized String accessToken() {
		if (accessToken == null) {
			Map<String, Object> parameters = new LinkedHashMap<>();
			parameters.put("grant_type", "client_credentials");
			parameters.put("client_id", clientId);
			parameters.put("client_secret", clientSecret);
			// The client credentials go as query parameters of a POST with no body.
			HttpResponse response = HttpUtils.execute(serverUrl + TOKEN_PATH, "POST", null, null, parameters, null, null);
			try {
				JSONObject result = parseJSONObject(response);
				accessToken = result == null ? null : result.getString("access_token");
				// On refusal the parsed reply is logged, which is null when there was no response.
				log.info("POA access token {}", accessToken == null ? "refused: " + result : "fetched");
			} finally {
				HttpUtils.close(response);
			}
		}
		return accessToken;
	}

	/**
	 * No expiry is tracked here; only this call makes accessToken fetch a new token.
	 */
	public static void clearAccessToken() {
		accessToken = null;
	}

	/** The body as a JSON object; null for no response or a body that is no JSON object. */
	public static JSONObject parseJSONObject(HttpResponse response) {
		if (response == null || response.getEntity() == null) {
			return null;
		}
		try {
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			log.debug("POA response [{}]", body);
			return JSONObject.parseObject(body);
		} catch (Exception e) {
			log.warn("POA response unreadable: {}", e.toString());
			return null;
		}
	}
}
