/*
 * Drives the guard endpoints under /api/guard/ as JSON POSTs, one guard kind per path segment, and
 * checks the code or data.status each reply carries. Every guard is used in one order: init gives
 * a gid, send hands out a code, callback code or image link, and valid and verify (or status) are
 * then called with that same gid. Email and phone codes are read back with lastCodeSentTo after
 * send. The OTP code is computed locally from a fixed Base32 secret. The federated, QR code, app
 * push and face guards are checked through their callback codes, first status and PNG images.
 */
package com.mirario.insititute.attest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

/**
 * The guard jobs through /attest/api/guard/** as the token server and the browser call them.
 */
class GuardWebApiTest extends AttestServerTestBase {

	/**
	 * Prefix that the helpers extend with the kind and the action, e.g. "/api/guard/otp/init".
	 */
	private static final String API = "/api/guard/";

	/**
	 * Starts a guard for the user with state "s1" and a fixed remoteIp, asserts reply code 0 (the
	 * reply text is the failure message), and returns data.gid for the later calls.
	 */
	private String init(String kind, String username) {
		JSONObject result = post(API + kind + "/init", body("username", username, "state", "s1", "remoteIp", "10.1.1.1", "claims", null));
		assertEquals(0, result.getIntValue("code"), result.toJSONString());
		return result.getJSONObject("data").getString("gid");
	}

	/**
	 * Returns data.status of checking one code against the gid; wrong and right codes both go
	 * through here.
	 */
	private int valid(String kind, String gid, String code) {
		return post(API + kind + "/valid", body("gid", gid, "code", code)).getJSONObject("data").getIntValue("status");
	}

	/**
	 * Always sends username zhangsan and state "s1", so it only fits gids that init started for
	 * that user with that state.
	 */
	private int verify(String kind, String gid) {
		return post(API + kind + "/verify", body("gid", gid, "username", "zhangsan", "state", "s1")).getJSONObject("data").getIntValue("status");
	}

	@Test
	void secureEmailCodeIsMailedCheckedAndUsedUpOnce() {
		// Calls init directly rather than through the helper so the masked secureEmail in data can
		// be read.
		JSONObject init = post(API + "secureemail/init", body("username", "zhangsan", "state", "s1"));
		assertEquals("zh***n@example.com", init.getJSONObject("data").getString("secureEmail"));
		String gid = init.getJSONObject("data").getString("gid");

		assertEquals("ok", post(API + "secureemail/send", body("gid", gid)).getJSONObject("data").getString("result"));
		// The code can only be read after send has mailed it.
		String code = lastCodeSentTo("zhangsan@example.com");

		// A wrong code answers 3 but does not spend the gid: the right code after it still answers
		// 2.
		assertEquals(3, valid("secureemail", gid, "wrong"));
		assertEquals(2, valid("secureemail", gid, code));
		assertEquals(2, verify("secureemail", gid));
		// A second verify of the same gid answers 5 instead of 2, so a gid passes verify only
		// once.
		assertEquals(5, verify("secureemail", gid));

		// A user without an account fails at init with code -1, before any gid exists.
		assertEquals(-1, post(API + "secureemail/init", body("username", "nobody", "state", "s1")).getIntValue("code"));
	}

	@Test
	void securePhoneCodeIsTextedAndChecked() {
		String gid = init("securephone", "zhangsan");
		assertEquals(0, post(API + "securephone/send", body("gid", gid)).getIntValue("code"));
		assertEquals(2, valid("securephone", gid, lastCodeSentTo("13800000001")));
		assertEquals(2, verify("securephone", gid));
	}

	@Test
	void sendWithoutAnAddressIsAnError() {
		// For lisi init succeeds but send answers -1; the test name ties this to the lack of an
		// address.
		JSONObject send = post(API + "secureemail/send", body("gid", init("secureemail", "lisi")));
		assertEquals(-1, send.getIntValue("code"));
	}

	@Test
	void threeWrongCodesExpireTheGid() {
		String gid = init("securephone", "zhangsan");
		assertEquals(3, valid("securephone", gid, "1"));
		assertEquals(3, valid("securephone", gid, "2"));
		assertEquals(3, valid("securephone", gid, "3"));
		// After three wrong codes the fourth check answers 5, not 3, whatever code is sent.
		assertEquals(5, valid("securephone", gid, "4"));
	}

	@Test
	void aGidIsNotLoadedAsAnotherGuardsToken() {
		String gid = init("secureemail", "zhangsan");
		// A gid started by secureemail, asked for on the apppush status path, answers 5.
		assertEquals(5, post(API + "apppush/status", body("gid", gid)).getJSONObject("data").getIntValue("status"));
	}

	@Test
	void totpOfTheAccountSecretPasses() throws Exception {
		JSONObject init = post(API + "otp/init", body("username", "zhangsan", "state", "s1"));
		assertTrue(init.getJSONObject("data").getBooleanValue("otpSecret"));
		String gid = init.getJSONObject("data").getString("gid");
		assertEquals(0, post(API + "otp/send", body("gid", gid)).getIntValue("code"));

		// Sends "000000" as the wrong code unless that happens to be the current TOTP, then
		// "111111", so the wrong guess cannot match by chance.
		assertEquals(3, valid("otp", gid, "000000".equals(totp("JBSWY3DPEHPK3PXP")) ? "111111" : "000000"));
		assertEquals(2, valid("otp", gid, totp("JBSWY3DPEHPK3PXP")));
		assertEquals(2, verify("otp", gid));
	}

