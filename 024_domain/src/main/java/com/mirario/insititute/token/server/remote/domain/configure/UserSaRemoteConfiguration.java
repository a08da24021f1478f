/*
 * Builds the HTTP client behind the userSaRestTemplate bean from the
 * user-data-service-sa-api.client-auth properties. When enabled is true it builds a TLS client
 * from the configured key and trust stores; otherwise it builds a plain pooled client. Spring
 * calls the factory method first and passes its result into the RestTemplate method. The TLS
 * branch waits at most 5 seconds, while the plain branch waits 15.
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

@Configuration("userSaRemoteConfiguration")
public class UserSaRemoteConfiguration {


    /**
     * Caps open connections across all hosts for this client; the value is fixed here rather than
     * configurable.
     */
    private int maxConnTotal = 2048;

    /**
     * Caps connections per host: 512 per route under 2048 in total lets four distinct hosts each
     * reach their full share.
     */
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
        // A failure while building the TLS client stops startup, so a bad keystore is not
        // silently replaced by the plain client below.
        if (enabled) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                // Without a key store path no key material is loaded, so no client certificate is
                // loaded even with client auth on.
                if (keyStore != null && !keyStore.isEmpty()) {
                    // ResourceUtils resolves plain paths, file: URLs and classpath: locations, but
                    // the resource must exist as a file on disk or the call throws, ending startup
                    // via the catch.
                    sslContextBuilder.loadKeyMaterial(ResourceUtils.getFile(keyStore),
                            keyStorePassword.toCharArray(), keyPassword.toCharArray());
                }
                if (trustStore != null && !trustStore.isEmpty()) {
                    // The trust store is optional; it is loaded only when its path is non-blank.
                    sslContextBuilder.loadTrustMaterial(ResourceUtils.getFile(trustStore),
                            trustStorePassword.toCharArray());
                }

                SSLContext sslContext = sslContextBuilder.build();
                // The default hostname verifier rejects a server whose certificate does not match
                // the requested host.
                SSLConnectionSocketFactory sslsf =
                        new SSLConnectionSocketFactory(sslContext,
                                SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                // This factory keeps its own connection pool, separate from the agent service
                // client's pool, despite the identical limits.
                CloseableHttpClient httpClient = HttpClients.custom()
                        .setMaxConnTotal(maxConnTotal)
                        .setMaxConnPerRoute(maxConnPerRoute)
                        .setSSLSocketFactory(sslsf)
                        .build();
                HttpComponentsClientHttpRequestFactory factory =
                        new HttpComponentsClientHttpRequestFactory(
                                httpClient);
                // Timeouts are in milliseconds, so the TLS client gives up after 5 seconds of
                // connecting or of waiting for response data.
                factory.setReadTimeout(5000);
                factory.setConnectTimeout(5000);
                return factory;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to build TLS client for user-data-service-sa-api", e);
            }
        }
        // Reached when client auth is disabled; this client uses no custom key or trust material.
        CloseableHttpClient defaultHttpClient = HttpClients.custom()
                .setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute)
                .build();
        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
        // The plain client waits three times longer, 15000 ms, than the TLS branch above.
        factory.setReadTimeout(15000);
        factory.setConnectTimeout(15000);
        return factory;
    }

    /**
     * The parameter name matches the factory bean's name, which is how Spring chooses this factory
     * over the agent service one when both have the type ClientHttpRequestFactory.
     */
    @Bean
    public RestTemplate userSaRestTemplate(ClientHttpRequestFactory userSaSimpleClientHttpRequestFactory) {
        return new RestTemplate(userSaSimpleClientHttpRequestFactory);
    }

}
