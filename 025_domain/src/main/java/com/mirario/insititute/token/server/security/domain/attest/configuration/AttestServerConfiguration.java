/*
 * Builds the HTTP client that calls the attest server and registers the remote guards and login
 * detectors as Spring beans. Control flows in one chain: the request factory bean feeds the
 * RestTemplate bean, and each of the four guard remotes is given that one template plus the attest
 * server base URL. When client auth is enabled, the factory's pooled client uses an SSL context
 * built from an optional key store and an optional trust store. Otherwise it gets a plain pooled
 * client. Both branches share the same pool limits and timeouts. The detectors are built with no
 * arguments; Spring fills their @Autowired fields because they are returned from @Bean methods.
 */
package com.mirario.insititute.token.server.security.domain.attest.configuration;

import com.mirario.insititute.token.server.security.domain.attest.detect.Detector;
import com.mirario.insititute.token.server.security.domain.attest.detect.UserTrustDeviceDetector;
import com.mirario.insititute.token.server.security.domain.attest.detect.UsernameLoginDeviceDetector;
import com.mirario.insititute.token.server.security.domain.attest.detect.UsernameLoginIpDetector;
import com.mirario.insititute.token.server.security.domain.attest.detect.UsernameRecentDeviceDetector;
import com.mirario.insititute.token.server.security.domain.attest.guard.FaceVerifyGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.FedAuthGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecureEmailGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecurePhoneGuardRemote;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.ResourceUtils;
import org.springframework.web.client.RestTemplate;

