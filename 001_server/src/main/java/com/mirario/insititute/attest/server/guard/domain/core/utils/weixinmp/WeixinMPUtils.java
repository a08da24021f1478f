package com.mirario.insititute.attest.server.guard.domain.core.utils.weixinmp;

import com.mirario.insititute.attest.server.guard.domain.core.utils.openweixin.OpenWeixinUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for the weixin official-account (MP) web page login. The code exchange is the
 * same as the open platform one, so it is delegated to OpenWeixinUtils and shares its
 * attest-server.weixin.api-url setting.
 */
public final class WeixinMPUtils {
    
    private final static String OAUTH2_AUTHORIZE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize";
    
    /**
     * The #wechat_redirect fragment must stay at the end, because anything after '#' is not part
     * of the query string.
     */
    public static String getAuthorizeUrl(String appId, String redirectUrl, String state) {
        // The snsapi_userinfo scope is what lets getUserinfo fetch the profile after the code
        // exchange.
        return new StringBuilder(OAUTH2_AUTHORIZE_URL)
                .append("?appid=").append(encode(appId))
                .append("&redirect_uri=").append(encode(redirectUrl))
                .append("&response_type=code&scope=snsapi_userinfo")
                .append("&state=").append(encode(state))
                .append("#wechat_redirect")
                .toString();
    }
    
    /**
     * Returns the userinfo JSON text with openid and unionid, or null on any failure.
     */
    public static String getUserinfo(final String appId, final String appSecret, final String code) {
        // Same endpoints and host setting as the open platform flow; only the authorize URL
        // differs.
        return OpenWeixinUtils.getUserinfo(appId, appSecret, code);
    }
    
    private static String encode(String value) {
        // A null becomes an empty parameter, never the text "null".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
    
    /**
     * Static helpers only. Unlike OpenWeixinUtils, this class is neither instantiable nor a Spring
     * component.
     */
    private WeixinMPUtils() {
    }
}
