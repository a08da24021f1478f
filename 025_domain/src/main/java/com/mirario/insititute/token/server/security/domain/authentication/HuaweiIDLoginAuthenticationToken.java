/*
 * Carries a Huawei ID login as an authorization code plus the mobile number obtained for it. The
 * short constructor makes the code the principal, so getName returns the code. Tokens built
 * without authorities are unauthenticated, and setAuthenticated(true) throws, so only the
 * authorities constructor yields an authenticated token.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 华为ID登录认证: the authorization code and the mobile number Huawei ID gave for it.
 */
public class HuaweiIDLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * code and mobile are final; only credentials can change, through eraseCredentials.
	 */
	private final String code;
	private final String mobile;
	private final Object principal;
	private Object credentials;

	/**
	 * Unauthenticated request form; the principal is the code.
	 */
	public HuaweiIDLoginAuthenticationToken(String code, String mobile) {
		// Without authorities, the superclass keeps an empty authority list.
		super(null);
		this.code = code;
		this.mobile = mobile;
		this.principal = code;
		setAuthenticated(false);
	}

	/**
	 * Allows a separate principal and credentials while staying unauthenticated.
	 */
	public HuaweiIDLoginAuthenticationToken(String code, String mobile, Object principal, Object credentials) {
		super(null);
		this.code = code;
		this.mobile = mobile;
		this.principal = principal;
		this.credentials = credentials;
		setAuthenticated(false);
	}

	/**
	 * The only authenticated form.
	 */
	public HuaweiIDLoginAuthenticationToken(String code, String mobile, Object principal, Object credentials,
			Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.code = code;
		this.mobile = mobile;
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
		// Rejecting true forces the authorities constructor to be used to mark the token
		// authenticated.
		if (isAuthenticated) {
			throw new IllegalArgumentException(
					"Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}

	@Override
	public void eraseCredentials() {
		// The superclass erases credentials inside principal and details first, and then this
		// token's credentials become null.
		super.eraseCredentials();
		this.credentials = null;
	}

	public String getCode() {
		return code;
	}

	public String getMobile() {
		return mobile;
	}

	@Override
	public String toString() {
		// code and mobile are printed, but credentials are not.
		return "HuaweiIDLoginAuthenticationToken(" + "code=" + code + ", " + "mobile=" + mobile + ", principal=" + principal + ", authenticated=" + isAuthenticated() + ")";
	}

}
