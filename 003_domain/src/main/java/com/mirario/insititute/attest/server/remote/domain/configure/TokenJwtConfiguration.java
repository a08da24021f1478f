/*
 * Exposes a JWTTokenValidator bean built with its no-argument constructor, so it can be injected
 * elsewhere in the context.
 */
package com.mirario.insititute.attest.server.remote.domain.configure;

import com.mirario.insititute.attest.server.remote.domain.token.JWTTokenValidator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("tokenJwtConfiguration")
public class TokenJwtConfiguration {
	@Bean
	public JWTTokenValidator jwtTokenValidator() {
		return new JWTTokenValidator();
	}
}
