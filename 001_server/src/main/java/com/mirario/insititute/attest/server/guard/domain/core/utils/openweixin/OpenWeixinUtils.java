package com.mirario.insititute.attest.server.guard.domain.core.utils.openweixin;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.utils.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Static helpers for the weixin OAuth2 code exchange (open platform website login and, through
 * WeixinMPUtils, the official-account web page). The class is a Spring component only so that
 * the API host can be set from attest-server.weixin.api-url.
 */
@Component
public class OpenWeixinUtils {
    
    private final static String ACCESS_TOKEN_PATH = "/sns/oauth2/access_token";
    private final static String USERINFO_PATH = "/sns/userinfo";
    
    /**
     * Static so the static helpers can read it. Until Spring calls the setter, this default host
     * is used.
     */
    private static String apiUrl = "https://api.weixin.qq.com";
    
    @Value("${attest-server.weixin.api-url:https://api.weixin.qq.com}")
    public void setApiUrl(String apiUrl) {
        // Trailing slashes are removed because each path constant starts with '/'.
        OpenWeixinUtils.apiUrl = apiUrl.replaceAll("/+$", "");
    }
    
    /**
     * Exchanges code for an access token and openid, then fetches the user. Returns the userinfo
     * JSON text (openid, and unionid when the app is bound to an open platform account), or null
     * on any failure.
     */
    public static String getUserinfo(final String appId, final String appSecret, final String code) {
        // appSecret is in the query string, so this URL must not be logged.
        String tokenUrl = new StringBuilder(apiUrl).append(ACCESS_TOKEN_PATH)
                .append("?appid=").append(encode(appId))
                .append("&secret=").append(encode(appSecret))
                .append("&code=").append(encode(code))
                .append("&grant_type=authorization_code")
                .toString();
        // The token response carries both access_token and openid, and the userinfo call needs
        // both.
        JSONObject accessToken = HttpUtils.executeForJson(tokenUrl, null, "weixin access_token");
        if (accessToken == null) {
            return null;
        }
        // A missing access_token or openid is sent as an empty parameter.
        String userinfoUrl = new StringBuilder(apiUrl).append(USERINFO_PATH)
                .append("?access_token=").append(encode(accessToken.getString("access_token")))
                .append("&openid=").append(encode(accessToken.getString("openid")))
                .toString();
        JSONObject userinfo = HttpUtils.executeForJson(userinfoUrl, null, "weixin userinfo");
        // Serialized back so callers get JSON text rather than the parsed object.
        return userinfo == null ? null : userinfo.toJSONString();
    }
    
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
