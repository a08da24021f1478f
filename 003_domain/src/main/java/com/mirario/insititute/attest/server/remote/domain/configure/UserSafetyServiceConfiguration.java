/*
 * Wires user safety access in two steps. A remote client is built from the userSaRestTemplate bean
 * and the user data service SA API base URL, which has a default. The service named
 * userSafetyService then wraps that client. @DependsOn makes Spring create
 * userSaRemoteConfiguration before this configuration.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.safety.remote.UserSafetyRemote;
import com.mirario.insititute.attest.server.remote.domain.safety.service.UserSafetyService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn("userSaRemoteConfiguration")
@Configuration("userSafetyServiceConfiguration")
public class UserSafetyServiceConfiguration {
	
	@Bean
	public UserSafetyRemote userSafetyRemote(
			RestTemplate userSaRestTemplate, 
			@Value("${user-data-service-sa-api.server.url:http://localhost:8080}") String userDataServiceSaApiServerUrl
	){
		return new UserSafetyRemote(userSaRestTemplate, userDataServiceSaApiServerUrl);
	}
	
	/**
	 * The userSafetyRemote bean above is injected by type, so the service always uses that client.
	 */
	@Bean(name="userSafetyService")
	public UserSafetyService userSafetyService(
			UserSafetyRemote userSafetyRemote
	) {
		return new UserSafetyService(userSafetyRemote);
	}
}
