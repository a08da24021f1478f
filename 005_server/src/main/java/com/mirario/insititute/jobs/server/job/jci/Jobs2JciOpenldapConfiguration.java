/*
 * Registers Jobs2JciOpenldapProperties for property binding only when
 * jobs2JciOpenldapEventJob.enabled is "true". Otherwise neither this configuration nor that
 * binding is loaded.
 */
package com.mirario.insititute.jobs.server.job.jci;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "jobs2JciOpenldapEventJob.enabled", havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties({
		Jobs2JciOpenldapProperties.class
})
public class Jobs2JciOpenldapConfiguration {

}
