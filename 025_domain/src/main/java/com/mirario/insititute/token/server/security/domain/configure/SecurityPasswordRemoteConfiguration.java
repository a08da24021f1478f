/*
 * Builds the HTTP client chain used for remote password verification. A pooled Apache HttpClient
 * is wrapped in a request factory, a RestTemplate is built on that factory, and
 * SecurityPasswordRemote gets that template plus the configured verify URL.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.password.remote.SecurityPasswordRemote;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration("securityPasswordRemoteConfiguration")
public class SecurityPasswordRemoteConfiguration {
	
	/**
	 * The pool allows up to 2048 open connections overall and 512 to any single host route, so
	 * calls to one verify URL use at most 512 at once.
	 */
	private int maxConnTotal = 2048;
	private int maxConnPerRoute = 512;
	
	@Bean
	public ClientHttpRequestFactory securityPasswordSimpleClientHttpRequestFactory() {
		CloseableHttpClient defaultHttpClient = HttpClients.custom()
				.setMaxConnTotal(maxConnTotal)
				.setMaxConnPerRoute(maxConnPerRoute)
				.build();
		
		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
		// Both timeouts are in milliseconds, so a call that cannot connect, or that waits on a
		// silent server, gives up after 5 seconds.
		factory.setReadTimeout(5000);
		factory.setConnectTimeout(5000);
		return factory;
		
	}
	
	@Bean
	public RestTemplate securityPasswordRestTemplate(ClientHttpRequestFactory securityPasswordSimpleClientHttpRequestFactory) {
		return new RestTemplate(securityPasswordSimpleClientHttpRequestFactory);
	}
	
	@Bean
	public SecurityPasswordRemote securityPasswordRemote(RestTemplate securityPasswordRestTemplate,
			@Value("${token-server.security.password.verify.url:}") String securityPasswordVerifyUrl) {
		return new SecurityPasswordRemote(securityPasswordRestTemplate, securityPasswordVerifyUrl);
	}

}
