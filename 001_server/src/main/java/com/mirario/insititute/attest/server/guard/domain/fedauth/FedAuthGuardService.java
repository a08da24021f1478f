/*
 * Runs federated-auth guard tokens through a lifecycle held in the shared token store. init
 * creates and stores a token and returns its gid. send marks it SENT and hands back its code.
 * valid checks a submitted code, username and claims and records VALID or FAIL. cancel marks
 * CANCEL, and verify reads the final outcome and then deletes the token. Each call loads by gid
 * and treats a missing token as EXPIRED, except send, which returns null, and each change is saved
 * with store.
 */
package com.mirario.insititute.attest.server.guard.domain.fedauth;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedAuthGuardService extends AbstractGuardService implements GuardService {
    private static final Logger log = LoggerFactory.getLogger(FedAuthGuardService.class);

    public FedAuthGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
        super(attestServerPrefix, guardTokenStore);
    }

    @Override
    public String init(String username, String state, Map<String, Object> claims) {
        FedAuthGuardToken guardToken = new FedAuthGuardToken();
        guardToken.init(username, state, claims);
        log.debug("init fedAuthGuardToken is {}", guardToken);
        this.store(guardToken);
        // Only the gid goes back to the caller; the code is handed out later by send.
        return guardToken.getGid();
    }

    @Override
    public String send(String gid) {
        FedAuthGuardToken guardToken = this.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            // A missing or expired token gives null here, not a status, so callers must check
            // before using the code.
            return null;
        }
        String code = guardToken.getCode();
        guardToken.setStatus(GuardTokenStatus.SENT);

        log.debug("send fedAuthGuardToken is {}", guardToken);
        // Storing after the status change is what makes later status calls report SENT.
        this.store(guardToken);
        return code;
    }

    @Override
    public GuardTokenStatus status(String gid) {
        FedAuthGuardToken guardToken = this.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("status fedAuthGuardToken is {}", guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
        FedAuthGuardToken guardToken = this.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        // The checks run in a chain: each one runs only while every earlier check has passed.
        boolean valid = true;

        // The comparison is exact and case-sensitive, and a null codeRaw always fails.
        if (valid && !guardToken.getCode().equals(codeRaw)) {
            valid = false;
        }
        // A null usernameRaw skips the username check rather than failing it.
        if (valid
                && usernameRaw != null
                && !guardToken.getUsername().equals(usernameRaw)) {
            valid = false;
        }
        // Only keys present in both maps are compared, and deepEquals compares arrays element by
        // element. For example, stored {role: admin} with submitted {role: admin, x: 1} passes,
        // but submitted {role: user} fails.
        if (valid && claimsRaw != null) {
            for (String claim : claimsRaw.keySet()) {
                Object claimRawValue = claimsRaw.get(claim);
                if (guardToken.getClaims().containsKey(claim)) {
                    Object claimValue = guardToken.getClaims().get(claim);
                    if (!Objects.deepEquals(claimValue, claimRawValue)) {
                        valid = false;
                    }
                }
            }
        }
        if (!valid) {
            guardToken.fail();
        }
        // The status is overwritten on every call, so a token that was VALID becomes FAIL if a
        // later wrong code is submitted.
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);

        log.debug("valid fedAuthGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus cancel(String gid) {
        FedAuthGuardToken guardToken = this.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        guardToken.setStatus(GuardTokenStatus.CANCEL);
        log.debug("cancel fedAuthGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }

    // 返回令牌状态并移除令牌
    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
        FedAuthGuardToken guardToken = this.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("verify fedAuthGuardToken is {}", guardToken);
        GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        // The token is removed whatever the result, so a second verify with the same gid gets
        // EXPIRED.
        this.remove(gid);
        return status;
    }

}
