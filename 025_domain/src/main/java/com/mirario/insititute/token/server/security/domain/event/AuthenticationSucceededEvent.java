/*
 * Wraps an AuthenticationSucceeded payload in a Spring ApplicationEvent so it can be published
 * through the application context. The payload is the event source and is also returned by the
 * typed getter.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationSucceeded;

import org.springframework.context.ApplicationEvent;

/**
 * AuthenticationSucceededEvent the event of authentication succeed.
 *
 */
@Deprecated
public class AuthenticationSucceededEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6268832436083748286L;
	
	/**
	 * Holds the same object that was passed as the event source, so readers get it with its own
	 * type and need no cast from getSource().
	 */
	private AuthenticationSucceeded authenticationSucceeded;

	public AuthenticationSucceededEvent(AuthenticationSucceeded authenticationSucceeded) {
		super(authenticationSucceeded);
		this.authenticationSucceeded = authenticationSucceeded;
	}
	public String toString() {
		return "AuthenticationSucceededEvent(authenticationSucceeded=" + this.getAuthenticationSucceeded() + ")";
	}
	
    public AuthenticationSucceeded getAuthenticationSucceeded() {
		return authenticationSucceeded;
	}
}
