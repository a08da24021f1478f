/*
 * Imports every bean under the remote domain package, including the two client configurations
 * below, unless the enabled property is set to something other than true. A missing property
 * counts as enabled.
 */
package com.mirario.insititute.token.server.remote.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.remote.domain.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = {
    "com.mirario.insititute.token.server.remote.domain",
})
public class RemoteDomainAutoConfigure {

}
