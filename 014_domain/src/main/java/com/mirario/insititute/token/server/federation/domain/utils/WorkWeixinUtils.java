/*
 * Static helpers for Work Weixin login that build the QR connect URL, obtain a corp access token,
 * map a login code to a UserId and fetch a user's details. getUserId and the three-argument
 * getUser wrap the lower calls: they take a token from a single static cache, forcing a refresh on
 * later attempts, and retry on token-related error codes. All callers share the static API host
 * and the cached token with its corpId, and a token must be obtained before the user-info and user
 * calls.
 */
package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

public final class WorkWeixinUtils {
	private final static Logger log = LoggerFactory.getLogger(WorkWeixinUtils.class);
	
	/**
	 * This URL is absolute and not built from apiUrl, so the api-url setting does not affect it.
	 */
	private final static String QR_CONNECT_URL = "https://open.work.weixin.qq.com/wwopen/sso/qrConnect";
	private final static String TOKEN_URL = "/cgi-bin/gettoken";
	private final static String USERINFO_URL = "/cgi-bin/user/getuserinfo";
	private final static String USER_URL = "/cgi-bin/user/get";

	/**
	 * Host of the work weixin API, set from token-server.workweixin.api-url at startup (its
	 * default is the real host). A nested component sets it, because this class itself cannot be
	 * instantiated.
	 */
	private static String apiUrl = "https://qyapi.weixin.qq.com";

	@Component
	static class ApiUrlSetting {
		@Value("${token-server.workweixin.api-url:https://qyapi.weixin.qq.com}")
		public void setApiUrl(String apiUrl) {
			WorkWeixinUtils.apiUrl = apiUrl.replaceAll("/+$", "");
		}
	}

	static String apiUrl() {
		return apiUrl;
	}
	
	/**
	 * A single token is cached together with the corpId it was issued for. It is cleared only when
	 * refresh is requested, and is not reused for another corpId.
	 */
	private static String access_token = null;

	/**
	 * The corpId the cached token belongs to; a refresh clears only the token, not this value.
	 */
	private static String access_token_corpId = null;

