/*
 * Drives the token server's federated controller directly with mock requests, each wrapped by the
 * base class's behindGate, against providers answered by the stubs app. The callback helper runs a
 * provider's start and callback and returns the nonce that userinfo, login, binding and the
 * third-party read then present. A nonce is kept in Redis with an expiry, can be read once by a
 * third party and is spent by a successful login. Tests cover unbound and bound identities,
 * choosing between accounts, binding after an MFA-checked password login, the provider list
 * following config changes, and Alipay signatures in both directions.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory;
import com.mirario.insititute.token.server.federation.domain.federated.FederatedClientFactory.FederatedClient;
import com.mirario.insititute.token.server.federation.domain.utils.AlipayUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Federated login for each provider the factory builds, binding after a password login, the
 * federated WeChat ids, and the provider list reloading from the config stand-in.
 */
class FederatedLoginTest extends FederationTestBase {

	/**
	 * The eleven providers the first test walks through; each is looked up in the base class's
	 * licensedClients for its type and callback URI.
	 */
	private static final String[] PROVIDERS = {"qq", "qqmobile", "openweixin", "openweixinmobile", "workweixin",
			"workweixinmobile", "alipay", "alipaymobile", "dingtalk", "dingtalkmobile", "weixinmp"};
	/**
	 * Redirecting providers send the browser back here after the callback, with the caller's state
	 * and the nonce in the query.
	 */
	private static final String REDIRECT = "http://app.example/federated";
	/** lisi's user number (uid) at the user data service. */
	private static final String LISI = "2021002";

	@Autowired
	private FederatedClientFactory federatedClientFactory;
	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	@Test
	void eachProviderLogsInABoundUserAndAnswers1001ForAnUnboundOne() throws Exception {
		for (String name : PROVIDERS) {
			// A random id belongs to no user, so the first pass sees the unbound case: bind status
			// false, a state for later binding, and login code 1001.
			String id = name + "-" + UUID.randomUUID();
			String nonce = callback(name, id);
			JSONObject info = userinfo(nonce);
			assertFalse(info.getBooleanValue("federatedBindStatus"), name);
			assertNotNull(info.getString("state"), name);
			assertEquals(1001, json(login(nonce)).getIntValue("code"), name);

			// Binding uses the provider's type from licensedClients rather than its name;
			// afterwards the same nonce shows lisi and logs in, so the 1001 answer did not spend
			// it.
			bindAtUserDataService(licensedClients.getClients().get(name).getType(), id);
			JSONObject info2 = userinfo(nonce);
			assertTrue(info2.getBooleanValue("federatedBindStatus"), name);
			assertEquals("lisi", info2.getJSONArray("accounts").getJSONObject(0).getString("username"), name);
			String idToken = json(login(nonce)).getJSONObject("data").getString("idToken");
			assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"), name);
			// Waits for the online row before the next provider's round.
			awaitOnlineRow(idToken);
		}
	}

	@Test
	void aNonceLivesFromStartToLoginAndTheThirdPartyReadsItOnce() throws Exception {
		// A state the token server never issued is refused at the callback.
		assertThrows(DefaultErrorException.class, () -> behindGate(request("GET", "/federation/federatedCallback/qq", "state", "unknown", "code", "x"),
				(req, resp) -> callbackOf("qq", req, resp)));

		String nonce = callback("openweixin", "third-" + UUID.randomUUID());
		// getExpire returns seconds, so the state key must expire within one to 300 seconds.
		long ttl = stringRedisTemplate.getExpire("FEDERATED_STATE:stateKey:" + nonce);
		assertTrue(ttl > 0 && ttl <= 300, "ttl " + ttl);
		Handler forThird = (req, resp) -> JSONObject.toJSONString(federatedController.federatedUserinfoForThird(nonce, req, resp));
		JSONObject user = json(behindGate(request("GET", "/federation/federatedUserInfo/forThird", "nonce", nonce), forThird));
		assertEquals("openweixin", user.getString("federatedType"));
		// A second third-party read with the same nonce is refused.
		assertThrows(DefaultErrorException.class, () -> behindGate(request("GET", "/federation/federatedUserInfo/forThird", "nonce", nonce), forThird));

		// a login spends the nonce
		String bound = callback("qq", "qq-lisi");
		// qq-lisi is already bound to lisi, so this login issues a token; the repeat below gets
		// 400.
		String idToken = json(login(bound)).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		MockHttpServletResponse again = login(bound);
		assertEquals(400, again.getStatus());
		assertEquals("Bad request: the state is missing", again.getErrorMessage());
	}

