/*
 * Carries an AuthenticationFailedLog record as a Spring application event. TokenEventListener
 * builds this record after a failed login and publishes it, and listeners read the record back
 * through the typed getter.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.security.domain.event.model.AuthenticationFailedLog;

import org.springframework.context.ApplicationEvent;

/**
 * AuthenticationFailedLogEvent the event of authentication failure.
 *
 */
public class AuthenticationFailedLogEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6268832436083748286L;
	
	/**
	 * Holds the same object as the event source, so getAuthenticationFailedLog returns it without
	 * a cast from getSource().
	 */
	private AuthenticationFailedLog authenticationFailedLog;

	public AuthenticationFailedLogEvent(AuthenticationFailedLog authenticationFailedLog) {
		super(authenticationFailedLog);
		this.authenticationFailedLog = authenticationFailedLog;
	}
	public String toString() {
		return "AuthenticationFailedLogEvent(authenticationFailedLog=" + this.getAuthenticationFailedLog() + ")";
	}
	
    public AuthenticationFailedLog getAuthenticationFailedLog() {
		return authenticationFailedLog;
	}
}
