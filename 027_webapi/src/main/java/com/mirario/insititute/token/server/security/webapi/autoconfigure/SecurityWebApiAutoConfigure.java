/*
 * Component-scans the webapi package to register its security adapters and controllers, and is
 * active when the enabled property is missing or set to true; any other value turns the whole scan
 * off.
 */
package com.mirario.insititute.token.server.security.webapi.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "com.mirario.insititute.token.server.security.webapi.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.security.webapi"})
public class SecurityWebApiAutoConfigure {

}
