package com.mirario.insititute.token.server.security.domain.password.remote;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Checks a password at an outside password service (token-server.security.password.verify.url):
 * POST {accountName, rawPassword}, answered {code: 0, data: {result: true|false}}.
 */
public class SecurityPasswordRemote {

	private static final Logger log = LoggerFactory.getLogger(SecurityPasswordRemote.class);

	private final RestTemplate restTemplate;

	private final String verifyUrl;

	public SecurityPasswordRemote(RestTemplate restTemplate, String verifyUrl) {
		this.restTemplate = restTemplate;
		this.verifyUrl = verifyUrl;
	}

	/**
	 * Whether an outside password service is configured at all.
	 */
	public boolean isEnabled() {
		return StringUtils.isNotBlank(verifyUrl);
	}

	/**
	 * True only when the service says the password is right; false when it says not, or cannot
	 * be asked.
	 */
	public boolean verify(String accountName, String rawPassword) {
		// With no URL configured, nothing is sent and the answer is false.
		if (!isEnabled()) {
			return false;
		}
		try {
			JSONObject request = new JSONObject();
			request.put("accountName", accountName);
			request.put("rawPassword", rawPassword);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			JSONObject result = restTemplate.postForObject(verifyUrl, new HttpEntity<>(request.toJSONString(), headers), JSONObject.class);
			// Only code 0 with a data object goes on; fastjson's getIntValue reads a missing code
			// as 0.
			if (result == null || result.getIntValue("code") != 0 || result.getJSONObject("data") == null) {
				log.warn("password verify failed, accountName [{}], result [{}]", accountName, result);
				return false;
			}
			// getBooleanValue reads a missing or null result as false.
			return result.getJSONObject("data").getBooleanValue("result");
		} catch (Exception e) {
			// Connection failures, HTTP error statuses and unreadable bodies all end here as
			// false. Only the exception text is logged, never the password.
			log.error("password verify exception, accountName [{}]: {}", accountName, e.toString());
			return false;
		}
	}

}
