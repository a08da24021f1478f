/*
 * Immutable Spring application event that carries the username, device id, client id and ID token
 * of a generated token, and exposes each through a getter for listeners.
 */
package com.mirario.insititute.token.server.security.domain.event;

import org.springframework.context.ApplicationEvent;

@Deprecated
public class TokenGeneratedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1729045568670939445L;
	
	private final String username;
	private final String deviceId;
	private final String clientId; // ClientId=后台Service标识
	private final String idToken;

	public TokenGeneratedEvent(String username, String deviceId, String clientId, String idToken) {
		// The username becomes the event source, so it must not be null, because the base event
		// constructor throws IllegalArgumentException for a null source.
		super(username);
		this.username = username;
		this.deviceId = deviceId;
		this.clientId = clientId;
		this.idToken = idToken;
	}
	
	

	public String getUsername() {
		return username;
	}



	public String getDeviceId() {
		return deviceId;
	}



	public String getClientId() {
		return clientId;
	}



	public String getIdToken() {
		return idToken;
	}



	@Override
	public String toString() {
		return "TokenGeneratedEvent(username=" + this.getUsername() + ", deviceId=" + this.getDeviceId() + ", clientId=" + this.getClientId() + ", idToken=" + this.getIdToken() + ")";
	}

	
}
