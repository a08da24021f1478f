/*
 * Runs the app-push guard flow over tokens kept in the GuardTokenStore through the inherited
 * store, load and remove helpers. init creates and stores a token and returns its gid. send pushes
 * a callback URL to each push username and marks the token SENT. status, valid and cancel read or
 * change the stored status, and verify checks the token and then deletes it. Each method except
 * init loads the token by gid and treats a missing one as expired, and each change is stored
 * again, so the store holds the latest status.
 */
package com.mirario.insititute.attest.server.guard.domain.apppush;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.remote.domain.apppush.service.ApppushService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AppPushGuardService extends AbstractGuardService implements GuardService {
    private static final Logger log = LoggerFactory.getLogger(AppPushGuardService.class);

    /**
     * Used when send gets no path argument; it is appended directly after the server prefix.
     */
    private static final String CALLBACK_PATH = "/api/guard/apppush/open/callback.html";

    @SuppressWarnings("unused")
	private final String attestServerPrefix;

    /**
     * Injected by field after construction, so the configuration that builds this class passes
     * only the prefix and the store.
     */
    @Autowired
    private ApppushService apppushService;

    /**
     *
     * @param attestServerPrefix - prefix of the attest server
     */
    public AppPushGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
    	super(attestServerPrefix, guardTokenStore);
        this.attestServerPrefix = attestServerPrefix;
    }

    @Override
    public String init(String username, String state, Map<String, Object> claims) {
        AppPushGuardToken guardToken = new AppPushGuardToken();
        guardToken.init(username, state, claims);

        log.debug("init appPushGuardToken is {}", guardToken);

        // Stored before the gid is returned, so any later call with that gid can load the token.
        store(guardToken);

        return guardToken.getGid();
    }

    /**
     * @param gid - gid
     * @return code - 推送码
     */
    @Override
    public String send(String gid) {
        String callbackPath = CALLBACK_PATH;

        return send(gid, callbackPath);
    }

    /**
     * @param gid - gid
     * @return code - 推送码
     */
    @Override
    public String send(String gid, String... args) {
        String callbackPath = CALLBACK_PATH;

        // Only the first extra argument is read, as the callback path; a null or empty args array
        // keeps the default path.
        if(args != null && args.length > 0){
            callbackPath = args[0];
        }

        AppPushGuardToken guardToken = load(gid, AppPushGuardToken.class);
        // An unknown or expired gid returns null, and nothing is pushed.
        if (guardToken == null) { return null; }

        String code = guardToken.getCode();

        long timestamp = System.currentTimeMillis();
        // For example, gid g1 and code 123 give prefix + path + "?gid=g1&code=123&timestamp="
        // followed by the current milliseconds.
        String callbackUrl = attestServerPrefix + callbackPath + "?gid=" + guardToken.getGid() + "&code=" + code + "&timestamp=" + timestamp;
        log.debug("callback url is {}", callbackUrl);

        // 推送
        List<String> pushUsernames = guardToken.getPushUsernames();
        // Each recipient is pushed separately, and a failed push is only logged, so the token is
        // still marked SENT when some or all pushes fail.
        for(String pushUsername: pushUsernames) {
            try {
                apppushService.sendAttestApppush(pushUsername, callbackUrl);
            } catch(Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }

        guardToken.setStatus(GuardTokenStatus.SENT);

        log.debug("send appPushGuardToken is {}", guardToken);

        store(guardToken);

        return code;
    }

    /**
     * @param gid - gid
     * @return GuardTokenStatus
     */
    @Override
    public GuardTokenStatus status(String gid) {
        AppPushGuardToken guardToken = load(gid, AppPushGuardToken.class);
        if (guardToken == null) { return GuardTokenStatus.EXPIRED; }

        log.debug("status appPushGuardToken is {}", guardToken);

        return guardToken.getStatus();
    }

    /**
     * @param gid       - gid
     * @param codeRaw - code
     * @param usernameRaw - username
     * @param claimsRaw - claims
     * @return GuardTokenStatus
     */
    @Override
    public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> claimsRaw) {
        AppPushGuardToken guardToken = load(gid, AppPushGuardToken.class);
        if(guardToken == null) { return GuardTokenStatus.EXPIRED; }

        // validate code
        boolean valid = true;

        // The code must match exactly; a null codeRaw fails because equals on null returns false.
        if(valid && !guardToken.getCode().equals(codeRaw)) {
            valid = false;
        }

        // validate username
        if(valid && (usernameRaw != null) && !guardToken.getUsername().equals(usernameRaw)) {
            valid = false;
        }

        // validate claims
        if(valid && claimsRaw != null) {
            // Only keys that the token also holds are compared, using deepEquals so arrays compare
            // by content. For example, with stored {a=1}, the input {a=1, b=2} passes and {a=2}
            // fails.
            for(String claim : claimsRaw.keySet()) {
                Object claimRawValue = claimsRaw.get(claim);

                if(guardToken.getClaims().containsKey(claim)) {
                    Object claimValue = guardToken.getClaims().get(claim);

                    if(!Objects.deepEquals(claimValue, claimRawValue)) {
                        valid = false;
                    }
                }

            }
        }

        if(!valid) {
            guardToken.fail();
        }

        // The outcome is stored, so later status and verify calls see VALID or FAIL.
        guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);

        log.debug("valid appPushGuardToken is {}", guardToken);

        store(guardToken);

        return guardToken.getStatus();
    }

    /**
     * @param gid - gid
     * @return GuardTokenStatus
     */
    @Override
    public GuardTokenStatus cancel(String gid) {
        AppPushGuardToken guardToken = load(gid, AppPushGuardToken.class);
        if (guardToken == null) { return GuardTokenStatus.EXPIRED; }

        guardToken.setStatus(GuardTokenStatus.CANCEL);

        log.debug("cancel appPushGuardToken is {}", guardToken);

        store(guardToken);

        return guardToken.getStatus();
    }

    @Override
    public GuardTokenStatus verify(String gid, String username, String state, Map<String, Object> claims) {
    	AppPushGuardToken guardToken = load(gid, AppPushGuardToken.class);
        if (guardToken == null) { return GuardTokenStatus.EXPIRED; }

        log.debug("verify appPushGuardToken is {}", guardToken);

        // The token is removed whatever the result, so a gid can be verified once and later calls
        // return EXPIRED.
        GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
        remove(gid);

        return status;
    }
}
