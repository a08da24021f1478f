/*
 * Wires federation operations to the user-data-service SA API: a federation remote is built on
 * userSaRestTemplate and the server URL property, then wrapped by UserSaFederationService.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.federation.remote.user.sa.UserSaSecurityFederationRemote;
import com.mirario.insititute.attest.server.remote.domain.federation.service.UserSaFederationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Makes userSaRemoteConfiguration initialize before this configuration, so the SA RestTemplate
 * that it defines is ready.
 */
@DependsOn("userSaRemoteConfiguration")
@Configuration("userSaSecurityFederationServiceConfiguration")
public class UserSaSecurityFederationServiceConfiguration {
	
	@Bean
	public UserSaSecurityFederationRemote userSaSecurityFederationRemote(RestTemplate userSaRestTemplate, @Value("${user-data-service-sa-api.server.url:http://localhost:8080}") String userDataServiceSaApiServerUrl) {
		return new UserSaSecurityFederationRemote(userSaRestTemplate, userDataServiceSaApiServerUrl);
	}
	
	/**
	 * The explicit name lets callers select this bean with userSaFederationService as a qualifier.
	 */
	@Bean(name = "userSaFederationService")
	public UserSaFederationService userSaFederationService(UserSaSecurityFederationRemote userSaSecurityFederationRemote) {
		return new UserSaFederationService(userSaSecurityFederationRemote);
	}
	
}
