// Plain stand-in for the one-click phone-number provider: the carrier's token (issued to the app's
// SDK on the phone) ends with the phone's 11-digit number, which the provider hands back for the
// token and gyuid of a call signed with the app's key (SHA-256 hex of appId + timestamp + appKey).
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PhoneNumberController {

	private static final Logger log = LoggerFactory.getLogger(PhoneNumberController.class);

	private static final Pattern NUMBER = Pattern.compile("(\\d{11})$");

	@Value("${stubs.phonenumber.app-id}")
	private String appId;

	@Value("${stubs.phonenumber.app-key}")
	private String appKey;

	@PostMapping("/phonenumber/v1/query")
	public JSONObject query(@RequestBody String body) throws Exception {
		JSONObject request = JSONObject.parseObject(body);
		String sign = sha256Hex(request.getString("appId") + request.getString("timestamp") + appKey);
		if (!appId.equals(request.getString("appId")) || !sign.equals(request.getString("sign"))) {
			log.info("phone number query refused: bad app or sign, appId={}", request.getString("appId"));
			return Reply.fail(40100, "invalid appId or sign");
		}
		String token = request.getString("token");
		String gyuid = request.getString("gyuid");
		Matcher matcher = NUMBER.matcher(token == null ? "" : token);
		if (gyuid == null || gyuid.isEmpty() || !matcher.find()) {
			log.info("phone number query refused: bad token or gyuid");
			return Reply.fail(40200, "invalid token or gyuid");
		}
		JSONObject data = new JSONObject(true);
		data.put("phoneNumber", matcher.group(1));
		log.info("phone number served, gyuid={}, phoneNumber={}", gyuid, data.get("phoneNumber"));
		return Reply.ok(data);
	}

	private static String sha256Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
