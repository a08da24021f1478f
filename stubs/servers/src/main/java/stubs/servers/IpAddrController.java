// Stands in for the IP look-up service the TOKEN server asks where a login comes from: loopback,
// private and link-local addresses are the local network (本地局域网); others are looked up in the
// ipAreas section of stubs-data.json by their first three octets, else unknown (未知).
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IpAddrController {

	private static final Logger log = LoggerFactory.getLogger(IpAddrController.class);

	static final String LOCAL_NETWORK = "本地局域网";

	private final JSONObject ipAreas;

	public IpAddrController(StubData stubData) {
		this.ipAreas = stubData.object("ipAreas");
	}

	/** {code, result: {country, city}}; code 1 when ip is no IP address. */
	@GetMapping("/v1/find")
	public JSONObject find(@RequestParam String ip) {
		JSONObject reply = new JSONObject(true);
		JSONObject result = new JSONObject(true);
		try {
			if (!ip.matches("[0-9.]+|[0-9a-fA-F:]+")) {
				throw new IllegalArgumentException("not an IP address");
			}
			InetAddress address = InetAddress.getByName(ip);
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
				result.put("country", LOCAL_NETWORK);
				result.put("city", LOCAL_NETWORK);
			} else {
				JSONObject area = ipAreas.getJSONObject(ip.substring(0, Math.max(ip.lastIndexOf('.'), 0)));
				result.put("country", area == null ? "未知" : area.getString("country"));
				result.put("city", area == null ? "未知" : area.getString("city"));
			}
			reply.put("code", 0);
			reply.put("result", result);
		} catch (Exception e) {
			reply.put("code", 1);
			reply.put("message", "invalid ip " + ip);
		}
		log.info("ip looked up, ip={}, result={}", ip, result);
		return reply;
	}
}
