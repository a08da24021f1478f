package com.mirario.insititute.token.server.core.events.authentication;

import com.mirario.insititute.token.server.core.events.AbstractTokenEvent;

import lombok.Getter;
import lombok.ToString;

/**
 * A user is seen online with an id token (from a device), e.g. when a client checks its session.
 */
@ToString(callSuper = true)
public class TokenAuthenticationOnlineEvent extends AbstractTokenEvent {

	private static final long serialVersionUID = 1L;

	@Getter
	private final String idToken;
	/**
	 * The constructor does not check deviceId, so it may be null; only the id token is required.
	 */
	@Getter
	private final String deviceId;

	/**
	 * The id token is the event source, so it must not be null.
	 */
	public TokenAuthenticationOnlineEvent(String idToken, String deviceId) {
		// The id token serves both as the event source and as the idToken field.
		super(idToken);
		this.idToken = idToken;
		this.deviceId = deviceId;
	}
}
