package com.mirario.insititute.attest.server.guard.domain.core.utils.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.utils.HttpUtils;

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
 * Static helpers for the dingtalk login and user endpoints. The class is a Spring component only
 * so that the API host can be set from attest-server.dingtalk.api-url.
 */
@Component
public class DingTalkUtils {
    
    private static final Logger log = LoggerFactory.getLogger(DingTalkUtils.class);
    
    private final static String SNS_AUTHORIZE_URL = "https://oapi.dingtalk.com/connect/oauth2/sns_authorize";
    private final static String USERINFO_BYCODE_PATH = "/sns/getuserinfo_bycode";
    private final static String TOKEN_PATH = "/gettoken";
    private final static String GETBYUNIONID_PATH = "/topapi/user/getbyunionid";
    
    /**
     * Static so the static helpers can read it. Until Spring calls the setter, this default host
     * is used.
     */
    private static String apiUrl = "https://oapi.dingtalk.com";
    
    @Value("${attest-server.dingtalk.api-url:https://oapi.dingtalk.com}")
    public void setApiUrl(String apiUrl) {
        DingTalkUtils.apiUrl = apiUrl.replaceAll("/+$", "");
    }
    
    public static String getSnsAuthorizeUrl(String appKey, String redirectUrl, String state) {
        // Every caller value is URL-encoded. A null becomes an empty parameter, never the text
        // "null".
        return new StringBuilder(SNS_AUTHORIZE_URL)
                .append("?appid=").append(encode(appKey))
                .append("&response_type=code&scope=snsapi_login")
                .append("&state=").append(encode(state))
                .append("&redirect_uri=").append(encode(redirectUrl))
                .toString();
    }
    
    /**
     * Exchanges the temporary code for the user's user_info (nick, openid, unionid). The request
     * is signed with Base64(HmacSHA256(appSecret, timestamp)). Returns null on any failure.
     */
    public static JSONObject getUserinfoByCode(final String appKey, final String appSecret, final String tmpAuthCode) {
        try {
            // The same millisecond timestamp string is both signed and sent, so it must be built
            // once.
            String timestamp = String.valueOf(System.currentTimeMillis());
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null appSecret throws here. Like every failure in this try, it ends in the catch
            // and returns null.
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Base64 output can hold '+', '/' and '=', which is why the signature is URL-encoded
            // below.
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8)));
            String url = new StringBuilder(apiUrl).append(USERINFO_BYCODE_PATH)
                    .append("?accessKey=").append(encode(appKey))
                    .append("&timestamp=").append(timestamp)
                    .append("&signature=").append(encode(signature))
                    .toString();
            JSONObject body = new JSONObject();
            body.put("tmp_auth_code", tmpAuthCode);
            JSONObject result = HttpUtils.executeForJson(url, body.toJSONString(), "dingtalk userinfo by code");
            // A response without user_info also gives null.
            return result == null ? null : result.getJSONObject("user_info");
        } catch (Exception e) {
            log.info("Get userinfo by code from dingtalk excption: ", e);
            return null;
        }
    }
    
    /**
     * Fetches an access token for the app, then looks the user up by unionid. Returns the result
     * object (with userid), or null on any failure.
     */
    public static JSONObject getUseridByUnionid(final String appKey, final String appSecret, final String unionid) {
        if (unionid == null || unionid.isEmpty()) {
            return null;
        }
        // appsecret is in the query string, so this URL must not be logged.
        String tokenUrl = new StringBuilder(apiUrl).append(TOKEN_PATH)
                .append("?appkey=").append(encode(appKey))
                .append("&appsecret=").append(encode(appSecret))
                .toString();
        JSONObject accessToken = HttpUtils.executeForJson(tokenUrl, null, "dingtalk access_token");
        if (accessToken == null) {
            return null;
        }
        // If the token response has no access_token, encode sends an empty access_token parameter.
        String url = new StringBuilder(apiUrl).append(GETBYUNIONID_PATH)
                .append("?access_token=").append(encode(accessToken.getString("access_token")))
                .toString();
        JSONObject body = new JSONObject();
        body.put("unionid", unionid);
        JSONObject result = HttpUtils.executeForJson(url, body.toJSONString(), "dingtalk userid by unionid");
        return result == null ? null : result.getJSONObject("result");
    }
    
    /**
     * URLEncoder turns spaces into '+'. A null becomes an empty string.
     */
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
