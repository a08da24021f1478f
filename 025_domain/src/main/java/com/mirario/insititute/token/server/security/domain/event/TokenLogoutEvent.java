/*
 * Immutable Spring application event for a token logout that holds the username, device id and ID
 * token, with no client id.
 */
package com.mirario.insititute.token.server.security.domain.event;

import org.springframework.context.ApplicationEvent;

public class TokenLogoutEvent extends ApplicationEvent {

	private static final long serialVersionUID = 5157153343445176032L;
	
	private final String username;
	private final String deviceId;
	private final String idToken;

	public TokenLogoutEvent(String username, String deviceId, String idToken) {
		// The username is the event source and must be non-null, and the base event records its
		// creation timestamp at this point.
		super(username);
		this.username = username;
		this.deviceId = deviceId;
		this.idToken = idToken;
	}
	
	

	public String getUsername() {
		return username;
	}



	public String getDeviceId() {
		return deviceId;
	}



	public String getIdToken() {
		return idToken;
	}



	@Override
	public String toString() {
		return "TokenLogoutEvent(username=" + this.getUsername() + ", deviceId=" + this.getDeviceId() + ", idToken=" + this.getIdToken() + ")";
	}

	
}
