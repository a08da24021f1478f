// Stands in for the parts of the user data service (user-data-service-sa-api) that only the TOKEN
// server calls: an account's groups and the strength check of a password.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TokenUserDataController {

	private static final Logger log = LoggerFactory.getLogger(TokenUserDataController.class);

	/** A strong password: this long, with at least three of lower case, upper case, digits, others. */
	private static final int STRONG_LENGTH = 8;

	private final List<JSONObject> accounts = new ArrayList<>();

	public TokenUserDataController(StubData stubData) {
		stubData.array("accounts").forEach(item -> accounts.add((JSONObject) item));
	}

	@GetMapping("/api/v1/security/accounts/accountGroupIds/{accountId}")
	public JSONObject accountGroupIds(@PathVariable String accountId) {
		for (JSONObject account : accounts) {
			if (accountId.equals(account.getString("id"))) {
				JSONObject data = new JSONObject(true);
				data.put("groupIds", account.getJSONArray("groupIds") == null ? new ArrayList<>() : account.getJSONArray("groupIds"));
				log.info("account groups served, accountId={}, groupIds={}", accountId, data.get("groupIds"));
				return Reply.ok(data);
			}
		}
		return Reply.fail(404, "account not found");
	}

	/** passwordStatus 0: strong enough; 1: weak, with a warning. */
	@PostMapping("/api/v1/security/accounts/detectPassword/")
	public JSONObject detectPassword(@RequestBody String body) {
		String rawPassword = JSONObject.parseObject(body).getString("rawPassword");
		int kinds = 0;
		if (rawPassword != null) {
			kinds += rawPassword.matches(".*[a-z].*") ? 1 : 0;
			kinds += rawPassword.matches(".*[A-Z].*") ? 1 : 0;
			kinds += rawPassword.matches(".*[0-9].*") ? 1 : 0;
			kinds += rawPassword.matches(".*[^a-zA-Z0-9].*") ? 1 : 0;
		}
		boolean strong = rawPassword != null && rawPassword.length() >= STRONG_LENGTH && kinds >= 3;
		JSONObject data = new JSONObject(true);
		data.put("passwordStatus", strong ? 0 : 1);
		data.put("warning", strong ? null : "weak password: use " + STRONG_LENGTH + " or more characters of three kinds");
		log.info("password detected, strong={}", strong);
		return Reply.ok(data);
	}
}
