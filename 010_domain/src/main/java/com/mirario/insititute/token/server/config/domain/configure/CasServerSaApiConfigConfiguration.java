/*
 * Wires the beans that read configuration from the CAS server SA API. The remote bean pairs a
 * RestTemplate from the context with a base URL property that falls back to localhost port 8080
 * when unset. The class waits for casServerSaApiRemoteConfiguration, and the retriever waits for
 * the remote bean, so creation order runs from the RestTemplate to the remote to the retriever. A
 * ConfigUtils bean is registered alongside.
 */
package com.mirario.insititute.token.server.config.domain.configure;

import com.mirario.insititute.token.server.config.domain.remote.cas.sa.CasServerSaApiConfigRemote;
import com.mirario.insititute.token.server.config.domain.service.CasServerSaApiConfigService;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@Configuration("casServerSaApiConfigConfiguration")
@DependsOn("casServerSaApiRemoteConfiguration")
public class CasServerSaApiConfigConfiguration {

    @Bean
    public CasServerSaApiConfigRemote casServerSaApiConfigRemote(
            RestTemplate casServerSaApiRestTemplate,
            @Value("${cas-server-sa-api.server.url:http://localhost:8080}") String casServerSaApiServerUrl){
        CasServerSaApiConfigRemote casServerSaApiRemote = new CasServerSaApiConfigRemote(casServerSaApiRestTemplate, casServerSaApiServerUrl);
        return casServerSaApiRemote;
    }

    @Bean(name = "casServerSaApiConfigRetriever")
    @DependsOn("casServerSaApiConfigRemote")
    public CasServerSaApiConfigService casServerSaApiConfigRetriever() {
        // The service is built without the remote passed in; DependsOn only ensures the remote
        // bean already exists when this one is created.
        CasServerSaApiConfigService casServerSaApiRetriever = new CasServerSaApiConfigService();
        return casServerSaApiRetriever;
    }

    @Bean(name = "configUtils")
	public ConfigUtils configUtils() {
    	return new ConfigUtils();
	}

}
