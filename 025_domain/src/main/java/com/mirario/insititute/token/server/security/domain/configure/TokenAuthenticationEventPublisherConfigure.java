/*
 * Registers TokenAuthenticationEventPublisher as a bean and hands it the context's
 * ApplicationEventPublisher, through which events reach listeners in the same context.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import com.mirario.insititute.token.server.security.domain.authentication.TokenAuthenticationEventPublisher;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("tokenAuthenticationEventPublisherConfigure")
public class TokenAuthenticationEventPublisherConfigure {
	
	@Bean
	public TokenAuthenticationEventPublisher tokenAuthenticationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		return new TokenAuthenticationEventPublisher(applicationEventPublisher);
	}

}
