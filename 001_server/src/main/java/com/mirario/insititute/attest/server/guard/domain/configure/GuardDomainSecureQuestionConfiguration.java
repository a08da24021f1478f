/*
 * Registers secureQuestionGuardService with the URL prefix, the shared token store and an
 * AccountService, after guardDomainCoreConfiguration has registered the store.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.securequestion.SecureQuestionGuardService;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainSecureQuestionConfiguration")
public class GuardDomainSecureQuestionConfiguration {
    
    /**
     * AccountService is injected by type; the parameter name userSaAccountService only decides the
     * match when more than one AccountService bean exists, and none matching that name then fails
     * startup.
     */
    @Bean(name="secureQuestionGuardService")
    public GuardService secureQuestionGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            GuardTokenStore guardTokenStore,
            AccountService userSaAccountService) {
        
        return new SecureQuestionGuardService(attestServerPrefix, guardTokenStore, userSaAccountService);
        
    }
    
}
