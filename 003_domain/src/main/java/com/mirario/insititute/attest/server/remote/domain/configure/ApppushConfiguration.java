/*
 * Registers the app-push remote and the app-push service as beans, each created through its
 * no-argument constructor, so neither factory method injects anything into them.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.apppush.poa.ApppushRemote;
import com.mirario.insititute.attest.server.remote.domain.apppush.service.ApppushService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("apppushConfiguration")
public class ApppushConfiguration {
	@Bean
	public ApppushRemote apppushRemote() {
		return new ApppushRemote();
	}
	
	@Bean
	public ApppushService apppushService() {
		return new ApppushService();
	}
}
