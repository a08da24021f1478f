/*
 * Immutable event recording an issued token: who received it, for which application, device and
 * client, the token string, and the request's ip and user agent. Values are stored as given
 * without checks, so any may be null.
 */
package com.mirario.insititute.token.server.core.events.token;

import com.mirario.insititute.token.server.core.events.AbstractTokenEvent;

/**
 * 生成令牌事件
 * 
 * @includeFields:
 *  username : String
 * 	appId: String
 * 	deviceId: String
 * 	clientId : String
 * 	idToken : String
 * 	ip: String
 * 	userAgent: String
 * 
 */
public class TokenGeneratedEvent extends AbstractTokenEvent {
	private static final long serialVersionUID = 3392398306641609722L;
	
	private final String username;
	private final String appId;
	private final String deviceId;
	private final String clientId;
	private final String idToken;
	private final String ip;
	private final String userAgent;

	/**
	 * Parameter order differs from field order: idToken comes before clientId, and since both are
	 * Strings a swapped call still compiles.
	 */
	public TokenGeneratedEvent(
			String username,
			String appId,
			String deviceId,
			String idToken,
			String clientId,
			String ip,
			String userAgent) {
		// The username is handed to the base class as the event source and is also kept in its own
		// field for getUsername.
		super(username);
		this.username = username;
		this.appId = appId;
		this.deviceId = deviceId;
		this.clientId = clientId;
		this.idToken = idToken;
		this.ip = ip;
		this.userAgent = userAgent;
	}

	public String getUsername() {
		return username;
	}

	public String getAppId() {
		return appId;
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

	public String getIp() {
		return ip;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String toString() {
        return "TokenGeneratedEvent(super=" + super.toString() + ", username=" + getUsername() + ", appId=" + getAppId() + ", deviceId=" + getDeviceId() + ", clientId=" + getClientId() + ", idToken=" + getIdToken() + ", ip=" + getIp() + ", userAgent=" + getUserAgent() + ")";
    }
	
}
