/*
 * Contract for a guard token kept between the steps of a check. It offers read-only identity and
 * code fields, a settable status, and expiry and failure hooks, and it extends Serializable.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import java.io.Serializable;
import java.util.Map;

public interface GuardToken extends Serializable {

    //Claims
    public static final String CLAIM_REMOTE_IP = "__remoteIp";
    public static final String CLAIM_USER_AGENT = "__userAgent";
    /**
     * Read by AbstractGuardToken.isAppDevice: a non-blank value marks the request as coming from
     * an app device rather than a browser.
     */
    public static final String CLAIM_DEVICE_ID = "__deviceId";

    public String getAttestId();

    public String getUsername();

    public String getState();

    public String getGid();

    public String getCode();

    public long getCreation();

    public Map<String, Object> getClaims();

    public GuardTokenStatus getStatus();

    public int getErrorCount();

    public void setStatus(GuardTokenStatus status);

    public <T extends GuardToken> boolean supports(Class<T> cls);

    public boolean expired();

    public void fail();

}
