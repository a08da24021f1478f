/*
 * Holds one record of string fields as a plain serializable bean: each field is private, starts as
 * null and is read or replaced only through its getter and setter, with no checks, defaults or
 * derived values, so callers must keep any rules on format or presence.
 */
package com.mirario.insititute.token.server.federation.domain.remote;

import java.io.Serializable;

public class Federation implements Serializable {
    /**
     * Java serialization compares this identifier on read, so keeping it unchanged lets stored
     * instances still deserialize after compatible field changes; changing it makes older bytes
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 9164210612312009071L;
    /**
     * No field is transient, so every value, null included, is written when an instance is
     * serialized.
     */
    private String id;
    private String userId;
    private String userNo;
    private String federatedType;
    private String federatedId;
    private String federatedInfo;
    private String federatedLogo;
    
    // 微信
    private String wxType;
    private String openid;
    
    public String getId() {
        return id;
    }
    
    public void setId(final String id) {
        this.id = id;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(final String userId) {
        this.userId = userId;
    }
    
    public String getUserNo() {
        return userNo;
    }
    
    public void setUserNo(final String userNo) {
        this.userNo = userNo;
    }
    
    public String getFederatedType() {
        return federatedType;
    }
    
    public void setFederatedType(final String federatedType) {
        this.federatedType = federatedType;
    }
    
    public String getFederatedId() {
        return federatedId;
    }
    
    public void setFederatedId(final String federatedId) {
        this.federatedId = federatedId;
    }
    
    public String getFederatedInfo() {
        return federatedInfo;
    }
    
    public void setFederatedInfo(final String federatedInfo) {
        this.federatedInfo = federatedInfo;
    }
    
    public String getFederatedLogo() {
        return federatedLogo;
    }
    
    public void setFederatedLogo(final String federatedLogo) {
        this.federatedLogo = federatedLogo;
    }
    
    public String getWxType() {
        return wxType;
    }
    
    public void setWxType(final String wxType) {
        this.wxType = wxType;
    }
    
    public String getOpenid() {
        return openid;
    }
    
    public void setOpenid(final String openid) {
        this.openid = openid;
    }
    
}
