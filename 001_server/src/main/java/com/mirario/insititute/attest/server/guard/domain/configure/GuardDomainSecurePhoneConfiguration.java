/*
 * Registers the secure-phone GuardService bean from the attest-server.prefix property, which falls
 * back to a local default when unset, the shared GuardTokenStore and an SmsSenderRemote, all
 * resolved by Spring.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.securephone.SecurePhoneGuardService;
import com.mirario.insititute.attest.server.remote.domain.agent.SmsSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainSecurePhoneConfiguration")
public class GuardDomainSecurePhoneConfiguration {
    @Bean(name = "securePhoneGuardService")
    public GuardService securePhoneGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                                GuardTokenStore guardTokenStore,
                                                SmsSenderRemote smsSenderRemote) {
        // The SMS sender is passed through the constructor, so this bean cannot be created unless
        // an SmsSenderRemote bean exists.
        return new SecurePhoneGuardService(attestServerPrefix, guardTokenStore, smsSenderRemote);
    }
}
