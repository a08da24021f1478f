/*
 * Calls Work Weixin HTTP endpoints for a corp: fetching an access token, exchanging a mini program
 * js code for a session, and reading a member by user id. Each call builds a GET URL on
 * WorkWeixinUtils.apiUrl(), sends it through HttpUtils, turns the body into JSON with
 * parseJSONObject, and closes the response in a finally block. Token-taking callers pass
 * refresh=true on their retries, which clears the static access_token slot before a new token is
 * fetched. Most failures come back as null.
 */
package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work weixin mini program helpers, on the host of token-server.workweixin.api-url (see
 * WorkWeixinUtils).
 */
public final class WorkWeixinMiniprogramUtils {
	
	private static final Logger log = LoggerFactory.getLogger(WorkWeixinMiniprogramUtils.class);
	
	private static final String TOKEN_URL = "/cgi-bin/gettoken";
	private static final String CODE2SESSION_URL = "/cgi-bin/miniprogram/jscode2session";
	
	private static final String USER_URL = "/cgi-bin/user/get";

	/**
	 * One slot for every caller, not keyed by corpId; it is read and cleared only in
	 * getAccessToken(corpId, corpSecret, refresh).
	 */
	private static String access_token = null;


	/**
	 * Reads the whole entity as UTF-8 and joins the lines with no separator, which is harmless for
	 * JSON. A null response or an I/O error yields null, but a parse error propagates to the
	 * caller's catch block.
	 */
	private static JSONObject parseJSONObject(HttpResponse httpResponse) {
		try {
			if (httpResponse == null) {
				return null;
			}
			StringBuilder entityStringBuilder = new StringBuilder();
			BufferedReader b = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8192); 
			String line = null; 
        	while ((line = b.readLine()) != null) { 
        		entityStringBuilder.append(line); 
        	} 
			log.debug("Fetch response [{}]", entityStringBuilder.toString());
	
			return JSONObject.parseObject(entityStringBuilder.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The first attempt may reuse the stored token, and later attempts force a refresh. An
	 * unreadable body or an exception leads to another try. Any nonzero errcode returns null at
	 * once, even if it is a token error.
	 */
	public static JSONObject code2Session(final String corpId, final String corpSecret, final String code) {
		for (int retry = 0; retry < 3; retry++) {
			String accessToken = getAccessToken(corpId, corpSecret, retry > 0);
			String tokenUrl = WorkWeixinUtils.apiUrl() + CODE2SESSION_URL + "?access_token=" + accessToken + "&js_code=" + OpenWeixinUtils.encode(code) + "&grant_type=authorization_code";
			HttpResponse httpResponse = null;
			try {
				httpResponse = HttpUtils.executeGet(tokenUrl);
				JSONObject resultJsonObject = parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
					continue;
				} else {
					// A body without errcode counts as success.
					int errcode = 0;
					if (resultJsonObject.containsKey("errcode")) {
						errcode = resultJsonObject.getIntValue("errcode");
					} 
					
					if (errcode != 0) {
						return null;
					} else {
						return resultJsonObject;
					}
				}
			} catch (Exception e) {
				log.info("Get session by [{}] from weixin miniprogram excption: ", code, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		return null;
	}
	
	/**
	 * retry grows only on an unreadable body or on a token errcode, and any other nonzero errcode
	 * breaks out to null. For example, a 42001 on the first pass makes the second pass refresh the
	 * token. Each pass may itself make three GETs.
	 */
	public static String getUser(final String corpId, final String corpSecret, final String userId) {
		int retry = 0;
		while (retry < 3) {
			String accessToken = getAccessToken(corpId, corpSecret, retry > 0);
			JSONObject user = getUser(accessToken, userId);
			if (user == null) {
				retry ++;
				continue;
			}
			
			// 42001：表示access_token已过期
			// 40014：不合法的access_token
			// 41001：缺少access_token参数
			int errcode = user.getIntValue("errcode");
			if (errcode == 40014 || errcode == 41001 || errcode == 42001) {
				retry ++;
				continue;
			} else if (errcode == 0){ // OK
				return user.toJSONString();
			} else {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Retries only when the body cannot be read or the request throws. Error bodies are returned
	 * as they are, so the caller must check errcode.
	 */
	public static JSONObject getUser(final String accessToken, final String userId) {
		JSONObject resultJsonObject = null;
		for (int retry = 0; retry < 3; retry++) {
			String userUrl = WorkWeixinUtils.apiUrl() + USER_URL + "?access_token=" + accessToken + "&userid=" + userId;
			HttpResponse httpResponse = null;
			try {
				httpResponse = HttpUtils.executeGet(userUrl);
				resultJsonObject = parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
					continue;
				} else {
					break;
				}
			} catch (Exception e) {
				log.info("Get user by userId[{}] from work weixin excption: ", userId, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		return resultJsonObject;
	}
	
	public static String getAccessToken(final String corpId, final String corpSecret, final boolean refresh) {
		if (refresh) {
			access_token = null;
		}
		
		if (access_token != null) {
			return access_token;
		}

		JSONObject accessToken = getAccessToken(corpId, corpSecret);
		if (accessToken != null) {
			return accessToken.getString("access_token");
		}
		return null;
	}
	
	/**
	 * Nonzero errcode returns null without retry, and a missing errcode counts as 0. Only corpId
	 * is logged, never the secret.
	 */
	public static JSONObject getAccessToken(final String corpId, final String corpSecret) {
		for (int retry = 0; retry < 3; retry++) {
			String tokenUrl = WorkWeixinUtils.apiUrl() + TOKEN_URL + "?corpid=" + corpId + "&corpsecret=" + corpSecret;
			HttpResponse httpResponse = null;
			try {
				httpResponse = HttpUtils.executeGet(tokenUrl);
				JSONObject resultJsonObject = parseJSONObject(httpResponse);
				if (resultJsonObject == null) {
					continue;
				} else {
					if (resultJsonObject.getIntValue("errcode") != 0) {
						return null;
					} else {
						return resultJsonObject;
					}
					
				}
			} catch (Exception e) {
				log.info("Get access_token by [{}] from work weixin excption: ", corpId, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
		}
		return null;
	}
	
	private WorkWeixinMiniprogramUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
}
