/*
 * Registers the face-certify guard service as faceCertifyGuardService, wiring it with the attest
 * server URL prefix, the shared guard token store and the FaceRemote agent. @DependsOn makes
 * guardDomainCoreConfiguration, which registers the token store, initialise first.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.facecertify.FaceCertifyGuardService;
import com.mirario.insititute.attest.server.remote.domain.agent.FaceRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainFaceCertifyConfiguration")
public class GuardDomainFaceCertifyConfiguration {
    
    /**
     * The explicit bean name lets callers pick this GuardService out of the several beans of that
     * type.
     */
    @Bean(name="faceCertifyGuardService")
    public GuardService faceCertifyGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            GuardTokenStore guardTokenStore,
            FaceRemote faceRemote) {
        
        return new FaceCertifyGuardService(attestServerPrefix, guardTokenStore, faceRemote);
        
    }
    
}
