/*
 * Runs a face-verification guard over guard tokens kept in the store under their gid. init creates
 * and stores a token, and send builds an app deep link carrying the gid and code and marks the
 * token SENT. valid checks the returned code, asks FaceRemote to match the stored photo against
 * the stored username, then compares claims and records VALID or FAIL. Each step loads the token,
 * changes it and stores it again, and a missing token reads as EXPIRED. verify deletes the token,
 * so later calls for that gid see EXPIRED.
 */
package com.mirario.insititute.attest.server.guard.domain.faceverify;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.remote.domain.agent.FaceRemote;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class FaceVerifyGuardService extends AbstractGuardService implements GuardService {
    private final static Logger log = LoggerFactory.getLogger(FaceVerifyGuardService.class);

    // superapp://attestFaceverify
    @Value("${attest-server.faceverify.superapp.urlScheme:superapp}")
    private String superappUrlScheme;

    private final FaceRemote faceRemote;

    public FaceVerifyGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore, FaceRemote faceRemote) {
        super(attestServerPrefix, guardTokenStore);
        this.faceRemote = faceRemote;
    }

    @Override
    public String init(String username, String state, Map<String, Object> claims) {
        FaceVerifyGuardToken guardToken = new FaceVerifyGuardToken();
        guardToken.init(username, state, claims);
        log.debug("init faceVerifyGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getGid();
    }

    @Override
    public String send(String gid) {
        FaceVerifyGuardToken guardToken = this.load(gid, FaceVerifyGuardToken.class);
        // Returns null rather than a status, because this method's result is the code.
        if (guardToken == null) {
            return null;
        }
        String code = guardToken.getCode();
        String faceverifyUrl = superappUrlScheme + "://attestFaceverify" + "?gid=" + guardToken.getGid() + "&code=" + code;

        log.debug("faceverifyUrl is {}", faceverifyUrl);
        guardToken.setFaceverifyUrl(faceverifyUrl);
        guardToken.setStatus(GuardTokenStatus.SENT);
        log.debug("send faceVerifyGuardToken is {}", guardToken);
        this.store(guardToken);
        return code;
    }


    @Override
    public GuardTokenStatus status(String gid) {
        FaceVerifyGuardToken guardToken = this.load(gid, FaceVerifyGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("status faceVerifyGuardToken is {}", guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus valid(String gid, String codeRaw, String userinfoRaw, Map<String, Object> claimsRaw) {
        FaceVerifyGuardToken guardToken = this.load(gid, FaceVerifyGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        boolean valid = true;
        // A null codeRaw fails here. Once valid is false the later checks are skipped, so a wrong
        // code never reaches the remote face service.
        if (valid && !guardToken.getCode().equals(codeRaw)) {
            valid = false;
        }
        if (valid) {
            String username = guardToken.getPhotoUsername();
            String photoFileBase64 = guardToken.getPhotoFileBase64();
            JSONObject data = faceRemote.faceverify(photoFileBase64, username);
            // A null reply, or a verify flag that is missing or false, counts as a mismatch.
            if (data == null || !data.getBooleanValue("verify")) {
                valid = false;
            }
        }
        // Only claims present in both maps are compared, using deepEquals so that arrays match by
        // content. Extra keys in claimsRaw, or a null claimsRaw, are ignored.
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
        // VALID only if the code, the face match and the claims all passed.
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
        log.debug("valid faceVerifyGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }


    @Override
    public GuardTokenStatus cancel(String gid) {
        FaceVerifyGuardToken guardToken = this.load(gid, FaceVerifyGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        guardToken.setStatus(GuardTokenStatus.CANCEL);
        log.debug("cancel faceVerifyGuardToken is {}", guardToken);
        this.store(guardToken);
        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
        FaceVerifyGuardToken guardToken = this.load(gid, FaceVerifyGuardToken.class);
        if (guardToken == null) {
            return GuardTokenStatus.EXPIRED;
        }
        log.debug("verify faceVerifyGuardToken is {}", guardToken);
        GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        // The token is removed whatever status verifyStatus returned, so each gid allows one
        // verify.
        this.remove(gid);
        return status;
    }
}
