/*
 * Extends Spring Security's User with a claims map fixed at construction and two mutable fields,
 * accounts and deviceId, filled in after creation. The short constructor yields an enabled user
 * whose account, credentials and lock flags are all in good standing.
 */
package com.mirario.insititute.token.server.security.domain.core.userdetails;

import com.mirario.insititute.token.server.account.domain.entity.Account;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user of the token server: Spring's User plus the user's attributes (the claims of its id
 * token), the accounts it was loaded with and the device it logs in from.
 */
public class TokenUser extends User {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> attributes;

	private List<Account> accounts;

	private String deviceId;

	public TokenUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities,
			Map<String, Object> attributes) {
		// User's constructor rejects a null or empty username, or a null password, with
		// IllegalArgumentException.
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		// A null map becomes an empty HashMap, so getAttributes never returns null; a given map is
		// stored as is, not copied.
		this.attributes = attributes == null ? new HashMap<>() : attributes;
	}

	public TokenUser(String username, String password, Collection<? extends GrantedAuthority> authorities,
			Map<String, Object> attributes) {
		// All four status flags are passed as true.
		this(username, password, true, true, true, true, authorities, attributes);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Account> accounts) {
		// Accounts and deviceId stay null until their setters are called.
		this.accounts = accounts;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String toString() {
		// Omits the password and the accounts; the attributes are printed in full.
		return "TokenUser(username=" + getUsername() + ", deviceId=" + deviceId + ", attributes=" + attributes + ")";
	}

}
