package com.mirario.insititute.token.server.security.domain.core.userdetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Which of several accounts a login stands for: the first normal one, else the first; all of them
 * stay attached for the account choice.
 */
class UserSaUserDetailsServiceTest {

	private final AccountService accountService = mock(AccountService.class);

	private final UserSaUserDetailsService service = new UserSaUserDetailsService();

	@BeforeEach
	void wire() {
		ReflectionTestUtils.setField(service, "accountService", accountService);
		ReflectionTestUtils.setField(service, "tokenUserConverter", new TokenUserConverter());
	}

	private static Account account(String username, boolean enabled) {
		Account account = new Account();
		account.setId("id-" + username);
		account.setUsername(username);
		account.setPassword("{noop}secret");
		account.setEnabled(enabled);
		account.setAccountNonExpired(true);
		account.setAccountNonLocked(true);
		account.setCredentialsNonExpired(true);
		return account;
	}

	@Test
	void theFirstNormalAccountIsTheUserAndAllAreAttached() {
		when(accountService.loadAccountsByUsername("13800000001")).thenReturn(Arrays.asList(account("off", false), account("on", true)));
		TokenUser user = (TokenUser) service.loadUserByUsername("13800000001");
		assertEquals("on", user.getUsername());
		assertEquals(2, user.getAccounts().size());
	}

	@Test
	void withNoNormalAccountTheFirstIsTheUser() {
		when(accountService.loadAccountsByUsername("x")).thenReturn(Arrays.asList(account("first", false), account("second", false)));
		assertEquals("first", service.loadUserByUsername("x").getUsername());
	}

	@Test
	void noAccountIsNotFound() {
		when(accountService.loadAccountsByUsername("nobody")).thenReturn(Collections.emptyList());
		assertThrows(UsernameNotFoundException.class, () -> service.loadUserByUsername("nobody"));
	}
}