@Configuration("attestServerConfiguration")
public class AttestServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AttestServerConfiguration.class);

    /**
     * Connection pool caps used by both client branches: at most 2048 open connections in total
     * and 512 to any one route (target host and port).
     */
    private int maxConnTotal = 2048;
    private int maxConnPerRoute = 512;

    /**
     * Yields a factory backed by a pooled Apache HttpClient, with mutual TLS material only when
     * attest.client-auth.enabled is true. A failure while building the SSL branch stops context
     * startup rather than falling back to the plain client.
     */
    @Bean(name = "attestServerSimpleClientHttpRequestFactory")
    public ClientHttpRequestFactory attestServerSimpleClientHttpRequestFactory(
            @Value("${attest.client-auth.enabled:false}") boolean enabled,
            @Value("${attest.client-auth.key-password:}") String keyPassword,
            @Value("${attest.client-auth.key-store:}") String keyStore,
            @Value("${attest.client-auth.key-store-password:}") String keyStorePassword,
            @Value("${attest.client-auth.trust-store:}") String trustStore,
            @Value("${attest.client-auth.trust-store-password:}") String trustStorePassword
    ) {

        if (enabled) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();

                // The key store is optional. When it is blank, no client certificate is presented,
                // but a custom trust store can still apply.
                if (keyStore != null && !keyStore.isEmpty()) {
                    // ResourceUtils.getFile resolves "classpath:" and file paths, but it fails on
                    // a classpath resource packed inside a jar, because that resource is not a
                    // file on disk.
                    sslContextBuilder.loadKeyMaterial(
                            ResourceUtils.getFile(keyStore),
                            keyStorePassword.toCharArray(),
                            keyPassword.toCharArray()); // 加载, 私钥/自己身份/自己证书
                }

                // When no trust store is given, the SSL context keeps the JVM's default trust
                // managers for checking the server certificate.
                if (trustStore != null && !trustStore.isEmpty()) {
                    sslContextBuilder.loadTrustMaterial(
                            ResourceUtils.getFile(trustStore),
                            trustStorePassword.toCharArray());
                }

                SSLContext sslContext = sslContextBuilder.build();

                // The default hostname verifier rejects a server whose certificate does not match
                // the requested host, even if the certificate chain is trusted.
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                        sslContext,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                final CloseableHttpClient httpClient = HttpClients.custom()
                        .setMaxConnTotal(maxConnTotal)
                        .setMaxConnPerRoute(maxConnPerRoute)
                        .setSSLSocketFactory(sslsf)
                        .build();

                final HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
                // 60 s to wait for response data and 5 s to open a connection. The plain branch
                // below uses the same values.
                factory.setReadTimeout(60 * 1000);
                factory.setConnectTimeout(5 * 1000);

                return factory;

            } catch (Exception e) {
                // Any checked failure, such as a missing store file or a wrong password, is
                // wrapped so that bean creation fails with this message and the original cause.
                throw new IllegalStateException("Failed to initialize attest client SSL context", e);
            }
        }

        // Reached only when client auth is disabled. This client has no custom SSL socket factory,
        // so it presents no client certificate.
        final CloseableHttpClient defaultHttpClient = HttpClients.custom()
                .setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute)
                .build();

        final HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(defaultHttpClient);
        factory.setReadTimeout(60 * 1000);
        factory.setConnectTimeout(5 * 1000);

        return factory;
    }

    /**
     * The parameter is matched by type. If several ClientHttpRequestFactory beans exist, its name
     * selects the factory bean defined above.
     */
    @Bean(name = "attestServerRestTemplate")
    public RestTemplate attestServerRestTemplate(
            final ClientHttpRequestFactory attestServerSimpleClientHttpRequestFactory) {

        return new RestTemplate(attestServerSimpleClientHttpRequestFactory);
    }

    /**
     * All four guard remotes share one RestTemplate, and with it one connection pool and one base
     * URL. The URL defaults to a local address on port 8071 when attest.server.url is unset.
     */
    @Bean
    public SecureEmailGuardRemote secureEmailGuardRemote(
            final RestTemplate attestServerRestTemplate,
            @Value(value = "${attest.server.url:http://localhost:8071/attest}") final String attestServerUrl) {

        log.debug("AttestServerConfiguration.secureEmailGuardRemote, {}{}", attestServerUrl);

        return new SecureEmailGuardRemote(attestServerRestTemplate, attestServerUrl);
    }

    @Bean
    public SecurePhoneGuardRemote securePhoneGuardRemote(
            final RestTemplate attestServerRestTemplate,
            @Value(value = "${attest.server.url:http://localhost:8071/attest}") final String attestServerUrl) {

        log.debug("AttestServerConfiguration.securePhoneGuardRemote, {}{}", attestServerUrl);

        return new SecurePhoneGuardRemote(attestServerRestTemplate, attestServerUrl);
    }

    @Bean
    public FedAuthGuardRemote fedAuthGuardRemote(
            final RestTemplate attestServerRestTemplate,
            @Value(value = "${attest.server.url:http://localhost:8071/attest}") final String attestServerUrl) {

        log.debug("AttestServerConfiguration.fedAuthGuardRemote, {}{}", attestServerUrl);

        return new FedAuthGuardRemote(attestServerRestTemplate, attestServerUrl);
    }

    @Bean
    public FaceVerifyGuardRemote faceVerifyGuardRemote(
            final RestTemplate attestServerRestTemplate,
            @Value(value = "${attest.server.url:http://localhost:8071/attest}") final String attestServerUrl) {

        log.debug("AttestServerConfiguration.faceVerifyGuardRemote, {}{}", attestServerUrl);

        return new FaceVerifyGuardRemote(attestServerRestTemplate, attestServerUrl);
    }

    /**
     * Each detector bean is named, so callers can choose one by name among several Detector beans.
     */
    @Bean(name = "usernameLoginIpDetector")
    public Detector usernameLoginIpDetector() {

        log.debug("AttestServerConfiguration.usernameLoginIpDetector");

        return new UsernameLoginIpDetector();
    }

    @Bean(name = "usernameLoginDeviceDetector")
    public Detector usernameLoginDeviceDetector() {

        log.debug("AttestServerConfiguration.usernameLoginDeviceDetector");

        return new UsernameLoginDeviceDetector();
    }

    @Bean(name = "usernameRecentDeviceDetector")
    public Detector usernameRecentDeviceDetector() {

        log.debug("AttestServerConfiguration.usernameRecentDeviceDetector");

        return new UsernameRecentDeviceDetector();
    }

    @Bean(name = "userTrustDeviceDetector")
    public Detector userTrustDeviceDetector() {

        log.debug("AttestServerConfiguration.userTrustDeviceDetector");

        return new UserTrustDeviceDetector();
    }

}
