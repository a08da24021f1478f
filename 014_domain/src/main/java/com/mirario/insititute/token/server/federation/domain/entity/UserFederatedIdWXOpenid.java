/*
 * Plain domain entity that gathers, for one user ID, the federated identity each provider issued
 * plus four separate WeChat openids, one per kind of app. It carries no logic: every field starts
 * null, and each getter returns whatever its setter last stored, unchecked. The fields are
 * independent, so any subset may be filled, and code reading it must treat each ID as optional.
 */
package com.mirario.insititute.token.server.federation.domain.entity;

/**
 * No constructor is declared, so the implicit no-argument one is the only way to build it, and all
 * state is set afterwards through the setters.
 */
public class UserFederatedIdWXOpenid {
    /*
     *成员
     */
    //用户ID
    private String userId;
    //阿里联合身份唯一标识userId
    private String alipayFederatedId;
    //QQ联合身份唯一标识openid
    private String qqFederatedId;
    //微信联合身份唯一标识openid
    private String openweixinFederatedId;
    //企业微信联合身份唯一标识openid
    private String workweixinFederatedId;
    //钉钉联合身份唯一标识userId
    private String dingtalkFederatedId;

    //微信网站应用openid
    private String wxWebsiteAppOpenid;
    //微信APP应用openid
    private String wxMobileAppOpenid;
    //微信小程序应用openid
    private String wxWxampOpenid;
    //微信公众号openid
    private String wxMpOpenid;


    /*
     *set与get
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Stores the value as given; null or empty strings are accepted and simply overwrite the
     * previous one.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAlipayFederatedId() {
        return alipayFederatedId;
    }

    public void setAlipayFederatedId(String alipayFederatedId) {
        this.alipayFederatedId = alipayFederatedId;
    }

    public String getQqFederatedId() {
        return qqFederatedId;
    }

    public void setQqFederatedId(String qqFederatedId) {
        this.qqFederatedId = qqFederatedId;
    }

    public String getOpenweixinFederatedId() {
        return openweixinFederatedId;
    }

    public void setOpenweixinFederatedId(String openweixinFederatedId) {
        this.openweixinFederatedId = openweixinFederatedId;
    }

    public String getWorkweixinFederatedId() {
        return workweixinFederatedId;
    }

    public void setWorkweixinFederatedId(String workweixinFederatedId) {
        this.workweixinFederatedId = workweixinFederatedId;
    }

    public String getDingtalkFederatedId() {
        return dingtalkFederatedId;
    }

    public void setDingtalkFederatedId(String dingtalkFederatedId) {
        this.dingtalkFederatedId = dingtalkFederatedId;
    }

    /**
     * The four openids from here on are kept apart from openweixinFederatedId rather than derived
     * from it, and setting one never touches the others.
     */
    public String getWxWebsiteAppOpenid() {
        return wxWebsiteAppOpenid;
    }

    public void setWxWebsiteAppOpenid(String wxWebsiteAppOpenid) {
        this.wxWebsiteAppOpenid = wxWebsiteAppOpenid;
    }

    public String getWxMobileAppOpenid() {
        return wxMobileAppOpenid;
    }

    public void setWxMobileAppOpenid(String wxMobileAppOpenid) {
        this.wxMobileAppOpenid = wxMobileAppOpenid;
    }

    public String getWxWxampOpenid() {
        return wxWxampOpenid;
    }

    public void setWxWxampOpenid(String wxWxampOpenid) {
        this.wxWxampOpenid = wxWxampOpenid;
    }

    public String getWxMpOpenid() {
        return wxMpOpenid;
    }

    public void setWxMpOpenid(String wxMpOpenid) {
        this.wxMpOpenid = wxMpOpenid;
    }
}
