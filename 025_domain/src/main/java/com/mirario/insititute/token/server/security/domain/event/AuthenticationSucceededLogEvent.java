/*
 * Carries an AuthenticationSucceededLog record as a Spring application event. TokenEventListener
 * publishes it after a real login and also for Online activity, so listeners receive both kinds
 * through this one type.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationSucceededLog;

import org.springframework.context.ApplicationEvent;

/**
 * AuthenticationSucceededLogEvent the event of authentication succeed.
 *
 */
public class AuthenticationSucceededLogEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6268832436083748286L;
	
	/**
	 * Holds the same object as the event source, so getAuthenticationSucceededLog returns it
	 * without a cast from getSource().
	 */
	private AuthenticationSucceededLog authenticationSucceededLog;

	public AuthenticationSucceededLogEvent(AuthenticationSucceededLog authenticationSucceededLog) {
		super(authenticationSucceededLog);
		this.authenticationSucceededLog = authenticationSucceededLog;
	}
	public String toString() {
		return "AuthenticationSucceededLogEvent(authenticationSucceededLog=" + this.getAuthenticationSucceededLog() + ")";
	}
	
    public AuthenticationSucceededLog getAuthenticationSucceededLog() {
		return authenticationSucceededLog;
	}
}
