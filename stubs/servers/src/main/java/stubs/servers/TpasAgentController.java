// Stands in for the tpas agent service: SMS and mail sends, kept in memory and listed on a GET so a
// tester can read the code that was sent, plus face verification (a plain stand-in for a
// face-comparison engine: the photo must equal the one seeded for the user).
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TpasAgentController {

	private static final Logger log = LoggerFactory.getLogger(TpasAgentController.class);

	private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	private final AtomicLong nextId = new AtomicLong(1);
	private final JSONObject faces;

	public TpasAgentController(StubData stubData) {
		this.faces = stubData.object("faces");
	}

	@PostMapping("/api/v1/tpas/console/{kind}/send")
	public JSONObject send(@PathVariable String kind, @RequestBody String body) {
		JSONObject request = JSONObject.parseObject(body);
		JSONObject message = new JSONObject(true);
		message.put("id", nextId.getAndIncrement());
		message.put("kind", kind);
		message.put("from", request.getString("from"));
		message.put("to", request.getString("to"));
		message.put("message", request.getString("message"));
		message.put("time", Instant.now().toString());
		message.put("statusCode", 0);
		messages.add(message);
		log.info("message kept, kind={}, from={}, to={}, id={}", kind, message.get("from"), message.get("to"), message.get("id"));
		return Reply.ok(message);
	}

	/** Every kept message, oldest first; optional filters on the receiver and the kind. */
	@GetMapping("/api/v1/tpas/messages")
	public JSONObject messages(@RequestParam(required = false) String to,
			@RequestParam(required = false) String kind) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject message : messages) {
			if ((to == null || to.equals(message.getString("to")))
					&& (kind == null || kind.equals(message.getString("kind")))) {
				items.add(message);
			}
		}
		JSONObject data = new JSONObject(true);
		data.put("items", items);
		return Reply.ok(data);
	}

	@PostMapping({"/api/v1/tpas/face/faceverify", "/api/v1/tpas/face/aipface/faceverify"})
	public JSONObject faceverify(@RequestBody String body) {
		JSONObject request = JSONObject.parseObject(body);
		String username = request.getString("username");
		String photo = request.getString("photoFileBase64");
		String registered = username == null ? null : faces.getString(username);
		boolean verify = registered != null && registered.equals(photo);
		log.info("face verified, username={}, registered={}, verify={}", username, registered != null, verify);
		JSONObject data = new JSONObject(true);
		data.put("verify", verify);
		return Reply.ok(data);
	}
}
