/*
 * Base state for a guard token: the user, a generated gid and code, creation time, request claims,
 * status and a failure counter. Callers fill a fresh token with init and call fail on each wrong
 * answer. The token expires after three failures or five minutes past creation, and its claims
 * tell an app device from a browser.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGuardToken implements GuardToken {

    private static final long serialVersionUID = 6320531828898532969L;

    private String attestId;

    private String username;

    private String state;

    private String gid;

    private String code;

    private long creation;

    private Map<String, Object> claims;

    private GuardTokenStatus status;

    /**
     * Incremented by fail and reset to zero by init; at three or more, expired returns true.
     */
    private int errorCount;

    public void setAttestId(String attestId) {
        this.attestId = attestId;
    }

    @Override
    public String getAttestId() {
        return attestId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getState() {
        return state;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    @Override
    public String getGid() {
        return gid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCreation(long creation) {
        this.creation = creation;
    }

    @Override
    public long getCreation() {
        return creation;
    }

    public void setClaims(Map<String, Object> claims) {
        this.claims = claims;
    }

    @Override
    public Map<String, Object> getClaims() {
        return claims;
    }

    @Override
    public void setStatus(GuardTokenStatus status) {
        this.status = status;
    }

    @Override
    public GuardTokenStatus getStatus() {
        return status;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public int getErrorCount() {
        return errorCount;
    }

    @Override
    public <T extends GuardToken> boolean supports(Class<T> cls) {

        return cls.isInstance(this);

    }

    @Override
    public boolean expired() {

        // Checked before the clock, so a token with three failures counts as expired even while it
        // is still fresh.
        if (errorCount >= 3) {
            return true;
        }

        long currentTimestamp = System.currentTimeMillis();

        // 300000 ms is five minutes: a token created at 1,000,000 is expired from 1,300,001 on,
        // and the exact boundary 1,300,000 still counts as live.
        return currentTimestamp > (creation + 300000L);

    }

    @Override
    public void fail() {

        // No upper bound is kept; expired reports true from the third call onward.
        ++errorCount;

    }

    public void init(String username, String state, Map<String, Object> claims) {

        this.username = username;
        this.state = state;
        // attestId is not touched here and keeps whatever setAttestId last gave it.
        this.gid = GuardTokenGenerator.gen();
        this.code = GuardTokenGenerator.genCode();
        this.creation = System.currentTimeMillis();
        // Copying into a new ConcurrentHashMap keeps later changes to the caller's map out of the
        // token; a null map, or any null key or value, throws NullPointerException.
        this.claims = new ConcurrentHashMap<String, Object>(claims);
        this.status = GuardTokenStatus.INIT;
        this.errorCount = 0;

    }

    public boolean isAppDevice() {

        // An app device needs a CLAIM_DEVICE_ID entry whose string form is not blank;
        // String.valueOf turns a null value into "null", which counts as not blank, and a null
        // claims map throws.
        return this.claims.containsKey(CLAIM_DEVICE_ID) &&
                StringUtils.isNotBlank(String.valueOf(this.claims.get(CLAIM_DEVICE_ID)));

    }

    public boolean isBrowser() {

        return !this.isAppDevice();

    }

	@Override
	public String toString() {
		return "AbstractGuardToken(attestId=" + this.getAttestId() + ", username=" + this.getUsername() + ", state="
				+ this.getState() + ", gid=" + this.getGid() + ", code=" + this.getCode() + ", creation="
				+ this.getCreation() + ", claims=" + this.getClaims() + ", status=" + this.getStatus() + ", errorCount="
				+ this.getErrorCount() + ")";
	}

}
