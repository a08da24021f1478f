/*
 * Wires account lookups to the user-data-service SA API. A security-account remote is built on
 * userSaRestTemplate and the configured server URL, then wrapped by UserSaAccountService and
 * exposed under the AccountService type.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.account.remote.user.sa.UserSaSecurityAccountRemote;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.account.service.UserSaAccountService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Initializes userSaRemoteConfiguration first; that class defines userSaRestTemplate.
 */
@DependsOn("userSaRemoteConfiguration")
@Configuration("userSaSecurityAccountServiceConfiguration")
public class UserSaSecurityAccountServiceConfiguration {
	
	@Bean
	public UserSaSecurityAccountRemote userSaSecurityAccountRemote(RestTemplate userSaRestTemplate, @Value("${user-data-service-sa-api.server.url:http://localhost:8080}") String userDataServiceSaApiServerUrl) {
		return new UserSaSecurityAccountRemote(userSaRestTemplate, userDataServiceSaApiServerUrl);
	}
	
	/**
	 * Declared as AccountService, so injection points that ask for AccountService receive this
	 * UserSaAccountService instance.
	 */
	@Bean
	public AccountService accountService(UserSaSecurityAccountRemote userSaSecurityAccountRemote) {
		return new UserSaAccountService(userSaSecurityAccountRemote);
	}
	
}
