// Plain stand-in for WeCom (WeChat Work) sign-in: a corp token, then an authorization code (of the web
// login or of the mini program) exchanges for a member whose UserId is the code itself.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WorkWeixinController {

	private static final Logger log = LoggerFactory.getLogger(WorkWeixinController.class);

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	@GetMapping("/cgi-bin/gettoken")
	public JSONObject gettoken(@RequestParam(required = false) String corpid) {
		// Any corpid, or none, gets a token here and no corpsecret is read, while WeCom refuses a
		// wrong corpid or secret; a token here also stays valid forever, despite expires_in.
		String accessToken = "ww-at-" + UUID.randomUUID();
		tokens.add(accessToken);
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("access_token", accessToken);
		reply.put("expires_in", 7200);
		log.info("workweixin token issued, corpid={}", corpid);
		return reply;
	}

	@GetMapping("/cgi-bin/user/getuserinfo")
	public JSONObject getuserinfo(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestParam(required = false) String code) {
		if (accessToken == null || !tokens.contains(accessToken)) {
			return Reply.errcode(40014, "invalid access_token");
		}
		if (code == null || code.isEmpty()) {
			return Reply.errcode(40029, "invalid code");
		}
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("UserId", code);
		reply.put("DeviceId", "");
		log.info("workweixin code exchanged, userId={}", code);
		return reply;
	}

	@GetMapping("/cgi-bin/user/get")
	public JSONObject user(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestParam(required = false) String userid) {
		if (accessToken == null || !tokens.contains(accessToken)) {
			return Reply.errcode(40014, "invalid access_token");
		}
		// Any userid gets a member here, even one that no code gave, while WeCom answers an error
		// for an unknown member.
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("userid", userid);
		reply.put("name", "ww-" + userid);
		log.info("workweixin user served, userid={}", userid);
		return reply;
	}

	@GetMapping("/cgi-bin/miniprogram/jscode2session")
	public JSONObject jscode2session(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestParam(name = "js_code", required = false) String jsCode) {
		if (accessToken == null || !tokens.contains(accessToken)) {
			return Reply.errcode(40014, "invalid access_token");
		}
		if (jsCode == null || jsCode.isEmpty()) {
			return Reply.errcode(40029, "invalid code");
		}
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("userid", jsCode);
		reply.put("session_key", "ww-sk-" + UUID.randomUUID());
		log.info("workweixin mini program code exchanged, userid={}", jsCode);
		return reply;
	}
}
