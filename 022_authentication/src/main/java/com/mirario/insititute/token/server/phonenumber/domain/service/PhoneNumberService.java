package com.mirario.insititute.token.server.phonenumber.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Asks the one-click phone-number provider which mobile number a login belongs to: the app's SDK
 * got a token and a gyuid from the carrier, the provider exchanges them for the number. The call is
 * signed with the app's key: sign = SHA-256 hex of appId + timestamp + appKey.
 */
@Service
public class PhoneNumberService {

	private static final Logger log = LoggerFactory.getLogger(PhoneNumberService.class);

	private static final String QUERY_PATH = "/phonenumber/v1/query";

	@Value("${token-server.phonenumber.server.url:http://localhost:8090}")
	private String serverUrl;

	/**
	 * appId and appKey default to empty. The sign then covers the timestamp alone.
	 */
	@Value("${token-server.phonenumber.appId:}")
	private String appId;

	@Value("${token-server.phonenumber.appKey:}")
	private String appKey;

	/**
	 * The mobile number, or null when the provider refuses the token or cannot be reached.
	 */
	public String getPhoneNumber(String token, String gyuid) {
		long timestamp = System.currentTimeMillis();
		JSONObject body = new JSONObject();
		body.put("appId", appId);
		body.put("timestamp", timestamp);
		// No separators between the parts. appId "a1", timestamp 1000 and appKey "k" sign
		// "a11000k". The same timestamp is sent in the body.
		body.put("sign", DigestUtils.sha256Hex(appId + timestamp + appKey));
		body.put("token", token);
		body.put("gyuid", gyuid);

		HttpResponse httpResponse = null;
		try {
			httpResponse = HttpUtils.executePost(serverUrl + QUERY_PATH, body.toJSONString(), null);
			JSONObject result = JSONObject.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
			// The query succeeds only with code 0 and a data object. Anything else is logged and
			// gives null.
			if (result == null || result.getIntValue("code") != 0 || result.getJSONObject("data") == null) {
				log.info("phone number query refused: {}", result);
				return null;
			}
			return result.getJSONObject("data").getString("phoneNumber");
		} catch (Exception e) {
			log.error("phone number query error: {}", e.toString());
			return null;
		} finally {
			// The response is closed on every path, including refusals and early returns.
			HttpUtils.close(httpResponse);
		}
	}
}
