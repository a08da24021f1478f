/*
 * Tests password and JWT login at two levels. Over HTTP the filter authenticates, answering 401 on
 * bad credentials, and a successful login then meets the licence gate's 403. Behind the gate,
 * passwordLoginBehindGate or a direct controller call inside authenticated issues tokens, which
 * are checked by calling /api/user with X-Id-Token. encrypt builds the RSA-wrapped field values
 * the filter accepts.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Password login and JWT login: the filter authenticates, the licence gate (A-02-01) refuses
 * over HTTP, and behind the gate the controller issues tokens or asks to choose an account.
 */
class PasswordLoginTest extends TokenServerTestBase {

	@AfterEach
	void cleanRows() {
		// Logins behind the gate on dev-t1 leave online rows; removing them keeps later tests' row
		// lookups to their own sessions.
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", "dev-t1");
	}

	private ResponseEntity<String> passwordLogin(String username, String password) {
		// Every HTTP password login here uses app app1 and device dev-t1.
		return postForm("/password/passwordLogin", form("username", username, "password", password, "appId", "app1", "deviceId", "dev-t1"));
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefusedByTheFilter() {
		ResponseEntity<String> wrong = passwordLogin("zhangsan", "wrong");
		assertEquals(401, wrong.getStatusCodeValue());
		assertEquals("Wrong username or password", json(wrong).getString("message"));
		// An unknown user is refused with the same status as a wrong password.
		assertEquals(401, passwordLogin("nobody", "Zs@123456").getStatusCodeValue());
	}

	@Test
	void aRightPasswordIsAuthenticatedThenRefusedByTheLicenceGate() {
		ResponseEntity<String> right = passwordLogin("zhangsan", "Zs@123456");
		// A 403 rather than 401 shows the credentials passed the filter; the gate's message
		// carries its code A-02-01.
		assertEquals(403, right.getStatusCodeValue());
		assertTrue(json(right).getString("message").contains("A-02-01"), right.getBody());
	}

	@Test
	void rsaEncryptedFieldsAreDecryptedByTheFilter() throws Exception {
		String publicKeyPem = get("/jwt/publicKey").getBody();
		// A 403 for the right pair and a 401 for the wrong one show the filter decrypted both
		// fields before checking the password.
		assertEquals(403, passwordLogin(encrypt(publicKeyPem, "zhangsan"), encrypt(publicKeyPem, "Zs@123456")).getStatusCodeValue());
		assertEquals(401, passwordLogin(encrypt(publicKeyPem, "zhangsan"), encrypt(publicKeyPem, "wrong")).getStatusCodeValue());
	}

	@Test
	void jwtLoginIsAuthenticatedThenRefusedByTheLicenceGate() {
		// The Accept header differs between the two calls, but both are refused the same way over
		// HTTP.
		ResponseEntity<String> right = postForm("/jwt/token/login",
				form("username", "zhangsan", "password", "Zs@123456", "appId", "app1", "deviceId", "dev-t2"), "Accept", "text/plain");
		assertEquals(403, right.getStatusCodeValue());
		ResponseEntity<String> wrong = postForm("/jwt/token/login",
				form("username", "zhangsan", "password", "wrong", "appId", "app1", "deviceId", "dev-t2"), "Accept", "application/json;charset=UTF-8");
		assertEquals(401, wrong.getStatusCodeValue());
	}

	@Test
	void behindTheGateOneAccountGetsTokensAndSeveralAChoice() throws Exception {
		JSONObject single = passwordLoginBehindGate("zhangsan", "Zs@123456", "app1", "dev-t1");
		assertEquals(0, single.getIntValue("code"));
		String idToken = single.getJSONObject("data").getString("idToken");
		assertNotNull(single.getJSONObject("data").getString("refreshToken"));
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		// Issuing the tokens also writes an online row for that id token.
		assertEquals("zhangsan", awaitOnlineRow(idToken).get("USERNAME"));

		// the mobile number finds both of zhangsan's accounts
		JSONObject several = passwordLoginBehindGate("13800000001", "Zs@123456", "app1", "dev-t1");
		// Code 100000 means no tokens were issued: data holds a cid and the two accounts to choose
		// from.
		assertEquals(100000, several.getIntValue("code"));
		assertNotNull(several.getJSONObject("data").getString("cid"));
		assertEquals(2, several.getJSONObject("data").getJSONArray("accounts").size());
	}

	@Test
	void behindTheGateJwtLoginAnswersTheIdTokenInTheAcceptedForm() {
		// With text/plain the body is the bare id token, usable directly as the header value.
		String plain = jwtTokenLoginBehindGate("text/plain");
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", plain)).getString("username"));

		JSONObject answer = JSONObject.parseObject(jwtTokenLoginBehindGate("application/json;charset=UTF-8"));
		assertEquals(0, answer.getIntValue("code"));
		String idToken = answer.getJSONObject("data").getString("idToken");
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
	}

	@Test
	void behindTheGateJwtLoginTakesJsonWithoutCharsetAndAnyType() {
		// A JSON Accept without charset still gets the JSON wrapper with code 0.
		JSONObject answer = JSONObject.parseObject(jwtTokenLoginBehindGate("application/json"));
		assertEquals(0, answer.getIntValue("code"));
		String idToken = answer.getJSONObject("data").getString("idToken");
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));

		// curl's default: the first type the handler produces, a bare token
		String any = jwtTokenLoginBehindGate("*/*");
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", any)).getString("username"));
	}

	private String jwtTokenLoginBehindGate(String accept) {
		// The mock request carries the same appId and deviceId as the controller arguments; the
		// Accept value is passed as the controller's first argument.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/jwt/token/login");
		request.addParameter("appId", "app1");
		request.addParameter("deviceId", "dev-t1");
		return authenticated("zhangsan", "Zs@123456",
				() -> passwordLoginController.jwtTokenLogin(accept, "zhangsan", "Zs@123456", "app1", "dev-t1", request, new MockHttpServletResponse()));
	}

	static String encrypt(String publicKeyPem, String text) throws Exception {
		// Strips the PEM header and footer lines and all whitespace, leaving the Base64 of the
		// X.509 key.
		byte[] encoded = Base64.getDecoder().decode(publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		// PKCS#1 v1.5 encrypts a single block, so the text must fit: with a 2048-bit key at most
		// 256 − 11 = 245 bytes, giving 256 bytes of ciphertext, or 344 Base64 characters.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The "__RSA__" prefix marks the field as encrypted to the filter, which decrypts it
		// before authenticating.
		return "__RSA__" + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
