// Stands in for the user data service (user-data-service-sa-api): account look-ups, password check,
// a guest account registered for an unknown mobile, federations (bound WeChat / WeCom / DingTalk / QQ / Alipay ids, binding them and the WeChat openid of each
// WeChat app). cas-server-sa-api's federation paths read the same federations.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserDataController {

	private static final Logger log = LoggerFactory.getLogger(UserDataController.class);

	/** Account fields a caller may look accounts up by (the path segment after /accounts/). */
	private static final List<String> LOOKUP_FIELDS =
			Arrays.asList("accountName", "phoneNumber", "email", "certificateNumber", "uid", "userId");

	private final List<JSONObject> accounts = new CopyOnWriteArrayList<>();
	private final List<JSONObject> federations = new ArrayList<>();
	/** userId → the openid of each WeChat app the user signed in with (field name → openid). */
	private final Map<String, JSONObject> wxOpenids = new LinkedHashMap<>();

	public UserDataController(StubData stubData) {
		stubData.array("accounts").forEach(item -> accounts.add((JSONObject) item));
		stubData.array("federations").forEach(item -> federations.add((JSONObject) item));
	}

	@GetMapping("/api/v1/security/accounts/{field}/{value}")
	public JSONObject accounts(@PathVariable String field, @PathVariable String value) {
		if (!LOOKUP_FIELDS.contains(field)) {
			return Reply.fail(404, "unknown look-up field " + field);
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject account : accounts) {
			if (value.equals(account.getString(field))) {
				JSONObject served = new JSONObject(true);
				served.putAll(account);
				served.remove("password"); // the plain seed password only serves verifyAccountPassword
				served.remove("storedPassword");
				if (account.containsKey("storedPassword")) { // the encoded password, as the service stores it
					served.put("password", account.getString("storedPassword"));
				}
				found.add(served);
			}
		}
		log.info("accounts looked up, field={}, value={}, found={}", field, value, found.size());
		JSONObject data = new JSONObject(true);
		data.put("accounts", found);
		return Reply.ok(data);
	}

	/**
	 * Registers a guest account (no groups, a random password no one is told) for a mobile that no account
	 * has, and keeps it with the others; answers the accounts of that mobile as the look-up by phone number does.
	 */
	@PostMapping("/api/v1/security/accounts/guest/autoRegister/{mobile}")
	public synchronized JSONObject autoRegisterGuest(@PathVariable String mobile) {
		if (accounts.stream().noneMatch(account -> mobile.equals(account.getString("phoneNumber")))) {
			JSONObject guest = new JSONObject(true);
			guest.put("id", "guest-" + mobile);
			guest.put("accountName", "Guest_" + mobile);
			guest.put("storedPassword", "{noop}" + UUID.randomUUID());
			guest.put("state", "NORMAL");
			guest.put("accountLocked", false);
			guest.put("activation", true);
			guest.put("completed", true);
			guest.put("userId", "guest-u-" + mobile);
			guest.put("uid", "G" + mobile);
			guest.put("name", "Guest_" + mobile);
			guest.put("phoneNumber", mobile);
			guest.put("securePhone", mobile);
			accounts.add(guest);
			log.info("guest account registered, mobile={}, accountName={}", mobile, guest.getString("accountName"));
		}
		return accounts("phoneNumber", mobile);
	}

	@PostMapping("/api/v1/security/accounts/verifyAccountPassword")
	public JSONObject verifyAccountPassword(@RequestBody String body) {
		JSONObject request = JSONObject.parseObject(body);
		String accountName = request.getString("accountName");
		String rawPassword = request.getString("rawPassword");
		boolean result = false;
		for (JSONObject account : accounts) {
			if (Objects.equals(accountName, account.getString("accountName"))) {
				result = rawPassword != null && rawPassword.equals(account.getString("password"));
			}
		}
		log.info("password verified, accountName={}, result={}", accountName, result);
		JSONObject data = new JSONObject(true);
		data.put("result", result);
		return Reply.ok(data);
	}

	/** The path value is a user id or a user number (uid); the token server sends the number. */
	@GetMapping("/api/v1/security/federations/userId/{userId}")
	public synchronized JSONObject federationsOfUser(@PathVariable String userId) {
		userId = userIdOf(userId);
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject federation : federations) {
			if (Objects.equals(userId, federation.getString("userId"))) {
				items.add(served(federation));
			}
		}
		log.info("federations listed, userId={}, found={}", userId, items.size());
		JSONObject data = new JSONObject(true);
		data.put("items", items);
		data.put("federationWXOpenid", wxOpenids.get(userId));
		return Reply.ok(data);
	}

	@GetMapping({"/api/v1/security/federations/federatedType/{federatedType}/federatedId/{federatedId}",
			"/v1/admin/federations/federatedType/{federatedType}/federatedId/{federatedId}"})
	public synchronized JSONObject federation(@PathVariable String federatedType, @PathVariable String federatedId) {
		for (JSONObject federation : federations) {
			if (federatedType.equals(federation.getString("federatedType"))
					&& federatedId.equals(federation.getString("federatedId"))) {
				log.info("federation found, federatedType={}, federatedId={}, userId={}",
						federatedType, federatedId, federation.getString("userId"));
				return Reply.ok(served(federation));
			}
		}
		log.info("federation not found, federatedType={}, federatedId={}", federatedType, federatedId);
		return Reply.fail(404, "federation not found");
	}

	/**
	 * Binds a provider identity to the user with this user number (uid): replaces the binding of that
	 * type and id, and files the openid under its WeChat app (wxType) when both are given.
	 */
	@PostMapping({"/api/v1/security/federations/bind", "/v1/admin/federations/bind"})
	public synchronized JSONObject bind(@RequestBody String body) {
		JSONObject request = JSONObject.parseObject(body);
		String userId = userIdOf(request.getString("userNo"));
		String federatedType = request.getString("federatedType");
		String federatedId = request.getString("federatedId");
		if (userId == null || federatedType == null || federatedId == null) {
			return Reply.fail(400, "userNo, federatedType and federatedId are required");
		}
		federations.removeIf(f -> federatedType.equals(f.getString("federatedType")) && federatedId.equals(f.getString("federatedId")));
		JSONObject federation = new JSONObject(true);
		federation.put("id", "f-" + federatedType + "-" + federatedId);
		federation.put("userId", userId);
		federation.put("federatedType", federatedType);
		federation.put("federatedId", federatedId);
		federation.put("federatedInfo", request.getString("federatedInfo"));
		federation.put("federatedLogo", "");
		federations.add(federation);
		String field = WX_OPENID_FIELDS.get(String.valueOf(request.getString("wxType")));
		if (field != null && request.getString("openid") != null) {
			JSONObject openids = wxOpenids.computeIfAbsent(userId, id -> new JSONObject(true));
			openids.put("userId", userId);
			openids.put("federatedId", federatedId);
			openids.put(field, request.getString("openid"));
		}
		log.info("federation bound, userId={}, federatedType={}, federatedId={}", userId, federatedType, federatedId);
		return Reply.ok(served(federation));
	}

	private static final Map<String, String> WX_OPENID_FIELDS = Map.of("WEBSITE_APP", "websiteAppOpenid",
			"MOBILE_APP", "mobileAppOpenid", "WXAMP", "wxampOpenid", "MP", "mpOpenid");

	/** The user id of an account with this user id or user number (uid); null when none has it. */
	private String userIdOf(String userIdOrNo) {
		for (JSONObject account : accounts) {
			if (Objects.equals(userIdOrNo, account.getString("userId")) || Objects.equals(userIdOrNo, account.getString("uid"))) {
				return account.getString("userId");
			}
		}
		return null;
	}

	/** Served with the user number (uid) of the user as userNo, as the token server reads it. */
	private JSONObject served(JSONObject federation) {
		JSONObject served = new JSONObject(true);
		served.putAll(federation);
		for (JSONObject account : accounts) {
			if (Objects.equals(federation.getString("userId"), account.getString("userId"))) {
				served.put("userNo", account.getString("uid"));
			}
		}
		return served;
	}
}
