/*
 * Carries an SSOLogoutedLog record as a Spring application event. The record is the event source
 * and is also exposed through a typed getter.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.security.domain.event.model.SSOLogoutedLog;

import org.springframework.context.ApplicationEvent;

/**
 * SSOLogoutedLogEvent the event of sso logouted.
 *
 */
public class SSOLogoutedLogEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -189917346009461737L;
	
	/**
	 * Holds the same object as the source, so callers avoid casting the result of getSource().
	 */
	private SSOLogoutedLog ssoLogoutedLog;

	
	public SSOLogoutedLogEvent(SSOLogoutedLog ssoLogoutedLog) {
		super(ssoLogoutedLog);
		this.ssoLogoutedLog = ssoLogoutedLog;
	}

	
	public String toString() {
		return "SSOLogoutedLogEvent(ssoLogoutedLog=" + this.getSsoLogoutedLog() + ")";
	}
	
    public SSOLogoutedLog getSsoLogoutedLog() {
		return ssoLogoutedLog;
	}
}
