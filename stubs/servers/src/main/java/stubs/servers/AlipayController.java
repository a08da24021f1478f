// Plain stand-in for the Alipay open API gateway (sign-in): checks the RSA2 signature of each call
// with the app's public key, exchanges an auth code for an access token of a user whose user_id is the
// code itself, serves that user's info, and signs every reply with its own private key, as the SDK
// of the caller verifies it. Keys come from section "alipay" of stubs-data.json.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AlipayController {

	private static final Logger log = LoggerFactory.getLogger(AlipayController.class);

	private final PrivateKey privateKey;
	/** app_id → the app's public key. */
	private final Map<String, PublicKey> appKeys = new ConcurrentHashMap<>();
	/** access_token issued → user_id (the code it was issued for). */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public AlipayController(StubData stubData) throws Exception {
		JSONObject alipay = stubData.object("alipay");
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(alipay.getString("privateKey"))));
		for (Map.Entry<String, Object> app : alipay.getJSONObject("appPublicKeys").entrySet()) {
			appKeys.put(app.getKey(), keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(String.valueOf(app.getValue())))));
		}
	}

	@PostMapping("/gateway.do")
	public String gateway(@RequestParam Map<String, String> params) throws Exception {
		String method = params.get("method");
		String node = method == null ? "error_response" : method.replace('.', '_') + "_response";
		if (!signedByApp(params)) {
			return signed("error_response", error("isv.invalid-signature", "the signature of the call is invalid"));
		}
		JSONObject result = new JSONObject(true);
		// grant_type is ignored here. Alipay also takes grant_type=refresh_token, which this stub
		// refuses because such a call carries no code, and the refresh_token it issues is never
		// accepted.
		if ("alipay.system.oauth.token".equals(method)) {
			String code = params.get("code");
			if (code == null || code.isEmpty()) {
				return signed("error_response", error("isv.code-invalid", "the auth code is invalid"));
			}
			String accessToken = "ali-at-" + UUID.randomUUID();
			// Unlike Alipay, where an auth code serves one exchange, this stub never uses a code
			// up: every exchange issues another token.
			tokens.put(accessToken, code);
			result.put("access_token", accessToken);
			result.put("alipay_user_id", code);
			result.put("expires_in", 1296000);
			result.put("re_expires_in", 2592000);
			result.put("refresh_token", "ali-rt-" + UUID.randomUUID());
			result.put("user_id", code);
			log.info("alipay code exchanged, appId={}, userId={}", params.get("app_id"), code);
		} else if ("alipay.user.info.share".equals(method)) {
			String userId = params.get("auth_token") == null ? null : tokens.get(params.get("auth_token"));
			if (userId == null) {
				return signed("error_response", error("invalid-auth-token", "the auth token is invalid"));
			}
			result.put("code", "10000");
			result.put("msg", "Success");
			result.put("user_id", userId);
			result.put("nick_name", "ali-" + userId);
			result.put("avatar", "");
			log.info("alipay user info served, userId={}", userId);
		} else {
			return signed("error_response", error("isv.invalid-method", "unknown method " + method));
		}
		return signed(node, result);
	}

	/** The signed content is every parameter but sign, sorted by name, as name=value joined by &. */
	private boolean signedByApp(Map<String, String> params) {
		PublicKey appKey = appKeys.get(String.valueOf(params.get("app_id")));
		if (appKey == null || params.get("sign") == null) {
			return false;
		}
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
			if (!"sign".equals(param.getKey()) && param.getValue() != null && !param.getValue().isEmpty()) {
				content.append(content.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
			}
		}
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(appKey);
			signature.update(content.toString().getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(params.get("sign")));
		} catch (Exception e) {
			log.info("alipay signature check failed: {}", e.toString());
			return false;
		}
	}

	private static JSONObject error(String subCode, String subMsg) {
		JSONObject error = new JSONObject(true);
		error.put("code", "40002");
		error.put("msg", "Invalid Arguments");
		error.put("sub_code", subCode);
		error.put("sub_msg", subMsg);
		return error;
	}

	/** {"<node>":<result>,"sign":"<RSA2 signature of the result's text>"} */
	private String signed(String node, JSONObject result) throws Exception {
		String content = result.toJSONString();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		return "{\"" + node + "\":" + content + ",\"sign\":\"" + sign + "\"}";
	}
}
