/*
 * Registers the biometrics web API beans by component-scanning its package; the scan is on by
 * default and is turned off only when the autoconfigure enabled property is set to anything other
 * than true.
 */
package com.mirario.insititute.token.server.biometrics.webapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.biometrics.webapi.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.biometrics.webapi"})
public class BiometricsWebApiAutoConfigure {

    
}
