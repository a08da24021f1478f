/*
 * Carries an SSOLoginedLog record as a Spring application event. The record is the event source
 * and is also exposed through a typed getter.
 */
package com.mirario.insititute.token.server.security.domain.event;

import com.mirario.insititute.token.server.security.domain.event.model.SSOLoginedLog;

import org.springframework.context.ApplicationEvent;

/**
 * SSOLoginedLogEvent the event of sso logined.
 *
 */
public class SSOLoginedLogEvent extends ApplicationEvent {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3480714302288160192L;
	
	/**
	 * Holds the same object as the source, so callers avoid casting the result of getSource().
	 */
	private SSOLoginedLog ssoLoginedLog;

	
	public SSOLoginedLogEvent(SSOLoginedLog ssoLoginedLog) {
		super(ssoLoginedLog);
		this.ssoLoginedLog = ssoLoginedLog;
	}

	
	public String toString() {
		return "SSOLoginedLogEvent(ssoLoginedLog=" + this.getSsoLoginedLog() + ")";
	}
	
    public SSOLoginedLog getSsoLoginedLog() {
		return ssoLoginedLog;
	}
}
