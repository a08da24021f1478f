// Stands in for the message centre's open (POA) API, through which the token server pushes app messages (login,
// kickout, password, app push) to the users' devices: it keeps every message it is sent and lists them on a GET, so a
// tester reads what reached which device (clientIds) and the handleKey with its callbackUrl.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MessageCenterController {

	private static final Logger log = LoggerFactory.getLogger(MessageCenterController.class);

	private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	private final AtomicLong nextId = new AtomicLong(1);

	/** One message to the devices named in clientIds (comma separated); the caller names itself in the header. */
	@PostMapping("/v1/message/app/batchSend")
	public ResponseEntity<JSONObject> batchSend(@RequestHeader(name = "X-Poa-Client-Name", required = false) String clientName,
			@RequestBody String body) {
		if (clientName == null || clientName.isEmpty()) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Reply.fail(-1, "X-Poa-Client-Name is required"));
		}
		JSONObject message = JSONObject.parseObject(body);
		if (message.getString("clientIds") == null || message.getString("clientIds").isEmpty()) {
			return ResponseEntity.ok(Reply.fail(-1, "clientIds is required"));
		}
		message.put("id", nextId.getAndIncrement());
		message.put("from", clientName);
		message.put("time", Instant.now().toString());
		messages.add(message);
		log.info("app message kept, from={}, messageTypeCode={}, clientIds={}, id={}", clientName,
				message.get("messageTypeCode"), message.get("clientIds"), message.get("id"));
		return ResponseEntity.ok(Reply.ok(message.get("id")));
	}

	/** Every kept message, oldest first; optional filters on a device's client id and the message type. */
	@GetMapping("/v1/message/app/messages")
	public JSONObject messages(@RequestParam(required = false) String clientId,
			@RequestParam(required = false) String messageTypeCode) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject message : messages) {
			if ((clientId == null || List.of(message.getString("clientIds").split(",")).contains(clientId))
					&& (messageTypeCode == null || messageTypeCode.equals(message.getString("messageTypeCode")))) {
				items.add(message);
			}
		}
		JSONObject data = new JSONObject(true);
		data.put("items", items);
		return Reply.ok(data);
	}
}
