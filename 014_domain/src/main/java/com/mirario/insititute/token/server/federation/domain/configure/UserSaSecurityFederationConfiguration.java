/*
 * Builds the remote client bean for federation calls to the user data service SA API, after the
 * userSaRemoteConfiguration bean has been initialised.
 */
package com.mirario.insititute.token.server.federation.domain.configure;

import com.mirario.insititute.token.server.federation.domain.remote.UserSaSecurityFederationRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

@DependsOn(value = {"userSaRemoteConfiguration"})
@Configuration("userSaSecurityFederationConfiguration")
public class UserSaSecurityFederationConfiguration {
	
	// Takes the RestTemplate bean matching the parameter name userSaRestTemplate and the
	// configured server URL, which falls back to a local default when the property is missing; the
	// remote federation beans depend on this bean by name.
	@Bean
	public UserSaSecurityFederationRemote userSaSecurityFederationRemote(
			RestTemplate userSaRestTemplate, 
			@Value("${user-data-service-sa-api.server.url:http://localhost:8080}")
			String userDataServiceSaApiServerUrl
	) {
		return new UserSaSecurityFederationRemote(userSaRestTemplate, userDataServiceSaApiServerUrl);
	}
	
}
