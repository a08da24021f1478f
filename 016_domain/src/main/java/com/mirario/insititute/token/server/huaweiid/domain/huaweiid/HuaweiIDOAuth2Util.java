/*
 * Turns an authorization code into a HuaweiID user with two form-encoded POSTs. The code is first
 * exchanged for an access token, then the token is sent to the user-info endpoint and the JSON
 * answer is bound to HuaweiIDUser. Both calls use the same loop of up to three attempts and read
 * the response body through parseJSONObject. Any failure along the way ends in null rather than an
 * exception, so callers only need a null check.
 */
package com.mirario.insititute.token.server.huaweiid.domain.huaweiid;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuaweiIDOAuth2Util {

	private static final Logger log = LoggerFactory.getLogger(HuaweiIDOAuth2Util.class);

	/**
	 * Returns null when the token exchange fails, when its answer lacks access_token, or when the
	 * user-info call fails; fastjson maps the remaining JSON fields onto HuaweiIDUser.
	 */
	public static HuaweiIDUser getHuaweiIDUser(HuaweiIDOAuth2Client client, String code) {
		JSONObject accessTokenJson = obtainAccessToken(client.getTokenUrl(), client.getClientId(), client.getClientSecret(), code);
		if(accessTokenJson == null) {
			return null;
		}
		String accessToken = accessTokenJson.getString("access_token");
		if(accessToken == null) {
			return null;
		}
		JSONObject userInfoJson = getUserInfo(client.getGetInfoUrl(), accessToken);
		if(userInfoJson != null) {
			return userInfoJson.toJavaObject(HuaweiIDUser.class);
		}
		return null;
	}

	/**
	 * Exchanges the authorization code for an access token, trying up to three times.
	 */
	private static JSONObject obtainAccessToken(final String tokenUrl, final String clientId,
			final String clientSecret, final String code) {

		for(int retry = 0; retry < 3; retry++) {
			String url = tokenUrl;
			String urlEncodedCode = code;
			try {
				// UTF-8 is always supported by Java, so the fallback to the raw code does not
				// happen in practice.
				urlEncodedCode = URLEncoder.encode(code, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Map<String, Object> parameters = new HashMap<>();
			String entity = "grant_type=authorization_code&client_id="+clientId+"&client_secret="+clientSecret+"&code="+urlEncodedCode;

			HttpResponse httpResponse = null;

			try {
				httpResponse = HttpUtils.executePost(url, null, null, entity, parameters, ContentType.APPLICATION_FORM_URLENCODED);

				JSONObject resultJsonObject = parseJSONObject(httpResponse);

				// An absent or unreadable response is retried; after the third such attempt the
				// method falls through to null.
				if(resultJsonObject == null) {
					continue;
				}

				int errcode = 0;
				if (resultJsonObject.containsKey("errcode")) {
					errcode = resultJsonObject.getIntValue("errcode");
				}
				// A nonzero errcode is a definite rejection, so the method returns null at once
				// without further attempts.
				if (errcode != 0) {
					return null;
				}

				return resultJsonObject;
			} catch (Exception e) {
				// Exceptions from the POST are logged and the loop tries again.
				log.info("obtainAccessToken by [{}] from huawei excption: ", clientId, e);
			} finally {
				// Runs on every path, including continue, so each attempt's response is released
				// before the next one starts.
				HttpUtils.close(httpResponse);
			}
		}
		return null;
	}


	private static JSONObject getUserInfo(final String getInfoUrl, final String accessToken) {

		for(int retry = 0; retry < 3; retry++) {
			String url = getInfoUrl;
			String urlEncodedAccessToken = accessToken;

			try {
				urlEncodedAccessToken = URLEncoder.encode(accessToken, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Map<String, Object> parameters = new HashMap<>();
			String entity = "access_token="+urlEncodedAccessToken;

			HttpResponse httpResponse = null;

			try {
				httpResponse = HttpUtils.executePost(url, null, null, entity, parameters, ContentType.APPLICATION_FORM_URLENCODED);

				JSONObject resultJsonObject = parseJSONObject(httpResponse);

				if(resultJsonObject == null) {
					continue;
				}

				int errcode = 0;
				if (resultJsonObject.containsKey("errcode")) {
					errcode = resultJsonObject.getIntValue("errcode");
				}
				if (errcode != 0) {
					return null;
				}

				return resultJsonObject;
			} catch (Exception e) {
				log.info("getUserInfo from huawei excption: ", e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		return null;
	}
	private static JSONObject parseJSONObject(HttpResponse httpResponse) {
		try {
			if(httpResponse == null) {
				return null;
			}
			StringBuilder entityStringBuilder = new StringBuilder();

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);

			String line = null;
			// Lines are joined without separators; JSON text is unaffected, since line breaks
			// between its tokens are only whitespace.
			while ((line = reader.readLine()) != null) {
				entityStringBuilder.append(line);
			}

			log.debug("Fetch response [{}]", entityStringBuilder.toString());

			return JSONObject.parseObject(entityStringBuilder.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when reading the body fails; callers treat this null as a retryable empty
		// response.
		return null;
	}

	/**
	 * Runs a single token exchange outside the application and discards its result.
	 */
	public static void main(String[] args) {
		String tokenUrl = "https://oauth-login.cloud.huawei.com/oauth2/v3/token";
		String clientId = "";

		String clientSecret = "";

		String code = "";

		obtainAccessToken(tokenUrl, clientId, clientSecret, code);
	}
}
