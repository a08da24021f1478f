/*
 * Declares the default OAuth2ClientFactory bean, built on the ConfigRetriever that Spring injects
 * as its parameter.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.configure;

import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.OAuth2ClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("oauth2ClientCoreConfigure")
public class OAuth2ClientCoreConfigure {
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientCoreConfigure.class);
	
    /**
     * The factory is created here only when no bean named oauth2ClientFactory exists yet, so
     * another configuration can supply its own under that name.
     */
    @Bean
    @ConditionalOnMissingBean(name = {"oauth2ClientFactory"})
    public OAuth2ClientFactory oauth2ClientFactory(
            ConfigRetriever casServerSaApiConfigRetriever) {
        return new OAuth2ClientFactory(casServerSaApiConfigRetriever);
    }

}
