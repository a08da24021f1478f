/*
 * Spring configuration that component-scans the passwordless domain package and its subpackages,
 * so the services, remotes and configurations there become beans.
 */
package com.mirario.insititute.token.server.passwordless.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Loads when the enabled property equals true or is absent; any other value switches off the whole
 * scan.
 */
@Configuration
@ConditionalOnProperty(
        name = "com.mirario.insititute.token.server.passwordless.domain.autoconfigure.enabled",
        havingValue = "true",
        matchIfMissing = true
)
@ComponentScan(basePackages = {
        "com.mirario.insititute.token.server.passwordless.domain"
})
public class PasswordlessDomainAutoConfigure {
}
