/*
 * Binds Jobs2OpenldapProperties as configuration properties only when
 * jobs2OpenldapEventJob.enabled is "true"; otherwise neither this class nor that binding is
 * registered.
 */
package com.mirario.insititute.jobs.server.job.openldap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "jobs2OpenldapEventJob.enabled", havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties({Jobs2OpenldapProperties.class})
public class Jobs2OpenldapConfiguration {
}
