// Stands in for the systems the JOBS server pushes changes to: the DK multicaster
// (POST /multicaster/publisher, answers message CORE10008), a REST fan-out target
// (POST /rest-target/events, answers code 0) and the Dr.COM server (POST /DrcomSrv/DrcomServlet with
// business = Base64 of the GBK request text "apinum=..&account=..&password=..&num=..&rn=..", answers
// E00). Each keeps what it receives in memory and lists it on a GET of the same path.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JobsTargetsController {

	private static final Logger log = LoggerFactory.getLogger(JobsTargetsController.class);

	private final List<JSONObject> publishes = new CopyOnWriteArrayList<>();
	private final List<JSONObject> events = new CopyOnWriteArrayList<>();
	private final List<JSONObject> drcomRequests = new CopyOnWriteArrayList<>();

	@PostMapping("/multicaster/publisher")
	public JSONObject publish(@RequestBody String body) {
		JSONObject publish = JSONObject.parseObject(body);
		publishes.add(publish);
		log.info("multicaster publish, code={}, publisher={}", publish.getString("code"), publish.getJSONArray("publisher"));
		JSONObject reply = new JSONObject(true);
		reply.put("message", "CORE10008");
		reply.put("txdate", publish.getString("txdate"));
		return reply;
	}

	@GetMapping("/multicaster/publisher")
	public JSONObject publishes() {
		return items(publishes);
	}

	@PostMapping("/rest-target/events")
	public JSONObject event(@RequestBody String body) {
		JSONObject event = JSONObject.parseObject(body);
		events.add(event);
		log.info("rest target event, operation={}", event.getString("operation"));
		return Reply.ok(null);
	}

	@GetMapping("/rest-target/events")
	public JSONObject events() {
		return items(events);
	}

	/**
	 * The request text is decoded and split into its fields; a request that can't be read is answered
	 * E01. The caller sends the Base64 text unescaped in the query, so its "+" arrive as spaces.
	 */
	@PostMapping(value = "/DrcomSrv/DrcomServlet", produces = "text/plain")
	public String drcom(@RequestParam String business) {
		JSONObject request = new JSONObject(true);
		try {
			String text = new String(Base64.getDecoder().decode(business.replace(' ', '+')), Charset.forName("GBK"));
			for (String field : text.split("&")) {
				String[] pair = field.split("=", 2);
				request.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
		} catch (IllegalArgumentException e) {
			log.info("drcom request unreadable: {}", business);
			return "E01";
		}
		drcomRequests.add(request);
		log.info("drcom request, apinum={}, account={}", request.getString("apinum"), request.getString("account"));
		return "E00";
	}

	@GetMapping("/DrcomSrv/DrcomServlet")
	public JSONObject drcomRequests() {
		return items(drcomRequests);
	}

	private static JSONObject items(List<JSONObject> items) {
		JSONObject data = new JSONObject(true);
		data.put("items", new ArrayList<>(items));
		return Reply.ok(data);
	}
}
