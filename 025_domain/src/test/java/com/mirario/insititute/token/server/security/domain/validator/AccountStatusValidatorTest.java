package com.mirario.insititute.token.server.security.domain.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.authentication.NonActivtedException;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;

class AccountStatusValidatorTest {

	private final AccountStatusValidator validator = new AccountStatusValidator();

	static Account account(boolean enabled, boolean nonExpired, boolean nonLocked, boolean credentialsNonExpired, boolean nonActivated) {
		Account account = new Account();
		account.setEnabled(enabled);
		account.setAccountNonExpired(nonExpired);
		account.setAccountNonLocked(nonLocked);
		account.setCredentialsNonExpired(credentialsNonExpired);
		account.setUserNonActivated(nonActivated);
		return account;
	}

	@Test
	void aNormalActivatedAccountPasses() {
		assertDoesNotThrow(() -> validator.validate(account(true, true, true, true, false)));
	}

	@Test
	void eachStatusFailsWithItsReasonFirstFailingCheckWins() {
		assertEquals("ACCOUNT_EXPIRED",
				assertThrows(AccountExpiredException.class, () -> validator.validate(account(false, false, false, true, true))).getMessage());
		assertEquals("ACCOUNT_PASSWORD_EXPIRED",
				assertThrows(CredentialsExpiredException.class, () -> validator.validate(account(true, true, true, false, false))).getMessage());
		assertEquals("ACCOUNT_LOCKED",
				assertThrows(LockedException.class, () -> validator.validate(account(false, true, false, true, false))).getMessage());
		assertEquals("ACCOUNT_DISABLED",
				assertThrows(DisabledException.class, () -> validator.validate(account(false, true, true, true, true))).getMessage());
		assertEquals("ACCOUNT_NON_ACTIVATED",
				assertThrows(NonActivtedException.class, () -> validator.validate(account(true, true, true, true, true))).getMessage());
	}
}
