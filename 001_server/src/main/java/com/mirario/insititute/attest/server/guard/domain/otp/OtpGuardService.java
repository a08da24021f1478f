/*
 * Manages one-time-code guard tokens kept in a GuardTokenStore through the inherited load, store
 * and remove calls. init builds a token from the username, state and claims, stores it and returns
 * its gid. Later calls take that gid: send marks the token SENT, valid checks a submitted code and
 * stores VALID or FAIL, cancel marks it CANCEL, and verify decides the final status and then
 * removes the token. Each method that changes a loaded token calls store again to save the change.
 * A gid with no token is reported as EXPIRED.
 */
package com.mirario.insititute.attest.server.guard.domain.otp;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OtpGuardService extends AbstractGuardService implements GuardService {

	/**
	 * The prefix and store go to the superclass, which provides load, store, remove and
	 * verifyStatus.
	 */
	public OtpGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
		super(attestServerPrefix, guardTokenStore);
	}
	
	@Override
	public String init(String username, String state, Map<String, Object> claims) {
		OtpGuardToken guardToken = new OtpGuardToken();
		guardToken.init(username, state, claims);
		log.debug("init OtpGuardToken is {}", guardToken);
		// The token is stored before its gid is returned, so every later call can load it by that
		// gid.
		store(guardToken);
		return guardToken.getGid();
	}
	
	@Override
	public String send(String gid) {
		// Both paths return null. This method only records the SENT status and produces no value.
		OtpGuardToken guardToken = load(gid, OtpGuardToken.class);
		if(guardToken == null) {
			return null;
		}
		guardToken.setStatus(GuardTokenStatus.SENT);
		log.debug("send OtpGuardToken is {}", guardToken);
		store(guardToken);
		return null;
	}

	@Override
	public GuardTokenStatus status(String gid) {
		OtpGuardToken guardToken = load(gid, OtpGuardToken.class);
		if(guardToken == null) {
			// A missing token counts as EXPIRED rather than as an error.
			return GuardTokenStatus.EXPIRED;
		}
		log.debug("status OtpGuardToken is {}", guardToken);
		return guardToken.getStatus();
	}

	@Override
	public GuardTokenStatus valid(String gid, String codeRaw, String userinfoRaw, Map<String, Object> claimsRaw) {
		// 0.获取TokenMeta信息
        OtpGuardToken guardToken = load(gid, OtpGuardToken.class);
        if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
        // 1.判断 code 是否一致
        boolean valid = true;
        // A null codeRaw makes equals return false, so validation fails.
        if(valid && !guardToken.getCode().equals(codeRaw)) {
            valid = false;
        }
        // 2.判断 userinfo 是否一致
        if(valid && userinfoRaw != null) {
            if(!guardToken.getUsername().equals(userinfoRaw)) {
                valid = false;
            }
        }
        // 3.判断 claims 是否一致
        if(valid && claimsRaw != null) {
            // Only keys present in both maps are compared, using deepEquals so arrays are compared
            // element by element. For example, with stored {scope:"a"}, the input {scope:"a",
            // extra:1} passes and {scope:"b"} fails.
            for(String claim: claimsRaw.keySet()) {
                Object claimRawValue = claimsRaw.get(claim);
                if(guardToken.getClaims().containsKey(claim)) {
                    Object claimValue = guardToken.getClaims().get(claim);
                    if(!Objects.deepEquals(claimValue, claimRawValue)) {
                        valid = false;
                    }
                }
            }
        }
        // 如果验证失败，则记录失败信息
        if(!valid) {
            // fail() runs before the status is set, so whatever it records is saved together with
            // FAIL.
            guardToken.fail();
        }
        // 如果验证通过，则设置令牌的状态为验证通过；否则设置为验证失败
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
        log.debug("valid OtpGuardToken is {}", guardToken);
        store(guardToken);
        return guardToken.getStatus();
	}
	
	@Override
	public GuardTokenStatus cancel(String gid) {
		OtpGuardToken guardToken = load(gid, OtpGuardToken.class);
		if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		guardToken.setStatus(GuardTokenStatus.CANCEL);
		log.debug("cancel OtpGuardToken is {}", guardToken);
		store(guardToken);
		return guardToken.getStatus();
	}

    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
    	OtpGuardToken guardToken = load(gid, OtpGuardToken.class);
		if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		log.debug("verify OtpGuardToken is {}", guardToken);
		// The token is removed whatever status verifyStatus returns. After that, this gid is no
		// longer in the store.
		GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        remove(gid);
        return status;
    }
}
