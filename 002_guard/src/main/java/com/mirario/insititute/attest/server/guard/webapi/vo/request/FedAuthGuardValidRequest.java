/*
 * Mutable serializable holder for three strings, gid, callbackCode and fedAuthCode, with a getter
 * and setter for each; nothing is checked, so any field may be null or empty.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import java.io.Serializable;

public class FedAuthGuardValidRequest implements Serializable {

    /**
     * Explicit serialization version; changing it makes instances serialized before the change
     * fail to deserialize.
     */
    private static final long serialVersionUID = -1338745798150497221L;

    private String gid;

    private String callbackCode;

    private String fedAuthCode;


    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getCallbackCode() {
        return callbackCode;
    }

    public void setCallbackCode(String callbackCode) {
        this.callbackCode = callbackCode;
    }

    public String getFedAuthCode() {
        return fedAuthCode;
    }

    public void setFedAuthCode(String fedAuthCode) {
        this.fedAuthCode = fedAuthCode;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, since string concatenation converts them that way.
        return "FedAuthGuardValidRequest(" +
                "gid=" + getGid() +
                ", callbackCode=" + getCallbackCode() +
                ", fedAuthCode=" + getFedAuthCode() +
                ')';
    }
}
