package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Static helpers for the WeChat open platform website login (QR code) and the WeChat OAuth2 code
 * exchange. A Spring component only so that the API host can be set from
 * token-server.weixin.api-url (its default is the real host).
 */
@Component
public class OpenWeixinUtils {

	/**
	 * This host is fixed and is not changed by token-server.weixin.api-url; only the API calls go
	 * to apiUrl.
	 */
	private final static String QRCONNECT_URL = "https://open.weixin.qq.com/connect/qrconnect";
	private final static String ACCESS_TOKEN_PATH = "/sns/oauth2/access_token";
	private final static String USERINFO_PATH = "/sns/userinfo";

	private static String apiUrl = "https://api.weixin.qq.com";

	@Value("${token-server.weixin.api-url:https://api.weixin.qq.com}")
	public void setApiUrl(String apiUrl) {
		OpenWeixinUtils.apiUrl = apiUrl.replaceAll("/+$", "");
	}

	/**
	 * Package-private so that WeixinMiniprogramUtils calls the same configured host.
	 */
	static String apiUrl() {
		return apiUrl;
	}

	/**
	 * The #wechat_redirect fragment must stay at the end, because anything after '#' is not part
	 * of the query string.
	 */
	public static String getQrConnectUrl(String appId, String redirectUri, String state) {
		return new StringBuilder(QRCONNECT_URL)
				.append("?appid=").append(encode(appId))
				.append("&redirect_uri=").append(encode(redirectUri))
				.append("&response_type=code&scope=snsapi_login")
				.append("&state=").append(encode(state))
				.append("#wechat_redirect")
				.toString();
	}

	/**
	 * Exchanges code for an access token and openid, then fetches the user. Returns the userinfo
	 * JSON text (openid, unionid, nickname, headimgurl), or null on any failure.
	 */
	public static String getUserinfo(final String appId, final String appSecret, final String code) {
		// appSecret is in the query string, so this URL must not be logged.
		String tokenUrl = new StringBuilder(apiUrl).append(ACCESS_TOKEN_PATH)
				.append("?appid=").append(encode(appId))
				.append("&secret=").append(encode(appSecret))
				.append("&code=").append(encode(code))
				.append("&grant_type=authorization_code")
				.toString();
		// A failed token call returns null before the userinfo call is made.
		JSONObject accessToken = HttpUtils.executeForJson(tokenUrl, null, "weixin access_token");
		if (accessToken == null) {
			return null;
		}
		// A missing access_token or openid in the reply becomes an empty parameter.
		String userinfoUrl = new StringBuilder(apiUrl).append(USERINFO_PATH)
				.append("?access_token=").append(encode(accessToken.getString("access_token")))
				.append("&openid=").append(encode(accessToken.getString("openid")))
				.toString();
		JSONObject userinfo = HttpUtils.executeForJson(userinfoUrl, null, "weixin userinfo");
		return userinfo == null ? null : userinfo.toJSONString();
	}

	/**
	 * Shared with WeixinMPUtils and WeixinMiniprogramUtils so that all WeChat URLs are encoded the
	 * same way.
	 */
	static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