	@Test
	void aRedirectingProviderStartedWithoutRedirectUriAnswersAnErrorAtTheCallback() throws Exception {
		// Starting qq with a null redirectUri still redirects to the provider; the missing target
		// is reported only at the callback.
		MockHttpServletResponse start = behindGate(request("GET", "/federation/federated/qq", "appId", APP, "deviceId", DEVICE, "state", "st"),
				(req, resp) -> {
					federatedController.federated("qq", APP, DEVICE, null, "st", req, resp);
					return null;
				});
		MockHttpServletRequest back = request("GET", "/federation/federatedCallback/qq", "state", param(start.getRedirectedUrl(), "state"), "code", "qq-lisi");
		DefaultErrorException error = assertThrows(DefaultErrorException.class, () -> behindGate(back, (req, resp) -> callbackOf("qq", req, resp)));
		assertEquals("state data error, redirectUri is null", error.getMessage());
	}

	@Test
	void aUserWithSeveralAccountsChoosesOne() throws Exception {
		// This identity is bound to two accounts; login answers code 0 with the account list and
		// no id token.
		String nonce = callback("openweixin", "wx-union-zhangsan");
		JSONObject choice = json(login(nonce));
		assertEquals(0, choice.getIntValue("code"));
		assertEquals(2, choice.getJSONObject("data").getJSONArray("accounts").size());
		assertNull(choice.getJSONObject("data").getString("idToken"));

		// The same nonce still works, so the list answer did not spend it; accountId a1002 picks
		// zs2.
		String idToken = json(login(nonce, "accountId", "a1002")).getJSONObject("data").getString("idToken");
		assertEquals("zs2", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);
	}

	@Test
	void anUnboundIdentityIsBoundAfterAPasswordLoginWithItsBindState() throws Exception {
		String id = "bind-" + UUID.randomUUID();
		String nonce = callback("openweixin", id);
		// The bind state from userinfo is what the password login later presents as its MFA state.
		String bindState = userinfo(nonce).getString("state");
		assertEquals(1001, json(login(nonce)).getIntValue("code"));

		// the MFA check (on at the config stand-in) lets the password login through with the bind state, once
		assertEquals(400, passwordLoginWithMfa("lisi", "Ls@123456", null).getStatus());
		String idToken = json(passwordLoginWithMfa("lisi", "Ls@123456", bindState)).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		assertEquals(400, passwordLoginWithMfa("lisi", "Ls@123456", bindState).getStatus());

		MockHttpServletRequest anonymous = request("POST", "/federation/federatedBinding", "nonce", nonce);
		// Binding needs a logged-in user: without X-Id-Token the answer is 403.
		assertEquals(403, behindGate(anonymous, (req, resp) -> federatedController.federatedBinding(nonce, req, resp)).getStatus());
		MockHttpServletRequest binding = request("POST", "/federation/federatedBinding", "nonce", nonce);
		binding.addHeader("X-Id-Token", idToken);
		assertTrue(json(behindGate(binding, (req, resp) -> federatedController.federatedBinding(nonce, req, resp)))
				.getJSONObject("data").getBooleanValue("success"));

		// After binding, the nonce, still unspent since the 1001 answer, logs lisi in directly.
		String federatedToken = json(login(nonce)).getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", federatedToken)).getString("username"));
		awaitOnlineRow(federatedToken);

		// The user's federated ids and WeChat openids
		MockHttpServletRequest ids = request("POST", "/federation/federatedIdWXOpenid");
		ids.addHeader("X-Id-Token", federatedToken);
		JSONObject wx = json(behindGate(ids, (req, resp) -> federatedController.federatedIdWXOpenid(req, resp)))
				.getJSONObject("data").getJSONObject("userFederatedIdWXOpenid");
		// The new openweixin id also appears as the website app's openid, and lisi's earlier
		// qq-lisi binding is listed too.
		assertEquals(id, wx.getString("openweixinFederatedId"));
		assertEquals(id, wx.getString("wxWebsiteAppOpenid"));
		assertEquals("qq-lisi", wx.getString("qqFederatedId"));
	}

