/*
 * Turns on component scanning of the federation domain package tree, so its configuration and
 * service classes register as Spring beans.
 */
package com.mirario.insititute.token.server.federation.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless the enabled property holds a value other than true; a missing property counts as
 * enabled because of matchIfMissing.
 */
@Configuration
@ConditionalOnProperty(
		name = "com.mirario.insititute.token.server.federation.domain.autoconfigure.enabled", 
		havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = "com.mirario.insititute.token.server.federation.domain")
public class FederationDomainAutoConfigure {
	
}
