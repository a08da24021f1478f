/*
 * Reads configuration entries from the admin configs endpoint of the configured server, optionally
 * filtered by a key prefix, and returns the items list of the reply or null on any failure.
 */
package com.mirario.insititute.attest.server.remote.domain.config.remote.cas.sa;

import com.mirario.insititute.attest.server.remote.domain.config.entity.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.client.RestTemplate;

public class CasServerSaApiConfigRemote {
	
	private RestTemplate restTemplate;
	
	private String casServerSaApiServerUrl;

	/**
	 * 读取配置列表接口
	 * @param configKeyPrefix
	 * @return
	 */
	public List<Config> load(String configKeyPrefix) {
		try {
			String url = casServerSaApiServerUrl + "/v1/admin/configs?pageIndex={pageIndex}&pageSize={pageSize}";
			
			Map<String, Object> uriVariables = new HashMap<>();
			// Only page 0 with up to 1000 entries is requested; entries beyond it are never read.
			uriVariables.put("pageIndex", 0);
			uriVariables.put("pageSize", 1000);
			
			// A null or blank prefix adds no filter, so all configs are requested.
			if(StringUtils.isNotBlank(configKeyPrefix)) {
				// 需要拼接搜索条件参数
				url += "&mapBean[configKeyPrefix]={configKeyPrefix}";
				uriVariables.put("configKeyPrefix", configKeyPrefix);
			}
			
			ConfigApiQueryResponse response = restTemplate.getForObject(url, ConfigApiQueryResponse.class, uriVariables);
			// A null response or data raises NullPointerException, which the catch also turns into
			// a null return.
			return response.getData().getItems();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public CasServerSaApiConfigRemote(final RestTemplate restTemplate, final String casServerSaApiServerUrl) {
		this.restTemplate = restTemplate;
		this.casServerSaApiServerUrl = casServerSaApiServerUrl;
	}

	
}
