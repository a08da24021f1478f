/*
 * Annotation that imports ExceptionConfiguration, so putting it on a configuration class registers
 * GlobalExceptionHandler without scanning the exceptions package.
 */
package com.mirario.insititute.jobs.server.common.exceptions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(ExceptionConfiguration.class)
public @interface EnableCustomExceptionHandler {
}
