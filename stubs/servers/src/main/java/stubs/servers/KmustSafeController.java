// Stands in for the KMUST CAS "safe" API that the TOKEN server's KMUST part (028_kmust) calls: it
// checks the caller's appid and daily secret (upper-case MD5 of username + appid + yyyyMMdd) and the
// password's encoding (Base64 of Base64(password) + appid) against the users of the kmust section of
// stubs-data.json. Replies {content: {code, data}}: getUserInfo "1" found, "0" not; checkPwd "0" the
// right password, "1" not; "-1" a wrong appid or secret.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class KmustSafeController {

	private static final Logger log = LoggerFactory.getLogger(KmustSafeController.class);

	private final String appid;

	private final Map<String, JSONObject> users = new HashMap<>();

	public KmustSafeController(StubData stubData) {
		JSONObject kmust = stubData.object("kmust");
		this.appid = kmust.getString("appid");
		if (kmust.getJSONArray("users") != null) {
			kmust.getJSONArray("users").forEach(item -> users.put(((JSONObject) item).getString("username"), (JSONObject) item));
		}
	}

	@GetMapping("/safe/getUserInfo")
	public JSONObject getUserInfo(@RequestParam String appid, @RequestParam String username, @RequestParam String secret) {
		if (!signed(appid, username, secret)) {
			return content("-1", null);
		}
		JSONObject user = users.get(username);
		if (user == null) {
			return content("0", null);
		}
		JSONObject data = new JSONObject(true);
		data.put("username", username);
		data.put("name", user.getString("name"));
		return content("1", data);
	}

	@GetMapping("/safe/checkPwd")
	public JSONObject checkPwd(@RequestParam String appid, @RequestParam String username, @RequestParam String secret,
			@RequestParam String password) {
		if (!signed(appid, username, secret)) {
			return content("-1", null);
		}
		JSONObject user = users.get(username);
		boolean right = user != null && encode(user.getString("password")).equals(password);
		log.info("kmust password checked, username={}, right={}", username, right);
		return content(right ? "0" : "1", null);
	}

	private boolean signed(String appid, String username, String secret) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String expected = DigestUtils.md5DigestAsHex((username + appid + today).getBytes(StandardCharsets.UTF_8)).toUpperCase();
		boolean signed = this.appid.equals(appid) && expected.equals(secret);
		if (!signed) {
			log.info("kmust call refused, appid={}, username={}: wrong appid or secret", appid, username);
		}
		return signed;
	}

	private String encode(String password) {
		Base64.Encoder base64 = Base64.getEncoder();
		String once = base64.encodeToString(password.getBytes(StandardCharsets.UTF_8));
		return base64.encodeToString((once + appid).getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject content(String code, JSONObject data) {
		JSONObject content = new JSONObject(true);
		content.put("code", code);
		content.put("data", data);
		JSONObject reply = new JSONObject(true);
		reply.put("content", content);
		return reply;
	}
}
