package com.mirario.insititute.jobs.server.common.exceptions;

import org.springframework.context.annotation.Bean;

/**
 * Imported by @EnableCustomExceptionHandler. Not a scanned configuration: where the package is
 * scanned, GlobalExceptionHandler is already a bean of its own and a second one would clash.
 */
public class ExceptionConfiguration {

    /**
     * Exposes the handler as a bean so its advice applies to controllers.
     */
    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }
}
