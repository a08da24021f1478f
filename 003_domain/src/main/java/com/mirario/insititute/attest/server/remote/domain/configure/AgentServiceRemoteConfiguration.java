/*
 * Produces the HTTP client stack for agent-service calls: a pooled Apache HttpClient wrapped in a
 * Spring request factory, which the agentServiceRestTemplate bean then uses. A property chooses
 * between a TLS client loaded with optional key and trust stores and a plain default client. Both
 * branches use the same pool limits and 15-second timeouts.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.ResourceUtils;
import org.springframework.web.client.RestTemplate;

@Configuration("agentServiceRemoteConfiguration")
public class AgentServiceRemoteConfiguration {
	
	/**
	 * Pool cap across all hosts; because each route is capped at 512, all 2048 connections are
	 * only reachable when at least four distinct routes are in use.
	 */
	private int maxConnTotal = 2048;
	
	private int maxConnPerRoute = 512;
	
	@Bean
	public ClientHttpRequestFactory agentServiceSimpleClientHttpRequestFactory(
			@Value("${tpas-agent-service.client-auth.enabled:false}") boolean enabled,
			@Value("${tpas-agent-service.client-auth.key-password:}") String keyPassword,
			@Value("${tpas-agent-service.client-auth.key-store:}") String keyStore,
			@Value("${tpas-agent-service.client-auth.key-store-password:}") String keyStorePassword,
			@Value("${tpas-agent-service.client-auth.trust-store:}") String trustStore,
			@Value("${tpas-agent-service.client-auth.trust-store-password:}") String trustStorePassword
			) {
		
		// With client auth off, no store is read and control falls through to the default client
		// below.
		if (enabled) {
			try {
				SSLContextBuilder sslContextBuilder = SSLContexts.custom();
				// Key material is loaded only when a key store location is given; ResourceUtils
				// accepts either a classpath: location or a file path.
				if (keyStore != null && !keyStore.isEmpty()) {
					sslContextBuilder.loadKeyMaterial(ResourceUtils.getFile(keyStore), keyStorePassword.toCharArray(),  keyPassword.toCharArray());
				}
				if (trustStore != null && !trustStore.isEmpty()) {
					sslContextBuilder.loadTrustMaterial(ResourceUtils.getFile(trustStore), trustStorePassword.toCharArray());
				}
				
				SSLContext sslContext = sslContextBuilder.build();
				// 将SSLConnectionSocketFactory对象添加到HttpClientBuilder实例
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				
				CloseableHttpClient httpClient = HttpClients.custom().setMaxConnTotal(maxConnTotal)
						  .setMaxConnPerRoute(maxConnPerRoute)
						  .setSSLSocketFactory(sslsf)
						  .build();
	
				HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
				// Timeouts are in milliseconds, so 15000 means fifteen seconds for both reading
				// and connecting.
				factory.setReadTimeout(15000);
				factory.setConnectTimeout(15000);
				return factory;
			} catch (Exception e) {
				// Any failure while reading the stores or building the context stops bean creation
				// instead of falling back to the default client.
				throw new IllegalStateException("Failed to build client auth SSL context", e);
			}
		}
		
		CloseableHttpClient defaultHttpClient = HttpClients.custom().setMaxConnTotal(maxConnTotal)
				  .setMaxConnPerRoute(maxConnPerRoute)
				  .build();

		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
		factory.setReadTimeout(15000);
		factory.setConnectTimeout(15000);
		return factory;
	}
	
	
	/**
	 * The parameter name matches the factory bean above, which selects it when other
	 * ClientHttpRequestFactory beans share the context.
	 */
	@Bean
	public RestTemplate agentServiceRestTemplate(ClientHttpRequestFactory agentServiceSimpleClientHttpRequestFactory) {
		return new RestTemplate(agentServiceSimpleClientHttpRequestFactory);
	}
	
	

}
