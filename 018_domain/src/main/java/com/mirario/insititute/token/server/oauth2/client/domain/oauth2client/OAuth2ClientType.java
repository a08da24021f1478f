/*
 * Constant type names for OAuth2 client kinds, kept as plain strings.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client;

public interface OAuth2ClientType {
    String OPEN_WEIXIN = "openweixin";
    String WORK_WEIXIN = "workweixin"; // 企业微信
    
    String QQ = "qq";
    String ALIPAY = "alipay";
    String DINGTALK = "dingtalk";
}
