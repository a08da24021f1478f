/*
 * Scans the validator package so its annotated components become beans in the context.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.security.domain.validator"})
public class ValidatorConfigure {

}
