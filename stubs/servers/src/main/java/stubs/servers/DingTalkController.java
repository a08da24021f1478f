// Plain stand-in for DingTalk sign-in: a temporary auth code exchanges for a user whose unionid and
// openid are the code itself, and a unionid maps to the userid of the same value, whose user is served.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DingTalkController {

	private static final Logger log = LoggerFactory.getLogger(DingTalkController.class);

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/**
	 * Unlike DingTalk, which checks the accessKey, timestamp and signature query parameters, this
	 * stub ignores them and turns any non-empty code into a user whose unionid and openid are the
	 * code.
	 */
	@PostMapping("/sns/getuserinfo_bycode")
	public JSONObject getuserinfoBycode(@RequestParam(required = false) String accessKey, @RequestBody String body) {
		String code = JSONObject.parseObject(body).getString("tmp_auth_code");
		if (code == null || code.isEmpty()) {
			return Reply.errcode(40078, "invalid tmp_auth_code");
		}
		JSONObject userInfo = new JSONObject(true);
		userInfo.put("nick", "dd-" + code);
		userInfo.put("unionid", code);
		userInfo.put("openid", code);
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("user_info", userInfo);
		log.info("dingtalk code exchanged, accessKey={}, unionid={}", accessKey, code);
		return reply;
	}

	/**
	 * Unlike DingTalk, which requires appkey and appsecret, this stub issues a token for any
	 * appkey or none.
	 */
	@GetMapping("/gettoken")
	public JSONObject gettoken(@RequestParam(required = false) String appkey) {
		String accessToken = "dd-at-" + UUID.randomUUID();
		tokens.add(accessToken);
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("access_token", accessToken);
		reply.put("expires_in", 7200);
		log.info("dingtalk token issued, appkey={}", appkey);
		return reply;
	}

	@PostMapping("/topapi/user/getbyunionid")
	public JSONObject getbyunionid(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestBody String body) {
		if (accessToken == null || !tokens.contains(accessToken)) {
			return Reply.errcode(40014, "invalid access_token");
		}
		String unionid = JSONObject.parseObject(body).getString("unionid");
		JSONObject result = new JSONObject(true);
		result.put("contact_type", 0);
		result.put("userid", unionid);
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("result", result);
		log.info("dingtalk unionid mapped, unionid={}", unionid);
		return reply;
	}

	@PostMapping("/topapi/v2/user/get")
	public JSONObject user(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestBody String body) {
		if (accessToken == null || !tokens.contains(accessToken)) {
			return Reply.errcode(40014, "invalid access_token");
		}
		String userid = JSONObject.parseObject(body).getString("userid");
		JSONObject result = new JSONObject(true);
		result.put("userid", userid);
		result.put("name", "dd-" + userid);
		result.put("avatar", "");
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("result", result);
		log.info("dingtalk user served, userid={}", userid);
		return reply;
	}
}
