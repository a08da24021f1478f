/*
 * Wraps an AuthenticationFailed payload in a Spring ApplicationEvent so it can be published
 * through the application context. The payload is the event source and is also returned by the
 * typed getter.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.core.rabbitmq.events.AuthenticationFailed;

import org.springframework.context.ApplicationEvent;

/**
 * AuthenticationFailedEvent the event of authentication failure.
 *
 */
@Deprecated
public class AuthenticationFailedEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6268832436083748286L;
	
	/**
	 * Holds the same object that was passed as the event source, so readers get it with its own
	 * type and need no cast from getSource().
	 */
	private AuthenticationFailed authenticationFailed;

	public AuthenticationFailedEvent(AuthenticationFailed authenticationFailed) {
		super(authenticationFailed);
		this.authenticationFailed = authenticationFailed;
	}
	/**
	 * The text comes from the getter, so the output depends on the payload's own toString.
	 */
	public String toString() {
		return "AuthenticationFailedEvent(authenticationFailed=" + this.getAuthenticationFailed() + ")";
	}
	
    public AuthenticationFailed getAuthenticationFailed() {
		return authenticationFailed;
	}
}
