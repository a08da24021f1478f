/*
 * Spring Security authentication token for login by mobile number and SMS code. The two-string
 * constructor sets the principal to the mobile and the credentials to the code. The other
 * constructors take both explicitly, and only the one given authorities yields an authenticated
 * token. After authentication, eraseCredentials clears the credentials but keeps mobile and
 * smscode.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 短信登录认证
 */

public class PasswordlessLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = -1073942116899356986L;
	private final String mobile;
	private final String smscode;
	private final Object principal;
	/**
	 * Not final because eraseCredentials sets it to null.
	 */
	private Object credentials;

	/**
	 * Unauthenticated request form: principal is the mobile and credentials the code, so a
	 * provider reading getPrincipal gets the number.
	 */
	public PasswordlessLoginAuthenticationToken(String mobile, String smscode) {
		// Passing null gives the token an empty authority list.
		super(null);
		this.mobile = mobile;
		this.smscode = smscode;
		this.principal = mobile;
		this.credentials = smscode;
		setAuthenticated(false);
	}
	
    /**
     * Unauthenticated, with principal and credentials chosen by the caller instead of copied from
     * mobile and smscode.
     */
    public PasswordlessLoginAuthenticationToken(String mobile, String smscode, Object principal, Object credentials) {
        super(null);
		this.mobile = mobile;
		this.smscode = smscode;
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(false);
    }

    /**
     * The only path to an authenticated token, because setAuthenticated(true) on this class always
     * throws.
     */
    public PasswordlessLoginAuthenticationToken(String mobile, String smscode, Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
		this.mobile = mobile;
		this.smscode = smscode;
        this.principal = principal;
        this.credentials = credentials;
        super.setAuthenticated(true); // must use super, as we override
    }

    public Object getCredentials() {
        return this.credentials;
    }

    public Object getPrincipal() {
        return this.principal;
    }

    /**
     * Rejects true so that only the constructor taking authorities can mark the token trusted;
     * false passes through.
     */
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        if (isAuthenticated) {
            throw new IllegalArgumentException(
                    "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        }

        super.setAuthenticated(false);
    }

    /**
     * The superclass clears credentials held by the details and the principal, and this clears the
     * credentials field.
     */
    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        this.credentials = null;
    }

	/**
	 * After eraseCredentials, credentials prints as null.
	 */
	@Override
	public String toString() {
		return "PasswordlessLoginAuthenticationToken(mobile=" + this.getMobile() + ", smscode="
				+ this.getSmscode() + ", principal=" + this.getPrincipal() + ", credentials="
				+ this.getCredentials() + ")";
	}

	public String getMobile() {
		return mobile;
	}

	public String getSmscode() {
		return smscode;
	}
    
}
