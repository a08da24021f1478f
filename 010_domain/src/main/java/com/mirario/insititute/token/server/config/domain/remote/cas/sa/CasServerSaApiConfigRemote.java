/*
 * Loads configuration entries from a remote HTTP API with one GET, sent through the injected
 * RestTemplate to the configs endpoint under the base URL. The paged response is unwrapped down to
 * its item list.
 */
package com.mirario.insititute.token.server.config.domain.remote.cas.sa;

import com.mirario.insititute.token.server.config.domain.remote.cas.sa.vo.response.ConfigApiQueryResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class CasServerSaApiConfigRemote {
	private RestTemplate restTemplate;
	private String casServerSaApiServerUrl;
	public CasServerSaApiConfigRemote(final RestTemplate restTemplate, final String casServerSaApiServerUrl) {
		super();
		this.restTemplate = restTemplate;
		this.casServerSaApiServerUrl = casServerSaApiServerUrl;
	}
	
	public List<Config> load() {
		try {
			String url = casServerSaApiServerUrl + "/v1/admin/configs?pageIndex={pageIndex}&pageSize={pageSize}";
            Map<String, Object> uriVariables = new HashMap<String, Object>();
            uriVariables.put("pageIndex", 0);
            // Only the first page, holding at most 1000 entries, is requested.
            uriVariables.put("pageSize", 1000);
            ConfigApiQueryResponse response = restTemplate.getForObject(url, ConfigApiQueryResponse.class, uriVariables);
			return response.getData().getItems();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
