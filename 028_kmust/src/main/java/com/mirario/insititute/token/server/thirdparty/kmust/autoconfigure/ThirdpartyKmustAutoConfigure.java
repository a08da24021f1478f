/*
 * Registers the kmust components only when the enabled property is exactly "true", with a missing
 * property meaning off, by scanning the kmust package so its configuration class and beans get
 * picked up.
 */
package com.mirario.insititute.token.server.thirdparty.kmust.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.thirdparty.kmust.autoconfigure.enabled", havingValue = "true", matchIfMissing = false)
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.thirdparty.kmust"})
public class ThirdpartyKmustAutoConfigure {

}
