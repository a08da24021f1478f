// Stands in for the MAuth server (the "two-code" mobile authentication) that the TOKEN server's MAuth
// part (029_mauth) calls under /MAuthServer. It keeps its users in memory, each with a code and the
// device (IMEI) the code was last refreshed for. A device signs by Base64 of the HMAC-SHA256 of the
// plain text keyed with its current code: a plain stand-in for the real certificate signature.
// resultcode 000000 is success; RS0003 an unknown user, or a code not bound to that IMEI.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/MAuthServer")
public class MAuthServerController {

	private static final Logger log = LoggerFactory.getLogger(MAuthServerController.class);

	static final String OK = "000000";
	static final String NOT_FOUND = "RS0003";
	static final String EXISTS = "RS0001";
	static final String NOT_VERIFIED = "RS0004";

	private final SecureRandom random = new SecureRandom();

	/** username → {uid, username, realname, istoken, code, imei, userstate, certstate}. */
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

	@GetMapping("/user/queryUser.do")
	public JSONObject queryUser(@RequestParam String username) {
		JSONObject user = users.get(username);
		if (user == null) {
			return result(NOT_FOUND);
		}
		JSONObject found = new JSONObject(true);
		found.put("uid", user.getString("uid"));
		found.put("username", username);
		found.put("realname", user.getString("realname"));
		JSONObject reply = result(OK);
		reply.put("data", Collections.singletonList(found));
		return reply;
	}

	@GetMapping("/user/newUser.do")
	public JSONObject newUser(@RequestParam String username, @RequestParam String realname, @RequestParam int istoken) {
		JSONObject user = new JSONObject(true);
		user.put("uid", UUID.randomUUID().toString());
		user.put("username", username);
		user.put("realname", realname);
		user.put("istoken", istoken);
		user.put("code", newCode());
		user.put("userstate", "1");
		user.put("certstate", "0");
		if (users.putIfAbsent(username, user) != null) {
			return result(EXISTS);
		}
		log.info("mauth user created, username={}", username);
		JSONObject reply = result(OK);
		reply.put("uid", user.getString("uid"));
		reply.put("code", user.getString("code"));
		return reply;
	}

	@GetMapping("/user/getUserState.do")
	public JSONObject getUserState(@RequestParam String username, @RequestParam(required = false) String imei) {
		JSONObject user = bound(username, imei);
		if (user == null) {
			return result(NOT_FOUND);
		}
		JSONObject reply = result(OK);
		reply.put("userstate", user.getString("userstate"));
		reply.put("certstate", user.getString("certstate"));
		return reply;
	}

	/** By uid, or by username; a given imei binds the new code to that device. */
	@GetMapping("/user/refreshCode.do")
	public JSONObject refreshCode(@RequestParam(required = false) String uid, @RequestParam(required = false) String username,
			@RequestParam(required = false) String imei) {
		JSONObject user = username != null ? users.get(username)
				: users.values().stream().filter(u -> u.getString("uid").equals(uid)).findFirst().orElse(null);
		if (user == null) {
			return result(NOT_FOUND);
		}
		user.put("code", newCode());
		if (imei != null && !imei.isEmpty()) {
			user.put("imei", imei);
			user.put("certstate", "1");
		}
		log.info("mauth code refreshed, username={}, imei={}", user.getString("username"), user.getString("imei"));
		JSONObject reply = result(OK);
		reply.put("code", user.getString("code"));
		return reply;
	}

	@GetMapping("/sign/detachedVerify.do")
	public JSONObject detachedVerify(@RequestParam String plaintext, @RequestParam String signedtext,
			@RequestParam(required = false) String tsatext, @RequestParam String username, @RequestParam(required = false) String imei) {
		JSONObject user = bound(username, imei);
		if (user == null) {
			return result(NOT_FOUND);
		}
		boolean verified = sign(user.getString("code"), plaintext).equals(signedtext);
		log.info("mauth signature checked, username={}, verified={}", username, verified);
		return result(verified ? OK : NOT_VERIFIED);
	}

	/** The user whose code is bound to this device, else null. */
	private JSONObject bound(String username, String imei) {
		JSONObject user = users.get(username);
		return user != null && imei != null && imei.equals(user.getString("imei")) ? user : null;
	}

	static String sign(String code, String plaintext) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String newCode() {
		return String.format("%08d", random.nextInt(100000000));
	}

	private static JSONObject result(String resultcode) {
		JSONObject reply = new JSONObject(true);
		reply.put("resultcode", resultcode);
		return reply;
	}
}
