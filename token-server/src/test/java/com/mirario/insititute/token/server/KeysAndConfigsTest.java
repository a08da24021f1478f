/*
 * Checks, over HTTP to the running server, that login configs come from the config service with
 * the switches whose licence functions are refused reading false, and that a changed config shows
 * up after the scheduled reload. It also checks how the ID token from a gated password login is
 * accepted on /api/user from a header or a cookie. A freshly generated RSA device key is
 * registered and read back from the open endpoint, and a password goes through the encoder
 * endpoints. Every login uses DEVICE, whose key and online rows are deleted after each test.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Login configs and their scheduled reload, the JWT key and the current user, device
 * keys, the password encoder.
 */
class KeysAndConfigsTest extends TokenServerTestBase {

	/**
	 * Device id for every login in this class; cleanRows deletes rows by it, so it has to differ
	 * from the devices of the other test classes, which use their own ids.
	 */
	private static final String DEVICE = "dev-keys";

	@AfterEach
	void cleanRows() {
		// Both tables are cleared by DEVICE alone, so rows any test here left behind go, while
		// rows of other devices stay.
		jdbcTemplate.update("delete from TB_SECURITY_KEY where DEVICE_ID = ?", DEVICE);
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", DEVICE);
	}

	@Test
	void loginConfigsComeFromTheConfigServiceWithLicencedKeysOff() {
		// Both paths are checked with the same expectations, so the two endpoints have to serve
		// the same config data.
		for (String path : new String[] {"/login/configs", "/loginConfigs"}) {
			JSONObject data = json(get(path)).getJSONObject("data");
			assertEquals("account,qrCode", data.getJSONObject("priorityLoginConfig").getString("priorityPcWay"));
			JSONObject mode = data.getJSONObject("loginModeConfig");
			assertEquals("欢迎使用统一身份认证", mode.getString("configNoticeContent"));
			// configured true, but their licence functions (A-02-06, A-02-05, A-03-03) are refused
			assertFalse(mode.getBooleanValue("authenticationFaceEnabled"));
			assertFalse(mode.getBooleanValue("federationOpenweixinEnabled"));
			assertFalse(mode.getBooleanValue("userCompletedCheckEnabled"));
		}
	}

	@Test
	void theScheduledReloadSeesAChangedConfig() throws Exception {
		// The identityNo switch is written true yet still expected to read false, while the URL
		// key is expected to change.
		setConfig("tokenServer.config.temporary.url", "https://temporary.example");
		setConfig("casServer.authentication.identityNo.enabled", "true");
		// Only the URL read is wrapped in await, and the switch is read once afterwards, so by
		// then the reload that brought the new URL has happened.
		assertEquals("https://temporary.example", await(() -> ConfigUtils.instance().getConfigValue("tokenServer.config.temporary.url", (String) null)));
		assertEquals("false", ConfigUtils.instance().getConfigValue("casServer.authentication.identityNo.enabled", (String) null));
	}

	@Test
	void theCurrentUserNeedsAValidIdToken() throws Exception {
		// The public key endpoint answers PEM text, checked by its header line only.
		assertTrue(get("/jwt/publicKey").getBody().startsWith("-----BEGIN PUBLIC KEY-----"));
		String idToken = passwordLoginBehindGate("lisi", "Ls@123456", "app1", DEVICE).getJSONObject("data").getString("idToken");
		// Each test here calls awaitOnlineRow for a fresh token before that token is used on
		// /api/user.
		awaitOnlineRow(idToken);
		JSONObject user = json(get("/api/user", "X-Id-Token", idToken));
		assertEquals("lisi", user.getString("username"));
		assertEquals(DEVICE, user.getString("deviceId"));
		// Without any token the answer is 403, while a token whose last four characters are
		// replaced by AAAA, and whose signature therefore no longer matches, gets 401.
		assertEquals(403, get("/api/user").getStatusCodeValue());
		assertEquals(401, get("/api/user", "X-Id-Token", idToken.substring(0, idToken.length() - 4) + "AAAA").getStatusCodeValue());
	}

	@Test
	void withoutTheHeaderTheIdTokenIsTakenFromItsCookie() throws Exception {
		String idToken = passwordLoginBehindGate("lisi", "Ls@123456", "app1", DEVICE).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		assertEquals("lisi", json(get("/api/user", "Cookie", "X-Id-Token=" + idToken)).getString("username"));
		// a stale cookie beside a valid header: the header wins
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken, "Cookie", "X-Id-Token=not.a.token")).getString("username"));
	}

	@Test
	void aDeviceKeyIsStoredWithARndStringAndServedOpenly() throws Exception {
		String idToken = passwordLoginBehindGate("lisi", "Ls@123456", "app1", DEVICE).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		// A fresh 2048-bit RSA pair on each run; the Base64 X.509 encoding of its public key is
		// sent wrapped in PEM lines, and the served key is compared against that Base64 body
		// without the PEM lines.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		String pem = "-----BEGIN PUBLIC KEY-----\n" + publicKey + "\n-----END PUBLIC KEY-----";

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("X-Id-Token", idToken);
		JSONObject body = new JSONObject();
		body.put("deviceId", DEVICE);
		body.put("publicKeyPem", pem);
		JSONObject stored = rest.postForObject(url("/api/securityKey/publicKey"), new HttpEntity<>(body.toJSONString(), headers), JSONObject.class);
		// The random string stored with the key is expected to be exactly 32 characters long.
		assertEquals(32, stored.getJSONObject("data").getString("rndString").length());

		JSONObject served = json(get("/api/open/securityKey/publicKey?username=lisi&deviceId=" + DEVICE));
		assertEquals(publicKey, served.getJSONObject("data").getString("publicKeyPem"));

		// The same token posting a key for a device other than the one it logged in with is
		// refused with 500.
		body.put("deviceId", "another-device");
		assertEquals(500, rest.postForEntity(url("/api/securityKey/publicKey"), new HttpEntity<>(body.toJSONString(), headers), String.class)
				.getStatusCodeValue());
	}

	@Test
	void thePasswordEncoderEncodesAndMatches() {
		// The encoded form starts with {bcrypt}, and the same encoded string is then checked
		// against the right and a wrong raw password, answered as plain true or false text.
		String encoded = postForm("/passwordEncoder/encode", form("rawPassword", "Zs@123456")).getBody();
		assertTrue(encoded.startsWith("{bcrypt}"), encoded);
		assertEquals("true", postForm("/passwordEncoder/matches", form("rawPassword", "Zs@123456", "encodedPassword", encoded)).getBody());
		assertEquals("false", postForm("/passwordEncoder/matches", form("rawPassword", "other", "encodedPassword", encoded)).getBody());
	}
}
