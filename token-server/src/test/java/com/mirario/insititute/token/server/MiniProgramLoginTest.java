/*
 * Drives the mini-program flow through the gated MiniProgramController: init gives a nonce, and a
 * callback with the WeChat code and the signed, encrypted user data gives a second nonce that
 * holds the user. Userinfo, binding and login then all work from that second nonce. userData
 * builds those parameters itself, encrypting the user JSON with AES/CBC and signing the raw data
 * with SHA-1, both with the key sessionKey fetches from STUBS_URL for the same code. An unbound
 * WeChat user gets code 1001 on login until a password login with MFA binds it, while a WeCom
 * member named like an account is bound without that step.
 */
package com.mirario.insititute.token.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Mini-program login and binding behind the licence gate, with the signature and encryption of
 * the user data the WeChat client hands over, and the WeChat id helpers.
 */
class MiniProgramLoginTest extends FederationTestBase {

	@Test
	void aMiniProgramUserLogsInOnceBoundToTheAccountThatSignedIn() throws Exception {
		// A random code per run gives a new openid and unionId, since userData uses the code for
		// both, so no binding from an earlier run can match.
		String code = "mini-" + UUID.randomUUID();
		String nonce = callback("weixinminiprogram", userData(code, sessionKey(code)));
		JSONObject info = userinfo(nonce);
		assertFalse(info.getBooleanValue("federatedBindStatus"));
		assertEquals("WXAMP", info.getJSONObject("federatedUserInfo").getJSONObject("externalInfo").getString("wxType"));
		// Before binding, login answers code 1001 instead of tokens.
		assertEquals(1001, json(login(nonce)).getIntValue("code"));

		// The state from userinfo is passed to the password login as its mfaState parameter, and
		// the ID token that login returns is sent as X-Id-Token on the binding request.
		String idToken = json(passwordLoginWithMfa("lisi", "Ls@123456", info.getString("state"))).getJSONObject("data").getString("idToken");
		awaitOnlineRow(idToken);
		MockHttpServletRequest binding = request("POST", "/miniprogram/miniprogramBinding", "nonce", nonce);
		binding.addHeader("X-Id-Token", idToken);
		assertTrue(json(behindGate(binding, (req, resp) -> miniProgramController.miniprogramBinding(nonce, req, resp)))
				.getJSONObject("data").getBooleanValue("success"));

		// After binding, the same nonce now yields an ID token, and /api/user resolves that token
		// to lisi.
		String miniToken = json(login(nonce)).getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", miniToken)).getString("username"));
		awaitOnlineRow(miniToken);

		// The openid of the mini program is filed with the user's WeChat ids
		MockHttpServletRequest ids = request("POST", "/federation/federatedIdWXOpenid");
		ids.addHeader("X-Id-Token", miniToken);
		// wxWxampOpenid is expected to equal code, because userData set the openId to the code.
		assertEquals(code, json(behindGate(ids, (req, resp) -> federatedController.federatedIdWXOpenid(req, resp)))
				.getJSONObject("data").getJSONObject("userFederatedIdWXOpenid").getString("wxWxampOpenid"));
	}

	@Test
	void userDataNotSignedOrEncryptedWithTheSessionKeyFindsNoUser() throws Exception {
		String code = "mini-" + UUID.randomUUID();
		String[] forged = userData(code, sessionKey(code));
		// Names and values alternate, so index 5 is the signature and index 3 the raw data; a
		// signature made with anything other than the session key has to make the callback throw.
		forged[5] = DigestUtils.sha1Hex(forged[3] + "another key");
		assertThrows(DefaultErrorException.class, () -> callback("weixinminiprogram", forged));

		String[] otherKey = userData(code, Base64.getEncoder().encodeToString(new byte[16]));
		String[] undecryptable = userData(code, sessionKey(code));
		// Index 7 is encryptedData; taking it from a set built with another key, while keeping
		// this set's signature and iv, gives data not encrypted with the session key, and the
		// callback has to throw.
		undecryptable[7] = otherKey[7];
		assertThrows(DefaultErrorException.class, () -> callback("weixinminiprogram", undecryptable));
	}

	@Test
	void aWeComMemberNamedLikeAnAccountIsBoundToItAtOnce() throws Exception {
		// The WeCom callback gets only a code, here the account name lisi, and userinfo already
		// reports the user as bound, so login gives tokens without a binding step.
		String nonce = callback("workweixinminiprogram", "code", "lisi");
		assertTrue(userinfo(nonce).getBooleanValue("federatedBindStatus"));
		String idToken = json(login(nonce)).getJSONObject("data").getString("idToken");
		assertEquals("lisi", json(get("/api/user", "X-Id-Token", idToken)).getString("username"));
		awaitOnlineRow(idToken);
	}

