/*
 * Registers the secure-email GuardService bean from the attest-server.prefix property, which falls
 * back to a local default when unset, the shared GuardTokenStore and a MailSenderRemote, all
 * resolved by Spring.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.secureemail.SecureEmailGuardService;
import com.mirario.insititute.attest.server.remote.domain.agent.MailSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainSecureEmailConfiguration")
public class GuardDomainSecureEmailConfiguration {
    @Bean(name = "secureEmailGuardService")
    public GuardService secureEmailGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                                GuardTokenStore guardTokenStore,
                                                MailSenderRemote mailSenderRemote) {
        // The mail sender is passed through the constructor, so this bean cannot be created unless
        // a MailSenderRemote bean exists.
        return new SecureEmailGuardService(attestServerPrefix, guardTokenStore, mailSenderRemote);
    }
}
