/*
 * Immutable, serializable holder for the four settings of the HuaweiID OAuth2 login: client id and
 * secret plus the token and user-info endpoints. The factory builds one per enabled load, and the
 * login utility reads it.
 */
package com.mirario.insititute.token.server.huaweiid.domain.huaweiid;

import java.io.Serializable;

public class HuaweiIDOAuth2Client implements Serializable {

	private static final long serialVersionUID = 4730248772906563787L;

	private final String clientId;
	private final String clientSecret;
	private final String tokenUrl;
	private final String getInfoUrl;

	public HuaweiIDOAuth2Client(final String clientId, final String clientSecret,
			final String tokenUrl, final String getInfoUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenUrl = tokenUrl;
		this.getInfoUrl = getInfoUrl;
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getClientSecret() {
		return this.clientSecret;
	}

	public String getTokenUrl() {
		return this.tokenUrl;
	}
	/**
	 * Returns the endpoint that the login utility posts the access token to in order to get the
	 * user profile.
	 */
	public String getGetInfoUrl() {
		return this.getInfoUrl;
	}

	@Override
	public String toString() {
		// the secret is masked so it never ends up in logs
		return "HuaweiIDOAuth2Client(clientId=" + this.getClientId() + ", clientSecret="
				+ "******" + ", tokenUrl=" + this.getTokenUrl() + ", getInfoUrl=" + this.getGetInfoUrl()
				+ ")";
	}
}
