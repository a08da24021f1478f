package com.mirario.insititute.attest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

/**
 * The guard third API (/attest/api/v1/guard/third/**) as a third-party app calls it: appId,
 * sceneId, timestamp and sign (md5 of the signed fields and the app secret).
 */
class GuardThirdApiTest extends AttestServerTestBase {

	private static final String API = "/api/v1/guard/third/secureemail/";

	private static String timestamp(long offsetMillis) {
		// Sent as yyyyMMddHHmmss in the JVM's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	private static String sign(String data) {
		// md5 hex of the signed text with the app secret appended.
		return DigestUtils.md5DigestAsHex((data + "demo-secret").getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject call(String action, JSONObject body, String appId, String sceneId, String timestamp, String sign) {
		return post(API + action + "?appId=" + appId + "&sceneId=" + sceneId + "&timestamp=" + timestamp + "&sign=" + sign, body);
	}

	@Test
	void signedSecureEmailCheckPasses() {
		String timestamp = timestamp(0);
		// The signed text for init is appId, sceneId, timestamp, username, remoteIp and state,
		// joined with no separator.
		JSONObject init = call("init", body("username", "zhangsan", "state", "t1", "remoteIp", "10.2.2.2"),
				"demo-app", "login", timestamp, sign("demo-app" + "login" + timestamp + "zhangsan" + "10.2.2.2" + "t1"));
		assertEquals(0, init.getIntValue("code"), init.toJSONString());
		String gid = init.getJSONObject("data").getString("gid");

		// send and valid pass with an empty timestamp and sign.
		assertEquals(0, call("send", body("gid", gid), "demo-app", "login", "", "").getIntValue("code"));
		JSONObject valid = call("valid", body("gid", gid, "code", lastCodeSentTo("zhangsan@example.com")), "demo-app", "login", "", "");
		assertEquals(2, valid.getJSONObject("data").getIntValue("status"));

		timestamp = timestamp(0);
		// verify puts the gid into the signed text right after the timestamp.
		JSONObject verify = call("verify", body("gid", gid, "username", "zhangsan", "state", "t1", "remoteIp", "10.2.2.2"),
				"demo-app", "login", timestamp, sign("demo-app" + "login" + timestamp + gid + "zhangsan" + "10.2.2.2" + "t1"));
		assertEquals(2, verify.getJSONObject("data").getIntValue("status"));
	}

	@Test
	void wrongSignStaleTimestampUnknownAppOrSceneAreRefused() {
		JSONObject body = body("username", "zhangsan", "state", "t1");
		String now = timestamp(0);
		String stale = timestamp(-600000);
		// The sign leaves out state, so it does not match.
		assertEquals(10032, call("init", body, "demo-app", "login", now, sign("demo-app" + "login" + now + "zhangsan")).getIntValue("code"));
		// Ten minutes old with a matching sign. The body has no remoteIp, so the text ends in
		// username and state, as in "zhangsant1".
		assertEquals(10031, call("init", body, "demo-app", "login", stale, sign("demo-app" + "login" + stale + "zhangsant1")).getIntValue("code"));
		// Sign "x" is never reached: an unknown app, an unknown scene and a disabled scene are
		// refused first.
		assertEquals(10011, call("init", body, "no-app", "login", now, "x").getIntValue("code"));
		assertEquals(10021, call("init", body, "demo-app", "no-scene", now, "x").getIntValue("code"));
		assertEquals(10022, call("init", body, "demo-app", "disabled-scene", now, "x").getIntValue("code"));
	}
}
