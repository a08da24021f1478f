/*
 * Registers the security key remote and the security key service as beans, each created through
 * its no-argument constructor, so these factory methods inject nothing into either.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.securitykey.api.SecurityKeyRemote;
import com.mirario.insititute.attest.server.remote.domain.securitykey.service.SecurityKeyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("securityKeyConfiguration")
public class SecurityKeyConfiguration {
	@Bean
	public SecurityKeyRemote securityKeyRemote() {
		return new SecurityKeyRemote();
	}
	
	@Bean
	public SecurityKeyService securityKeyService() {
		return new SecurityKeyService();
	}
}
