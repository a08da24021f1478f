// Plain stand-in for WeChat sign-in (open platform and official account / MP share these paths, the mini
// program has its own code exchange): an authorization code exchanges for a user whose openid and unionid
// are the code itself. A mini program user keeps one session_key, made at the first exchange.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WeixinController {

	private static final Logger log = LoggerFactory.getLogger(WeixinController.class);

	/** access_token issued → openid (the code it was issued for). */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** openid → session_key (16 random bytes, Base64) of a mini program user. */
	private final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	@GetMapping("/sns/oauth2/access_token")
	public JSONObject accessToken(@RequestParam(required = false) String appid,
			@RequestParam(required = false) String code) {
		JSONObject reply = new JSONObject(true);
		if (code == null || code.isEmpty()) {
			return Reply.errcode(40029, "invalid code");
		}
		// Any non-empty code is accepted, as often as it is sent; WeChat takes each code only
		// once, and only for a few minutes.
		String accessToken = "wx-at-" + UUID.randomUUID();
		tokens.put(accessToken, code);
		reply.put("access_token", accessToken);
		reply.put("expires_in", 7200);
		reply.put("refresh_token", "wx-rt-" + UUID.randomUUID());
		reply.put("openid", code);
		reply.put("unionid", code);
		reply.put("scope", "snsapi_login");
		log.info("weixin code exchanged, appid={}, openid={}", appid, code);
		return reply;
	}

	@GetMapping("/sns/userinfo")
	public JSONObject userinfo(@RequestParam(name = "access_token", required = false) String accessToken) {
		JSONObject reply = new JSONObject(true);
		String openid = accessToken == null ? null : tokens.get(accessToken);
		if (openid == null) {
			return Reply.errcode(40001, "invalid access_token");
		}
		reply.put("openid", openid);
		reply.put("unionid", openid);
		reply.put("nickname", "wx-" + openid);
		log.info("weixin userinfo served, openid={}", openid);
		return reply;
	}

	/**
	 * js_code is accepted every time it is sent as well, while WeChat takes it only once.
	 */
	@GetMapping("/sns/jscode2session")
	public JSONObject jscode2session(@RequestParam(required = false) String appid,
			@RequestParam(name = "js_code", required = false) String jsCode) {
		if (jsCode == null || jsCode.isEmpty()) {
			return Reply.errcode(40029, "invalid code");
		}
		String sessionKey = sessionKeys.computeIfAbsent(jsCode, openid -> {
			byte[] key = new byte[16];
			random.nextBytes(key);
			return Base64.getEncoder().encodeToString(key);
		});
		JSONObject reply = new JSONObject(true);
		reply.put("openid", jsCode);
		reply.put("unionid", jsCode);
		reply.put("session_key", sessionKey);
		log.info("weixin mini program code exchanged, appid={}, openid={}", appid, jsCode);
		return reply;
	}
}
