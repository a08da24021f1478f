/*
 * Runs the attest server as a second Spring Boot application in the same JVM as the token server
 * under test, then drives both over HTTP: a flow starts at the attest server's guard API, the
 * attest server calls back into the token server and the stubs app, and the test checks the
 * answers, Redis or the push channel. The attest context sits in a static field and is started by
 * the first test to run. An after-each step undoes the MFA switch, whitelist, online rows,
 * uploaded key and login history that tests change. Helpers build JSON posts to the attest server,
 * password logins and MFA detection at the token server, and a browser-like client for callback
 * pages.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.AttestServerApplication;
import com.mirario.insititute.attest.server.remote.domain.attest.rabbitmq.ApppushAttest2TokenRabbitSender;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.security.webapi.controller.MfaController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The attest server beside the token server (two applications in this JVM): MFA on password
 * login, QR-code scan, app push, face verification and the app push over RabbitMQ.
 */
class BothServersTest extends OnlineTestBase {

	/**
	 * Static because JUnit makes a new test instance for each test method; the null check in
	 * startAttest needs the context to survive between them so the second application starts only
	 * once.
	 */
	static ConfigurableApplicationContext attestServer;

	/**
	 * ATTEST_PORT comes from the base class; the same URL is passed to the attest server as its
	 * own prefix, so links it builds (QR targets, callback pages) start with this value and tests
	 * can compare against it.
	 */
	static final String ATTEST_URL = "http://localhost:" + ATTEST_PORT + "/attest";

