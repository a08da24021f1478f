/*
 * Event raised after a successful token authentication, carrying the Authentication as its source
 * plus the app id and device id, which are stored unchecked and may be null.
 */
package com.mirario.insititute.token.server.core.events.authentication;

import com.mirario.insititute.token.server.core.events.AbstractTokenEvent;

import lombok.Getter;
import lombok.ToString;

import org.springframework.security.core.Authentication;

@ToString(callSuper = true)
public class TokenAuthenticationSuccessEvent extends AbstractTokenEvent {

	private static final long serialVersionUID = 6330462879460129633L;

	@Getter
	private final String appId;
	@Getter
	private final String deviceId;

	public TokenAuthenticationSuccessEvent(Authentication authentication, String appId, String deviceId) {
		super(authentication);
        this.appId = appId;
        this.deviceId = deviceId;
	}
	
	/**
	 * The cast holds because the only constructor passes an Authentication as the source.
	 */
	public Authentication getAuthentication() {
		return (Authentication)super.getSource();
	}
}
