/*
 * Response wrapper for the bind call, populated by RestTemplate through its setters;
 * UserSaSecurityFederationRemote.bind reads only getData, and a missing data element leaves it
 * null.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.response;

import java.io.Serializable;

public class FederationApiCreateResponse implements Serializable {
    private static final long serialVersionUID = -4684909442390360606L;

    @Deprecated
    private boolean acknowleged;

    private FederationApiCreateResponseData data;

    @Deprecated
    public boolean isAcknowleged() {
        return acknowleged;
    }

    @Deprecated
    public void setAcknowleged(boolean acknowleged) {
        this.acknowleged = acknowleged;
    }

    public FederationApiCreateResponseData getData() {
        return data;
    }

    public void setData(FederationApiCreateResponseData data) {
        this.data = data;
    }
}
