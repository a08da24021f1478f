/*
 * Spring configuration that builds three beans in a chain: a pooled Apache HttpClient request
 * factory, a RestTemplate over that factory, and an IPAddrRemote that uses the RestTemplate with a
 * base URL property. When ipaddr.client-auth.enabled is true, the factory's client gets an SSL
 * context built from the configured key store and trust store for client-certificate https calls.
 * Otherwise it uses the library's default client. Both branches share the same pool limits and
 * timeouts.
 */
package com.mirario.insititute.token.server.security.domain.ipaddr.configuration;

import com.mirario.insititute.token.server.security.domain.ipaddr.IPAddrRemote;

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

@Configuration("ipaddrRemoteConfiguration")
public class IPAddrRemoteConfiguration {

    /**
     * Pool caps used by both branches: at most 2048 open connections overall and 512 to any single
     * route.
     */
    private int maxConnTotal = 2048; 
    private int maxConnPerRoute = 512;

    @Bean(name = "ipaddrSimpleClientHttpRequestFactory")
    public ClientHttpRequestFactory ipaddrSimpleClientHttpRequestFactory(@Value("${ipaddr.client-auth.enabled:false}") boolean enabled,
    		@Value("${ipaddr.client-auth.key-password:}") String keyPassword, 
    		@Value("${ipaddr.client-auth.key-store:}") String keyStore,
    		@Value("${ipaddr.client-auth.key-store-password:}") String keyStorePassword,
    		@Value("${ipaddr.client-auth.trust-store:}") String trustStore,
    		@Value("${ipaddr.client-auth.trust-store-password:}") String trustStorePassword) {
    	
    	// 使用客户端证书，主要针对 https 协议的 url
        if (enabled) {
            // If any key or trust material fails to load, startup stops rather than falling back
            // to the plain client below.
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                // Empty paths skip that material; the key password and key store password then go
                // unused. A null password with a non-empty path throws here and also stops startup.
                if (keyStore != null && !keyStore.isEmpty()) {
                	// ResourceUtils.getFile needs the location to resolve to a real file, so a
                	// classpath: entry packed inside a jar fails here. The store password opens
                	// the key store, and the key password unlocks the private key.
                	sslContextBuilder.loadKeyMaterial(ResourceUtils.getFile(keyStore), keyStorePassword.toCharArray(), keyPassword.toCharArray());
                }
                if (trustStore != null && !trustStore.isEmpty()) {
                	// Loaded certificates become the trusted set for server certificates on this
                	// client.
                	sslContextBuilder.loadTrustMaterial(ResourceUtils.getFile(trustStore), trustStorePassword.toCharArray());
                }
                // With both paths empty, the context is built without custom material and falls
                // back to the JVM defaults.
                SSLContext sslContext = sslContextBuilder.build();

                // The default hostname verifier still requires the server certificate to match the
                // requested host.
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                CloseableHttpClient httpClient = HttpClients.custom().setMaxConnTotal(maxConnTotal).setMaxConnPerRoute(maxConnPerRoute).setSSLSocketFactory(sslsf).build();

                HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
                // Waits up to 60000 ms for response data and up to 5000 ms to open a connection.
                requestFactory.setReadTimeout(60 * 1000);
                requestFactory.setConnectTimeout(5 * 1000);

                return requestFactory;
            } catch (Exception e) {
                // Wrapping in an unchecked exception makes creation of this bean fail, which stops
                // the context from starting.
                throw new IllegalStateException("Failed to build ipaddr client auth SSL context", e);
            }
        }

        // 未启用客户端证书时，使用默认客户端
        CloseableHttpClient defaultHttpClient = HttpClients.custom().setMaxConnTotal(maxConnTotal).setMaxConnPerRoute(maxConnPerRoute).build();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
        requestFactory.setReadTimeout(60 * 1000);
        requestFactory.setConnectTimeout(5 * 1000);

        return requestFactory;
    }
    
    @Bean(name = "ipaddrRestTemplate")
    public RestTemplate ipaddrRestTemplate(ClientHttpRequestFactory ipaddrSimpleClientHttpRequestFactory) {
        return new RestTemplate(ipaddrSimpleClientHttpRequestFactory);
    }
    
    @Bean(name = "ipaddrRemote")
    public IPAddrRemote ipaddrRemote(RestTemplate ipaddrRestTemplate,
    		@Value("${ipaddr.server.url:http://localhost:9090}") String ipaddrServerUrl) {
    	return new IPAddrRemote(ipaddrRestTemplate, ipaddrServerUrl);
    }

}
