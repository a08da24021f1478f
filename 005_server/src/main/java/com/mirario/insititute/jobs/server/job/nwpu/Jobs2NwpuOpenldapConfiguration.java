/*
 * Enables binding of Jobs2NwpuOpenldapProperties, but only when jobs2NwpuOpenldapEventJob.enabled
 * is exactly "true"; a missing property leaves it off.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name="jobs2NwpuOpenldapEventJob.enabled", havingValue="true", matchIfMissing=false)
@EnableConfigurationProperties(Jobs2NwpuOpenldapProperties.class)
public class Jobs2NwpuOpenldapConfiguration {
}
