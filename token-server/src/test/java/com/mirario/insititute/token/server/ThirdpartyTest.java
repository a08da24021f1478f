/*
 * Turns on the KMUST and MAuth autoconfiguration and points both at the stubs app through
 * DynamicPropertySource, then drives three things. It walks MAuth's device code life cycle through
 * the /mauth endpoints. It sends login requests whose _imei and _verify parameters are checked
 * before the licence gate. It calls the KMUST-backed password check directly on the authentication
 * provider. sign produces a device signature, so the login test can send a valid request and a
 * forged one.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.authentication.CustomDaoAuthenticationProvider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * With the KMUST and MAuth parts switched on: MAuth device codes, the MAuth sign check of
 * the login URLs, the KMUST password check, against their stand-ins in the stubs app.
 */
@TestPropertySource(properties = {
		"com.mirario.insititute.token.server.thirdparty.kmust.autoconfigure.enabled=true",
		"com.mirario.insititute.token.server.thirdparty.mauth.autoconfigure.enabled=true"})
class ThirdpartyTest extends TokenServerTestBase {

	@Autowired
	private CustomDaoAuthenticationProvider customDaoAuthenticationProvider;

	@DynamicPropertySource
	static void thirdpartyServers(DynamicPropertyRegistry registry) {
		// Both base URLs are set before the context starts, so the beans built from them call the
		// stubs app.
		registry.add("thirdparty.kmust.cas.safe.server.url", () -> STUBS_URL);
		registry.add("thirdparty.mauth.server.url", () -> STUBS_URL + "/MAuthServer");
	}

	private JSONObject mauth(String path, String imei, String username) {
		// Every MAuth call posts the same two fields: the device's imei and the username.
		return json(postForm(path, form("imei", imei, "username", username)));
	}

	@Test
	void deviceCodesAreCreatedRefreshedAndBoundToTheDevice() {
		// zhangsan is known at the MAuth server by his user number
		JSONObject created = mauth("/mauth/user/getStateOrCode", "imei-t26", "zhangsan").getJSONObject("data");
		// The first call for a device registers it and answers with the user number mapped to
		// zhangsan.
		assertEquals("newUser", created.getString("action"));
		assertEquals("2020001", created.getString("username"));

		// the code is bound to no device yet: a new one is issued
		JSONObject again = mauth("/mauth/user/getStateOrCode", "imei-t26", "zhangsan").getJSONObject("data");
		// Asking again before any binding issues a fresh code, not the same one.
		assertEquals("refreshCode", again.getString("action"));
		assertNotEquals(created.getString("code"), again.getString("code"));

		// After this refresh, getStateOrCode answers with the device's state (certstate 1) instead
		// of a code, and a further refresh answers refreshCodeWithoutIMEI.
		assertEquals("refreshCode", mauth("/mauth/user/refreshCode", "imei-t26", "zhangsan").getJSONObject("data").getString("action"));
		JSONObject state = mauth("/mauth/user/getStateOrCode", "imei-t26", "zhangsan").getJSONObject("data");
		assertEquals("getUserState", state.getString("action"));
		assertEquals("1", state.getString("certstate"));
		assertEquals("refreshCodeWithoutIMEI", mauth("/mauth/user/refreshCode", "imei-t26", "zhangsan").getJSONObject("data").getString("action"));

		// An unknown user gets code -1 at the top level.
		assertEquals(-1, mauth("/mauth/user/getStateOrCode", "imei-t26", "nobody").getIntValue("code"));
	}

	@Test
	void loginUrlsPassOnlyWithTheDevicesSignature() throws Exception {
		mauth("/mauth/user/getStateOrCode", "imei-t27", "lisi");
		// The refreshed code is the HMAC key the device signs with below.
		String code = mauth("/mauth/user/refreshCode", "imei-t27", "lisi").getJSONObject("data").getString("code");
		String timestamp = String.valueOf(System.currentTimeMillis());
		// The plaintext lists the other login parameters as key=value joined by &, in alphabetical
		// order, leaving out _imei and _verify. The accepted signature shows the server rebuilds
		// this same string from the request.
		String plaintext = "appId=app1&deviceId=dev-t27&password=Ls@123456&timestamp=" + timestamp + "&username=lisi";

		ResponseEntity<String> signed = signedLogin(timestamp, "imei-t27", sign(code, plaintext));
		// past the sign check the user is authenticated, then refused by the licence gate
		assertEquals(403, signed.getStatusCodeValue());

		// A signature keyed with the wrong code is refused with 400 and the verify-failure message
		// key.
		ResponseEntity<String> forged = signedLogin(timestamp, "imei-t27", sign("other", plaintext));
		assertEquals(400, forged.getStatusCodeValue());
		assertTrue(forged.getBody().contains("exception.mauth.sign.verify.not.verify"), forged.getBody());
		// The right signature under another imei is refused as well, since that device is not the
		// one the code was issued for.
		assertEquals(400, signedLogin(timestamp, "imei-other", sign(code, plaintext)).getStatusCodeValue());
	}

	private ResponseEntity<String> signedLogin(String timestamp, String imei, String verify) {
		// Sends the signed fields along with the timestamp that appears in the plaintext.
		return postForm("/password/passwordLogin", form("username", "lisi", "password", "Ls@123456", "appId", "app1",
				"deviceId", "dev-t27", "timestamp", timestamp, "_imei", imei, "_verify", verify));
	}

	/** How the stand-in's devices sign: Base64 of HMAC-SHA256 keyed with the device's code. */
	private static String sign(String code, String plaintext) throws Exception {
		// HMAC-SHA256 keyed with the code's UTF-8 bytes; the 32-byte result is Base64-encoded to
		// 44 characters.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void theKmustPasswordIsCheckedBeforeTheStoredOne() {
		// lisi's KMUST password differs from the stored one (Ls@123456), which still works
		assertTrue(customDaoAuthenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("lisi", "Km@2024lisi")).isAuthenticated());
		assertTrue(customDaoAuthenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("lisi", "Ls@123456")).isAuthenticated());
		assertThrows(BadCredentialsException.class,
				() -> customDaoAuthenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("lisi", "Km@2024xx")));
	}
}
