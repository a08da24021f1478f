/*
 * Wires the remote configuration chain. A client built from casSaRestTemplate and the SA API base
 * URL feeds the caching retriever, and ConfigUtils reads through the retriever. The retriever and
 * ConfigUtils are created with new, but because they are returned from @Bean methods, Spring still
 * processes their @Value, @Autowired, @PostConstruct and lifecycle callbacks.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.config.remote.cas.sa.CasServerSaApiConfigRemote;
import com.mirario.insititute.attest.server.remote.domain.config.service.CasServerSaApiConfigService;
import com.mirario.insititute.attest.server.remote.domain.config.service.ConfigRetriever;
import com.mirario.insititute.attest.server.remote.domain.config.utils.ConfigUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("casSaRemoteConfiguration")
@Configuration("casServerSaApiConfigConfiguration")
public class CasSaConfigConfiguration {

	@Bean
	public CasServerSaApiConfigRemote casServerSaApiConfigRemote(RestTemplate casSaRestTemplate,
			@Value("${cas-server-sa-api.server.url:http://localhost:8080}") String casServerSaApiServerUrl) {
		return new CasServerSaApiConfigRemote(casSaRestTemplate, casServerSaApiServerUrl);
	}
	
	@DependsOn("casServerSaApiConfigRemote")
	@Bean(name="casServerSaApiConfigRetriever")
	public ConfigRetriever casServerSaApiConfigRetriever() {
		return new CasServerSaApiConfigService();
	}
	
	/**
	 * This bean's field autowires the retriever above. Its afterPropertiesSet then publishes it as
	 * the static ConfigUtils instance.
	 */
	@Bean(name="configUtils")
	public ConfigUtils configUtils() {
		return new ConfigUtils();
	}
	
}
