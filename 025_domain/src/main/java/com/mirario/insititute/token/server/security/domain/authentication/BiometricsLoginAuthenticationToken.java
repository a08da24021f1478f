/*
 * Carries a biometric login through Spring Security. The first two constructors make an
 * unauthenticated token that holds username and biometrics type. The last makes an authenticated
 * one with authorities. setAuthenticated refuses true, so only that last constructor can mark the
 * token authenticated, and eraseCredentials drops the credentials once they are no longer needed.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 生物识别登录认证: the username and the biometrics used (TouchID, FaceID or Fingerprint).
 */
public class BiometricsLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * username and biometricsType are kept apart from principal because the fuller constructors
	 * let principal be any object.
	 */
	private final String username;
	private final String biometricsType;
	private final Object principal;
	private Object credentials;

	/**
	 * Unauthenticated request form; the principal is the username.
	 */
	public BiometricsLoginAuthenticationToken(String username, String biometricsType) {
		// A null authority list becomes an empty one in AbstractAuthenticationToken.
		super(null);
		this.username = username;
		this.biometricsType = biometricsType;
		this.principal = username;
		setAuthenticated(false);
	}

	public BiometricsLoginAuthenticationToken(String username, String biometricsType, Object principal, Object credentials) {
		super(null);
		this.username = username;
		this.biometricsType = biometricsType;
		this.principal = principal;
		this.credentials = credentials;
		setAuthenticated(false);
	}

	/**
	 * The only authenticated form.
	 */
	public BiometricsLoginAuthenticationToken(String username, String biometricsType, Object principal, Object credentials,
			Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.username = username;
		this.biometricsType = biometricsType;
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
		// Refusing true keeps a token built without authorities from being turned into an
		// authenticated one afterwards.
		if (isAuthenticated) {
			throw new IllegalArgumentException(
					"Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}

	@Override
	public void eraseCredentials() {
		// The superclass erases credentials held in principal and details that are
		// CredentialsContainers. The credentials field is then cleared here.
		super.eraseCredentials();
		this.credentials = null;
	}

	public String getUsername() {
		return username;
	}

	public String getBiometricsType() {
		return biometricsType;
	}

	@Override
	public String toString() {
		// Credentials are never printed. Only the identifying fields and the flag appear.
		return "BiometricsLoginAuthenticationToken(" + "username=" + username + ", " + "biometricsType=" + biometricsType + ", principal=" + principal + ", authenticated=" + isAuthenticated() + ")";
	}

}
