/*
 * Mutable serializable holder for two strings, gid and federatedType, each read and written
 * through a plain getter and setter and left null until set.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import java.io.Serializable;

public class FedAuthGuardSendRequest implements Serializable {

    /**
     * Fixed version id, so compatible edits to the class do not break deserializing instances
     * written earlier.
     */
    private static final long serialVersionUID = 3704070322623585259L;

    private String gid;

    private String federatedType;


    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getFederatedType() {
        return federatedType;
    }

    public void setFederatedType(String federatedType) {
        this.federatedType = federatedType;
    }

    @Override
    public String toString() {
        return "FedAuthGuardSendRequest(" +
                "gid=" + getGid() +
                ", federatedType=" + getFederatedType() +
                ')';
    }
}
