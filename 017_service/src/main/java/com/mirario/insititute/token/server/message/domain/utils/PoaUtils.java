package com.mirario.insititute.token.server.message.domain.utils;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the message centre's open (POA) API, through which MessageService pushes messages to
 * the users' app devices. The bean publishes its settings to the static methods, like EnvConfig.
 */
@Component
public class PoaUtils implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(PoaUtils.class);

	public static final String POA_CLIENT_NAME_HEADER = "X-Poa-Client-Name";

	@Value("${messagecenter.server.url:http://localhost:8080}")
	private String serverUrl;

	@Value("${messagecenter.appBatchMessageSend.path:/v1/message/app/batchSend}")
	private String appBatchMessageSendPath;

	/** The name this server is known by at the message centre. */
	@Value("${messagecenter.poa.clientName:token-server}")
	private String clientName;

	/**
	 * Set only in afterPropertiesSet. It stays null until the bean is initialised, which is why
	 * appBatchMessageSend checks it.
	 */
	private static PoaUtils poaUtils;

	private final RestTemplate restTemplate;

	public PoaUtils() {
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		// Connect timeout 5 s and read timeout 15 s bound how long a slow message centre holds the
		// calling thread.
		requestFactory.setConnectTimeout(5000);
		requestFactory.setReadTimeout(15000);
		this.restTemplate = new RestTemplate(requestFactory);
	}

	@Override
	public void afterPropertiesSet() {
		poaUtils = this;
	}

	/**
	 * Sends one app message (appId, messageTypeCode, clientIds, data, ...) to the devices it
	 * names. False when the message centre refuses it or cannot be reached; never throws.
	 */
	public static boolean appBatchMessageSend(JSONObject message) {
		if (poaUtils == null) {
			log.error("PoaUtils is not configured, message not sent: {}", message);
			return false;
		}
		String url = poaUtils.serverUrl + poaUtils.appBatchMessageSendPath;
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.set(POA_CLIENT_NAME_HEADER, poaUtils.clientName);
			JSONObject result = poaUtils.restTemplate.postForObject(url, new HttpEntity<>(message.toJSONString(), headers), JSONObject.class);
			log.debug("appBatchMessageSend url [{}], result [{}]", url, result);
			// Only code 0 counts as accepted. A null body is treated as a refusal.
			if (result == null || result.getIntValue("code") != 0) {
				log.error("appBatchMessageSend refused, url [{}], result [{}]", url, result);
				return false;
			}
			return true;
		} catch (Exception e) {
			// RestTemplate's HTTP error exceptions and connection failures all end here, so the
			// caller only ever sees false.
			log.error("appBatchMessageSend url [{}] exception: {}", url, e.toString());
			return false;
		}
	}

}
