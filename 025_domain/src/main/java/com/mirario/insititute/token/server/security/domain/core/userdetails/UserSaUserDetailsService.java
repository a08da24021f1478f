/*
 * Implements Spring Security's user lookup. It reads an optional prefix on the login name to
 * choose how accounts are searched: by mobile, user number, user id or plain username. It then
 * picks one account from the matches and converts it into a TokenUser. The full match list is
 * attached to that user so callers can see every account behind the login.
 */
package com.mirario.insititute.token.server.security.domain.core.userdetails;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class UserSaUserDetailsService implements UserDetailsService {

	private static final Logger log = LoggerFactory.getLogger(UserSaUserDetailsService.class);

	@Autowired
	private AccountService accountService;

	@Autowired
	private TokenUserConverter tokenUserConverter;

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		log.debug("UserSaUserDetailsService.loadUserByUsername({})", username);

		List<Account> accounts = null;

		// The prefix is stripped before lookup, so "{USERNO}A100" searches the user number "A100".
		// A null username throws NullPointerException at this first check.
		if (username.startsWith("{MOBILE}")) {
			username = username.substring("{MOBILE}".length());
			log.debug("loadAccountsByMobile {} from user sa, start  at {}", username, System.currentTimeMillis());
			accounts = accountService.loadAccountsByMobile(username);
			log.debug("loadAccountsByMobile {} from user sa, finish at {}", username, System.currentTimeMillis());
			if (accounts == null || accounts.isEmpty()) {
				log.debug("accounts not exist, registerGuest by mobile {}", username);
				// Only the mobile branch creates an account when none is found. If registerGuest
				// also returns nothing, the check below still throws.
				accounts = accountService.registerGuest(username);
			}

		} else if (username.startsWith("{USERNO}")) {
			username = username.substring("{USERNO}".length());
			log.debug("loadAccountsByUserNo {} from user sa, start  at {}", username, System.currentTimeMillis());
			accounts = accountService.loadAccountsByUserNo(username);
			log.debug("loadAccountsByUserNo {} from user sa, finish at {}", username, System.currentTimeMillis());

		} else if (username.startsWith("{USERID}")) {
			username = username.substring("{USERID}".length());
			log.debug("loadAccountsByUserId {} from user sa, start  at {}", username, System.currentTimeMillis());
			accounts = accountService.loadAccountsByUserId(username);
			log.debug("loadAccountsByUserId {} from user sa, finish at {}", username, System.currentTimeMillis());

		} else {
			log.debug("loadAccountsByUsername {} from user sa, start  at {}", username, System.currentTimeMillis());
			accounts = accountService.loadAccountsByUsername(username);
			log.debug("loadAccountsByUsername {} from user sa, finish at {}", username, System.currentTimeMillis());
		}

		if (accounts == null || accounts.size() == 0) {
			// The message shows the value with its prefix removed.
			throw new UsernameNotFoundException(String.format("%s not found", username));
		}

		Account account = accounts.get(0);

		// prefer the first normal account, otherwise fall back to the first one
		if (accounts.size() > 1) {
			for (Account acc : accounts) {
				if (acc.isNormal()) {
					account = acc;
					break;
				}
			}
		}

		TokenUser tokenUser = tokenUserConverter.convertFromAccount(account);
		// The list includes the chosen account and any others that matched the same lookup.
		tokenUser.setAccounts(accounts);

		return tokenUser;
	}

}
