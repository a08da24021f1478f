package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.core.events.authentication.TokenAuthenticationSuccessEvent;
import com.mirario.insititute.token.server.core.state.State;
import com.mirario.insititute.token.server.core.state.StateStore;
import com.mirario.insititute.token.server.face.webapi.controller.FaceLoginController;
import com.mirario.insititute.token.server.passwordless.webapi.controller.PasswordlessLoginController;
import com.mirario.insititute.token.server.phonenumber.webapi.controller.PhoneNumberLoginController;
import com.mirario.insititute.token.server.security.domain.authentication.BiometricsLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.MultiValueMap;

/**
 * Face, biometrics, SMS-code and phone-number logins. The gated ones (face
 * A-02-06, SMS code A-02-02, phone number A-02-04) are run through HTTP up to the licence gate,
 * and behind it through the real security chain of their path with the controller at its end.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppLoginTest extends TokenServerTestBase {

	/**
	 * Every login here uses this device id, and both clean-up deletes select their rows by it.
	 */
	private static final String DEVICE = "dev-app-login";

	/** The photo the face stand-in has for zhangsan. */
	private static final String FACE = "emhhbmdzYW4tZmFjZQ==";

	/**
	 * The state type under which the SMS login keeps the state of each nonce; sentState writes
	 * under it, and the tests read it back to check error counts and removal.
	 */
	private static final String PASSWORDLESS = "PASSWORDLESS_TOKEN";

	/**
	 * Used directly to save a second key under a mobile number, which the upload over HTTP does
	 * not do.
	 */
	@Autowired
	private SecurityKeyService securityKeyService;

	/**
	 * Written by sentState so that a test can choose the code and the send time; read to check
	 * whether a nonce's state is kept or removed.
	 */
	@Autowired
	private StateStore redisStateStore;

	/**
	 * The three controllers are called directly by behindGate, because over HTTP the licence gate
	 * answers 403 before they run.
	 */
	@Autowired
	private FaceLoginController faceLoginController;

	@Autowired
	private PasswordlessLoginController passwordlessLoginController;

	@Autowired
	private PhoneNumberLoginController phoneNumberLoginController;

	/**
	 * Flips the guest-registration switch and checks the guest account it registered.
	 */
	@Autowired
	private AccountService accountService;

	/**
	 * Made once, in uploadDeviceKey, and kept across tests by the PER_CLASS lifecycle; its private
	 * half signs every form that signed() builds.
	 */
	private KeyPair deviceKey;

	/** zhangsan's device key, uploaded with his id token; its rndString. */
	private String rndString;

	/**
	 * Non-static, which PER_CLASS allows, so it runs once for the class; the id token's online row
	 * is awaited before that token is sent with the upload.
	 */
	@BeforeAll
	void uploadDeviceKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit RSA pair, matching the SHA256withRSA signatures made in signed().
		generator.initialize(2048);
		deviceKey = generator.generateKeyPair();
		String idToken = passwordLoginBehindGate("zhangsan", "Zs@123456", "app1", DEVICE).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("X-Id-Token", idToken);
		JSONObject body = new JSONObject();
		body.put("deviceId", DEVICE);
		// Wraps the X.509 encoding of the public key as PEM, with all of the Base64 text on one
		// line.
		body.put("publicKeyPem", "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getEncoder().encodeToString(deviceKey.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
		// The rndString that comes back must be the signkey of biometrics logins and of the gated
		// face login.
		rndString = rest.postForObject(url("/api/securityKey/publicKey"), new HttpEntity<>(body.toJSONString(), headers), JSONObject.class)
				.getJSONObject("data").getString("rndString");
	}

	/**
	 * Removes this device's online rows, so that rows from one test do not stay for the next.
	 */
	@AfterEach
	void cleanRows() {
		jdbcTemplate.update("delete from TB_ONLINE_USER where DEVICE_ID = ?", DEVICE);
	}

	@AfterAll
	void removeKeys() {
		// Deletes both keys stored under DEVICE: the uploaded one and the one saved for the mobile
		// number in the biometrics test.
		jdbcTemplate.update("delete from TB_SECURITY_KEY where DEVICE_ID = ?", DEVICE);
	}

	/** The form signed as a device does: sorted name=value pairs, with "&signkey=" and the rndString if given. */
	private MultiValueMap<String, String> signed(String signkey, String... keyValues) throws Exception {
		// For example, signed("k", "username", "zs", "deviceId", "d") signs
		// "deviceId=d&username=zs&signkey=k", because the TreeSet orders whole name=value strings;
		// an identical pair given twice is signed once.
		MultiValueMap<String, String> form = form(keyValues);
		TreeSet<String> pairs = new TreeSet<>();
		form.forEach((name, values) -> values.forEach(value -> pairs.add(name + "=" + value)));
		String signData = String.join("&", pairs) + (signkey == null ? "" : "&signkey=" + signkey);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(deviceKey.getPrivate());
		signature.update(signData.getBytes(StandardCharsets.UTF_8));
		// The sign field is added only after signing, so the signature never covers itself.
		form.add("sign", Base64.getEncoder().encodeToString(signature.sign()));
		return form;
	}

	/**
	 * A POST run through the server's filters and the security chain of its path, with the
	 * controller, which the licence gate guards over HTTP, in place of the dispatcher.
	 */
	private JSONObject behindGate(String path, MultiValueMap<String, String> form,
			BiFunction<HttpServletRequest, HttpServletResponse, String> controller) throws Exception {
		// The servlet path is set explicitly because the mock does not derive it from the URI, and
		// the security chain is picked by that path; form fields become request parameters, as a
		// posted form would give.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setServletPath(path);
		form.forEach((name, values) -> request.addParameter(name, values.toArray(new String[0])));
		// A one-element array lets the lambda hand the controller's body out; if it is still null
		// afterwards, the chain stopped the request before the controller.
		String[] body = new String[1];
		MockHttpServletResponse response = behindGate(request, (req, res) -> body[0] = controller.apply(req, res));
		assertNotNull(body[0], "refused by the chain: " + response.getStatus() + " " + response.getErrorMessage());
		return JSONObject.parseObject(body[0]);
	}

	/**
	 * The message field of a JSON reply, where the filters put their error text or message key.
	 */
	private String message(ResponseEntity<String> response) {
		return json(response).getString("message");
	}

	@Test
	void faceLoginIsSignedThenFaceVerifiedThenGated() throws Exception {
		// One timestamp serves every attempt of this test, and it stays within the accepted
		// window, whereas the expired case below uses one 6 minutes old.
		String now = String.valueOf(System.currentTimeMillis());
		// A correct photo passes the sign and face checks and is refused only by the gate with
		// 403; a wrong photo gets 401 "Face error", so face verification runs before the gate.
		assertEquals(403, postForm("/face/faceLogin", signed(null, "username", "zhangsan", "deviceId", DEVICE, "appId", "app1",
				"timestamp", now, "photoFileBase64", FACE)).getStatusCodeValue());

		ResponseEntity<String> otherFace = postForm("/face/faceLogin", signed(null, "username", "zhangsan", "deviceId", DEVICE,
				"appId", "app1", "timestamp", now, "photoFileBase64", "b3RoZXItZmFjZQ=="));
		assertEquals(401, otherFace.getStatusCodeValue());
		assertEquals("Face error", message(otherFace));

		// Signed over the right photo and then given another one, so the signature no longer
		// matches the data and the sign check rejects it.
		MultiValueMap<String, String> badSign = signed(null, "username", "zhangsan", "deviceId", DEVICE, "appId", "app1",
				"timestamp", now, "photoFileBase64", FACE);
		badSign.set("photoFileBase64", "b3RoZXItZmFjZQ==");
		assertEquals("exception.security.verify.sign.not.verify", message(postForm("/face/faceLogin", badSign)));
		// Now minus 6 * 60 * 1000 = 360000 ms is old enough to be refused as expired.
		assertEquals("exception.security.verify.sign.timestamp.expired", message(postForm("/face/faceLogin", signed(null, "username",
				"zhangsan", "deviceId", DEVICE, "appId", "app1", "timestamp", String.valueOf(System.currentTimeMillis() - 6 * 60 * 1000),
				"photoFileBase64", FACE))));

		// Behind the gate the form is signed with the rndString, and the returned id token
		// resolves to zhangsan at /api/user.
		JSONObject tokens = behindGate("/face/faceLogin", signed(rndString, "username", "zhangsan", "deviceId", DEVICE, "appId", "app1",
				"timestamp", now, "photoFileBase64", FACE), (req, res) -> faceLoginController.faceLogin("app1", DEVICE, req, res));
		String idToken = tokens.getJSONObject("data").getString("idToken");
		assertEquals("zhangsan", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);
	}

	@Test
	void biometricsLoginsGiveTokensWithTheirLoginType() throws Exception {
		// A thread-safe list, since the listener runs on whichever thread publishes the event.
		List<String> types = new CopyOnWriteArrayList<>();
		// Records the biometrics type of each success event whose authentication is a biometrics
		// token, in the order the logins run.
		ApplicationListener<ApplicationEvent> listener = event -> {
			if (event instanceof TokenAuthenticationSuccessEvent
					&& ((TokenAuthenticationSuccessEvent) event).getAuthentication() instanceof BiometricsLoginAuthenticationToken) {
				types.add(((BiometricsLoginAuthenticationToken) ((TokenAuthenticationSuccessEvent) event).getAuthentication()).getBiometricsType());
			}
		};
		context.addApplicationListener(listener);
		List<String> idTokens = new ArrayList<>();
		try {
			for (String path : new String[] {"/biometrics/touchIdLogin", "/biometrics/faceIdLogin", "/biometrics/fingerprintLogin"}) {
				JSONObject result = json(postForm(path, signed(rndString, "username", "zhangsan", "deviceId", DEVICE, "appId", "app1",
						"timestamp", String.valueOf(System.currentTimeMillis()))));
				assertEquals(0, result.getIntValue("code"), result.toJSONString());
				idTokens.add(result.getJSONObject("data").getString("idToken"));
			}
		} finally {
			// Removed in finally, so the listener does not outlive this test even when an
			// assertion fails.
			context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, ApplicationEventMulticaster.class)
					.removeApplicationListener(listener);
		}
		// The logins run one after another, so the types follow the order of the paths.
		assertEquals(List.of("TouchID", "FaceID", "Fingerprint"), types);
		for (String idToken : idTokens) {
			awaitOnlineRow(idToken);
		}

		// the signature must cover the key's rndString
		assertEquals(400, postForm("/biometrics/touchIdLogin", signed(null, "username", "zhangsan", "deviceId", DEVICE, "appId", "app1",
				"timestamp", String.valueOf(System.currentTimeMillis()))).getStatusCodeValue());

		// a device key of the mobile number, which finds both of zhangsan's accounts
		String rnd = securityKeyService.saveOrUpdateKey("13800000001", DEVICE,
				Base64.getEncoder().encodeToString(deviceKey.getPublic().getEncoded())).getRndString();
		// A key saved under the mobile number with its own rndString; since two accounts have that
		// number, code 100000 lists them instead of giving tokens.
		JSONObject several = json(postForm("/biometrics/faceIdLogin", signed(rnd, "username", "13800000001", "deviceId", DEVICE,
				"appId", "app1", "timestamp", String.valueOf(System.currentTimeMillis()))));
		assertEquals(100000, several.getIntValue("code"));
		assertEquals(2, several.getJSONObject("data").getJSONArray("accounts").size());
	}

	/**
	 * The code of the last SMS the agent stand-in got for the number: six digits on their own, as a
	 * guest's name holds its mobile.
	 */
	private String lastSmsCode(String mobile) {
		JSONArray items = json(rest.getForEntity(STUBS_URL + "/api/v1/tpas/messages?kind=sms&to=" + mobile, String.class))
				.getJSONObject("data").getJSONArray("items");
		// The lookarounds reject six digits taken from a longer run, so in a text such as
		// "Guest_13900000077 482913" only 482913 matches.
		Matcher matcher = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)").matcher(items.getJSONObject(items.size() - 1).getString("message"));
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	/** smsInit and smsSend behind the gate; the nonce to log in with. */
	private String sendSmsCode(String mobile) {
		// smsSend returns a new nonce and removes the state of the one from smsInit, which the
		// assertNull checks; later logins must use the returned nonce.
		String nonce = JSONObject.parseObject(passwordlessLoginController.passwordlessTokenInit()).getJSONObject("data").getString("nonce");
		JSONObject sent = JSONObject.parseObject(passwordlessLoginController.passwordlessTokenSend(nonce, mobile,
				new MockHttpServletRequest(), new MockHttpServletResponse()));
		assertEquals(0, sent.getIntValue("code"), sent.toJSONString());
		assertNull(redisStateStore.loadState(PASSWORDLESS, nonce));
		return sent.getJSONObject("data").getString("nonce");
	}

	@Test
	void smsCodeLoginAuthenticatesTheSentCodeThenIsGated() throws Exception {
		// Over HTTP even smsInit is behind the gate.
		assertEquals(403, get("/passwordless/smsInit").getStatusCodeValue());

		String nonce = sendSmsCode("13800000002");
		String code = lastSmsCode("13800000002");
		// The wrong code is chosen to differ from the sent one: 111111 if the sent code happens to
		// be 000000, otherwise 000000.
		ResponseEntity<String> wrong = postForm("/passwordless/smsLogin", form("nonce", nonce, "mobile", "13800000002",
				"smscode", code.equals("000000") ? "111111" : "000000", "appId", "app1", "deviceId", DEVICE));
		assertEquals(401, wrong.getStatusCodeValue());
		// One wrong try is counted once and the state is kept.
		assertEquals(1, redisStateStore.loadState(PASSWORDLESS, nonce).getErrorCount());
		// The right code passes the code check, and the gate then refuses it with 403, yet the
		// state is removed anyway, so the gated login below needs a freshly sent code.
		assertEquals(403, postForm("/passwordless/smsLogin", form("nonce", nonce, "mobile", "13800000002", "smscode", code,
				"appId", "app1", "deviceId", DEVICE)).getStatusCodeValue());
		assertNull(redisStateStore.loadState(PASSWORDLESS, nonce));

		String next = sendSmsCode("13800000002");
		JSONObject tokens = behindGate("/passwordless/smsLogin", form("nonce", next, "mobile", "13800000002",
				"smscode", lastSmsCode("13800000002"), "appId", "app1", "deviceId", DEVICE),
				(req, res) -> passwordlessLoginController.passwordlessTokenLogin("app1", DEVICE, req, res));
		String idToken = tokens.getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);
	}

	/** A sent code as smsSend stores it, sent at the given time. */
	private String sentState(String mobile, String code, long timestamp) {
		// Mirrors the state that smsSend stores: the mobile, a sent flag and a JSON token holding
		// the code and the send time in milliseconds.
		State state = new State();
		state.put("mobile", mobile);
		state.put("smsSend", "true");
		JSONObject token = new JSONObject();
		token.put("token", code);
		token.put("timestamp", timestamp);
		state.put("token", token.toJSONString());
		return redisStateStore.saveState(PASSWORDLESS, state);
	}

	private ResponseEntity<String> smsLogin(String nonce, String mobile, String code) {
		return postForm("/passwordless/smsLogin", form("nonce", nonce, "mobile", mobile, "smscode", code, "appId", "app1", "deviceId", DEVICE));
	}

	@Test
	void smsCodesCloseAfterFiveErrorsOrFiveMinutes() {
		String nonce = sentState("13800000002", "123456", System.currentTimeMillis());
		// Five wrong tries give 401 each; after them even the right code gets 400, and the nonce's
		// state is gone.
		for (int i = 0; i < 5; i++) {
			assertEquals(401, smsLogin(nonce, "13800000002", "654321").getStatusCodeValue());
		}
		ResponseEntity<String> closed = smsLogin(nonce, "13800000002", "123456");
		assertEquals(400, closed.getStatusCodeValue());
		assertNull(redisStateStore.loadState(PASSWORDLESS, nonce));

		// Now minus 5 * 60 * 1000 - 1000 = 301000 ms is one second past five minutes, so the code
		// has expired and the state is removed.
		String stale = sentState("13800000002", "123456", System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		assertEquals("Sms Code expire", message(smsLogin(stale, "13800000002", "123456")));
		assertNull(redisStateStore.loadState(PASSWORDLESS, stale));

		// A different mobile is refused as not matched, and the error count stays 0.
		String other = sentState("13800000002", "123456", System.currentTimeMillis());
		assertEquals("Mobile not matched", message(smsLogin(other, "13800000001", "123456")));
		assertEquals(0, redisStateStore.loadState(PASSWORDLESS, other).getErrorCount());
	}

	@Test
	void smsCodeLoginOfAnUnknownMobileRegistersAGuestWhenSwitchedOn() throws Exception {
		// A mobile that no seeded account has.
		String mobile = "13900000077";
		String init = JSONObject.parseObject(passwordlessLoginController.passwordlessTokenInit()).getJSONObject("data").getString("nonce");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		// With the switch off, sending to an unknown mobile fails with code -1 and status 500, and
		// a login with a stored sent state answers "Mobile not found".
		assertEquals(-1, JSONObject.parseObject(passwordlessLoginController.passwordlessTokenSend(init, mobile,
				new MockHttpServletRequest(), refused)).getIntValue("code"));
		assertEquals(500, refused.getStatus());
		assertEquals("Mobile not found", message(smsLogin(sentState(mobile, "123456", System.currentTimeMillis()), mobile, "123456")));

		// the property is on in the tests; the config key, which the licence does not gate, switches it
		setConfig(AccountService.AUTO_REGISTER_GUEST_ACCOUNT_BY_MOBILE_ENABLED, "true");
		try {
			// The test waits until the service reports the new value before it sends, and the
			// finally block below waits the same way for the switch to go off, so that later tests
			// see it off.
			await(() -> accountService.autoRegisterGuestAccountByMobileEnabled());
			String nonce = sendSmsCode(mobile);
			JSONObject tokens = behindGate("/passwordless/smsLogin", form("nonce", nonce, "mobile", mobile,
					"smscode", lastSmsCode(mobile), "appId", "app1", "deviceId", DEVICE),
					(req, res) -> passwordlessLoginController.passwordlessTokenLogin("app1", DEVICE, req, res));
			String idToken = tokens.getJSONObject("data").getString("idToken");
			assertEquals("Guest_" + mobile, json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
			awaitOnlineRow(idToken);
			assertEquals("Guest_" + mobile, accountService.loadAccountsByMobile(mobile).get(0).getUsername());
		} finally {
			setConfig(AccountService.AUTO_REGISTER_GUEST_ACCOUNT_BY_MOBILE_ENABLED, "false");
			await(() -> !accountService.autoRegisterGuestAccountByMobileEnabled());
		}
	}

	@Test
	void phoneNumberLoginFindsTheAccountOfTheProvidersNumber() throws Exception {
		// A known number's token is refused at the gate with 403, while an unknown number gets 401
		// "Mobile not found" and the no-number token "Mobile error", so the number look-up runs
		// before the gate.
		assertEquals(403, postForm("/phoneNumber/login", form("token", "carrier-13800000002", "gyuid", "gy-1",
				"appId", "app1", "deviceId", DEVICE)).getStatusCodeValue());
		ResponseEntity<String> unknown = postForm("/phoneNumber/login", form("token", "carrier-13900000009", "gyuid", "gy-1",
				"appId", "app1", "deviceId", DEVICE));
		assertEquals(401, unknown.getStatusCodeValue());
		assertEquals("Mobile not found", message(unknown));
		assertEquals("Mobile error", message(postForm("/phoneNumber/login", form("token", "no-number", "gyuid", "gy-1",
				"appId", "app1", "deviceId", DEVICE))));

		BiFunction<HttpServletRequest, HttpServletResponse, String> controller =
				(req, res) -> phoneNumberLoginController.phoneNumberLogin("app1", DEVICE, req, res);
		JSONObject tokens = behindGate("/phoneNumber/login", form("token", "carrier-13800000002", "gyuid", "gy-1",
				"appId", "app1", "deviceId", DEVICE), controller);
		String idToken = tokens.getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);

		// 13800000001 belongs to two accounts, so the reply has code 100000, a non-empty cid and
		// both accounts, instead of tokens.
		JSONObject several = behindGate("/phoneNumber/login", form("token", "carrier-13800000001", "gyuid", "gy-1",
				"appId", "app1", "deviceId", DEVICE), controller);
		assertEquals(100000, several.getIntValue("code"));
		assertFalse(several.getJSONObject("data").getString("cid").isEmpty());
		assertEquals(2, several.getJSONObject("data").getJSONArray("accounts").size());
	}
}
