/*
 * Registers the federated-auth GuardService bean from the attest-server.prefix property, which
 * falls back to a local default when unset, and from the shared GuardTokenStore.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.fedauth.FedAuthGuardService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainFedAuthConfiguration")
public class GuardDomainFedAuthConfiguration {
    @Bean(name = "fedAuthGuardService")
    public GuardService fedAuthGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                            GuardTokenStore guardTokenStore) {
        // Needs no remote sender, so only the prefix and the store are passed.
        return new FedAuthGuardService(attestServerPrefix, guardTokenStore);
    }
}
