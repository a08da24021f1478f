/*
 * Builds the HTTP client behind the agentServiceRestTemplate bean. When
 * tpas-agent-service.client-auth.enabled is true it builds a TLS client from the configured key
 * and trust stores; otherwise it builds a plain pooled client. Spring first calls the factory
 * method, then hands its result to the RestTemplate method. Both branches share the pool limits
 * and 15 second timeouts.
 */
package com.mirario.insititute.token.server.remote.domain.configure;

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
     * Caps open connections across all hosts for this client; the value is fixed here and not read
     * from configuration.
     */
    private int maxConnTotal = 2048;

    /**
     * Caps connections per host: with 512 per route under 2048 in total, four distinct hosts can
     * each fill their share before the total cap blocks new connections.
     */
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
        // A failure while building the TLS client stops startup, so a bad keystore is not
        // silently replaced by the plain client below.
        if (enabled) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                // A blank key store path skips loading key material, so no client certificate is
                // loaded even though client auth is enabled.
                if (keyStore != null && !keyStore.isEmpty()) {
                    // ResourceUtils accepts a plain path, a file: URL or a classpath: location,
                    // but the resource must exist as a file on disk; otherwise it throws, and the
                    // catch turns that into a startup failure.
                    sslContextBuilder.loadKeyMaterial(ResourceUtils.getFile(keyStore),
                            keyStorePassword.toCharArray(), keyPassword.toCharArray());
                }
                // Trust material is loaded only when a trust store path is given; otherwise the
                // builder's trust settings stay untouched.
                if (trustStore != null && !trustStore.isEmpty()) {
                    sslContextBuilder.loadTrustMaterial(ResourceUtils.getFile(trustStore),
                            trustStorePassword.toCharArray());
                }

                SSLContext sslContext = sslContextBuilder.build();
                // The default hostname verifier rejects a server whose certificate does not match
                // the requested host name.
                SSLConnectionSocketFactory sslsf =
                        new SSLConnectionSocketFactory(sslContext,
                                SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                // Each factory builds its own pool, so this client shares no connections with the
                // user SA client, even though both use the same limits.
                CloseableHttpClient httpClient = HttpClients.custom()
                        .setMaxConnTotal(maxConnTotal)
                        .setMaxConnPerRoute(maxConnPerRoute)
                        .setSSLSocketFactory(sslsf)
                        .build();
                HttpComponentsClientHttpRequestFactory factory =
                        new HttpComponentsClientHttpRequestFactory(
                                httpClient);
                // Both values are milliseconds: 15000 allows 15 seconds to connect and 15 seconds
                // of waiting for response data.
                factory.setReadTimeout(15000);
                factory.setConnectTimeout(15000);
                return factory;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to build client auth SSL context", e);
            }
        }
        // Reached when client auth is disabled; this client uses no custom key or trust material.
        CloseableHttpClient defaultHttpClient = HttpClients.custom()
                .setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute)
                .build();
        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
        factory.setReadTimeout(15000);
        factory.setConnectTimeout(15000);
        return factory;
    }

    /**
     * The parameter name matches the factory bean's name, which lets Spring pick this factory over
     * the user SA ClientHttpRequestFactory when it injects by type.
     */
    @Bean
    public RestTemplate agentServiceRestTemplate(ClientHttpRequestFactory agentServiceSimpleClientHttpRequestFactory) {
        return new RestTemplate(agentServiceSimpleClientHttpRequestFactory);
    }

}
