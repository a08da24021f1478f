/*
 * Serializable transfer object for a user's WeChat identifiers as returned by the user data
 * service. It holds the record and user identifiers, one federated ID, and an openid for each of
 * four WeChat app kinds. It is carried inside FederationApiListResponseData and has only field
 * accessors, with no validation.
 */
package com.mirario.insititute.token.server.federation.domain.remote;

import java.io.Serializable;

public class FederationWXOpenid  implements Serializable {

    /**
     * Fixed so that Java serialization stays compatible when the class is recompiled; changing it
     * makes previously serialized instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -3387177828807998503L;

    /*
     *成员
     */
    //用户ID
    private String id;
    //用户编号
    private String userId;
    //联合身份唯一标识
    private String federatedId;

    //微信网站应用openid
    private String websiteAppOpenid;
    //微信APP应用openid
    private String mobileAppOpenid;
    //微信小程序应用openid
    private String wxampOpenid;
    //微信公众号openid
    private String mpOpenid;

    /*
     *set与get
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFederatedId() {
        return federatedId;
    }

    public void setFederatedId(String federatedId) {
        this.federatedId = federatedId;
    }

    public String getWebsiteAppOpenid() {
        return websiteAppOpenid;
    }

    public void setWebsiteAppOpenid(String websiteAppOpenid) {
        this.websiteAppOpenid = websiteAppOpenid;
    }

    public String getMobileAppOpenid() {
        return mobileAppOpenid;
    }

    public void setMobileAppOpenid(String mobileAppOpenid) {
        this.mobileAppOpenid = mobileAppOpenid;
    }

    public String getWxampOpenid() {
        return wxampOpenid;
    }

    public void setWxampOpenid(String wxampOpenid) {
        this.wxampOpenid = wxampOpenid;
    }

    public String getMpOpenid() {
        return mpOpenid;
    }

    public void setMpOpenid(String mpOpenid) {
        this.mpOpenid = mpOpenid;
    }
}
