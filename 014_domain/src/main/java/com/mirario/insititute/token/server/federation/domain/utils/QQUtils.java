/*
 * Static helpers for QQ OAuth 2.0 login that build the authorize URL, exchange a code for a token,
 * resolve the openid through the me endpoint and fetch user info, normally in that order. Each
 * network helper makes up to three attempts, closes the response in finally and sleeps 300, 600,
 * then 900 ms between attempts. The API host is a static shared by all helpers and is set once by
 * the nested Spring component.
 */
package com.mirario.insititute.token.server.federation.domain.utils;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

public final class QQUtils {
	private final static Logger log = LoggerFactory.getLogger(QQUtils.class);
	
	private final static String AUTHORIZE_URL = "/oauth2.0/authorize";
	private final static String TOKEN_URL = "/oauth2.0/token";
	private final static String ME_URL = "/oauth2.0/me";
	private final static String GET_USER_INFO_URL = "/user/get_user_info";

	/**
	 * Host of the QQ API, set from token-server.qq.api-url at startup (its default is the real
	 * host). A nested component sets it, because this class itself cannot be instantiated.
	 */
	private static String apiUrl = "https://graph.qq.com";

	@Component
	static class ApiUrlSetting {
		@Value("${token-server.qq.api-url:https://graph.qq.com}")
		public void setApiUrl(String apiUrl) {
			QQUtils.apiUrl = apiUrl.replaceAll("/+$", "");
		}
	}
	
	public static String redirect_uri = null;
	
