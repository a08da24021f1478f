/*
 * Supplies one named RestTemplate bean backed by Apache HttpComponents, injected wherever
 * casSaRestTemplate is asked for.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate for cas-server-sa-api (attest settings, applications, configs).
 */
@Configuration("casSaRemoteConfiguration")
public class CasSaRemoteConfiguration {

	@Bean
	public RestTemplate casSaRestTemplate() {
		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
		// Both limits are in milliseconds: 15000 allows 15 seconds to connect and 15 seconds of
		// read inactivity before the call fails.
		factory.setReadTimeout(15000);
		factory.setConnectTimeout(15000);
		return new RestTemplate(factory);
	}
}
