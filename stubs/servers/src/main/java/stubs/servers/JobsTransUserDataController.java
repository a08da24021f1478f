// Stands in for the user data service's trans API, which the JOBS server's sync jobs write to:
// organizations, accounts (and their passwords) and group-organization-account posts. It keeps what
// it receives in memory (seeded from the "jobsTrans" section of stubs-data.json) and answers as the
// jobs read it: a stored change gives {success: true, code: 0, ...}; a refusal gives {code, message}
// without "success" (an unknown organization is "Organization not exist"). Every call must carry the
// X-FORWARD-USER header (Base64url of the calling user's JSON). GET .../trans/{organizations,
// accounts, goas} list what is kept.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JobsTransUserDataController {

	private static final Logger log = LoggerFactory.getLogger(JobsTransUserDataController.class);

	private static final String ORGANIZATION_NOT_EXIST = "Organization not exist";

	private final Map<String, JSONObject> organizations = new LinkedHashMap<>();
	private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	private final Map<String, JSONObject> goas = new LinkedHashMap<>();

	public JobsTransUserDataController(StubData stubData) {
		JSONObject seed = stubData.object("jobsTrans");
		seed.getJSONArray("organizations").forEach(item -> organizations.put(((JSONObject) item).getString("code"), (JSONObject) item));
		seed.getJSONArray("accounts").forEach(item -> accounts.put(((JSONObject) item).getString("accountName"), (JSONObject) item));
	}

	@PostMapping("/api/v1/trans/organization")
	public synchronized JSONObject saveOrganization(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@RequestBody String body) {
		JSONObject organization = JSONObject.parseObject(body);
		String code = organization.getString("code");
		String parent = organization.getString("parentOrganizationCode");
		JSONObject refusal = refusal(forwardUser, code, "code");
		if (refusal == null && parent != null && !parent.isEmpty() && !"0".equals(parent) && !organizations.containsKey(parent)) {
			refusal = Reply.fail(404, "Parent organization not exist");
		}
		return keep("organization", organizations, code, organization, forwardUser, refusal);
	}

	@DeleteMapping("/api/v1/trans/organization/{code}")
	public synchronized JSONObject removeOrganization(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@PathVariable String code) {
		JSONObject refusal = refusal(forwardUser, code, "code");
		if (refusal == null && organizations.remove(code) == null) {
			refusal = Reply.fail(404, ORGANIZATION_NOT_EXIST);
		}
		log.info("trans organization removed, code={}, refusal={}", code, refusal);
		return refusal != null ? refusal : success(code);
	}

	@PostMapping("/api/v1/trans/account")
	public synchronized JSONObject saveAccount(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@RequestBody String body) {
		JSONObject account = JSONObject.parseObject(body);
		String accountName = account.getString("accountName");
		JSONObject refusal = refusal(forwardUser, accountName, "accountName");
		if (refusal == null && !organizations.containsKey(account.getString("organizationCode"))) {
			refusal = Reply.fail(404, ORGANIZATION_NOT_EXIST);
		}
		JSONObject kept = accounts.get(accountName);
		if (refusal == null && kept != null && kept.containsKey("password")) {
			account.put("password", kept.getString("password"));
		}
		return keep("account", accounts, accountName, account, forwardUser, refusal);
	}

	@PostMapping("/api/v1/trans/account/{accountName}/updatePassword")
	public synchronized JSONObject updatePassword(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@PathVariable String accountName, @RequestBody String body) {
		String password = JSONObject.parseObject(body).getString("password");
		JSONObject refusal = refusal(forwardUser, password, "password");
		JSONObject account = accounts.get(accountName);
		if (refusal == null && account == null) {
			refusal = Reply.fail(404, "Account not exist");
		}
		if (refusal == null) {
			account.put("password", password);
		}
		log.info("trans password updated, accountName={}, refusal={}", accountName, refusal);
		return refusal != null ? refusal : success(accountName);
	}

	@PostMapping("/api/v1/trans/post/goa/saveOrUpdate")
	public synchronized JSONObject saveGoa(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@RequestBody String body) {
		JSONObject goa = JSONObject.parseObject(body);
		JSONObject refusal = refusal(forwardUser, goa.getString("id"), "id");
		if (refusal == null && !organizations.containsKey(goa.getString("organizationCode"))) {
			refusal = Reply.fail(404, ORGANIZATION_NOT_EXIST);
		}
		return keep("goa", goas, goa.getString("id"), goa, forwardUser, refusal);
	}

	@PostMapping("/api/v1/trans/post/goa/remove")
	public synchronized JSONObject removeGoa(@RequestHeader(value = "X-FORWARD-USER", required = false) String forwardUser,
			@RequestBody String body) {
		JSONObject goa = JSONObject.parseObject(body);
		JSONObject refusal = refusal(forwardUser, goa.getString("id"), "id");
		if (refusal == null && !organizations.containsKey(goa.getString("organizationCode"))) {
			refusal = Reply.fail(404, ORGANIZATION_NOT_EXIST);
		}
		if (refusal == null) {
			goas.remove(goa.getString("id"));
		}
		log.info("trans goa removed, id={}, refusal={}", goa.getString("id"), refusal);
		return refusal != null ? refusal : success(goa.getString("id"));
	}

	@GetMapping("/api/v1/trans/{kind:organizations|accounts|goas}")
	public synchronized JSONObject list(@PathVariable String kind) {
		Map<String, JSONObject> kept = "organizations".equals(kind) ? organizations : "accounts".equals(kind) ? accounts : goas;
		JSONObject data = new JSONObject(true);
		data.put("items", new ArrayList<>(kept.values()));
		return Reply.ok(data);
	}

	/** The refusal for a call without a valid forwarded user or without its key field; null when it may go on. */
	private static JSONObject refusal(String forwardUser, String key, String keyName) {
		if (username(forwardUser) == null) {
			return Reply.fail(401, "X-FORWARD-USER missing or unreadable");
		}
		return key == null || key.trim().isEmpty() ? Reply.fail(400, keyName + " is required") : null;
	}

	private static String username(String forwardUser) {
		try {
			return JSONObject.parseObject(new String(Base64.getUrlDecoder().decode(forwardUser), StandardCharsets.UTF_8)).getString("username");
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject keep(String kind, Map<String, JSONObject> store, String key, JSONObject item, String forwardUser, JSONObject refusal) {
		if (refusal == null) {
			item.put("updatedBy", username(forwardUser));
			store.put(key, item);
		}
		log.info("trans {} saved, key={}, refusal={}", kind, key, refusal);
		return refusal != null ? refusal : success(key);
	}

	private static JSONObject success(String key) {
		JSONObject reply = Reply.ok(key);
		reply.put("success", true);
		return reply;
	}
}
