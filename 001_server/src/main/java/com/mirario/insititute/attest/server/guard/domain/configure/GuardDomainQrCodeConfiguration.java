/*
 * Registers the QR-code GuardService bean from the attest-server.prefix property, which falls back
 * to a local default when unset, and from the shared GuardTokenStore.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.qrcode.QrCodeGuardService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes the configuration named guardDomainCoreConfiguration initialise before this one.
 */
@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainQrCodeConfiguration")
public class GuardDomainQrCodeConfiguration {
    @Bean(name = "qrCodeGuardService")
    public GuardService qrCodeGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}")String attestServerPrefix,
                                           GuardTokenStore guardTokenStore) {
        // Only the prefix and the store are needed, so no remote sender is injected.
        return new QrCodeGuardService(attestServerPrefix, guardTokenStore);
    }
}
