/*
 * Registers the FederatedClientFactory bean and hands it the ConfigRetriever bean.
 */
package com.mirario.insititute.token.server.federation.domain.configure;

import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("federatedCoreConfiguration")
public class FederatedCoreConfigure {
	private static final Logger log = LoggerFactory.getLogger(FederatedCoreConfigure.class);

	/**
	 * Skipped when a bean named federatedClientFactory is already defined, so an application can
	 * supply its own factory; the parameter name picks the retriever if several ConfigRetriever
	 * beans exist.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "federatedClientFactory")
	public FederatedClientFactory federatedClientFactory(ConfigRetriever casServerSaApiConfigRetriever) {
		return new FederatedClientFactory(casServerSaApiConfigRetriever);
	}
	
}
