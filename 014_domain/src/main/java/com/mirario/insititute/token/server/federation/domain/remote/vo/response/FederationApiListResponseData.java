/*
 * List payload for one user: the federation records in items plus a single FederationWXOpenid with
 * that user's WeChat openids. Both are references set through the setters, so either may be null
 * when the service omits it, and getItems returns the stored list itself rather than a copy.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.response;

import com.mirario.insititute.token.server.federation.domain.remote.Federation;
import com.mirario.insititute.token.server.federation.domain.remote.FederationWXOpenid;

import java.io.Serializable;
import java.util.List;

public class FederationApiListResponseData implements Serializable {
    private static final long serialVersionUID = -2696146632243750094L;

    private List<Federation> items;

    private FederationWXOpenid federationWXOpenid;

    public List<Federation> getItems() {
        return items;
    }

    public void setItems(List<Federation> items) {
        this.items = items;
    }

    public FederationWXOpenid getFederationWXOpenid() {
        return federationWXOpenid;
    }

    public void setFederationWXOpenid(FederationWXOpenid federationWXOpenid) {
        this.federationWXOpenid = federationWXOpenid;
    }
}
