/*
 * Immutable event for a failed authentication: the attempted Authentication goes to the base class
 * as the event source, and the exception, application id and device id are kept beside it. Only
 * the exception is checked; either id may be null.
 */
package com.mirario.insititute.token.server.core.events.authentication;

import com.mirario.insititute.token.server.core.events.AbstractTokenEvent;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.Assert;

/**
 * 应用授权失败事件
 * 
 * @includeFields:
 * 	authentication
 *  appId
 *  deviceId
 *  exception
 * 
 */
public class TokenAuthenticationFailureEvent extends AbstractTokenEvent {
	private static final long serialVersionUID = 420675861688133327L;
	
	private final AuthenticationException exception;
	private final String appId;
	private final String deviceId;

	public TokenAuthenticationFailureEvent(
			Authentication authentication,
			String appId,
			String deviceId,
			AuthenticationException exception) {
		super(authentication);
		
        // Spring's Assert throws IllegalArgumentException with this message when exception is
        // null, so no event exists without a cause.
        Assert.notNull(exception, "AuthenticationException is required");

        this.exception = exception;
        
        this.appId = appId;
        this.deviceId = deviceId;
	}

	public Authentication getAuthentication() {
        // The cast holds because the constructor handed the Authentication to super as the source.
        return (Authentication) super.getSource();
    }

	public AuthenticationException getException() {
		return exception;
	}

	public String getAppId() {
		return appId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String toString() {
        return "TokenAuthenticationFailureEvent(super=" + super.toString() + ", appId=" + getAppId() + ", deviceId=" + getDeviceId() + ", exception=" + getException() + ")";
    }
	
}
