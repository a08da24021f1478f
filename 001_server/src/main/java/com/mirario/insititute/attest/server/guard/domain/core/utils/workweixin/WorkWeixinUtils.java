/*
 * Builds the work weixin QR-login and OAuth2 authorize URLs, and calls the work weixin HTTP API to
 * turn a login code into a user id and to read a user's record. getUserId and the three-argument
 * getUser get a token through getAccessToken and call the matching endpoint. On a token error code
 * they repeat with a refreshed token, for up to three rounds. Each low-level call retries its HTTP
 * request up to three times and parses the body through parseJSONObject. The host comes from the
 * static apiUrl, which the nested Spring component overwrites from configuration.
 */
package com.mirario.insititute.attest.server.guard.domain.core.utils.workweixin;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

public final class WorkWeixinUtils {
    
    private static final Logger log = LoggerFactory.getLogger(WorkWeixinUtils.class);
    
    /**
     * The two login URLs are absolute and are sent to the browser, while the three /cgi-bin paths
     * below are relative and are appended to apiUrl on every request.
     */
    private final static String QR_CONNECT_URL = "https://open.work.weixin.qq.com/wwopen/sso/qrConnect";
    private final static String OAUTH2_AUTHORIZE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize";
    private final static String TOKEN_URL = "/cgi-bin/gettoken";
    private final static String USERINFO_URL = "/cgi-bin/user/getuserinfo";
    private final static String USER_URL = "/cgi-bin/user/get";
    
    /**
     * Host of the work weixin API, set from attest-server.workweixin.api-url at startup. A nested
     * component sets it, because this class itself cannot be instantiated.
     */
    private static String apiUrl = "https://qyapi.weixin.qq.com";
    
    /**
     * Spring creates this bean and injects the property through the setter, which writes the
     * static host; any call made before that uses the default value above.
     */
    @Component
    static class ApiUrlSetting {
        @Value("${attest-server.workweixin.api-url:https://qyapi.weixin.qq.com}")
        public void setApiUrl(String apiUrl) {
            WorkWeixinUtils.apiUrl = apiUrl.replaceAll("/+$", "");
        }
    }
    
    /**
     * Set to null by getAccessToken when refresh is true; while it is non-null, that overload
     * returns it without an HTTP call. Being static, it holds one value whatever the corpId.
     */
    private static String access_token = null;
    
