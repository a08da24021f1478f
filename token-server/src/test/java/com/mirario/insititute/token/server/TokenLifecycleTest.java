/*
 * Checks the lifecycle of tokens for one test device: a password login through the licence gate
 * returns a cid, and choosing account a1002 with it returns the id and refresh tokens of user zs2.
 * The tests then use those tokens against /api/user, the online check, both logout routes and
 * /refreshToken. They check that a refused token gets 401 and that online rows record a logout
 * time. Every test starts from its own login, and the online rows of the device are deleted after
 * each one.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Account choice, refresh, logout and online check, on tokens issued behind the
 * licence gate.
 */
class TokenLifecycleTest extends TokenServerTestBase {

	private static final String DEVICE = "dev-lifecycle";

	@AfterEach
	void cleanRows() {
		// Deletes by device rather than by token, so every row that a test's logins left for this
		// device goes.
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", DEVICE);
	}

	/** The cid of a multi-account login, then the chosen account. */
	private JSONObject chooseZs2() {
		String cid = passwordLoginBehindGate("13800000001", "Zs@123456", "app1", DEVICE).getJSONObject("data").getString("cid");
		JSONObject chosen = json(postForm("/login/accountChoose", form("cid", cid, "accountId", "a1002")));
		assertEquals(0, chosen.getIntValue("code"), chosen.toJSONString());
		// Choosing again with the same cid gets status 500, so a cid serves a single choice.
		assertEquals(500, postForm("/login/accountChoose", form("cid", cid, "accountId", "a1002")).getStatusCodeValue());
		return chosen.getJSONObject("data");
	}

	/**
	 * True when the online check returns a non-null data object.
	 */
	private boolean online(String idToken) {
		return json(get("/login/userOnlineDetect?appId=app1&deviceId=" + DEVICE + "&username=zs2", "X-Id-Token", idToken))
				.getJSONObject("data") != null;
	}

	private JSONObject refresh(String appId, String idToken, String refreshToken) {
		return json(postForm("/refreshToken", form("username", "zs2", "appId", appId, "deviceId", DEVICE),
				"X-Id-Token", idToken, "X-Refresh-Token", refreshToken));
	}

	@Test
	void chosenAccountIsOnlineUntilItLogsOut() throws Exception {
		JSONObject tokens = chooseZs2();
		String idToken = tokens.getString("idToken");
		assertEquals("zs2", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		// The online row is written after issue, so the test waits for it before asking whether
		// the user is online.
		awaitOnlineRow(idToken);
		assertTrue(online(idToken));
		// With a callback parameter the answer is wrapped as a call, here starting "cb(".
		assertTrue(get("/login/userOnlineDetect?appId=app1&deviceId=" + DEVICE + "&username=zs2&callback=cb", "X-Id-Token", idToken)
				.getBody().startsWith("cb("));

		assertEquals("success", get("/jwt/token/logout", "X-Id-Token", idToken).getBody());
		assertEquals(401, get("/api/user", "X-Id-Token", idToken).getStatusCodeValue());
		assertFalse(online(idToken));
		// Logout keeps the row and stamps LOGOUT_TIME on it.
		assertTrue(awaitOnlineRow(idToken).get("LOGOUT_TIME") instanceof Date);
	}

	@Test
	void postLogoutEndsTheSessionOfTheDevice() throws Exception {
		String idToken = chooseZs2().getString("idToken");
		awaitOnlineRow(idToken);
		JSONObject logout = json(postForm("/logout", form("appId", "app1", "deviceId", DEVICE), "X-Id-Token", idToken));
		assertEquals(0, logout.getIntValue("code"));
		assertEquals(401, get("/api/user", "X-Id-Token", idToken).getStatusCodeValue());
		// Polls at most 50 rounds of 100 ms, 5 s in all, for LOGOUT_TIME; if it never appears, the
		// loop just ends.
		for (int i = 0; i < 50 && awaitOnlineRow(idToken).get("LOGOUT_TIME") == null; i++) {
			Thread.sleep(100);
		}
		assertFalse(online(idToken));
	}

	@Test
	void aForeignIdTokenIsLoggedOutWithoutError() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// Signed with a freshly generated RSA key, so the server cannot verify this token.
		String foreign = Jwts.builder().setSubject("zs2").claim("req", "app1").claim("deviceId", DEVICE)
				.setExpiration(new Date(System.currentTimeMillis() + 600000))
				.signWith(SignatureAlgorithm.RS512, generator.generateKeyPair().getPrivate()).compact();
		// The token goes as a query parameter here instead of a header.
		assertEquals("success", get("/jwt/token/logout?idToken=" + foreign).getBody());
		assertEquals(0, json(postForm("/logout", form("appId", "app1", "deviceId", DEVICE, "idToken", foreign))).getIntValue("code"));
	}

	@Test
	void aMatchingPairIsRefreshedOnceAndMismatchesGetTheirCodes() {
		JSONObject tokens = chooseZs2();
		String idToken = tokens.getString("idToken");
		String refreshToken = tokens.getString("refreshToken");

		// Missing id token gives 10000.
		assertEquals(10000, json(postForm("/refreshToken", form("username", "zs2", "appId", "app1", "deviceId", DEVICE),
				"X-Refresh-Token", refreshToken)).getIntValue("code"));
		// Missing refresh token gives 10001.
		assertEquals(10001, json(postForm("/refreshToken", form("username", "zs2", "appId", "app1", "deviceId", DEVICE),
				"X-Id-Token", idToken)).getIntValue("code"));
		// A wrong app, a refresh token in the id token's place, or an unparseable id token all
		// give 10002.
		assertEquals(10002, refresh("another-app", idToken, refreshToken).getIntValue("code"));
		assertEquals(10002, refresh("app1", refreshToken, refreshToken).getIntValue("code"));
		assertEquals(10002, refresh("app1", "not.a.token", refreshToken).getIntValue("code"));

		// A valid pair yields a new id token. After that the old id token is refused with 401, and
		// the old pair gets 10002 and no data.
		JSONObject refreshed = refresh("app1", idToken, refreshToken);
		assertEquals(0, refreshed.getIntValue("code"));
		String newIdToken = refreshed.getJSONObject("data").getString("idToken");
		assertNotEquals(idToken, newIdToken);
		assertEquals("zs2", json(get("/api/user", "X-Id-Token", newIdToken)).getString("username"));
		assertEquals(401, get("/api/user", "X-Id-Token", idToken).getStatusCodeValue());
		assertEquals(10002, refresh("app1", idToken, refreshToken).getIntValue("code"));
		assertNull(refresh("app1", idToken, refreshToken).getJSONObject("data"));
	}
}
