/*
 * Runs QR-code guard tokens through the same store-backed lifecycle as the other guard services:
 * init, send, status, valid, cancel and verify. It differs in that send also builds a callback URL
 * from the server prefix, a path, the gid, the code and the current time, and saves that URL on
 * the token. Each call loads the token by gid and treats a missing token as EXPIRED, or as null in
 * send. Each change is written back with store, and verify deletes the token once its outcome has
 * been read.
 */
package com.mirario.insititute.attest.server.guard.domain.qrcode;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二维码验证服务
 */
public class QrCodeGuardService extends AbstractGuardService implements GuardService {
    private static final Logger log = LoggerFactory.getLogger(QrCodeGuardService.class);

    /**
     * This path is appended to attestServerPrefix whenever send is called without a path argument.
     */
    private static final String CALLBACK_PATH = "/api/guard/qrcode/open/callback.html";

    public QrCodeGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
        super(attestServerPrefix, guardTokenStore);
    }

    @Override
    public String init(String username, String state, Map<String, Object> claims) {
        QrCodeGuardToken guardToken = new QrCodeGuardToken();
        guardToken.init(username, state, claims);
        // 回调URL在send时生成
        log.debug("init qrCodeGuardToken is {}", guardToken);
        this.store(guardToken);
        // No callback URL exists yet at this point, so a token that has not been sent has a null
        // callbackUrl.
        return guardToken.getGid();
    }

    @Override
    public String send(String gid) {
        return send(gid, CALLBACK_PATH);
    }

    @Override
    public String send(String gid, String... args) {
        String callbackPath = CALLBACK_PATH;
        // Only the first vararg is used as the path. A null or empty args array keeps the default,
        // and any extra arguments are ignored.
        if (args != null && args.length > 0) {
            callbackPath = args[0];
        }
        QrCodeGuardToken guardToken = this.load(gid, QrCodeGuardToken.class);
        if (guardToken == null) {
            // A missing token yields null before any URL is built, so nothing is stored.
            return null;
        }
        String code = guardToken.getCode();
        // 生成需要存在令牌中的回调
        long timestamp = System.currentTimeMillis();
        // The URL embeds the gid and the code in plain query parameters, for example prefix + path
        // + "?gid=g1&callbackCode=123456&timestamp=1700000000000".
        String callbackUrl = this.attestServerPrefix + callbackPath
                + "?gid=" + guardToken.getGid()
                + "&callbackCode=" + code
                + "&timestamp=" + timestamp;
        log.debug("callback url is {}", callbackUrl);
        // Each send overwrites the earlier URL, so after repeated calls only the latest timestamp
        // is kept.
        guardToken.setCallbackUrl(callbackUrl);
        guardToken.setStatus(GuardTokenStatus.SENT);

        log.debug("send qrCodeGuardToken is {}", guardToken);
        this.store(guardToken);
        // The caller receives the code, not the URL; the URL can only be read from the stored
        // token.
        return code;
    }

    @Override
    public GuardTokenStatus status(String gid) {
        QrCodeGuardToken guardToken = this.load(gid, QrCodeGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("status qrCodeGuardToken is {}", guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
        QrCodeGuardToken guardToken = this.load(gid, QrCodeGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        boolean valid = true;

        // The match is exact, and a null codeRaw fails.
        if (valid && !guardToken.getCode().equals(codeRaw)) {
            valid = false;
        }
        // A null usernameRaw skips the username check.
        if (valid
                && usernameRaw != null
                && !guardToken.getUsername().equals(usernameRaw)) {
            valid = false;
        }
        // Submitted claims whose keys the token lacks are ignored, and only shared keys must be
        // deep-equal.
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
        // A VALID status is replaced by FAIL if a later attempt does not match.
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);

        log.debug("valid qrCodeGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus cancel(String gid) {
        QrCodeGuardToken guardToken = this.load(gid, QrCodeGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        guardToken.setStatus(GuardTokenStatus.CANCEL);
        log.debug("cancel qrCodeGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }

    // 返回令牌状态并移除令牌
    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
        QrCodeGuardToken guardToken = this.load(gid, QrCodeGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("verify qrCodeGuardToken is {}", guardToken);
        GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        // The token is removed even when the status is not VALID, so the gid cannot be verified
        // twice.
        this.remove(gid);
        return status;
    }

}
