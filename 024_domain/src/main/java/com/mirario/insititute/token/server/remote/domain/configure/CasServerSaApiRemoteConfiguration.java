/*
 * Provides a RestTemplate named casServerSaApiRestTemplate, built on Apache HttpClient, with
 * 15-second connect and read timeouts.
 */
package com.mirario.insititute.token.server.remote.domain.configure;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate for cas-server-sa-api (configs, account-used history, federations).
 */
@Configuration("casServerSaApiRemoteConfiguration")
public class CasServerSaApiRemoteConfiguration {

    /**
     * The method name becomes the bean name, so injection by name can pick this RestTemplate over
     * others.
     */
    @Bean
    public RestTemplate casServerSaApiRestTemplate() {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        factory.setReadTimeout(15000);
        factory.setConnectTimeout(15000);
        return new RestTemplate(factory);
    }

}