	/** Answers every status and follows no redirect (they lead to the sign-in providers). */
	private final RestTemplate browser = new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.custom().disableRedirectHandling().build()));

	@Autowired
	private ConfigRetriever casServerSaApiConfigRetriever;

	@Autowired
	private MfaController mfaController;

	{
		// Instance initializer: the browser takes the error handler of the base class's rest
		// template, so both clients treat error statuses the same way.
		browser.setErrorHandler(rest.getErrorHandler());
	}

	/**
	 * Starts the attest server once, from its own start class and application.yml, pointed at this
	 * token server and the stubs app; the token server's parts on this classpath are kept out of it.
	 */
	@BeforeEach
	void startAttest() {
		if (attestServer != null) {
			return;
		}
		// Auto-configurations listed in spring.factories under the token server's package would
		// also apply to the attest application, since both share this test classpath; they are
		// excluded, along with data source and servlet security auto-configuration.
		List<String> exclude = SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()).stream()
				.filter(name -> name.startsWith("com.mirario.insititute.token.")).collect(Collectors.toList());
		exclude.add("org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration");
		exclude.add("org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration");
		exclude.add("org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration");
		exclude.add("org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration");
		// The attest server reads its own application.yml by a path relative to the working
		// directory, takes this server's random port as the token server URL, and switches on the
		// three QR providers and the RabbitMQ sender the tests use.
		List<String> args = new ArrayList<>(List.of("--spring.config.location=file:../attest-server/src/main/resources/application.yml",
				"--spring.autoconfigure.exclude=" + String.join(",", exclude), "--server.port=" + ATTEST_PORT,
				"--attest-server.prefix=" + ATTEST_URL, "--token-server.server.url=http://localhost:" + port,
				"--attest-server.qrcode.weixinmp.enabled=true", "--attest-server.qrcode.workweixinh5.enabled=true",
				"--attest-server.qrcode.dingtalkh5.enabled=true",
				"--attest.rabbitmq.enabled=true", "--attest.rabbitmq.apppushAttest2TokenRabbitSender.enabled=true"));
		// Each outbound service the attest server calls, the WeChat, WeCom and DingTalk APIs
		// included, is pointed at the stubs app.
		for (String key : new String[] {"user-data-service-sa-api.server.url", "tpas-agent-service.server.url", "cas-server-sa-api.server.url",
				"cas-server-site.server.url", "attest-server.weixin.api-url", "attest-server.workweixin.api-url", "attest-server.dingtalk.api-url"}) {
			args.add("--" + key + "=" + STUBS_URL);
		}
		// run returns once the attest server is started, so the first test can post to it at once.
		attestServer = new SpringApplicationBuilder(AttestServerApplication.class).run(args.toArray(new String[0]));
	}

	@AfterEach
	void clean() {
		// Tests share one token server, database and Redis, so each one's changes are undone here;
		// clearing zhangsan's history lets the next MFA test see its devices as new.
		handOver("tokenServer.config.mfaEnabled", "false");
		casServerSaApiConfigRetriever.getConfigs().remove("login.mfa.whitelist");
		jdbcTemplate.update("delete from TB_ONLINE_USER where USERNAME in ('zhangsan', 'lisi')");
		jdbcTemplate.update("delete from TB_SECURITY_KEY where DEVICE_ID = 'dev-a7'");
		forgetLoginHistory();
	}

	private void forgetLoginHistory() {
		// Both history keys go: one per username and one per username and device, the hash the MFA
		// test waits on.
		redis.delete(List.of("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username:zhangsan", "TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:zhangsan"));
	}

	/** Puts a config value where the config service hands it over, as it does once the licence grants the key. */
	private void handOver(String key, String value) {
		// Writes straight into the retriever's live config map, so the value applies at once and
		// stays until removed or overwritten; clean relies on this to switch MFA off again.
		Config config = new Config();
		config.setConfigKey(key);
		config.setConfigValue(value);
		casServerSaApiConfigRetriever.getConfigs().put(key, config);
	}

	private JSONObject attest(String path, Object... keyValues) {
		return attestWithIdToken(null, path, keyValues);
	}

	private JSONObject attestWithIdToken(String idToken, String path, Object... keyValues) {
		JSONObject body = new JSONObject();
		// keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
		// at the last key; values keep their Java type in the body, e.g. agree true stays a
		// boolean and the face timestamp a number.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.put((String) keyValues[i], keyValues[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		if (idToken != null) {
			headers.set("X-Id-Token", idToken);
		}
		// The id token goes in X-Id-Token only when given; the answer is parsed whatever its
		// status, leaning on rest's error handler.
		return JSONObject.parseObject(rest.postForObject(ATTEST_URL + "/api/guard/" + path, new HttpEntity<>(body.toJSONString(), headers), String.class));
	}

	private ResponseEntity<String> open(String url, String userAgent) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", userAgent);
		return browser.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
	}

	private JSONObject detect(String deviceId) {
		// Returns the data object of the detect answer, which holds mfaEnabled, need and the state
		// later sent as mfaState.
		return json(postForm("/mfa/detect", form("username", "zhangsan", "password", "Zs@123456", "deviceId", deviceId))).getJSONObject("data");
	}

	private ResponseEntity<String> passwordLogin(String deviceId, String mfaState) {
		// With a null mfaState the field is left out of the form, not sent empty.
		return postForm("/password/passwordLogin", mfaState == null
				? form("username", "zhangsan", "password", "Zs@123456", "appId", "app1", "deviceId", deviceId)
				: form("username", "zhangsan", "password", "Zs@123456", "appId", "app1", "deviceId", deviceId, "mfaState", mfaState));
	}

	/** initByType as the program hands it over behind its licence gate. */
	private JSONObject initByType(String type, String state) {
		// Calls the controller bean directly with mock servlet objects instead of going over HTTP.
		return mfaController.initByType(type, state, new MockHttpServletRequest(), new MockHttpServletResponse());
	}

	private String lastCodeTextedTo(String to) {
		JSONArray items = JSONObject.parseObject(rest.getForObject(STUBS_URL + "/api/v1/tpas/messages?to=" + to, String.class))
				.getJSONObject("data").getJSONArray("items");
		// Takes the newest message to that number and keeps its four-digit code: a text like "code
		// 4821, valid" matches as non-digits "code ", digits 4821 and the rest, and is replaced by
		// 4821 alone.
		return items.getJSONObject(items.size() - 1).getString("message").replaceAll("\\D*(\\d{4}).*", "$1");
	}

	/** The device detector asks for MFA on a new device; the SMS code checked at the attest server lets the login through once. */
	@Test
	void mfaOnPasswordLoginPassesOnceTheAttestGuardIsValid() throws Exception {
		// Cleared again here because the first detect must see dev-t29-a as the account's first
		// device.
		forgetLoginHistory();
		handOver("tokenServer.config.mfaEnabled", "true");
		// In these tests 400 is the refusal of the MFA check and 403 the answer to a login that
		// got past it; with MFA on and no state the check refuses.
		assertEquals(400, passwordLogin("dev-t29-a", null).getStatusCodeValue());

		JSONObject first = detect("dev-t29-a");
		assertTrue(first.getBooleanValue("mfaEnabled"));
		assertFalse(first.getBooleanValue("need"));
		// The first device needs no second factor, so its state is accepted at once.
		assertEquals(403, passwordLogin("dev-t29-a", first.getString("state")).getStatusCodeValue());
		// The login history is written asynchronously; waiting until dev-t29-a appears in the
		// per-device hash makes the next detect treat it as known.
		await(() -> redis.opsForHash().get("TOKEN_SERVER:ACCOUNT_LOGIN_HISTORY_MAP:username_dvid:zhangsan", "dev-t29-a"));
		assertFalse(detect("dev-t29-a").getBooleanValue("need"));

		JSONObject other = detect("dev-t29-b");
		assertTrue(other.getBooleanValue("need"));
		String state = other.getString("state");
		// A state that has not been through an attest guard is refused.
		assertEquals(400, passwordLogin("dev-t29-b", state).getStatusCodeValue());

		state = detect("dev-t29-b").getString("state");
		// A fresh state is used; init answers with the attest server URL, the masked phone and the
		// gid that send and valid then carry.
		JSONObject init = initByType("securephone", state).getJSONObject("data");
		assertEquals(ATTEST_URL, init.getString("attestServerUrl"));
		assertEquals("138****0001", init.getString("securePhone"));
		String gid = init.getString("gid");
		attest("securephone/send", "gid", gid);
		// The code is read back from the stubs app's message log; after status 2 at valid, the
		// same state lets one login through and is refused on the next, as the two asserts below
		// show.
		assertEquals(2, attest("securephone/valid", "gid", gid, "code", lastCodeTextedTo("13800000001")).getJSONObject("data").getIntValue("status"));
		assertEquals(403, passwordLogin("dev-t29-b", state).getStatusCodeValue());
		assertEquals(400, passwordLogin("dev-t29-b", state).getStatusCodeValue());

		// The other guard types are only initialised, each with its own fresh state, and must hand
		// out a gid.
		for (String type : new String[] {"secureemail", "fedauth", "faceverify"}) {
			assertNotNull(initByType(type, detect("dev-t29-c").getString("state")).getJSONObject("data").getString("gid"), type);
		}
		// With zhangsan on the whitelist a new device needs no second factor and its state passes
		// directly.
		handOver("login.mfa.whitelist", "zs2,zhangsan");
		JSONObject white = detect("dev-t29-c");
		assertFalse(white.getBooleanValue("need"));
		assertEquals(403, passwordLogin("dev-t29-c", white.getString("state")).getStatusCodeValue());
	}

	/** A login from WeChat on an iPhone (which looks like a mini program) needs an MFA state like any other. */
	@Test
	void anIphoneWechatLoginWithoutMfaStateIsRefused() {
		String wechat = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.40";
		MultiValueMap<String, String> login = form("username", "zhangsan", "password", "Zs@123456", "appId", "app1", "deviceId", "dev-t29-wx");
		// With MFA off the login gets past the check (403); once it is on, the same user agent
		// gets no exemption and the missing state is refused with 400.
		assertEquals(403, postForm("/password/passwordLogin", login, "User-Agent", wechat).getStatusCodeValue());
		handOver("tokenServer.config.mfaEnabled", "true");
		assertEquals(400, postForm("/password/passwordLogin", login, "User-Agent", wechat).getStatusCodeValue());
	}

	private String[] qrcode(String username) {
		// Returns, in order, the gid, the callback code and the callback page URL the QR leads to;
		// the image is fetched only to check that it is served.
		String gid = attest("qrcode/init", "username", username, "state", "s-a5").getJSONObject("data").getString("gid");
		JSONObject send = attest("qrcode/send", "gid", gid).getJSONObject("data");
		byte[] png = rest.getForObject(send.getString("scanQrcode"), byte[].class);
		// Bytes 1 to 3 of any PNG file spell PNG, after the first signature byte.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		return new String[] {gid, send.getString("callbackCode"),
				ATTEST_URL + "/api/guard/qrcode/open/callback.html?gid=" + gid + "&callbackCode=" + send.getString("callbackCode")};
	}

	private String qrStatus(String gid) {
		return attest("qrcode/status", "gid", gid).getJSONObject("data").getString("statusCode");
	}

	/** The super app scans with a token-server id token; WeChat MP, WeCom and DingTalk scan through their sign-in stand-ins. */
	@Test
	void aQrCodeScannedAndAgreedVerifies() {
		// The super app's scan is authorised by a token-server id token passed as idToken on the
		// callback page.
		String idToken = directCreate("zhangsan");
		String[] qr = qrcode("zhangsan");
		// A bad token gives an error page; a valid one gives the agree page and moves the QR to
		// SCANED.
		assertTrue(open(qr[2] + "&idToken=not.a.token", "Mozilla/5.0 superapp/1.0").getBody().contains("Id-Token 无效"));
		assertTrue(open(qr[2] + "&idToken=" + idToken, "Mozilla/5.0 superapp/1.0").getBody().contains("agree(true)"));
		assertEquals("SCANED", qrStatus(qr[0]));
		attest("qrcode/open/callback/agree", "gid", qr[0], "code", qr[1], "agree", true);
		assertEquals("VALID", qrStatus(qr[0]));
		// Verify repeats the username and state given at init.
		assertEquals(2, attest("qrcode/verify", "gid", qr[0], "username", "zhangsan", "state", "s-a5").getJSONObject("data").getIntValue("status"));

		// A second QR is refused instead of agreed to, which moves it to CANCEL.
		qr = qrcode("zhangsan");
		open(qr[2] + "&idToken=" + idToken, "Mozilla/5.0 superapp/1.0");
		attest("qrcode/open/callback/agree", "gid", qr[0], "code", qr[1], "agree", false);
		assertEquals("CANCEL", qrStatus(qr[0]));

		// Each row holds a user agent, the code the stubs app knows for zhangsan at that provider,
		// and the host the first visit must redirect to.
		String[][] scans = {{"Mozilla/5.0 MicroMessenger/8.0", "wx-union-zhangsan", "open.weixin.qq.com"},
				{"Mozilla/5.0 wxwork/4.0 MicroMessenger/7.0", "ww-zhangsan", "open.weixin.qq.com"},
				{"Mozilla/5.0 DingTalk/7.0", "dd-zhangsan", "oapi.dingtalk.com"}};
		for (String[] scan : scans) {
			qr = qrcode("zhangsan");
			// Without a code the page sends the scanner to the provider's sign-in with a 302,
			// which the browser does not follow; opening it again with code and state=gid
			// completes the scan.
			ResponseEntity<String> toProvider = open(qr[2], scan[0]);
			assertEquals(302, toProvider.getStatusCodeValue(), scan[0]);
			assertTrue(toProvider.getHeaders().getLocation().getHost().equals(scan[2]), scan[0]);
			assertTrue(open(qr[2] + "&code=" + scan[1] + "&state=" + qr[0], scan[0]).getBody().contains("agree(true)"), scan[0]);
			attest("qrcode/open/callback/agree", "gid", qr[0], "code", qr[1], "agree", true);
			assertEquals("VALID", qrStatus(qr[0]), scan[0]);
		}
	}

	/** The attest server pushes through the token server's POA API; the user opens the callback with an id token and agrees. */
	@Test
	void anAppPushReachesTheDeviceAndAgreeingVerifies() throws Exception {
		// The push reaches only an online device with a client id; awaitOnlineRow waits for the
		// row written after login.
		String idToken = loginWithClientId("zhangsan", "Zs@123456", "dev-a6", "client-a6");
		awaitOnlineRow(idToken);
		String gid = attest("apppush/init", "username", "zhangsan", "state", "s-a6").getJSONObject("data").getString("gid");
		String code = attest("apppush/send", "gid", gid).getJSONObject("data").getString("callbackCode");

		JSONObject push = awaitPush("client-a6");
		// handleKey(push) is where this test reads messageType and callbackUrl.
		assertEquals("attestApppush", handleKey(push).getString("messageType"));
		String callbackUrl = handleKey(push).getString("callbackUrl");
		// The callback URL carries the gid and the callback code returned by send.
		assertTrue(callbackUrl.startsWith(ATTEST_URL + "/api/guard/apppush/open/callback.html?gid=" + gid + "&code=" + code), callbackUrl);
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Id-Token", idToken);
		// Opening the callback with the user's id token shows the agree page; agreeing with that
		// token and then verifying with init's username and state both give status 2.
		assertTrue(browser.exchange(callbackUrl, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody().contains("agree(true)"));
		assertEquals(2, attestWithIdToken(idToken, "apppush/open/callback/agree", "gid", gid, "code", code, "agree", true).getJSONObject("data").getIntValue("status"));
		assertEquals(2, attest("apppush/verify", "gid", gid, "username", "zhangsan", "state", "s-a6").getJSONObject("data").getIntValue("status"));
	}

	/** A photo signed by the device whose key the token server keeps; wrong signature, stale time, other user or device are refused. */
	@Test
	void aFaceSignedByTheUsersDeviceVerifies() throws Exception {
		// A fresh 2048-bit RSA pair plays the device; its public key is uploaded for dev-a7 and
		// deleted again in clean.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair device = generator.generateKeyPair();
		String idToken = passwordLoginBehindGate("zhangsan", "Zs@123456", "app1", "dev-a7").getJSONObject("data").getString("idToken");
		JSONObject upload = new JSONObject();
		upload.put("deviceId", "dev-a7");
		// PEM form: the MIME encoder wraps the base64 DER at 76 characters between the standard
		// header and footer lines.
		upload.put("publicKeyPem", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(device.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("X-Id-Token", idToken);
		assertEquals(0, json(rest.exchange(url("/api/securityKey/publicKey"), HttpMethod.POST, new HttpEntity<>(upload.toJSONString(), headers), String.class)).getIntValue("code"));

		// The deviceId at init names the device whose stored key must have signed the photo.
		String gid = attest("faceverify/init", "username", "zhangsan", "state", "s-a7", "deviceId", "dev-a7").getJSONObject("data").getString("gid");
		String code = attest("faceverify/send", "gid", gid).getJSONObject("data").getString("callbackCode");
		String photo = "emhhbmdzYW4tZmFjZQ==";
		long now = System.currentTimeMillis();
		// The first four submits each break one thing: text x appended to the signed string, a
		// timestamp 600000 ms (ten minutes) old, another username, another device.
		assertEquals(10002, submit(device, gid, code, "zhangsan", "dev-a7", photo, now, "x").getIntValue("code"));
		assertEquals(10001, submit(device, gid, code, "zhangsan", "dev-a7", photo, now - 600000, "").getIntValue("code"));
		assertEquals(9999, submit(device, gid, code, "lisi", "dev-a7", photo, now, "").getIntValue("code"));
		assertEquals(9999, submit(device, gid, code, "zhangsan", "dev-other", photo, now, "").getIntValue("code"));
		// The correct submit still succeeds with the same gid and code, so the four refusals above
		// do not use up the callback code.
		JSONObject submitted = submit(device, gid, code, "zhangsan", "dev-a7", photo, now, "");
		assertEquals(2, submitted.getJSONObject("data").getIntValue("status"), submitted.toJSONString());
		assertEquals(2, attest("faceverify/verify", "gid", gid, "username", "zhangsan", "state", "s-a7").getJSONObject("data").getIntValue("status"));
	}

	/** Signs the sorted fields with the device's private key; tamper is appended to the signed text. */
	private JSONObject submit(KeyPair device, String gid, String code, String username, String deviceId, String photo, long timestamp, String tamper) throws Exception {
		// The signed text lists the fields by name in alphabetical order as key=value pairs joined
		// by &, e.g. code=1234&deviceId=dev-a7&gid=...&timestamp=...&username=zhangsan; tamper is
		// never submitted, so a non-empty one makes the signature fail.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(device.getPrivate());
		signature.update(("code=" + code + "&deviceId=" + deviceId + "&gid=" + gid + "&photoFileBase64=" + photo + "&timestamp=" + timestamp
				+ "&username=" + username + tamper).getBytes(StandardCharsets.UTF_8));
		return attest("faceverify/submit", "gid", gid, "code", code, "username", username, "deviceId", deviceId,
				"photoFileBase64", photo, "timestamp", timestamp, "sign", Base64.getEncoder().encodeToString(signature.sign()));
	}

	/** The attest server's RabbitMQ sender reaches the token server's receiver, which pushes like the POA API. */
	@Test
	void anAppPushOverRabbitMqReachesTheDevice() throws Exception {
		// lisi's device must be online with client-t30 before the message is sent.
		awaitOnlineRow(loginWithClientId("lisi", "Ls@123456", "dev-t30", "client-t30"));
		JSONObject message = new JSONObject();
		message.put("username", "lisi");
		message.put("callbackUrl", ATTEST_URL + "/api/guard/apppush/open/callback.html?gid=g-t30&code=1234");
		// The sender bean comes from the attest context, since this class's own injected beans
		// belong to the token server.
		attestServer.getBean(ApppushAttest2TokenRabbitSender.class).sendApppushAttest2Token(message);

		JSONObject push = awaitPush("client-t30");
		assertEquals("身份验证", push.getJSONObject("data").getString("title"));
		// The receiver's messageType is spelled differently from the POA path's attestApppush; the
		// callback URL passes through unchanged.
		assertEquals("attest-apppush", handleKey(push).getString("messageType"));
		assertEquals(message.getString("callbackUrl"), handleKey(push).getString("callbackUrl"));
	}
}
