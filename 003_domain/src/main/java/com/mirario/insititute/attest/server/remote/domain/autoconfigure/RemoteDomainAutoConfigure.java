/*
 * Registers every component under the remote domain package by component scan; it stays active
 * unless the enabled property is set to a value other than true, and an absent property counts as
 * enabled.
 */
package com.mirario.insititute.attest.server.remote.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.attest.server.remote.domain.autoconfigure.enabled", havingValue="true", matchIfMissing = true)
@ComponentScan(basePackages = "com.mirario.insititute.attest.server.remote.domain")
public class RemoteDomainAutoConfigure {
}
