/*
 * Component-scans the HuaweiID domain package; the scan is active unless the enabled property
 * holds a value other than true, and a missing property counts as enabled.
 */
package com.mirario.insititute.token.server.huaweiid.domain.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.huaweiid.domain.autoconfigure.enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackages = "com.mirario.insititute.token.server.huaweiid.domain")
public class HuaweiIDDomainAutoConfigure {

}
