// Stands in for cas-server-sa-api (the admin/config service): attest settings, attest applications
// with their scenes (appSecret served AES-encrypted), and config entries, plus change endpoints so a
// test or a tester can change the data.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CasSaApiController {

	private static final Logger log = LoggerFactory.getLogger(CasSaApiController.class);

	/** Key the ATTEST server decrypts appSecret with (AES/ECB/PKCS5Padding, Base64 text). */
	private static final String APP_SECRET_KEY = "ATTEST_APPSECRET";

	private final List<JSONObject> settings = new ArrayList<>();
	private final List<JSONObject> applications = new ArrayList<>();
	private final Map<String, List<JSONObject>> scenes = new LinkedHashMap<>();
	private final Map<String, String> configs = new LinkedHashMap<>();

	public CasSaApiController(StubData stubData) {
		stubData.array("attestSettings").forEach(item -> settings.add((JSONObject) item));
		stubData.array("attestApplications").forEach(item -> {
			JSONObject application = (JSONObject) item;
			List<JSONObject> appScenes = new ArrayList<>();
			if (application.getJSONArray("scenes") != null) {
				application.getJSONArray("scenes").forEach(scene -> appScenes.add((JSONObject) scene));
			}
			application.remove("scenes");
			scenes.put(application.getString("id"), appScenes);
			applications.add(application);
		});
		stubData.array("configs").forEach(item -> {
			JSONObject config = (JSONObject) item;
			configs.put(config.getString("configKey"), config.getString("configValue"));
		});
		stubData.array("tokenServerConfigs").forEach(item -> {
			JSONObject config = (JSONObject) item;
			configs.put(config.getString("configKey"), config.getString("configValue"));
		});
	}

	@GetMapping("/v1/admin/attest/attestSettings")
	public synchronized JSONObject attestSettings(@RequestParam(defaultValue = "0") int pageIndex,
			@RequestParam(defaultValue = "1000") int pageSize) {
		log.info("attest settings listed, pageIndex={}, pageSize={}", pageIndex, pageSize);
		return Reply.ok(Reply.page(settings, pageIndex, pageSize));
	}

	/** Fields of the body replace those of the setting; a JSON object given as setting is stored as text. */
	@PutMapping("/v1/admin/attest/attestSettings/{attestId}")
	public synchronized JSONObject changeAttestSetting(@PathVariable String attestId, @RequestBody String body) {
		JSONObject change = JSONObject.parseObject(body);
		for (JSONObject setting : settings) {
			if (attestId.equals(setting.getString("attestId"))) {
				for (Map.Entry<String, Object> field : change.entrySet()) {
					Object value = field.getValue();
					setting.put(field.getKey(), value instanceof JSONObject ? ((JSONObject) value).toJSONString() : value);
				}
				log.info("attest setting changed, attestId={}, fields={}", attestId, change.keySet());
				return Reply.ok(setting);
			}
		}
		return Reply.fail(404, "attest setting not found");
	}

	@GetMapping("/v1/admin/attest/attestApplications")
	public synchronized JSONObject attestApplications(@RequestParam(defaultValue = "0") int pageIndex,
			@RequestParam(defaultValue = "100") int pageSize) throws Exception {
		List<JSONObject> served = new ArrayList<>();
		for (JSONObject application : applications) {
			JSONObject copy = new JSONObject(true);
			copy.putAll(application);
			copy.put("appSecret", encrypt(application.getString("appSecret")));
			served.add(copy);
		}
		log.info("attest applications listed, pageIndex={}, pageSize={}", pageIndex, pageSize);
		return Reply.ok(Reply.page(served, pageIndex, pageSize));
	}

	@GetMapping("/v1/admin/attest/attestApplications/{id}/scenes")
	public synchronized JSONObject scenes(@PathVariable String id) {
		List<JSONObject> items = scenes.getOrDefault(id, new ArrayList<>());
		log.info("scenes listed, applicationId={}, found={}", id, items.size());
		JSONObject data = new JSONObject(true);
		data.put("items", new ArrayList<>(items));
		return Reply.ok(data);
	}

	/** Config list in the admin API's shape: acknowleged plus a paged data block. */
	@GetMapping("/v1/admin/configs")
	public synchronized JSONObject configs(@RequestParam(defaultValue = "0") int pageIndex,
			@RequestParam(defaultValue = "1000") int pageSize,
			@RequestParam(name = "mapBean[configKeyPrefix]", required = false) String configKeyPrefix) {
		List<JSONObject> items = new ArrayList<>();
		for (Map.Entry<String, String> config : configs.entrySet()) {
			if (configKeyPrefix == null || config.getKey().startsWith(configKeyPrefix)) {
				JSONObject item = new JSONObject(true);
				item.put("configKey", config.getKey());
				item.put("configValue", config.getValue());
				items.add(item);
			}
		}
		JSONObject data = Reply.page(items, pageIndex, pageSize);
		JSONObject mapBean = new JSONObject(true);
		if (configKeyPrefix != null) {
			mapBean.put("configKeyPrefix", configKeyPrefix);
		}
		data.put("mapBean", mapBean);
		data.put("orderBy", new JSONObject(true));
		log.info("configs listed, configKeyPrefix={}, found={}", configKeyPrefix, items.size());
		JSONObject reply = Reply.ok(data);
		reply.put("acknowleged", true);
		return reply;
	}

	/** Upsert of one config entry. */
	@PostMapping("/v1/admin/configs")
	public synchronized JSONObject changeConfig(@RequestBody String body) {
		JSONObject request = JSONObject.parseObject(body);
		String configKey = request.getString("configKey");
		if (configKey == null || configKey.isEmpty()) {
			return Reply.fail(400, "configKey is required");
		}
		configs.put(configKey, request.getString("configValue"));
		log.info("config changed, configKey={}", configKey);
		JSONObject data = new JSONObject(true);
		data.put("configKey", configKey);
		data.put("configValue", configs.get(configKey));
		JSONObject reply = Reply.ok(data);
		reply.put("acknowleged", true);
		return reply;
	}

	private static String encrypt(String plain) throws Exception {
		if (plain == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
