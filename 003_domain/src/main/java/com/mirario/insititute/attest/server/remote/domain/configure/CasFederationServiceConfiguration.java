/*
 * Wires CAS federation access in two steps. First a remote client is built from the
 * userSaRestTemplate bean and the cas-server-site base URL. The service named casFederationService
 * then wraps that client. @DependsOn makes Spring create userSaRemoteConfiguration before this
 * one.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.casfederation.remote.CasFederationRemote;
import com.mirario.insititute.attest.server.remote.domain.casfederation.service.CasFederationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("userSaRemoteConfiguration")
@Configuration("casFederationServiceConfiguration")
public class CasFederationServiceConfiguration {
	
	@Bean
	public CasFederationRemote casFederationRemote(
			RestTemplate userSaRestTemplate, 
			@Value("${cas-server-site.server.url:http://localhost:8080}") String casServiceApiServerUrl
	){
		return new CasFederationRemote(userSaRestTemplate, casServiceApiServerUrl);
	}
	
	/**
	 * Spring injects the casFederationRemote bean above by type, so the service always wraps that
	 * client.
	 */
	@Bean(name="casFederationService")
	public CasFederationService casFederationService(
			CasFederationRemote casFederationRemote
	) {
		return new CasFederationService(casFederationRemote);
	}
}
