/*
 * Calls the federated user info endpoint under casServiceApiServerUrl and maps its JSON reply onto
 * a FederatedUserinfo, returning null for an empty body or any failure.
 */
package com.mirario.insititute.attest.server.remote.domain.casfederation.remote;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.casfederation.entity.FederatedUserinfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class CasFederationRemote {
	
	// 日志
	private static final Logger log = LoggerFactory.getLogger(CasFederationRemote.class);
	
	private RestTemplate restTemplate;
	
	private String casServiceApiServerUrl;

	/**
	 * 读取联合用户信息接口
	 * @param federatedCode
	 * @param state
	 * @return
	 */
	public FederatedUserinfo federatedUserinfo(String federatedCode, String state) {
		try {
			// federatedCode and state fill the URI template in order and are encoded during
			// RestTemplate's template expansion.
			String url = casServiceApiServerUrl + "/federation/federatedUserInfo?federatedCode={federatedCode}&state={state}";
			JSONObject jsonObject = restTemplate.getForObject(url, JSONObject.class, federatedCode, state);
			if(null == jsonObject) {
				return null;
			}

			log.debug("federatedUserInfo, {}", jsonObject.toJSONString());
			
			return jsonObject.toJavaObject(FederatedUserinfo.class);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	
	public CasFederationRemote(final RestTemplate restTemplate, final String casServiceApiServerUrl) {
		this.restTemplate = restTemplate;
		this.casServiceApiServerUrl = casServiceApiServerUrl;
	}

	
}
