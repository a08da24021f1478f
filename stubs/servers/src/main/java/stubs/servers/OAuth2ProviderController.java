// Plain stand-ins for the two OAuth2 providers the token server signs in with: "casserver" (GET
// token and profile calls, errors as errcode) and "idswisedu" (POST calls, errors as error_code,
// expired access tokens renewed with the refresh token). The authorize step stands for the
// provider's sign-in page: the person names himself with the parameter user, and the code it
// sends back to redirect_uri exchanges for an access token whose profile id is that user.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The authorize step shows no sign-in page and checks no client_id, taking the user straight from
 * the request, and neither token call checks client_id, client secret or redirect_uri, which an
 * OAuth2 authorization server is required to check before it exchanges a code.
 */
@RestController
public class OAuth2ProviderController {

	private static final Logger log = LoggerFactory.getLogger(OAuth2ProviderController.class);

	/** code → user, until exchanged. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	/** access token → {user, expiresAt}; refresh token → user. */
	private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

	@Value("${stubs.idswisedu.access-token-seconds:7200}")
	private long idswiseduAccessTokenSeconds;

	@GetMapping("/{provider:casserver|idswisedu}/oauth2/authorize")
	public void authorize(@PathVariable String provider, @RequestParam(name = "redirect_uri") String redirectUri,
			@RequestParam(required = false) String state, @RequestParam(required = false) String user,
			HttpServletResponse response) throws IOException {
		if (user == null || user.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "sign in: name the user with the parameter user");
			return;
		}
		String code = provider + "-code-" + UUID.randomUUID();
		codes.put(code, user);
		log.info("{} authorized, user={}", provider, user);
		response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
				+ "&state=" + URLEncoder.encode(state == null ? "" : state, StandardCharsets.UTF_8.name()));
	}

	@GetMapping("/casserver/oauth2/accessToken")
	public JSONObject casserverAccessToken(@RequestParam(required = false) String code) {
		String user = code == null ? null : codes.remove(code);
		if (user == null) {
			return Reply.errcode(40029, "invalid code");
		}
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("access_token", issue(user, 7200));
		reply.put("expires_in", 7200);
		return reply;
	}

	@GetMapping("/casserver/oauth2/profile")
	public JSONObject casserverProfile(@RequestParam(name = "access_token", required = false) String accessToken) {
		JSONObject token = accessToken == null ? null : accessTokens.get(accessToken);
		if (token == null) {
			return Reply.errcode(40001, "invalid access_token");
		}
		JSONObject reply = Reply.errcode(0, "ok");
		reply.put("id", token.getString("user"));
		log.info("casserver profile served, id={}", token.getString("user"));
		return reply;
	}

	@PostMapping("/idswisedu/oauth2/token")
	public JSONObject idswiseduToken(@RequestParam(required = false) String code) {
		String user = code == null ? null : codes.remove(code);
		if (user == null) {
			return idswiseduError(20001, "invalid code");
		}
		return idswiseduTokens(user);
	}

	@PostMapping("/idswisedu/oauth2/token/refresh")
	public JSONObject idswiseduRefresh(@RequestParam(name = "refresh_token", required = false) String refreshToken) {
		String user = refreshToken == null ? null : refreshTokens.remove(refreshToken);
		if (user == null) {
			return idswiseduError(20004, "invalid refresh_token");
		}
		log.info("idswisedu token refreshed, user={}", user);
		return idswiseduTokens(user);
	}

	@PostMapping("/idswisedu/oauth2/user/profile")
	public JSONObject idswiseduProfile(@RequestParam(name = "access_token", required = false) String accessToken) {
		JSONObject token = accessToken == null ? null : accessTokens.get(accessToken);
		if (token == null) {
			return idswiseduError(20002, "invalid access_token");
		}
		if (System.currentTimeMillis() > token.getLongValue("expiresAt")) {
			return idswiseduError(20003, "access_token expired");
		}
		JSONObject reply = new JSONObject(true);
		reply.put("id", token.getString("user"));
		log.info("idswisedu profile served, id={}", token.getString("user"));
		return reply;
	}

	private JSONObject idswiseduTokens(String user) {
		String refreshToken = "ids-rt-" + UUID.randomUUID();
		refreshTokens.put(refreshToken, user);
		JSONObject reply = new JSONObject(true);
		reply.put("access_token", issue(user, idswiseduAccessTokenSeconds));
		reply.put("refresh_token", refreshToken);
		reply.put("expires_in", idswiseduAccessTokenSeconds);
		return reply;
	}

	private String issue(String user, long seconds) {
		String accessToken = "at-" + UUID.randomUUID();
		JSONObject token = new JSONObject(true);
		token.put("user", user);
		token.put("expiresAt", System.currentTimeMillis() + seconds * 1000);
		accessTokens.put(accessToken, token);
		return accessToken;
	}

	private static JSONObject idswiseduError(int errorCode, String error) {
		JSONObject reply = new JSONObject(true);
		reply.put("error_code", errorCode);
		reply.put("error", error);
		return reply;
	}
}
