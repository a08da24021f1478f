package com.mirario.insititute.attest.server.guard.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 守护域模块的自动装配
 */
@Configuration
@ConditionalOnProperty(
        name = "com.mirario.insititute.attest.server.guard.domain.autoconfigure.enabled",
        havingValue = "true",
        matchIfMissing = true
)
@ComponentScan(basePackages = "com.mirario.insititute.attest.server.guard.domain")
public class GuardDomainAutoConfigure {
}
