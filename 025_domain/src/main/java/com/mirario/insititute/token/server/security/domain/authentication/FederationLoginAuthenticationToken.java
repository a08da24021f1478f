/*
 * Carries a login through a federated account. Unauthenticated tokens hold the provider type, the
 * id at that provider and the bound user, and only the constructor with authorities makes an
 * authenticated one. Because the short constructor makes federatedType the principal, getName
 * gives the provider type. For example, new FederationLoginAuthenticationToken("wx", "o1",
 * null).getName() returns "wx", not "o1".
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 第三方账号登录认证: the federated identity (provider type, id at the provider) and the user bound to it.
 */
public class FederationLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * These three fields are final and never change, whichever constructor built the token.
	 */
	private final String federatedType;
	private final String federatedId;
	private final String user;
	private final Object principal;
	private Object credentials;

	/**
	 * Unauthenticated request form; the principal is the federatedType.
	 */
	public FederationLoginAuthenticationToken(String federatedType, String federatedId, String user) {
		// A null authority list is turned into an empty one by the superclass.
		super(null);
		this.federatedType = federatedType;
		this.federatedId = federatedId;
		this.user = user;
		this.principal = federatedType;
		setAuthenticated(false);
	}

	/**
	 * Same identity fields, but with an explicit principal and credentials. The token stays
	 * unauthenticated.
	 */
	public FederationLoginAuthenticationToken(String federatedType, String federatedId, String user, Object principal, Object credentials) {
		super(null);
		this.federatedType = federatedType;
		this.federatedId = federatedId;
		this.user = user;
		this.principal = principal;
		this.credentials = credentials;
		setAuthenticated(false);
	}

	/**
	 * The only authenticated form.
	 */
	public FederationLoginAuthenticationToken(String federatedType, String federatedId, String user, Object principal, Object credentials,
			Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.federatedType = federatedType;
		this.federatedId = federatedId;
		this.user = user;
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
		// Only the authorities constructor, which calls super.setAuthenticated directly, can
		// produce an authenticated token.
		if (isAuthenticated) {
			throw new IllegalArgumentException(
					"Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}

	@Override
	public void eraseCredentials() {
		// Nested credentials are erased by the superclass before this token's own credentials are
		// dropped.
		super.eraseCredentials();
		this.credentials = null;
	}

	public String getFederatedType() {
		return federatedType;
	}

	public String getFederatedId() {
		return federatedId;
	}

	public String getUser() {
		return user;
	}

	@Override
	public String toString() {
		// The string includes type, id, user and principal, but never the credentials.
		return "FederationLoginAuthenticationToken(" + "federatedType=" + federatedType + ", " + "federatedId=" + federatedId + ", " + "user=" + user + ", principal=" + principal + ", authenticated=" + isAuthenticated() + ")";
	}

}
