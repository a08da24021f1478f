/*
 * Produces the HTTP client stack for calls to the user-data-service SA API: a pooled Apache
 * HttpClient wrapped in a Spring request factory, which userSaRestTemplate then uses. A property
 * chooses between a TLS client loaded with optional key and trust stores and a default client. The
 * two branches share pool limits but differ in timeouts: 5 seconds with client auth and 15 seconds
 * without.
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

@Configuration("userSaRemoteConfiguration")
public class UserSaRemoteConfiguration {
	
	/**
	 * Total pool size; reaching it needs several routes, because each route is capped at
	 * maxConnPerRoute, for example 2048 / 512 = 4 routes.
	 */
	private int maxConnTotal = 2048;
	
	private int maxConnPerRoute = 512;
	
	@Bean
	public ClientHttpRequestFactory userSaSimpleClientHttpRequestFactory(
			@Value("${user-data-service-sa-api.client-auth.enabled:false}") boolean enabled,
			@Value("${user-data-service-sa-api.client-auth.key-password:}") String keyPassword,
			@Value("${user-data-service-sa-api.client-auth.key-store:}") String keyStore,
			@Value("${user-data-service-sa-api.client-auth.key-store-password:}") String keyStorePassword,
			@Value("${user-data-service-sa-api.client-auth.trust-store:}") String trustStore,
			@Value("${user-data-service-sa-api.client-auth.trust-store-password:}") String trustStorePassword
			) {
		
		if (enabled) {
			try {
				SSLContextBuilder sslContextBuilder = SSLContexts.custom();
				// Each store is optional, and a null or empty location skips it, so a trust store
				// alone or a key store alone is accepted.
				if (keyStore != null && !keyStore.isEmpty()) {
					sslContextBuilder.loadKeyMaterial(ResourceUtils.getFile(keyStore), keyStorePassword.toCharArray(),  keyPassword.toCharArray());
				}
				if (trustStore != null && !trustStore.isEmpty()) {
					sslContextBuilder.loadTrustMaterial(ResourceUtils.getFile(trustStore), trustStorePassword.toCharArray());
				}
				
				// The socket factory wraps this context with the library's default hostname
				// verifier, so host names are still checked against the server certificates.
				SSLContext sslContext = sslContextBuilder.build();
				// 将SSLConnectionSocketFactory对象添加到HttpClientBuilder实例
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				
				CloseableHttpClient httpClient = HttpClients.custom().setMaxConnTotal(maxConnTotal)
						  .setMaxConnPerRoute(maxConnPerRoute)
						  .setSSLSocketFactory(sslsf)
						  .build();
	
				HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
				// Client-auth calls time out after 5000 ms for reads and connects, a third of the
				// 15000 ms that the default branch uses.
				factory.setReadTimeout(5000);
				factory.setConnectTimeout(5000);
				return factory;
			} catch (Exception e) {
				// Failures while reading a store or building the context stop startup with this
				// message instead of falling back to the default client.
				throw new IllegalStateException("Failed to build TLS client for user-data-service-sa-api", e);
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
	
	
	@Bean
	public RestTemplate userSaRestTemplate(ClientHttpRequestFactory userSaSimpleClientHttpRequestFactory) {
		return new RestTemplate(userSaSimpleClientHttpRequestFactory);
	}
	
}
