package com.mirario.insititute.token.server.security.domain.passwordencoder;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.password.remote.SecurityPasswordRemote;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks a password against an outside password service (SecurityPasswordRemote) rather than the
 * stored hash. False when no such service is configured, so the stored hash decides.
 */
public class SecurityPasswordEncoder {

	@Autowired
	private SecurityPasswordRemote securityPasswordRemote;

	public boolean matches(String rawPassword, Account account) {
		if (account == null || rawPassword == null || !securityPasswordRemote.isEnabled()) {
			return false;
		}
		return securityPasswordRemote.verify(account.getUsername(), rawPassword);
	}

}