	/** RFC 6238: HmacSHA1 over the 30-second step, 6 digits. */
	private static String totp(String secretBase32) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secretBase32), "HmacSHA1"));
		// Counter is epoch milliseconds divided by 30000, written as 8 big-endian bytes
		// (ByteBuffer's default order); e.g. 90000 ms gives counter 3.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// The low 4 bits of the last byte pick an offset of 0 to 15; HmacSHA1 gives 20 bytes, so
		// offset plus 4 always fits.
		int offset = hash[hash.length - 1] & 0xf;
		// Masking the sign bit keeps the 31-bit number non-negative before the modulo.
		int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
		// Keeps the last six decimal digits, zero-padded: 1234567890 gives "567890", 12345 gives
		// "012345".
		return String.format("%06d", binary % 1000000);
	}

	@Test
	void federatedAccountOfEachBoundTypePasses() {
		// Each pair is a federated type and the fedAuthCode that must pass for zhangsan under that
		// type.
		String[][] cases = {{"openweixin", "wx-union-zhangsan"}, {"workweixin", "ww-zhangsan"}, {"dingtalk", "dd-zhangsan"}};
		for (String[] c : cases) {
			// A fresh gid for each type, so a pass for one type does not spend the gid of the
			// next.
			JSONObject init = post(API + "fedauth/init", body("username", "zhangsan", "state", "s1"));
			assertTrue(init.getJSONObject("data").getJSONObject("fedAuth").getJSONArray("userFederatedTypes").contains(c[0]));
			String gid = init.getJSONObject("data").getString("gid");
			// The callbackCode from send must be returned with the gid and the fedAuthCode to
			// valid.
			String callbackCode = post(API + "fedauth/send", body("gid", gid, "federatedType", c[0])).getJSONObject("data").getString("callbackCode");
			JSONObject valid = post(API + "fedauth/valid", body("gid", gid, "callbackCode", callbackCode, "fedAuthCode", c[1]));
			assertEquals(2, valid.getJSONObject("data").getIntValue("status"), c[0]);
		}
	}

	@Test
	void federatedAccountOfAnotherUserOrUnboundTypeFails() {
		String gid = init("fedauth", "zhangsan");
		String callbackCode = post(API + "fedauth/send", body("gid", gid, "federatedType", "openweixin")).getJSONObject("data").getString("callbackCode");
		// An unknown federated code for the right user answers 3.
		assertEquals(3, post(API + "fedauth/valid", body("gid", gid, "callbackCode", callbackCode, "fedAuthCode", "wx-other"))
				.getJSONObject("data").getIntValue("status"));

		gid = init("fedauth", "lisi");
		callbackCode = post(API + "fedauth/send", body("gid", gid, "federatedType", "openweixin")).getJSONObject("data").getString("callbackCode");
		// lisi presenting zhangsan's code answers 8, a status distinct from the wrong-code 3.
		assertEquals(8, post(API + "fedauth/valid", body("gid", gid, "callbackCode", callbackCode, "fedAuthCode", "wx-union-zhangsan"))
				.getJSONObject("data").getIntValue("status"));

		// send for a gid that was never issued answers code -1 with data.result "expired".
		JSONObject expired = post(API + "fedauth/send", body("gid", "unknown", "federatedType", "openweixin"));
		assertEquals(-1, expired.getIntValue("code"));
		assertEquals("expired", expired.getJSONObject("data").getString("result"));
	}

	@Test
	void qrCodeAppPushAndFaceGuardsAnswerFromTheStart() {
		for (String kind : new String[] {"qrcode", "apppush", "faceverify"}) {
			String gid = init(kind, "zhangsan");
			JSONObject send = post(API + kind + "/send", body("gid", gid)).getJSONObject("data");
			assertEquals("ok", send.getString("result"), kind);
			// Right after send each of the three kinds reports status 1; the kind is the failure
			// message.
			assertEquals(1, post(API + kind + "/status", body("gid", gid)).getJSONObject("data").getIntValue("status"), kind);

			// qrcode puts its image link under scanQrcode, the other kinds under scanFaceverify;
			// where the reply has no such link the image check is skipped.
			String png = send.getString("qrcode".equals(kind) ? "scanQrcode" : "scanFaceverify");
			if (png != null) {
				// The link names port 8071; it is rewritten to the port of this test server so the
				// GET reaches it.
				byte[] image = rest.getForObject(png.replace("http://localhost:8071", "http://localhost:" + port), byte[].class);
				// A PNG file starts with byte 0x89 followed by the ASCII "PNG", so bytes 1 to 3
				// read "PNG".
				assertEquals("PNG", new String(image, 1, 3));
			}
		}
		String gid = init("apppush", "zhangsan");
		String code = post(API + "apppush/send", body("gid", gid)).getJSONObject("data").getString("callbackCode");
		// The gid and code fill the {gid} and {code} URI variables; the idToken is deliberately
		// invalid, so the page must show the invalid Id-Token message.
		String page = rest.getForObject("http://localhost:" + port + "/attest" + API + "apppush/open/callback.html?gid={gid}&code={code}&idToken=invalid",
				String.class, gid, code);
		assertTrue(page.contains("Id-Token 无效"), page);
	}
}
