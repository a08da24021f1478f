/*
 * Tests the token rules shared by the guard services, using SecureEmailGuardService and
 * FaceCertifyGuardService. Each test calls init to create a token and get its gid, loads the token
 * to read its code, then calls valid, validBatch or verify and checks the returned
 * GuardTokenStatus. To reach a state that the public calls don't give directly, a test edits a
 * loaded token (creation time, status) and writes it back with store. The last test checks
 * TemplateUtil.replaceParams on its own.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirario.insititute.attest.server.guard.domain.core.utils.TemplateUtil;
import com.mirario.insititute.attest.server.guard.domain.facecertify.FaceCertifyGuardService;
import com.mirario.insititute.attest.server.guard.domain.facecertify.FaceCertifyGuardToken;
import com.mirario.insititute.attest.server.guard.domain.secureemail.SecureEmailGuardService;
import com.mirario.insititute.attest.server.guard.domain.secureemail.SecureEmailGuardToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules every guard rests on: a token's life time, failures, the batch check and verify.
 */
class GuardTokenRulesTest {

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so every test gets its
	 * own service and its own DefaultGuardTokenStore.
	 */
	private final SecureEmailGuardService service = new SecureEmailGuardService("http://localhost/attest", new DefaultGuardTokenStore(), null);

	private String gid() {
		// The returned gid keys the token; the username, the state s1 and the remote-IP claim
		// bound here are what valid and verify later compare against.
		return service.init("zhangsan", "s1", Collections.singletonMap(GuardToken.CLAIM_REMOTE_IP, "10.1.1.1"));
	}

	private String code(String gid) {
		return service.load(gid, SecureEmailGuardToken.class).getCode();
	}

	@Test
	void tokenExpiresFiveMinutesAfterCreation() {
		String gid = gid();
		SecureEmailGuardToken token = service.load(gid, SecureEmailGuardToken.class);
		// Five minutes is 300000 ms, so 299000 ms leaves the token one second inside its lifetime
		// and it stays INIT.
		token.setCreation(System.currentTimeMillis() - 299000L);
		service.store(token);
		assertEquals(GuardTokenStatus.INIT, service.status(gid));

		// 300001 ms is one millisecond past the limit, so the status of the same stored token
		// turns to EXPIRED.
		token.setCreation(System.currentTimeMillis() - 300001L);
		service.store(token);
		assertEquals(GuardTokenStatus.EXPIRED, service.status(gid));
	}

	@Test
	void validChecksCodeUsernameAndClaims() {
		String gid = gid();
		String code = code(gid);
		// The code is right but the username differs from the one given to init, so the check
		// fails.
		assertEquals(GuardTokenStatus.FAIL, service.valid(gid, code, "lisi", null));
		// The code is right but the remote-IP claim differs from the one bound at init, so the
		// check fails.
		assertEquals(GuardTokenStatus.FAIL, service.valid(gid, code, null, Collections.singletonMap(GuardToken.CLAIM_REMOTE_IP, "10.9.9.9")));
		assertEquals(GuardTokenStatus.VALID, service.valid(gid, code, "zhangsan", Collections.singletonMap(GuardToken.CLAIM_REMOTE_IP, "10.1.1.1")));
	}

	@Test
	void verifyGivesTheStatusOnlyToTheTokensUserAndState() {
		String gid = gid();
		// A token must pass valid before verify can report VALID; each case below uses a fresh gid
		// so that it sees only a token that has just passed valid.
		service.valid(gid, code(gid), "zhangsan", null);
		assertEquals(GuardTokenStatus.FAIL, service.verify(gid, "lisi", "s1", null));
		gid = gid();
		service.valid(gid, code(gid), "zhangsan", null);
		assertEquals(GuardTokenStatus.FAIL, service.verify(gid, "zhangsan", "s2", null));
		gid = gid();
		service.valid(gid, code(gid), "zhangsan", null);
		assertEquals(GuardTokenStatus.VALID, service.verify(gid, "zhangsan", "s1", Collections.singletonMap(GuardToken.CLAIM_REMOTE_IP, "10.1.1.1")));
	}

	@Test
	void aFaceCertifyVerifyGivesTheStatusOnlyToTheTokensUser() {
		FaceCertifyGuardService faceCertify = new FaceCertifyGuardService("http://localhost/attest", new DefaultGuardTokenStore(), null);
		// Face certify has no code step, so the token is set to VALID directly and stored before
		// verify is called.
		String gid = faceCertify.init("zhangsan", "s1", Collections.emptyMap());
		FaceCertifyGuardToken token = faceCertify.load(gid, FaceCertifyGuardToken.class);
		token.setStatus(GuardTokenStatus.VALID);
		faceCertify.store(token);
		assertEquals(GuardTokenStatus.FAIL, faceCertify.verify(gid, "lisi", "s1", null));
	}

	@Test
	void validBatchPassesWhenAnyUsernameMatches() {
		String gid = gid();
		String code = code(gid);
		// A null list of usernames fails, a list with no match fails, and one match anywhere in
		// the list is enough.
		assertEquals(GuardTokenStatus.FAIL, service.validBatch(gid, code, null, null));
		assertEquals(GuardTokenStatus.FAIL, service.validBatch(gid, code, Collections.singletonList("zs2"), null));
		assertEquals(GuardTokenStatus.VALID, service.validBatch(gid, code, Arrays.asList("zs2", "zhangsan"), null));
	}

	@Test
	void templateTakesValuesLiterally() {
		Map<String, String> params = new HashMap<>();
		// A null value is replaced by empty text, as the expected result shows.
		params.put("name", null);
		// In a java.util.regex replacement string, $ and \ would be read as group references and
		// escapes; the assertion requires them to be copied unchanged.
		params.put("code", "$1\\2");
		assertEquals("：验证码$1\\2", TemplateUtil.replaceParams("{name}：验证码{code}", params));
	}
}
