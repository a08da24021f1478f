/*
 * Registers passwordGuardService with the URL prefix, the shared token store and
 * UserSaSecurityAccountRemote. Ordering after guardDomainCoreConfiguration ensures the store bean
 * exists before this one is built.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.password.PasswordGuardService;
import com.mirario.insititute.attest.server.remote.domain.account.remote.user.sa.UserSaSecurityAccountRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainPasswordConfiguration")
public class GuardDomainPasswordConfiguration {
    
    /**
     * Parameters arrive as prefix, remote, store, but the constructor expects prefix, store,
     * remote; the call below reorders them, so keep the two lists in step when editing either.
     */
    @Bean(name="passwordGuardService")
    public GuardService passwordGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            UserSaSecurityAccountRemote userSaSecurityAccountRemote,
            GuardTokenStore guardTokenStore) {
        
        return new PasswordGuardService(attestServerPrefix, 
                guardTokenStore,
                userSaSecurityAccountRemote);
        
    }
    
}
