/*
 * Response wrapper for single-federation lookups by type and ID or by type and user, populated by
 * RestTemplate through its setters; both lookups read only getData, and a missing data element
 * makes them return null.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.response;

import java.io.Serializable;

public class FederationApiLoadResponse implements Serializable {
    private static final long serialVersionUID = 3271695578459324967L;
    @Deprecated
    private boolean acknowleged;

    private FederationApiLoadResponseData data;

    @Deprecated
    public boolean isAcknowleged() {
        return acknowleged;
    }

    @Deprecated
    public void setAcknowleged(boolean acknowleged) {
        this.acknowleged = acknowleged;
    }

    public FederationApiLoadResponseData getData() {
        return data;
    }

    public void setData(FederationApiLoadResponseData data) {
        this.data = data;
    }
}
