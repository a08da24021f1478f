/*
 * Sends an SMS request with sender, recipient and message as JSON to a configured endpoint and
 * returns the data object of a successful reply. The endpoint is the constructor's base URL plus
 * path. The reply must carry code 0 and an object under data. A rejection, a null data value or
 * any thrown exception all produce null, after the exception's stack trace is printed.
 */
package com.mirario.insititute.attest.server.remote.domain.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class SmsSenderRemote {
	
	private static final Logger log = LoggerFactory.getLogger(SmsSenderRemote.class);
	
	private final RestTemplate restTemplate;
	private final String tpasAgentServiceServerUrl;
	private final String tpasAgentServiceSmsSenderPath;

    public JSONObject sendSms(String from, String to, String message) {

        try {

        	// Both parts are concatenated as is, so a doubled or missing slash between them ends
        	// up in the URL.
        	String url = tpasAgentServiceServerUrl + tpasAgentServiceSmsSenderPath;

        	HttpHeaders headers = new HttpHeaders();
        	headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        	Map<String, Object> body = new HashMap<>();
        	body.put("from", from);
        	body.put("to", to);
        	body.put("message", message);
        	
        	// Pre-serialized body, sent unchanged with a JSON content type.
        	String requestBody = JSONObject.toJSONString(body);
        	JSONObject jsonObject = restTemplate.postForObject(
        			url, new HttpEntity<>(requestBody, headers), JSONObject.class);
        	
        	log.info("{}", jsonObject.toJSONString());
        	
        	// {"code":0,"data":{"id":1}} passes; a non-zero code or a missing data key returns
        	// null.
        	if (!jsonObject.containsKey("code")
        			|| !(jsonObject.getIntValue("code") == 0)
        			|| !jsonObject.containsKey("data")) {
        		return null;
        		
        	}
        	
        	JSONObject data = jsonObject.getJSONObject("data");
        	
        	// "data":null passes the key check above but is caught here.
        	if (data == null) {
        		return null;
        	}
        	
        	log.info("{}", data.toJSONString());
        	
        	return data;
        	

        } catch (Exception e) {
            // Exceptions are swallowed here, so the caller only ever sees null.
            e.printStackTrace();
        }

        return null;
    }

	public SmsSenderRemote(
			final RestTemplate restTemplate,
			final String tpasAgentServiceServerUrl,
			final String tpasAgentServiceSmsSenderPath) {
		
		this.restTemplate = restTemplate;
		this.tpasAgentServiceServerUrl = tpasAgentServiceServerUrl;
		this.tpasAgentServiceSmsSenderPath = tpasAgentServiceSmsSenderPath;
	}
	
}
