// Stands in for NWPU's data platforms that the JOBS server loads people, organizations and roles
// from, on records seeded from the "nwpu" section of stubs-data.json:
// - POA (open data platform): POST /nwpu-poa/oauth/token (client credentials) gives a bearer token;
//   GET /nwpu-poa/apis/{api}/{version}/{dataSet}/getData?pageIndex(1-based)&pageSize[&dateTime] gives
//   {status: 200, data: {totalCount, list}}; a missing or unknown token gives {code: 401, message}
//   without "status". POST /nwpu-poa/oauth/revoke drops every token handed out.
// - ESB data center: POST /nwpudatacenterAPI/{serviceName} with the client id in the clientId header
//   and {pageIndex(1-based), pageSize, dateTime?, params{JSLX}?} as the body gives
//   {success: true, totalCount, data}; an unknown client gets {success: false, message}.
// - POST /nwpu-poa/dataSets/{dataSet} (and /nwpudatacenterAPI/dataSets/{serviceName}) adds or replaces
//   (same first key value) a record, so a tester can change the source data.
// A record with a GXSJ (update time, yyyy-MM-dd HH:mm:ss) is left out when older than dateTime.
package stubs.servers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NwpuDataController {

	private static final Logger log = LoggerFactory.getLogger(NwpuDataController.class);

	private final JSONObject clients;
	private final Map<String, List<JSONObject>> poa = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> esb = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public NwpuDataController(StubData stubData) {
		JSONObject seed = stubData.object("nwpu");
		this.clients = seed.getJSONObject("clients");
		seed.getJSONObject("poa").forEach((dataSet, records) -> poa.put(dataSet, records((JSONArray) records)));
		seed.getJSONObject("esb").forEach((service, records) -> esb.put(service, records((JSONArray) records)));
	}

	@PostMapping("/nwpu-poa/oauth/token")
	public JSONObject token(@RequestParam("client_id") String clientId, @RequestParam("client_secret") String clientSecret) {
		JSONObject reply = new JSONObject(true);
		if (!clientSecret.equals(clients.getString(clientId))) {
			log.info("POA token refused, client_id={}", clientId);
			reply.put("error", "invalid_client");
			return reply;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		log.info("POA token issued, client_id={}", clientId);
		reply.put("access_token", token);
		reply.put("token_type", "bearer");
		// These tokens never expire, whatever expires_in says, and only revoke drops them, unlike
		// an OAuth server, which stops accepting a token once that lifetime is over.
		reply.put("expires_in", 7200);
		return reply;
	}

	@PostMapping("/nwpu-poa/oauth/revoke")
	public JSONObject revoke() {
		tokens.clear();
		return Reply.ok(null);
	}

	@GetMapping("/nwpu-poa/apis/{api}/{version}/{dataSet}/getData")
	public JSONObject getData(@PathVariable String dataSet, @RequestHeader(value = "Authorization", required = false) String authorization,
			@RequestParam int pageIndex, @RequestParam int pageSize, @RequestParam(required = false) String dateTime) {
		String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
		if (!tokens.contains(token)) {
			log.info("POA {} refused: no valid token", dataSet);
			return Reply.fail(401, "invalid token");
		}
		List<JSONObject> records = poa.get(dataSet);
		if (records == null) {
			JSONObject reply = new JSONObject(true);
			reply.put("status", 404);
			reply.put("message", "no data set " + dataSet);
			return reply;
		}
		List<JSONObject> selected = select(records, dateTime, null);
		JSONObject data = new JSONObject(true);
		data.put("totalCount", selected.size());
		data.put("list", page(selected, pageIndex, pageSize));
		JSONObject reply = new JSONObject(true);
		reply.put("status", 200);
		reply.put("data", data);
		log.info("POA {} page {} (size {}) served, {} of {}", dataSet, pageIndex, pageSize, data.getJSONArray("list").size(), selected.size());
		return reply;
	}

	@PostMapping("/nwpudatacenterAPI/{serviceName:.+}")
	public JSONObject esbService(@PathVariable String serviceName, @RequestHeader(value = "clientId", required = false) String clientId,
			@RequestBody String body) {
		JSONObject reply = new JSONObject(true);
		List<JSONObject> records = esb.get(serviceName);
		if (clientId == null || !clients.containsKey(clientId) || records == null) {
			reply.put("success", false);
			reply.put("message", records == null ? "no service " + serviceName : "unknown client " + clientId);
			return reply;
		}
		JSONObject params = JSONObject.parseObject(body);
		JSONObject filter = params.getJSONObject("params");
		List<JSONObject> selected = select(records, params.getString("dateTime"), filter == null ? null : filter.getString("JSLX"));
		reply.put("success", true);
		reply.put("totalCount", selected.size());
		reply.put("data", page(selected, params.getIntValue("pageIndex"), params.getIntValue("pageSize")));
		log.info("ESB {} page {} served, {} of {}", serviceName, params.getIntValue("pageIndex"), reply.getJSONArray("data").size(), selected.size());
		return reply;
	}

	@PostMapping("/nwpudatacenterAPI/dataSets/{serviceName:.+}")
	public JSONObject putEsbRecord(@PathVariable String serviceName, @RequestBody String body) {
		return put(esb, serviceName, body);
	}

	/** Records changed at or after dateTime (those without GXSJ always), of the given role types (JSLX) when asked. */
	private static List<JSONObject> select(List<JSONObject> records, String dateTime, String roleTypes) {
		List<JSONObject> selected = new ArrayList<>();
		synchronized (records) {
			for (JSONObject record : records) {
				String updated = record.getString("GXSJ");
				if ((dateTime == null || updated == null || updated.compareTo(dateTime) >= 0)
						&& (roleTypes == null || java.util.Arrays.asList(roleTypes.split(",")).contains(record.getString("JSLX")))) {
					selected.add(record);
				}
			}
		}
		return selected;
	}

	private static List<JSONObject> page(List<JSONObject> selected, int pageIndex, int pageSize) {
		int from = Math.min(Math.max(pageIndex - 1, 0) * pageSize, selected.size());
		return new ArrayList<>(selected.subList(from, Math.min(from + pageSize, selected.size())));
	}

	@PostMapping("/nwpu-poa/dataSets/{dataSet}")
	public JSONObject putRecord(@PathVariable String dataSet, @RequestBody String body) {
		return put(poa, dataSet, body);
	}

	private static JSONObject put(Map<String, List<JSONObject>> dataSets, String dataSet, String body) {
		JSONObject record = JSONObject.parseObject(body, com.alibaba.fastjson.parser.Feature.OrderedField);
		List<JSONObject> records = dataSets.computeIfAbsent(dataSet, key -> new ArrayList<>());
		synchronized (records) {
			String key = record.keySet().iterator().next();
			records.removeIf(kept -> record.getString(key).equals(kept.getString(key)));
			records.add(record);
		}
		log.info("{} record put: {}", dataSet, record);
		return Reply.ok(record);
	}

	private static List<JSONObject> records(JSONArray array) {
		List<JSONObject> records = new ArrayList<>();
		array.forEach(item -> records.add((JSONObject) item));
		return records;
	}
}
