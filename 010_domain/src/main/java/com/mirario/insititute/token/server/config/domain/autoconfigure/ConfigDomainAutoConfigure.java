/*
 * Registers every Spring component under the config domain package, unless the enabled property is
 * set to a value other than true; when the property is absent, scanning still happens.
 */
package com.mirario.insititute.token.server.config.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.config.domain.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = "com.mirario.insititute.token.server.config.domain")
public class ConfigDomainAutoConfigure {

}
