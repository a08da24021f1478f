/*
 * Registers the oauth2 client domain package for component scanning unless the enabled property is
 * set to something other than "true"; a missing property counts as enabled.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.oauth2.client.domain.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.oauth2.client.domain"})
public class OAuth2ClientDomainAutoConfigure {
}