    /**
     * Only redirect_uri is percent-encoded; corpId, agentId and state are appended as given, so
     * they must already be URL-safe.
     */
    public static String getQrConnectUrl(String corpId, String agentId, String redirectUri, String state) {
        try {
            return new StringBuilder(QR_CONNECT_URL)
                    .append("?appid=").append(corpId)
                    .append("&agentid=").append(agentId)
                    .append("&redirect_uri=").append(URLEncoder.encode(redirectUri, "UTF-8"))
                    .append("&state=").append(state)
                    .toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getOAuth2AuthorizeUrl(String corpId, String redirectUri, String state) {
        try {
            // The #wechat_redirect fragment must stay after every query parameter; response_type
            // and scope are fixed.
            return new StringBuilder(OAUTH2_AUTHORIZE_URL)
                    .append("?appid=").append(corpId)
                    .append("&redirect_uri=").append(URLEncoder.encode(redirectUri, "UTF-8"))
                    .append("&state=").append(state)
                    .append("&response_type=code&scope=snsapi_base#wechat_redirect")
                    .toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first round uses the token without refresh, and rounds two and three force a new one.
     * For example, errcode 42001 ends round one, and round two fetches a fresh token and repeats
     * the lookup. Errcode 0 returns the UserId field, and any other nonzero code stops at once
     * with null. A null reply also moves to the next round, so one call can make up to nine
     * user-info requests.
     */
    public static String getUserId(final String corpId, final String corpSecret, final String code) {
        for (int retry = 0; retry < 3; retry++) {
            String access_token = getAccessToken(corpId, corpSecret, retry > 0);
            JSONObject userinfo = getUserinfo(access_token, code);
            if (userinfo == null) continue;
            int errcode = userinfo.getIntValue("errcode");
            if (errcode == 40014 || errcode == 41001 || errcode == 42001) { // Access token missing, invalid or expired
                continue;
            } else if (errcode == 0){ // Success
                return userinfo.getString("UserId");
            } else { // Fail
                break;
            }
        }
        return null;
    }
    
    /**
     * Uses the same three-round token handling as getUserId, but on success returns the whole
     * reply, errcode included, serialized back to a JSON string.
     */
    public static String getUser(final String corpId, final String corpSecret, final String userId) {
        for (int retry = 0; retry < 3; retry++) {
            String access_token = getAccessToken(corpId, corpSecret, retry > 0);
            JSONObject user = getUser(access_token, userId);
            if (user == null) continue;
            int errcode = user.getIntValue("errcode");
            if (errcode == 40014 || errcode == 41001 || errcode == 42001) { // Access token missing, invalid or expired
                continue;
            } else if (errcode == 0){ // Success
                return user.toJSONString();
            } else { // Fail
                break;
            }
        }
        return null;
    }
    
    /**
     * Returns the cached access token, or fetches one from the work weixin server
     * when none is cached or a refresh is requested.
     */
    public static String getAccessToken(final String corpId, final String corpSecret, final boolean refresh) {
        // A refresh clears the shared field first, so the check below falls through to a network
        // fetch.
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
     * Tries up to three times, but only an exception or an unparsable reply leads to another
     * attempt. A reply with a nonzero errcode returns null at once.
     */
    public static JSONObject getAccessToken(final String corpId, final String corpSecret) {
        for (int retry = 0; retry < 3; retry++) {
            String tokenUrl = new StringBuilder(apiUrl).append(TOKEN_URL)
                    .append("?corpid=").append(corpId)
                    .append("&corpsecret=").append(corpSecret)
                    .toString();

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executeGet(tokenUrl);
                JSONObject resultJsonObject = parseJSONObject(httpResponse);
                if (resultJsonObject == null) continue;
                if(resultJsonObject.getIntValue("errcode") != 0) {
                    return null;
                }
                return resultJsonObject;    
            } catch (Exception e) {
                log.info("Get access_token by [{}] from work weixin excption: ", corpId, e);
            } finally {
                // Runs on every path, including continue and return, so each attempt's response is
                // closed before the next one starts.
                HttpUtils.close(httpResponse);
            }
        }
        return null;
    }
    
    /**
     * Returns the reply whatever its errcode, leaving that check to the caller. A null code or
     * token is appended as the text null. If no attempt yields a parsed reply, the result stays
     * null.
     */
    public static JSONObject getUserinfo(final String access_token, final String code) {
        JSONObject resultJsonObject = null;
        for (int retry = 0; retry < 3; retry++) {
            String userinfoUrl = new StringBuilder(apiUrl).append(USERINFO_URL)
                    .append("?access_token=").append(access_token)
                    .append("&code=").append(code == null ? null : URLEncoder.encode(code, StandardCharsets.UTF_8))
                    .toString();

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executeGet(userinfoUrl);
                resultJsonObject = parseJSONObject(httpResponse);
                if (resultJsonObject == null) continue;
                return resultJsonObject;
            } catch (Exception e) {
                log.info("Get userinfo by code[{}] from work weixin excption: ", code, e);
            } finally {
                HttpUtils.close(httpResponse);
            }
        }
        return resultJsonObject;
    }
    
    /**
     * Follows the same pattern as getUserinfo; userId is appended without encoding.
     */
    public static JSONObject getUser(final String access_token, final String userId) {
        JSONObject resultJsonObject = null;
        for (int retry = 0; retry < 3; retry++) {
            String userUrl = new StringBuilder(apiUrl).append(USER_URL)
                    .append("?access_token=").append(access_token)
                    .append("&userid=").append(userId)
                    .toString();

            HttpResponse httpResponse = null;
            try {
                httpResponse = HttpUtils.executeGet(userUrl);
                resultJsonObject = parseJSONObject(httpResponse);
                if (resultJsonObject == null) continue;
                return resultJsonObject;
            } catch (Exception e) {
                log.info("Get user by userId[{}] from work weixin excption: ", userId, e);
            } finally {
                HttpUtils.close(httpResponse);
            }
        }
        return resultJsonObject;
    }
    
    /**
     * Joins the UTF-8 body lines with their line breaks dropped and parses the result with
     * fastjson. A null response or an I/O error gives null, which each caller treats as a reason
     * to retry. A JSON parse error is not caught here; it reaches the caller's catch block, which
     * logs it and retries.
     */
    private static JSONObject parseJSONObject(HttpResponse httpResponse) {
        try {
            if (httpResponse == null) {
                return null;
            }
            StringBuilder entityStringBuilder=new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                entityStringBuilder.append(line);
            }
            // The body may carry an access token, so only its length is logged
            log.debug("Fetch response, length [{}]", entityStringBuilder.length());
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
    
    private WorkWeixinUtils() {
        throw new java.lang.UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
