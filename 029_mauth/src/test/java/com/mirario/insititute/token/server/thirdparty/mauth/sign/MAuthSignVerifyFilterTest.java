/*
 * Unit tests of MAuthSignVerifyFilter, with AccountService and MAuthServerService mocked by
 * Mockito. The filter helper maps the username lisi to user number 2021002, and makes verifySign
 * return true only for the exact IMEI, user number, signed text and _verify value. A request that
 * passes reaches the chain with the MAuthSignVerifyFilter attribute set. A refused request gets
 * status 400 and an error message, and the chain is not called. The tests cover the five-minute
 * timestamp window, debug mode, and the order in which missing data is refused.
 */
package com.mirario.insititute.token.server.thirdparty.mauth.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.thirdparty.mauth.service.MAuthServerService;

import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The sign check of the login URLs: the signed text, the user's number at the MAuth server, the
 * five-minute timestamp window, and the debug mode that lets every request through.
 */
class MAuthSignVerifyFilterTest {

	/**
	 * An unstubbed loadAccountsByUsername returns an empty list, which the last test relies on to
	 * make a username unknown.
	 */
	private final AccountService accountService = mock(AccountService.class);

	/**
	 * An unstubbed verifySign, or one called with any other arguments, returns false.
	 */
	private final MAuthServerService mAuthServerService = mock(MAuthServerService.class);

	private MockHttpServletResponse filter(boolean debugMode, long timestamp, MockFilterChain chain) throws Exception {
		Account account = new Account();
		account.setUserNo("2021002");
		when(accountService.loadAccountsByUsername("lisi")).thenReturn(Collections.singletonList(account));
		// the parameters but _imei, _verify and sign, sorted by name
		String signed = "password=p&timestamp=" + timestamp + "&username=lisi";
		when(mAuthServerService.verifySign("imei1", "2021002", signed, "good")).thenReturn(true);

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/password/passwordLogin");
		request.addParameter("username", "lisi");
		request.addParameter("password", "p");
		request.addParameter("timestamp", String.valueOf(timestamp));
		request.addParameter("_imei", "imei1");
		// In debug mode _verify does not match the stubbed value, so the request can only pass
		// because the filter skips the check.
		request.addParameter("_verify", debugMode ? "forged" : "good");
		// The value of sign is excluded from the signed text, so it has no effect on the result.
		request.addParameter("sign", "ignored");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MAuthSignVerifyFilter(accountService, mAuthServerService, debugMode).doFilter(request, response, chain);
		return response;
	}

	@Test
	void aVerifiedSignatureWithinFiveMinutesPasses() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		// A timestamp 60 s old lies within the five-minute window; 200 is the default status of
		// MockHttpServletResponse when nothing sets an error.
		assertEquals(200, filter(false, System.currentTimeMillis() - 60 * 1000, chain).getStatus());
		// The filter marks a request it has passed with this Boolean attribute; a non-null
		// getRequest also shows that the chain was called.
		assertTrue((Boolean) chain.getRequest().getAttribute("MAuthSignVerifyFilter"));
	}

	@Test
	void anErrorBehindAVerifiedRequestIsNotTurnedIntoASignError() {
		// MockFilterChain hands the request to this servlet, which throws after the filter has
		// passed the request.
		MockFilterChain failing = new MockFilterChain(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) {
				throw new IllegalStateException("login failed");
			}
		});
		// The IllegalStateException leaves the filter unchanged instead of being turned into a
		// sign error response.
		assertThrows(IllegalStateException.class, () -> filter(false, System.currentTimeMillis(), failing));
	}

	@Test
	void anOldTimestampIsRefusedUnlessInDebugMode() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		// Six minutes exceeds the five-minute window, so the request is refused.
		MockHttpServletResponse expired = filter(false, System.currentTimeMillis() - 6 * 60 * 1000, chain);
		assertEquals(400, expired.getStatus());
		assertEquals("exception.mauth.sign.verify.timestamp.expired", expired.getErrorMessage());
		// A null request shows that the chain was never called; because it was not called, the
		// same MockFilterChain can still be used once below.
		assertNull(chain.getRequest());

		// debug mode: neither the (forged) signature nor the timestamp is held against the request
		assertEquals(200, filter(true, System.currentTimeMillis() - 6 * 60 * 1000, chain).getStatus());
		assertTrue((Boolean) chain.getRequest().getAttribute("MAuthSignVerifyFilter"));
	}

	@Test
	void aRequestWithoutTimestampOrKnownUserIsRefused() throws Exception {
		// Neither a timestamp nor a known user is given, and debug mode is on, so a missing
		// timestamp is refused even in debug mode and is checked before the username.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/password/passwordLogin");
		request.addParameter("username", "nobody");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MAuthSignVerifyFilter(accountService, mAuthServerService, true).doFilter(request, response, new MockFilterChain());
		assertEquals("exception.mauth.sign.verify.timestamp.error, timestamp is empty", response.getErrorMessage());

		// A timestamp of 1 ms is far outside the window but passes in debug mode, so the refusal
		// now comes from the unknown user, for whom the mock returns an empty list.
		request.addParameter("timestamp", "1");
		response = new MockHttpServletResponse();
		new MAuthSignVerifyFilter(accountService, mAuthServerService, true).doFilter(request, response, new MockFilterChain());
		assertEquals("exception.mauth.sign.verify.username.error, username not exist", response.getErrorMessage());
	}
}
