/*
 * Wires the account lookup chain: a remote client built from a RestTemplate and a base URL, then
 * an account service built from that client and a config retriever.
 */
package com.mirario.insititute.token.server.account.domain.configure;

import com.mirario.insititute.token.server.account.domain.remote.user.sa.UserSaSecurityAccountRemote;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.account.domain.service.UserSaAccountService;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.client.RestTemplate;

/**
 * Forces the bean named userSaRemoteConfiguration to be created before this configuration and its
 * beans.
 */
@DependsOn("userSaRemoteConfiguration")
@Configuration("userSaSecurityAccountServiceConfiguration")
public class UserSaSecurityAccountServiceConfiguration {

    /**
     * Without the URL property the client targets port 8080 on localhost; the parameter name lets
     * Spring pick a bean named userSaRestTemplate when several RestTemplate beans exist.
     */
    @Bean
    public UserSaSecurityAccountRemote userSaSecurityAccountRemote(final RestTemplate userSaRestTemplate,
            final @Value("${user-data-service-sa-api.server.url:http://localhost:8080}") String userDataServiceSaApiServerUrl) {
        return new UserSaSecurityAccountRemote(userSaRestTemplate, userDataServiceSaApiServerUrl);
    }

    /**
     * Exposes the service only as the AccountService type, so callers depend on that type while it
     * uses the remote client defined above.
     */
    @Bean
    public AccountService accountService(final ConfigRetriever casServerSaApiConfigRetriever,
            final UserSaSecurityAccountRemote userSaSecurityAccountRemote) {
        return new UserSaAccountService(casServerSaApiConfigRetriever, userSaSecurityAccountRemote);
    }

}