	/**
	 * Only redirectUri is URL-encoded; clientId and state are appended as given. The result is
	 * null only if the encoding call throws.
	 */
	public static String getAuthorizeUrl(String clientId, String redirectUri, String state) {
		String url = null;
		
		try {
			url = apiUrl + AUTHORIZE_URL
					+ "?client_id=" + clientId
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
    				+ "&response_type=" + "code"
					+ "&scope=" + "get_user_info"
					+ "&state=" + state;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Delegates to the four-argument overload and returns its access_token value, or null when
	 * that call gives null or lacks the key.
	 */
	public static String getAccessToken(final String clientId, final String clientSecret, final String code, final String redirectUri, final boolean refresh) {
		String access_token = null;
		
		JSONObject result = getAccessToken(clientId, clientSecret, code, redirectUri);
		if (result != null) {
			access_token = result.getString("access_token");
		}

		return access_token;
	}
	
	public static JSONObject getAccessToken(final String clientId, final String clientSecret, final String code, final String redirectUri) {
		// Only a null body or an exception causes a retry; a body without access_token returns
		// null at once.
		for (int retry = 0; retry < 3; retry++) {
			HttpResponse httpResponse = null;

			try {
				String tokenUrl = apiUrl + TOKEN_URL
	    						+ "?client_id=" + clientId
	    						+ "&client_secret=" + clientSecret
	    						+ "&code=" + URLEncoder.encode(code, "UTF-8")
	    						+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
	    						+ "&grant_type=" + "authorization_code";
		        
				httpResponse = HttpUtils.executeGet(tokenUrl);

				String result= parseString(httpResponse);
				
				if (result != null) {
					if (result.contains("access_token")) {
						// response is form-encoded: key=value&key=value
						JSONObject resultJsonObject = new JSONObject();
						// For example, "access_token=abc&expires_in=60" yields
						// {access_token:"abc", expires_in:"60"}, with every value kept as a
						// string. A pair with no "=" or an empty value such as "k=" is dropped,
						// and only the text between the first and second "=" is kept as the value.
						for (String kv : result.split("&")) {
							String[] kvPair = kv.split("=");
							if (kvPair.length >= 2) {
								String k = kvPair[0];
								String v = kvPair[1];
								resultJsonObject.put(k, v);
							}
						}
						return resultJsonObject;
					}
					else {
						return null;
					}
				}
				else {
					// continue retry
				}
			} catch (Exception e) {
				// After the exception is logged, control falls through to the sleep and the next
				// attempt.
				log.info("Get access_token by [{}] from qq excption: ", clientId, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
			
			try {
				// The delay grows as 300, 600 and 900 ms and also runs after the final attempt
				// before null is returned. Interruption is ignored.
				Thread.sleep((retry + 1) * 300);
			} catch (InterruptedException e) {
				;
			}
		}
		
		return null;
	}
	
	/**
	 * getMe already retries three times, so a single call can make up to nine requests. A positive
	 * "code" sleeps and retries. A missing or zero code returns the openid, which may be null. A
	 * negative code stops at once.
	 */
	public static String getOpenid(String access_token) {
		for (int retry = 0; retry < 3; retry++) {
			JSONObject me = getMe(access_token);
			if (me == null) {
				// continue retry
			}
			else {
				int errcode = 0;
				if (me.containsKey("code")) {
					errcode = me.getIntValue("code");
				}
				if (errcode > 0) {
					try {
						Thread.sleep((retry + 1) * 300);
					} catch (InterruptedException e) {
						;
					}
				}
				else if (errcode == 0) {
					return me.getString("openid");
				}
				else {
					break;
				}
			}
		}
		return null;
	}

	public static JSONObject getMe(final String access_token) {
		JSONObject resultJsonObject = null;
		
		for (int retry = 0; retry < 3; retry ++) {
			String meUrl = apiUrl + ME_URL
							+ "?unionid=1&access_token=" + access_token;
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = HttpUtils.executeGet(meUrl);
	
				String result = parseString(httpResponse);
				
				// response is wrapped as callback( {...} )
				if (result != null && result.contains("callback") ) {
					// Takes the text from the first "{" through the first "}", e.g. callback(
					// {"openid":"x"} ); gives {"openid":"x"}. This works only while the payload
					// holds no nested object.
					String data = result.substring(result.indexOf("{"), result.indexOf("}") + 1);
					resultJsonObject = JSONObject.parseObject(data.toString());
					if (resultJsonObject != null) {
						return resultJsonObject;
					}
				    else {
				    	// continue retry
				    }
				}
				else {
					// continue retry
				}
			} catch (Exception e) {
				log.info("Get me by access_token from qq excption: ", e);
			} finally {
				HttpUtils.close(httpResponse);
			}
			
			try {
				Thread.sleep((retry + 1) * 300);
			} catch (InterruptedException e) {
				;
			}
		}
		
		// Reaching this point means every attempt failed, so the value is null.
		return resultJsonObject;
	}

	public static JSONObject getUserInfo(final String access_token, final String oauth_consumer_key, final String openid) {
		JSONObject resultJsonObject = null;
		
		for (int retry = 0; retry < 3; retry ++) {
			String meUrl = apiUrl + GET_USER_INFO_URL
							+ "?access_token=" + access_token
							+ "&oauth_consumer_key=" + oauth_consumer_key
							+ "&openid=" + openid;
			
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = HttpUtils.executeGet(meUrl);

				resultJsonObject = parseJSONObject(httpResponse);
				if (resultJsonObject != null) { 
					// Any non-zero ret is retried. After three such replies, the last object is
					// returned rather than null, so callers must check ret themselves.
					if (resultJsonObject.getIntValue("ret") == 0) {
						return resultJsonObject;
					}
					else {
						// continue retry
					}
				}
			    else {
			    	// continue retry
			    }
			} catch (Exception e) {
				log.info("Get get_user_info by openid[{}] from qq excption: ", openid, e);
			} finally {
				HttpUtils.close(httpResponse);
			}
			
			try {
				Thread.sleep((retry + 1) * 300);
			} catch (InterruptedException e) {
				;
			}
		}
		
		return resultJsonObject;
	}
	
	/**
	 * Reads the whole entity as UTF-8 and joins lines with no separator. I/O errors are printed
	 * and give null, which callers treat as a reason to retry.
	 */
	private static String parseString(HttpResponse httpResponse) {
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
			
			return entityStringBuilder.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * A body that is not JSON makes fastjson throw a runtime exception that this method does not
	 * catch, so it reaches the caller's catch and counts as a failed attempt.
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

	private QQUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
