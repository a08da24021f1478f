// Plain stand-in for QQ sign-in (QQ Connect): an authorization code exchanges for an access token of a
// user whose openid and unionid are the code itself.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Any non-empty code is accepted, with client_id only logged, and the code becomes the user's
 * openid and unionid; QQ Connect instead checks the code against the app's secret and issues its
 * own ids.
 */
@RestController
public class QQController {

	private static final Logger log = LoggerFactory.getLogger(QQController.class);

	/** access_token issued → openid (the code it was issued for). */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	/** The token is answered form-encoded, an error as a JSONP callback. */
	@GetMapping("/oauth2.0/token")
	public String token(@RequestParam(name = "client_id", required = false) String clientId,
			@RequestParam(required = false) String code) {
		if (code == null || code.isEmpty()) {
			return callback(error(100019, "code to access token error"));
		}
		String accessToken = "qq-at-" + UUID.randomUUID();
		tokens.put(accessToken, code);
		log.info("qq code exchanged, clientId={}, openid={}", clientId, code);
		return "access_token=" + accessToken + "&expires_in=7776000&refresh_token=qq-rt-" + UUID.randomUUID();
	}

	@GetMapping("/oauth2.0/me")
	public String me(@RequestParam(name = "access_token", required = false) String accessToken) {
		String openid = accessToken == null ? null : tokens.get(accessToken);
		if (openid == null) {
			return callback(error(100016, "access token check failed"));
		}
		JSONObject me = new JSONObject(true);
		// A fixed client_id, where QQ Connect returns the app's own id.
		me.put("client_id", "qq");
		me.put("openid", openid);
		me.put("unionid", openid);
		log.info("qq me served, openid={}", openid);
		return callback(me);
	}

	@GetMapping("/user/get_user_info")
	public JSONObject userInfo(@RequestParam(name = "access_token", required = false) String accessToken,
			@RequestParam(required = false) String openid) {
		JSONObject reply = new JSONObject(true);
		if (accessToken == null || openid == null || !openid.equals(tokens.get(accessToken))) {
			reply.put("ret", 100016);
			reply.put("msg", "access token check failed");
			return reply;
		}
		reply.put("ret", 0);
		reply.put("msg", "");
		reply.put("nickname", "qq-" + openid);
		reply.put("figureurl_qq_1", "");
		log.info("qq user info served, openid={}", openid);
		return reply;
	}

	private static JSONObject error(int error, String description) {
		JSONObject reply = new JSONObject(true);
		reply.put("error", error);
		reply.put("error_description", description);
		return reply;
	}

	private static String callback(JSONObject data) {
		return "callback( " + data.toJSONString() + " );\n";
	}
}
