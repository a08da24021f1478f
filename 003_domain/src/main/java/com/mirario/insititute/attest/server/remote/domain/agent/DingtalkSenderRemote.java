/*
 * Sends a message through a remote agent service and returns the service's data object. The four
 * arguments become a JSON map that is sent as a UTF-8 JSON body to the base URL plus the
 * configured path. A reply passes only with code 0 and a data object; any other reply or any
 * exception gives null.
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

public class DingtalkSenderRemote {
	private final static Logger log = LoggerFactory.getLogger(DingtalkSenderRemote.class);
	
	private final RestTemplate restTemplate;
	/**
	 * Base URL, joined directly with the path below, so one of the two must supply the separating
	 * slash.
	 */
	private final String tpasAgentServiceServerUrl;
	private final String tpasAgentServiceSmsSenderPath;
	
	/**
	 * 发送Dingtalk消息
	 * @param from
	 * @param to
	 * @param toAccountName
	 * @param message
	 * @return
	 */
	public JSONObject sendDingtalk(String from, String to, String toAccountName, String message) {
		try {
			// Both parts are concatenated as given, with nothing added between them.
			String url = tpasAgentServiceServerUrl + tpasAgentServiceSmsSenderPath;
			
			HttpHeaders headers = new HttpHeaders();
			// The body is sent as a pre-serialised string, so this header is what marks it as
			// JSON.
			headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
			
			Map<String, Object> requestEntity = new HashMap<String, Object>();
			requestEntity.put("from", from);// 用户账号
			requestEntity.put("to", to); // 接收人
			requestEntity.put("toAccountName", toAccountName); //接收人帐号名称
			requestEntity.put("message", message); // 消息内容
			// Serialised by fastjson here, not by RestTemplate's message converters.
			String requestBody = JSONObject.toJSONString(requestEntity);		
			
			JSONObject jsonObject = restTemplate.postForObject(url, new HttpEntity<String>(requestBody, headers), JSONObject.class);
			// A null reply body throws here, and the catch below returns null.
			log.info("{}", jsonObject.toJSONString());
			// Success needs code 0 and a non-null data object; any other reply returns null.
			if(!jsonObject.containsKey("code")) {
				return null;
			} else if(jsonObject.getIntValue("code") != 0) {
				return null;
			}
			
			if(!jsonObject.containsKey("data")) {
				return null;
			}
			
			JSONObject dataJson =  jsonObject.getJSONObject("data");
			if(dataJson == null) return null;
			log.info("{}", dataJson.toJSONString());
			
			return dataJson;
		} catch(Exception e) {
			// Every exception, including an HTTP error status from RestTemplate, ends as a null
			// result.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 构造函数
	 * @param restTemplate
	 * @param tpasAgentServiceServerUrl
	 * @param tpasAgentServiceSmsSenderPath
	 */
	public DingtalkSenderRemote(final RestTemplate restTemplate
			, final String tpasAgentServiceServerUrl
			, final String tpasAgentServiceSmsSenderPath
			) {
		this.restTemplate = restTemplate;
		this.tpasAgentServiceServerUrl = tpasAgentServiceServerUrl;
		this.tpasAgentServiceSmsSenderPath = tpasAgentServiceSmsSenderPath;
	}
}
