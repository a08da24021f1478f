/*
 * Builds the Alipay public-app authorize URL, then exchanges an OAuth auth code for an access
 * token and uses that token to read shared user info through the Alipay SDK. getUserInfoByAuthCode
 * chains the token exchange and the user-info call, and each remote call builds a new
 * DefaultAlipayClient on apiUrl plus the gateway path, signed with RSA2 using the caller's keys.
 * The static apiUrl is shared by all calls and is replaced when Spring creates the nested
 * component, so calls made before that use the built-in default. Failures are reported as null,
 * not thrown.
 */
package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipaySystemOauthTokenRequest;
import com.alipay.api.request.AlipayUserInfoShareRequest;
import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.alipay.api.response.AlipayUserInfoShareResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

public final class AlipayUtils {
	
	private static final Logger log = LoggerFactory.getLogger(AlipayUtils.class);
	
	private static final String PUBLIC_APP_AUTHORIZE_URL = "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm";
	private static final String GATEWAY_URL = "/gateway.do";

	/**
	 * Host of the Alipay open API gateway, set from token-server.alipay.api-url at startup (its
	 * default is the real host). A nested component sets it, because this class itself cannot be
	 * instantiated.
	 */
	private static String apiUrl = "https://openapi.alipay.com";

	@Component
	static class ApiUrlSetting {
		@Value("${token-server.alipay.api-url:https://openapi.alipay.com}")
		public void setApiUrl(String apiUrl) {
			AlipayUtils.apiUrl = apiUrl.replaceAll("/+$", "");
		}
	}
	
	
	/**
	 * Only redirectUri is URL-encoded, while appId and state go into the query as given. UTF-8 is
	 * a charset every Java platform must support, so the null branch is not expected to run.
	 */
	public static String getPublicAppAuthorizeUrl(String appId, String redirectUri, String state) {
		try {
			return PUBLIC_APP_AUTHORIZE_URL + "?app_id=" + appId + "&scope=auth_user" + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") + "&state=" + state;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getAccessTokenByAuthCode(final String appId, final String appPrivateKey, final String alipayPublicKey, final String authCode) {
		JSONObject accessToken = getAccessToken(appId, appPrivateKey, alipayPublicKey, authCode);
		if (accessToken != null) {
			return accessToken.getString("access_token");
		}
		return null;
	}

	public static String getUserInfoByAuthCode(final String appId, final String appPrivateKey, final String alipayPublicKey, final String authCode) {
		String accessToken = getAccessTokenByAuthCode(appId, appPrivateKey, alipayPublicKey, authCode);
		if (accessToken == null) {
			return null;
		}
		
		JSONObject userInfo = getUserInfo(appId, appPrivateKey, alipayPublicKey, accessToken);
		if (userInfo != null) {
			return userInfo.toJSONString();
		}
		return null;
	}
	
	/**
	 * A failed response (isSuccess false) returns null at once, without a retry. An
	 * AlipayApiException from execute is caught by the inner block and only printed, and then the
	 * loop tries again. Any other exception, including one raised while building the client, is
	 * logged with the auth code and also retried, for at most three attempts in all.
	 */
	public static JSONObject getAccessToken(final String appId, final String appPrivateKey, final String alipayPublicKey, final String authCode) {
		for (int retry = 0; retry < 3; retry++) {
			try {
				AlipayClient alipayClient = new DefaultAlipayClient(apiUrl + GATEWAY_URL,
						appId, appPrivateKey, "json", "UTF-8", alipayPublicKey, "RSA2");
				AlipaySystemOauthTokenRequest request = new AlipaySystemOauthTokenRequest();
				request.setGrantType("authorization_code");
				request.setCode(authCode);
				try {
					AlipaySystemOauthTokenResponse oauthTokenResponse = alipayClient.execute(request);
					if (oauthTokenResponse.isSuccess()) {
						JSONObject resultJsonObject = JSONObject.parseObject(oauthTokenResponse.getBody());
						// The response JSON nests its payload under this key; that inner object
						// holds access_token, and it is null if the key is absent.
						return resultJsonObject.getJSONObject("alipay_system_oauth_token_response");
					} else {
						return null;
					}
				} catch (AlipayApiException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				log.info("Get access_token by auth_code [{}] from alipay excption: ", authCode, e);
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike getAccessToken, an unsuccessful response here does not end the loop, so up to three
	 * calls are made whether the failure is a response or an exception. The access token travels
	 * as the SDK's auth-token argument.
	 */
	public static JSONObject getUserInfo(final String appId, final String appPrivateKey, final String alipayPublicKey, final String accessToken) {
		for (int retry = 0; retry < 3; retry++) {
			try {
				AlipayClient alipayClient = new DefaultAlipayClient(apiUrl + GATEWAY_URL,
						appId, appPrivateKey, "json", "UTF-8", alipayPublicKey, "RSA2");
				AlipayUserInfoShareRequest request = new AlipayUserInfoShareRequest();
				AlipayUserInfoShareResponse response = alipayClient.execute(request, accessToken);
				if (response.isSuccess()) {
					JSONObject resultJsonObject = JSONObject.parseObject(response.getBody());
					return resultJsonObject.getJSONObject("alipay_user_info_share_response");
				}
			} catch (Exception e) {
				log.info("Get userInfo by access_token from alipay excption: ", e);
			}
		}
		return null;
	}
	
	private AlipayUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
}
