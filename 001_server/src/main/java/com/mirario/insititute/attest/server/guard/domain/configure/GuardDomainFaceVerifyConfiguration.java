/*
 * Registers the face-verify GuardService bean from the attest-server.prefix property, which falls
 * back to a local default when unset, the shared GuardTokenStore and a FaceRemote, all resolved by
 * Spring.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.faceverify.FaceVerifyGuardService;
import com.mirario.insititute.attest.server.remote.domain.agent.FaceRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainFaceVerifyConfiguration")
public class GuardDomainFaceVerifyConfiguration {
    @Bean(name = "faceVerifyGuardService")
    public GuardService faceVerifyGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                               GuardTokenStore guardTokenStore,
                                               FaceRemote faceRemote) {
        // All three dependencies are passed through the constructor, unlike the app-push service,
        // which gets its sender by field injection.
        return new FaceVerifyGuardService(attestServerPrefix, guardTokenStore, faceRemote);
    }
}
