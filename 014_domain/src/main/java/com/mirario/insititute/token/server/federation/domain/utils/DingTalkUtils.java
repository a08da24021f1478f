package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Static helpers for the DingTalk QR code login and user look-ups. A Spring component only so
 * that the API host can be set from token-server.dingtalk.api-url (its default is the real host).
 */
@Component
public class DingTalkUtils {

	private static final Logger log = LoggerFactory.getLogger(DingTalkUtils.class);

	private final static String QRCONNECT_PATH = "/connect/qrconnect";
	private final static String USERINFO_BYCODE_PATH = "/sns/getuserinfo_bycode";
	private final static String TOKEN_PATH = "/gettoken";
	private final static String GETBYUNIONID_PATH = "/topapi/user/getbyunionid";
	private final static String USER_GET_PATH = "/topapi/v2/user/get";

	/**
	 * Used by the static methods until Spring calls setApiUrl, and by any call made before this
	 * bean exists.
	 */
	private static String apiUrl = "https://oapi.dingtalk.com";

	@Value("${token-server.dingtalk.api-url:https://oapi.dingtalk.com}")
	public void setApiUrl(String apiUrl) {
		DingTalkUtils.apiUrl = apiUrl.replaceAll("/+$", "");
	}

	/**
	 * Every value is URL-encoded, and a null value becomes an empty parameter.
	 */
	public static String getQrConnectUrl(String appId, String redirectUri, String state) {
		return new StringBuilder(apiUrl).append(QRCONNECT_PATH)
				.append("?appid=").append(encode(appId))
				.append("&response_type=code&scope=snsapi_login")
				.append("&state=").append(encode(state))
				.append("&redirect_uri=").append(encode(redirectUri))
				.toString();
	}

	/**
	 * Exchanges the temporary code for the user's user_info (nick, openid, unionid). The request
	 * is signed with Base64(HmacSHA256(appSecret, timestamp)). Returns null on any failure.
	 */
	public static JSONObject getUserinfoByCode(final String appId, final String appSecret, final String tmpAuthCode) {
		try {
			// The same timestamp string is both signed and sent in the query, so it is computed
			// once. Recomputing it would make the signature refer to a different time.
			String timestamp = String.valueOf(System.currentTimeMillis());
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8)));
			// The Base64 signature may contain '+', '/' and '=', so it must be URL-encoded like
			// the other values.
			String url = new StringBuilder(apiUrl).append(USERINFO_BYCODE_PATH)
					.append("?accessKey=").append(encode(appId))
					.append("&timestamp=").append(timestamp)
					.append("&signature=").append(encode(signature))
					.toString();
			JSONObject body = new JSONObject();
			body.put("tmp_auth_code", tmpAuthCode);
			JSONObject result = HttpUtils.executeForJson(url, body.toJSONString(), "dingtalk userinfo by code");
			// Null both when the call fails and when the reply has no user_info object.
			return result == null ? null : result.getJSONObject("user_info");
		} catch (Exception e) {
			log.info("Get userinfo by code from dingtalk exception: {}", e.toString());
			return null;
		}
	}

	/**
	 * The result object (with userid) of the user with this unionid, or null on any failure.
	 */
	public static JSONObject getUseridByUnionid(final String appId, final String appSecret, final String unionid) {
		// A missing unionid stops here, before either network call is made.
		if (unionid == null || unionid.isEmpty()) {
			return null;
		}
		JSONObject body = new JSONObject();
		body.put("unionid", unionid);
		return callWithAccessToken(appId, appSecret, GETBYUNIONID_PATH, body, "dingtalk userid by unionid");
	}

	/**
	 * The result object (name, avatar, ...) of the user with this userid, or null on any failure.
	 */
	public static JSONObject getUserByUserid(final String appId, final String appSecret, final String userid) {
		JSONObject body = new JSONObject();
		body.put("userid", userid);
		return callWithAccessToken(appId, appSecret, USER_GET_PATH, body, "dingtalk user by userid");
	}

	/**
	 * Two round trips on every call: a new access token is fetched each time and never cached.
	 */
	private static JSONObject callWithAccessToken(String appId, String appSecret, String path, JSONObject body, String what) {
		// appsecret is in the query string, so this URL must not be logged.
		String tokenUrl = new StringBuilder(apiUrl).append(TOKEN_PATH)
				.append("?appkey=").append(encode(appId))
				.append("&appsecret=").append(encode(appSecret))
				.toString();
		JSONObject accessToken = HttpUtils.executeForJson(tokenUrl, null, "dingtalk access_token");
		// A failed token call ends here. A reply that lacks access_token still goes on, with an
		// empty access_token parameter.
		if (accessToken == null) {
			return null;
		}
		String url = new StringBuilder(apiUrl).append(path)
				.append("?access_token=").append(encode(accessToken.getString("access_token")))
				.toString();
		JSONObject result = HttpUtils.executeForJson(url, body.toJSONString(), what);
		return result == null ? null : result.getJSONObject("result");
	}

	private static String encode(String value) {
		// Null becomes "" so that no parameter is ever the text "null". URLEncoder writes a space
		// as '+'.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
