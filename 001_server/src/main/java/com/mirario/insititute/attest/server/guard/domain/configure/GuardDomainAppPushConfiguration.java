/*
 * Registers the app-push GuardService bean, built from the attest-server.prefix property, which
 * falls back to a local default when unset, and from the shared GuardTokenStore.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.apppush.AppPushGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainAppPushConfiguration")
public class GuardDomainAppPushConfiguration {
    @Bean(name = "appPushGuardService")
    public GuardService appPushGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                            GuardTokenStore guardTokenStore) {
        // The push service is injected into the returned bean by Spring afterwards, not passed
        // here.
        return new AppPushGuardService(attestServerPrefix, guardTokenStore);
    }
}
