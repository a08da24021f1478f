/*
 * Wires the CAS SA attest service from two remote clients, one for settings and one for
 * applications, each built on casSaRestTemplate and the same server URL property. Spring creates
 * both remotes first because casSaAttestService takes them as parameters.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa.CasSaAttestApplicationRemote;
import com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa.CasSaAttestSettingRemote;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Initializes the casSaRemoteConfiguration bean before this one; that configuration is expected to
 * supply casSaRestTemplate.
 */
@DependsOn("casSaRemoteConfiguration")
@Configuration("casSaAttestServiceConfiguration")
public class CasSaAttestServiceConfiguration {
	
	@Bean
	public CasSaAttestSettingRemote casSaAttestSettingRemote(RestTemplate casSaRestTemplate, @Value("${cas-server-sa-api.server.url:http://localhost:8080}") String casServerSaApiServerUrl) {
		return new CasSaAttestSettingRemote(casSaRestTemplate, casServerSaApiServerUrl);
	}
	
	@Bean
	public CasSaAttestApplicationRemote casSaAttestApplicationRemote(RestTemplate casSaRestTemplate, @Value("${cas-server-sa-api.server.url:http://localhost:8080}") String casServerSaApiServerUrl) {
		return new CasSaAttestApplicationRemote(casSaRestTemplate, casServerSaApiServerUrl);
	}
	
	@Bean
	public CasSaAttestService casSaAttestService(CasSaAttestApplicationRemote casSaAttestApplicationRemote, CasSaAttestSettingRemote casSaAttestSettingRemote) {
		return new CasSaAttestService(casSaAttestApplicationRemote, casSaAttestSettingRemote);
	}

}
