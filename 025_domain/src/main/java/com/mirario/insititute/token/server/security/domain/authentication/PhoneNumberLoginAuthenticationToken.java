/*
 * Spring Security authentication token carrying a token, a gyuid value and a mobile number. The
 * three-string constructor makes the token the principal and gyuid the credentials, while mobile
 * is only carried along. The other constructors take principal and credentials explicitly, and
 * only the one given authorities produces an authenticated token. eraseCredentials nulls the
 * credentials field but leaves the token, gyuid and mobile fields in place.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class PhoneNumberLoginAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = -6565549029015902000L;

    private final String token;
    private final String gyuid;
    private final String mobile;
    private final Object principal;
    /**
     * Not final because eraseCredentials sets it to null.
     */
    private Object credentials;

    /**
     * Unauthenticated request form, for example ("t1", "g1", "138…") gives principal "t1" and
     * credentials "g1".
     */
    public PhoneNumberLoginAuthenticationToken(String token, String gyuid, String mobile) {
        // Null authorities leave the token with an empty authority list.
        super(null);
        this.token = token;
        this.gyuid = gyuid;
        this.mobile = mobile;
        this.principal = token;
        this.credentials = gyuid;
        setAuthenticated(false);
    }
	
    /**
     * Still unauthenticated; principal and credentials are taken as given rather than from token
     * and gyuid.
     */
    public PhoneNumberLoginAuthenticationToken(String token, String gyuid, String mobile, Object principal, Object credentials) {
        super(null);
        this.token = token;
        this.gyuid = gyuid;
        this.mobile = mobile;
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(false);
    }

    /**
     * Only constructor that marks the token authenticated, bypassing the override that throws on
     * true.
     */
    public PhoneNumberLoginAuthenticationToken(String token, String gyuid, String mobile, Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.token = token;
        this.gyuid = gyuid;
        this.mobile = mobile;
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
     * Throws on true and passes false on, so trust can be granted only through the constructor
     * taking authorities.
     */
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        if (isAuthenticated) {
            throw new IllegalArgumentException(
                    "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        }

        super.setAuthenticated(false);
    }

    /**
     * The superclass erases credentials on the details and the principal, and this then drops the
     * local credentials reference.
     */
    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        this.credentials = null;
    }

	/**
	 * Prints credentials as null once eraseCredentials has run.
	 */
	@Override
	public String toString() {
		return "PhoneNumberLoginAuthenticationToken(token=" + this.getToken() + ", gyuid=" + this.getGyuid() + ", mobile="
				+ this.getMobile() + ", principal=" + this.getPrincipal() + ", credentials="
				+ this.getCredentials() + ")";
	}

	public String getToken() {
		return token;
	}

	public String getGyuid() {
		return gyuid;
	}

	public String getMobile() {
		return mobile;
	}
}
