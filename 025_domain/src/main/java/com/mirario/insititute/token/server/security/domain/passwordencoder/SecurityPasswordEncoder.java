package com.mirario.insititute.token.server.security.domain.passwordencoder;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.password.remote.SecurityPasswordRemote;
import com.mirario.insititute.token.server.thirdparty.kmust.service.ThirdpartyKmustSafeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks a password against an outside system rather than the stored hash: the KMUST password
 * check (028_kmust, when switched on), then the outside password service (SecurityPasswordRemote).
 * False when neither is configured or says yes, so the stored hash decides.
 */
public class SecurityPasswordEncoder {

	@Autowired
	private SecurityPasswordRemote securityPasswordRemote;

	@Autowired(required = false)
	private ThirdpartyKmustSafeService kmustSafeService;

	public boolean matches(String rawPassword, Account account) {
		// A null account or password is false, and neither outside system is asked.
		if (account == null || rawPassword == null) {
			return false;
		}
		// KMUST is asked first, and only when its bean exists. A yes ends the check without
		// calling the outside service; a no still falls through to it.
		if (kmustSafeService != null && kmustSafeService.checkPwd(account.getUsername(), rawPassword)) {
			return true;
		}
		return securityPasswordRemote.isEnabled() && securityPasswordRemote.verify(account.getUsername(), rawPassword);
	}

}
