/*
 * Spring configuration that component-scans the guard webapi package. It is active unless the
 * enabled property is set to a value other than true, and a missing property counts as enabled.
 */
package com.mirario.insititute.attest.server.guard.webapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.attest.server.guard.webapi.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = {"com.mirario.insititute.attest.server.guard.webapi"})
public class GuardWebApiAutoConfigure {

}