	@Test
	void theProviderListReloadsFromTheConfigStandIn() throws Exception {
		// the licence stand-in switches login.federation.* off; weixinmp has no such switch
		assertFalse(federatedClientFactory.getClients().containsKey("qq"));
		assertEquals("微信公众号", federatedClientFactory.getClients().get("weixinmp").getName());
		// The finally block restores name and switch even if an await times out; the await after
		// it waits for the reload so later tests see weixinmp as before.
		try {
			setConfig("tokenServer.federation.weixinmp.name", "公众号");
			// The factory picks up config changes asynchronously, hence polling instead of one
			// check.
			await(() -> "公众号".equals(federatedClientFactory.getClients().get("weixinmp").getName()));
			setConfig("tokenServer.federation.weixinmp.enabled", "false");
			await(() -> !federatedClientFactory.getClients().containsKey("weixinmp"));
		} finally {
			setConfig("tokenServer.federation.weixinmp.name", "微信公众号");
			setConfig("tokenServer.federation.weixinmp.enabled", "true");
		}
		await(() -> federatedClientFactory.getClients().containsKey("weixinmp")
				&& "微信公众号".equals(federatedClientFactory.getClients().get("weixinmp").getName()));
	}

	@Test
	void alipayCallsAndRepliesAreSignedBothWays() throws Exception {
		// The app's private key and Alipay's public key come from the licensed config; the random
		// pair below matches neither.
		String appKey = licensedConfigs.get("tokenServer.federation.alipay.appprivatekey").getConfigValue();
		String alipayKey = licensedConfigs.get("tokenServer.federation.alipay.alipaypublickey").getConfigValue();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		java.security.KeyPair other = generator.generateKeyPair();
		String otherPrivate = Base64.getEncoder().encodeToString(other.getPrivate().getEncoded());
		String otherPublic = Base64.getEncoder().encodeToString(other.getPublic().getEncoded());

		// With the right keys the user id comes back; swapping in either foreign key makes
		// getUserInfoByAuthCode return null, once on the request side and once on the reply check.
		assertEquals("ali-x", JSONObject.parseObject(AlipayUtils.getUserInfoByAuthCode("ali-app", appKey, alipayKey, "ali-x")).getString("user_id"));
		assertNull(AlipayUtils.getUserInfoByAuthCode("ali-app", otherPrivate, alipayKey, "ali-x"), "a call the app did not sign");
		assertNull(AlipayUtils.getUserInfoByAuthCode("ali-app", appKey, otherPublic, "ali-x"), "a reply Alipay did not sign");

		FederatedClient mobile = licensedClients.getClients().get("alipaymobile");
		// The authorization string carries the auth type and target_id (the nonce n1) and ends
		// with &sign= and the URL-encoded signature.
		String authzInfo = mobile.getService().getAuthzInfo(mobile, "n1");
		assertTrue(authzInfo.contains("&auth_type=AUTHACCOUNT&"), authzInfo);
		assertTrue(authzInfo.contains("&target_id=n1&"), authzInfo);
		int at = authzInfo.indexOf("&sign=");
		// The app's public key is rebuilt from the private CRT key's modulus and public exponent,
		// since config holds only the private key.
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(appKey)));
		String appPublic = Base64.getEncoder().encodeToString(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())).getEncoded());
		// at + 6 skips the six characters of "&sign="; the text before it is the signed content,
		// checked as RSA2 (SHA256withRSA).
		String sign = URLDecoder.decode(authzInfo.substring(at + 6), StandardCharsets.UTF_8);
		assertTrue(AlipaySignature.rsaCheck(authzInfo.substring(0, at), sign, appPublic, "UTF-8", "RSA2"));
	}

	/** Start and callback of a provider for the user the stand-in knows by id; the nonce that holds it. */
	private String callback(String name, String id) throws Exception {
		// Started with state st and REDIRECT; a redirecting provider answers with a redirect whose
		// state parameter is the nonce, the others with JSON holding callbackUri, nonce and, for
		// alipaymobile alone, authzInfo.
		MockHttpServletResponse start = behindGate(request("GET", "/federation/federated/" + name,
				"appId", APP, "deviceId", DEVICE, "state", "st", "redirectUri", REDIRECT),
				(req, resp) -> {
					federatedController.federated(name, APP, DEVICE, REDIRECT, "st", req, resp);
					return null;
				});
		String nonce;
		String callbackUri = licensedClients.getClients().get(name).getCallbackUri();
		assertTrue(callbackUri.endsWith("/federation/federatedCallback/" + name), callbackUri);
		boolean redirect = start.getRedirectedUrl() != null;
		if (redirect) {
			// The provider URL must carry the token server's callback URI in URL-encoded form.
			assertTrue(start.getRedirectedUrl().contains(URLEncoder.encode(callbackUri, StandardCharsets.UTF_8)), start.getRedirectedUrl());
			nonce = param(start.getRedirectedUrl(), "state");
		} else {
			JSONObject data = json(start).getJSONObject("data");
			assertEquals(callbackUri, data.getString("callbackUri"));
			assertEquals("alipaymobile".equals(name), data.containsKey("authzInfo"), name);
			nonce = data.getString("nonce");
		}
		MockHttpServletRequest request = request("GET", "/federation/federatedCallback/" + name, "state", nonce);
		if ("qqmobile".equals(name)) { // the app's QQ SDK holds a token of the user
			// The stubs token endpoint answers with a bare query string, so "?" is prepended for
			// param to find access_token.
			String token = rest.getForObject(STUBS_URL + "/oauth2.0/token?client_id=qq-app&code=" + id, String.class);
			request.addParameter("access_token", param("?" + token, "access_token"));
			request.addParameter("openid", id);
		} else {
			// Alipay providers name the code auth_code, all others code; the identity's id is sent
			// as that code.
			request.addParameter(name.startsWith("alipay") ? "auth_code" : "code", id);
		}
		MockHttpServletResponse back = behindGate(request, (req, resp) -> callbackOf(name, req, resp));
		if (redirect) {
			// The callback passes the caller's state st back with a nonce, which this helper
			// returns.
			assertTrue(back.getRedirectedUrl().startsWith(REDIRECT + "?state=st&nonce="), back.getRedirectedUrl());
			return param(back.getRedirectedUrl(), "nonce");
		}
		return json(back).getJSONObject("data").getString("nonce");
	}

	private Object callbackOf(String name, javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws Exception {
		// federatedCallback writes to the response itself, so the handler returns null.
		federatedController.federatedCallback(name, req, resp);
		return null;
	}

	private JSONObject userinfo(String nonce) throws Exception {
		return json(behindGate(request("GET", "/federation/federatedUserInfo", "nonce", nonce),
				(req, resp) -> federatedController.federatedUserinfo(nonce, req, resp))).getJSONObject("data");
	}

	private MockHttpServletResponse login(String nonce, String... more) throws Exception {
		MockHttpServletRequest request = request("POST", "/federation/federatedLogin", "nonce", nonce, "appId", APP, "deviceId", DEVICE);
		for (int i = 0; i < more.length; i += 2) {
			request.addParameter(more[i], more[i + 1]);
		}
		// more holds extra key and value pairs; accountId is read back from the request and is
		// null when absent.
		return behindGate(request, (req, resp) -> federatedController.federatedLogin(nonce, req.getParameter("accountId"), req, resp));
	}

	/** An administrator binds the identity to lisi at the user data service. */
	private void bindAtUserDataService(String federatedType, String federatedId) {
		JSONObject body = new JSONObject();
		body.put("userNo", LISI);
		body.put("federatedType", federatedType);
		body.put("federatedId", federatedId);
		// The stubs app must answer code 0 for the binding to count.
		assertEquals(0, JSONObject.parseObject(rest.postForObject(STUBS_URL + "/api/v1/security/federations/bind", body, String.class)).getIntValue("code"));
	}

	private static String param(String url, String name) {
		// The value runs to the next & or # and is then URL-decoded, e.g. for
		// "...?state=a%2Bb&code=1", param(url, "state") gives "a+b"; an absent parameter fails the
		// test.
		Matcher matcher = Pattern.compile("[?&]" + name + "=([^&#]*)").matcher(url);
		assertTrue(matcher.find(), url);
		return URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
	}
}