	public static String getQrConnectUrl(String corpId, String agentId, String redirectUri, String state) {
		String url = null;
		
		try {
			// Only redirectUri is encoded; corpId, agentId and state are appended as given.
			url = QR_CONNECT_URL
					+ "?appid=" + corpId
					+ "&agentid=" + agentId
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
					+ "&state=" + state;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static String getUserId(final String corpId, final String corpSecret, final String code) {
		for (int retry = 0; retry < 3; retry++) {
			// The first attempt may use the cached token; attempts two and three force a new one.
			// getUserinfo retries internally, so a null here means three failed reads.
			String access_token = getAccessToken(corpId, corpSecret, retry > 0 ? true: false);
			
			JSONObject userinfo = getUserinfo(access_token, code);

			if (userinfo == null) {
				// continue retry
			}
			else {
				int errcode = userinfo.getIntValue("errcode");
				if (errcode == 40014 || errcode == 41001 || errcode == 42001) { // access_token problem: retry with a refreshed token
					// continue retry
				}
				else if (errcode == 0) {
					// When errcode is absent, getIntValue gives 0, so the reply counts as a
					// success and "UserId" is read case-sensitively, possibly as null.
					return userinfo.getString("UserId");
				}
				else {
					// Any other error code ends the loop, and null is returned.
					break;
				}
			}
		}
		
		return null;
	}

	public static String getUser(final String corpId, final String corpSecret, final String userId) {
		for (int retry = 0; retry < 3; retry++) {
			String access_token = getAccessToken(corpId, corpSecret, retry > 0 ? true: false);
			
			JSONObject user = getUser(access_token, userId);

			if (user == null) {
				// continue retry
			}
			else {
				int errcode = user.getIntValue("errcode");
				if (errcode == 40014 || errcode == 41001 || errcode == 42001) { // access_token problem: retry with a refreshed token
					// continue retry
				}
				else if (errcode == 0) {
					// The whole response, error fields included, is returned as a JSON string.
					return user.toJSONString();
				}
				else {
					break;
				}
			}
		}
		
		return null;
	}

	public static String getAccessToken(final String corpId, final String corpSecret, final boolean refresh) {
		if (refresh) {
			access_token = null;
		}
		
		// A cache hit needs a token and a matching corpId. Calls that alternate between two
		// corpIds fetch a new token each time and overwrite the cache.
		if (access_token != null && StringUtils.equals(access_token_corpId, corpId)) {
			return access_token;
		}
		
		JSONObject result = getAccessToken(corpId, corpSecret);
		
		if (result != null) {
			// This local shadows the static field, which is why the writes below name the class
			// explicitly.
			String access_token = result.getString("access_token");
			
			// A blank token is not cached and gives null. A failed fetch without refresh leaves
			// the earlier cache as it was.
			if (StringUtils.isNotBlank(access_token)) {
				WorkWeixinUtils.access_token = access_token;
				WorkWeixinUtils.access_token_corpId = corpId;
	
				return WorkWeixinUtils.access_token;
			}
		}

		return null;
	}
	
	public static JSONObject getAccessToken(final String corpId, final String corpSecret) {
		// Attempts repeat without any delay. A non-zero errcode returns null at once with no
		// retry; only a null body or an exception retries.
		for (int retry = 0; retry < 3; retry++) {
			HttpResponse httpResponse = null;

			try {
				String tokenUrl = apiUrl + TOKEN_URL
	    						+ "?corpid=" + corpId
	    						+ "&corpsecret=" + corpSecret;
		        
				httpResponse = HttpUtils.executeGet(tokenUrl);

				JSONObject resultJsonObject = parseJSONObject(httpResponse);
				if (resultJsonObject != null) {
					if (resultJsonObject.getIntValue("errcode") != 0) {
						return null;
					}
					
					return resultJsonObject;
				}
				else {
					// continue retry
				}
			} catch (Exception e) {
				log.info("Get access_token by [{}] from work weixin excption: ", corpId, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		
		return null;
	}

	public static JSONObject getUserinfo(final String access_token, final String code) {
		JSONObject resultJsonObject = null;
		
		for (int retry = 0; retry < 3; retry ++) {
			String userinfoUrl = apiUrl + USERINFO_URL
							+ "?access_token=" + access_token
							+ "&code=" + OpenWeixinUtils.encode(code);
			
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = HttpUtils.executeGet(userinfoUrl);

				resultJsonObject = parseJSONObject(httpResponse);
				// Any parsed object is returned whatever its errcode; getUserId reads the error
				// code.
				if (resultJsonObject != null) { 
					return resultJsonObject;
				}
			    else {
			    	// continue retry
			    }
			} catch (Exception e) {
				log.info("Get userinfo by code[{}] from work weixin excption: ", code, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		
		return resultJsonObject;
	}

	public static JSONObject getUser(final String access_token, final String userId) {
		JSONObject resultJsonObject = null;
		
		for (int retry = 0; retry < 3; retry ++) {
			String userUrl = apiUrl + USER_URL
							+ "?access_token=" + access_token
							+ "&userid=" + userId;
			
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = HttpUtils.executeGet(userUrl);

				resultJsonObject = parseJSONObject(httpResponse);
				
				// As in getUserinfo, error codes are left to the wrapping getUser to check.
				if (resultJsonObject != null) { 
					return resultJsonObject;
				}
			    else {
			    	// continue retry
			    }
			} catch (Exception e) {
				log.info("Get user by userId[{}] from work weixin excption: ", userId, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		
		return resultJsonObject;
	}
	
	/**
	 * Unlike the QQ helper, there is no string-returning parser here. A non-JSON body throws past
	 * this method into the caller's catch, where it counts as a failed attempt.
	 */
	private static JSONObject parseJSONObject(HttpResponse httpResponse) {
		try {
			if (httpResponse == null) {
				return null;
			}
			
			StringBuilder entityStringBuilder = new StringBuilder();
			{
				BufferedReader b = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);
				String line = null;
				while ((line = b.readLine()) != null) {
					entityStringBuilder.append(line);
				}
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
		
		return null;
	}

	private WorkWeixinUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
