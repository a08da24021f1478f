/*
 * Carries a login through an external OAuth2 provider: the client type and the username obtained
 * there. The short constructor makes clientType the principal, so getName returns the client type,
 * not the username. Tokens without authorities stay unauthenticated, and only the authorities
 * constructor can mark one authenticated, since setAuthenticated(true) throws.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * OAuth2 client login: the OAuth2 provider (client type) and the username it gave.
 */
public class OAuth2ClientLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * clientType and username are final. Only credentials can change, when eraseCredentials runs.
	 */
	private final String clientType;
	private final String username;
	private final Object principal;
	private Object credentials;

	/**
	 * Unauthenticated request form; the principal is the clientType.
	 */
	public OAuth2ClientLoginAuthenticationToken(String clientType, String username) {
		// Passing null authorities gives an empty authority list.
		super(null);
		this.clientType = clientType;
		this.username = username;
		this.principal = clientType;
		setAuthenticated(false);
	}

	/**
	 * Lets principal and credentials be chosen freely while staying unauthenticated.
	 */
	public OAuth2ClientLoginAuthenticationToken(String clientType, String username, Object principal, Object credentials) {
		super(null);
		this.clientType = clientType;
		this.username = username;
		this.principal = principal;
		this.credentials = credentials;
		setAuthenticated(false);
	}

	/**
	 * The only authenticated form.
	 */
	public OAuth2ClientLoginAuthenticationToken(String clientType, String username, Object principal, Object credentials,
			Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.clientType = clientType;
		this.username = username;
		this.principal = principal;
		this.credentials = credentials;
		super.setAuthenticated(true); // must use super, as we override
	}

	@Override
	public Object getCredentials() {
		return this.credentials;
	}

	@Override
	public Object getPrincipal() {
		return this.principal;
	}

	@Override
	public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
		// Rejecting true keeps a token from being marked authenticated without authorities.
		if (isAuthenticated) {
			throw new IllegalArgumentException(
					"Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}

	@Override
	public void eraseCredentials() {
		// Nested credentials are erased by the superclass, then this token's credentials are set
		// to null.
		super.eraseCredentials();
		this.credentials = null;
	}

	public String getClientType() {
		return clientType;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		// Credentials are not included in the string.
		return "OAuth2ClientLoginAuthenticationToken(" + "clientType=" + clientType + ", " + "username=" + username + ", principal=" + principal + ", authenticated=" + isAuthenticated() + ")";
	}

}
