/*
 * Registers one SendFrequenceUtil bean, created with its no-argument constructor, so other beans
 * can inject it.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.utils.SendFrequenceUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UtilsConfiguration {

    @Bean
    public SendFrequenceUtil sendFrequenceUtil() {
        return new SendFrequenceUtil();
    }

}
