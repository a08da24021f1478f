/*
 * Builds the remote client bean for federation calls to the CAS server SA API, from a shared
 * RestTemplate bean and a configured base URL.
 */
package com.mirario.insititute.token.server.federation.domain.configure;

import com.mirario.insititute.token.server.federation.domain.remote.CasServerSaApiFederationRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Created only when the enabled property is true or absent, and initialised after the bean named
 * casServerSaApiRemoteConfiguration.
 */
@Deprecated
@ConditionalOnProperty(name = "token-server.federation.cas-server-sa-api.enabled", havingValue = "true", matchIfMissing = true)
@DependsOn(value = {"casServerSaApiRemoteConfiguration"})
@Configuration("casServerSaApiFederationConfiguration")
public class CasServerSaApiFederationConfiguration {
	
	// The RestTemplate is matched by type, with the parameter name casServerSaApiRestTemplate
	// acting as the qualifier if several exist; the URL falls back to a local default when the
	// property is unset.
	@Bean
	public CasServerSaApiFederationRemote casServerSaApiFederationRemote(
			RestTemplate casServerSaApiRestTemplate,
			@Value("${cas-server-sa-api.server.url:http://localhost:8080}") 
			String casServerSaApiServerUrl
	) {
		return new CasServerSaApiFederationRemote(casServerSaApiRestTemplate, casServerSaApiServerUrl);
	}
	
}
