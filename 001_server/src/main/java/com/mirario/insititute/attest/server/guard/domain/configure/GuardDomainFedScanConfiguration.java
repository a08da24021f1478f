/*
 * Registers fedScanGuardService, a GuardService built from the attest server URL prefix and the
 * token store; ordering after guardDomainCoreConfiguration ensures the store bean chosen there
 * exists first.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.fedscan.FedScanGuardService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainFedScanConfiguration")
public class GuardDomainFedScanConfiguration {
    
    /**
     * Only the prefix and the store are passed; unlike the face-certify service, no remote agent
     * is injected.
     */
    @Bean(name="fedScanGuardService")
    public GuardService fedScanGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            GuardTokenStore guardTokenStore) {
        
        return new FedScanGuardService(attestServerPrefix, guardTokenStore);
        
    }
    
}
