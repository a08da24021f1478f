/*
 * Registers every Spring component under the core package by scanning it from one configuration
 * class.
 */
package com.mirario.insititute.token.server.core.autoconfigure;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {
		"com.mirario.insititute.token.server.core",
})
public class TokenServerCoreAutoConfigure {

}
