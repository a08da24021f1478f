/*
 * Registers a Spring configuration that component-scans the whole face domain package tree. It is
 * active when the enabled property is true or absent, and inactive when the property is set to any
 * other value.
 */
package com.mirario.insititute.token.server.face.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(
        name = "com.mirario.insititute.token.server.face.domain.autoconfigure.enabled",
        havingValue = "true",
        matchIfMissing = true
)

@ComponentScan(basePackages = {"com.mirario.insititute.token.server.face.domain"})
public class FaceDomainAutoConfigure {


}
