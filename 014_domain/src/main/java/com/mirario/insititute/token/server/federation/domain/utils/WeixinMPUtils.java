package com.mirario.insititute.token.server.federation.domain.utils;

/**
 * Static helpers for the WeChat official-account (MP) web page login. The code exchange is the
 * same as the open platform one, so it is delegated to OpenWeixinUtils and shares its
 * token-server.weixin.api-url setting.
 */
public final class WeixinMPUtils {

	private final static String OAUTH2_AUTHORIZE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize";

	/**
	 * Differs from the open-platform QR URL in endpoint and scope (snsapi_userinfo).
	 * #wechat_redirect likewise has to stay last.
	 */
	public static String getAuthorizeUrl(String appId, String redirectUri, String state) {
		return new StringBuilder(OAUTH2_AUTHORIZE_URL)
				.append("?appid=").append(OpenWeixinUtils.encode(appId))
				.append("&redirect_uri=").append(OpenWeixinUtils.encode(redirectUri))
				.append("&response_type=code&scope=snsapi_userinfo")
				.append("&state=").append(OpenWeixinUtils.encode(state))
				.append("#wechat_redirect")
				.toString();
	}

	/**
	 * Returns the userinfo JSON text with openid and unionid, or null on any failure.
	 */
	public static String getUserinfo(final String appId, final String appSecret, final String code) {
		// Through this delegation, MP logins use the host set by token-server.weixin.api-url.
		return OpenWeixinUtils.getUserinfo(appId, appSecret, code);
	}

	private WeixinMPUtils() {
	}
}