	@Test
	void theWeixinIdHelpersAnswerTheIdOfACode() {
		// Each helper answers the code it was given as the id; without a code the openid helper
		// still answers code 0 but leaves out data.
		assertEquals("wx-d1", json(get("/deviceId/weixinminiprogram?code=wx-d1")).getJSONObject("data").getString("deviceId"));
		assertEquals("ww-d2", json(get("/deviceId/workweixinminiprogram?code=ww-d2")).getJSONObject("data").getString("deviceId"));
		assertEquals("wx-o3", json(get("/weixin/openid/weixinminiprogram?code=wx-o3")).getJSONObject("data").getString("openid"));
		JSONObject noCode = json(get("/weixin/openid/weixinminiprogram"));
		assertEquals(0, noCode.getIntValue("code"));
		assertFalse(noCode.containsKey("data"));
	}

	/** The session key WeChat keeps for the user of this code (the mini program's client side holds it). */
	private String sessionKey(String code) {
		// Fetched per code from STUBS_URL, so the signature and the encryption in userData use the
		// key returned for that same code.
		return JSONObject.parseObject(rest.getForObject(STUBS_URL + "/sns/jscode2session?appid=wx-mini-app&js_code=" + code, String.class))
				.getString("session_key");
	}

	/** What the WeChat client hands the mini program: raw data signed and user data encrypted with the session key. */
	private static String[] userData(String code, String sessionKey) throws Exception {
		// The ordered JSONObject keeps its keys in insertion order; openId and unionId both carry
		// the code.
		JSONObject user = new JSONObject(true);
		user.put("openId", code);
		user.put("unionId", code);
		user.put("nickName", "mini-" + code);
		user.put("avatarUrl", "");
		// rawData is built by hand, and the signature is the SHA-1 hex of rawData followed by the
		// Base64 session key string, not by its decoded bytes.
		String rawData = "{\"nickName\":\"mini-" + code + "\",\"avatarUrl\":\"\"}";
		// A random 16-byte IV on each call, sent Base64-encoded as iv; the AES key is the decoded
		// session key, so it has to decode to 16, 24 or 32 bytes.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"), new IvParameterSpec(iv));
		String encryptedData = Base64.getEncoder().encodeToString(cipher.doFinal(user.toJSONString().getBytes(StandardCharsets.UTF_8)));
		// Returns alternating names and values, with the values at indices 1, 3, 5, 7 and 9, in
		// the pairs that request() takes as its params.
		return new String[] {"code", code, "rawData", rawData, "signature", DigestUtils.sha1Hex(rawData + sessionKey),
				"encryptedData", encryptedData, "iv", Base64.getEncoder().encodeToString(iv)};
	}

	/** Init and callback of a mini program; the nonce that holds its user. */
	private String callback(String name, String... params) throws Exception {
		// Init has to run first: its response carries the nonce the callback request must send,
		// and the callback answers a new nonce that the later steps use.
		MockHttpServletResponse init = behindGate(request("GET", "/miniprogram/miniprogramInit/" + name, "appId", APP, "deviceId", DEVICE, "state", "st"),
				(req, resp) -> {
					miniProgramController.miniprogramInit(name, APP, DEVICE, null, "st", req, resp);
					return null;
				});
		MockHttpServletRequest request = request("POST", "/miniprogram/miniprogramCallback/" + name, params);
		request.addParameter("nonce", json(init).getJSONObject("data").getString("nonce"));
		MockHttpServletResponse back = behindGate(request, (req, resp) -> {
			miniProgramController.miniprogramCallback(name, req, resp);
			return null;
		});
		return json(back).getJSONObject("data").getString("nonce");
	}

	private JSONObject userinfo(String nonce) throws Exception {
		return json(behindGate(request("GET", "/miniprogram/miniprogramUserInfo", "nonce", nonce),
				(req, resp) -> miniProgramController.miniprogramUserinfo(nonce, req, resp))).getJSONObject("data");
	}

	private MockHttpServletResponse login(String nonce) throws Exception {
		return behindGate(request("POST", "/miniprogram/miniprogramLogin", "nonce", nonce, "appId", APP, "deviceId", DEVICE),
				(req, resp) -> miniProgramController.miniprogramLogin(nonce, null, req, resp));
	}
}
