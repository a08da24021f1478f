/*
 * Response wrapper for the per-user federation list, populated by RestTemplate through its
 * setters; UserSaSecurityFederationRemote.loadByUser reads only getData. The code field is an int,
 * so an absent code reads as 0 rather than null.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.response;

import java.io.Serializable;

public class FederationApiListResponse implements Serializable {
    private static final long serialVersionUID = -4722601870335150922L;

    @Deprecated
    private boolean acknowleged;
    /**
     * 返回码
     */
    private int code;

    private FederationApiListResponseData data;

    @Deprecated
    public boolean isAcknowleged() {
        return acknowleged;
    }

    @Deprecated
    public void setAcknowleged(boolean acknowleged) {
        this.acknowleged = acknowleged;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public FederationApiListResponseData getData() {
        return data;
    }

    public void setData(FederationApiListResponseData data) {
        this.data = data;
    }
}
