package com.mirario.insititute.jobs.server.common.exceptions;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExceptionConfiguration {

    /**
     * Exposes the handler as a bean so its advice applies to controllers.
     */
    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        GlobalExceptionHandler globalExceptionHandler = new GlobalExceptionHandler();
        return globalExceptionHandler;
    }
}
