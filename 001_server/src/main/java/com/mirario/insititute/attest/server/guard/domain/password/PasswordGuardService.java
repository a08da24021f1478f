/*
 * Guards a login step with the user's account password, using tokens kept in a GuardTokenStore
 * through the inherited load, store and remove calls. init stores a token for the username, state
 * and claims and returns its gid. valid sends the submitted password to
 * UserSaSecurityAccountRemote for the stored username, then checks the optional user info and
 * claims, and stores VALID or FAIL. cancel marks the token CANCEL. verify decides the final status
 * through verifyStatus and then removes the token. There is no delivery step, so send does
 * nothing, and a gid with no token is reported as EXPIRED.
 */
package com.mirario.insititute.attest.server.guard.domain.password;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.remote.domain.account.remote.user.sa.UserSaSecurityAccountRemote;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PasswordGuardService extends AbstractGuardService implements GuardService {
	
	/**
	 * The remote account service that checks a raw password against a username.
	 */
	private final UserSaSecurityAccountRemote userSaSecurityAccountRemote;

	public PasswordGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore, UserSaSecurityAccountRemote userSaSecurityAccountRemote) {
		super(attestServerPrefix, guardTokenStore);
		this.userSaSecurityAccountRemote = userSaSecurityAccountRemote;
	}
	
	@Override
	public String init(String username, String state, Map<String, Object> claims) {
		PasswordGuardToken guardToken = new PasswordGuardToken();
		guardToken.init(username, state, claims);
		log.debug("init PasswordGuardToken is {}", guardToken);
		// The token is stored before its gid is returned, so status, valid, cancel and verify can
		// find it.
		store(guardToken);
		return guardToken.getGid();
	}
	
	@Override
	public String send(String gid) {
		// do nothing
		return null;
	}

	@Override
	public GuardTokenStatus status(String gid) {
		PasswordGuardToken guardToken = load(gid, PasswordGuardToken.class);
		if(guardToken == null) {
			// A missing token counts as EXPIRED.
			return GuardTokenStatus.EXPIRED;
		}
		log.debug("status PasswordGuardToken is {}", guardToken);
		return guardToken.getStatus();
	}
	
	@Override
	public GuardTokenStatus valid(String gid, String rawPassword, String userinfoRaw, Map<String, Object> claimsRaw) {
		// 0.获取TokenMeta信息
        PasswordGuardToken guardToken = load(gid, PasswordGuardToken.class);
        if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
        // 1.判断 password 是否一致
        boolean valid = true;
        // The remote check runs on every call, before any other test. The password is checked
        // against the username stored in the token, not against userinfoRaw.
        boolean verifyUserAccountPassword = userSaSecurityAccountRemote.verifyUserAccountPassword(guardToken.getUsername(), rawPassword);
        if(valid && !verifyUserAccountPassword) {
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
            // Submitted keys that the token lacks are ignored, and shared keys must be deepEquals.
            // For example, stored {role:"x"} passes {role:"x", other:2} but fails {role:"y"}.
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
            // fail() runs before the status is set, so its record is saved together with FAIL.
            guardToken.fail();
        }
        // 如果验证通过，则设置令牌的状态为验证通过；否则设置为验证失败
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
        log.debug("valid PasswordGuardToken is {}", guardToken);
        store(guardToken);
        return guardToken.getStatus();
	}
	
	@Override
	public GuardTokenStatus cancel(String gid) {
		PasswordGuardToken guardToken = load(gid, PasswordGuardToken.class);
		if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		guardToken.setStatus(GuardTokenStatus.CANCEL);
		log.debug("cancel PasswordGuardToken is {}", guardToken);
		store(guardToken);
		return guardToken.getStatus();
	}

    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
    	PasswordGuardToken guardToken = load(gid, PasswordGuardToken.class);
		if(guardToken == null) {
			return GuardTokenStatus.EXPIRED;
		}
		log.debug("verify PasswordGuardToken is {}", guardToken);
		// The token is removed whatever the outcome, so after verify this gid no longer refers to
		// a stored token.
		GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        remove(gid);
        return status;
    }
}
