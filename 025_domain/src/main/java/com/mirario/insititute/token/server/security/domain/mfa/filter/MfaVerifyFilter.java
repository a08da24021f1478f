/*
 * Lets a request through only after a multi-factor check passes, and otherwise answers with an
 * error status. doVerify reads an on/off switch from the config retriever. It then loads a state
 * from MfaStateStore by the mfaState request parameter and checks that the submitted username and
 * password match those stored in that state. Finally it asks one of four remote guards, picked by
 * the state's type, for a status. Each call to doVerify expires the state it loads before making
 * any further check.
 */
package com.mirario.insititute.token.server.security.domain.mfa.filter;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.core.request.HttpRequestUtils;
import com.mirario.insititute.token.server.core.utils.UserAgentUtils;
import com.mirario.insititute.token.server.security.domain.attest.guard.FaceVerifyGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.FedAuthGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecureEmailGuardRemote;
import com.mirario.insititute.token.server.security.domain.attest.guard.SecurePhoneGuardRemote;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaState;
import com.mirario.insititute.token.server.security.domain.mfa.state.MfaStateStore;
import com.mirario.insititute.token.server.security.domain.utils.RSAUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

public class MfaVerifyFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(MfaVerifyFilter.class);

    /**
     * Source of the switch read by getConfigValue; doVerify uses the four guard fields below, one
     * for each state type.
     */
    private final ConfigRetriever casServerSaApiConfigRetriever;
    private final SecureEmailGuardRemote secureEmailGuardRemote;
    private final SecurePhoneGuardRemote securePhoneGuardRemote;
    private final FedAuthGuardRemote fedAuthGuardRemote;

    private final FaceVerifyGuardRemote faceVerifyGuardRemote;

    /**
     * Holds the MFA states keyed by the mfaState request parameter; doVerify both reads and
     * expires entries.
     */
    private final MfaStateStore mfaStateStore;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {

        // A true result forwards the request unchanged; returning right after forwarding keeps the
        // 400 below from being written to a response the chain has already handled.
        try {
            if (doVerify(request, response)) {
                filterChain.doFilter(request, response);
                return;
            }
        } catch (Exception e) {
            // Any exception from doVerify, such as a failed decryption or guard call, becomes a
            // 500 carrying the exception's message instead of propagating up the filter chain.
            e.printStackTrace();
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
            return;
        }

        // Reached only when doVerify returned false; the response carries a message key rather
        // than readable text.
        response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.mfa.verify.error");
    }

    /**
     * Returns the configured value for configKey, or defaultValue when the key is absent from the
     * map or its value is null, empty or whitespace.
     */
    private String getConfigValue(String configKey, String defaultValue) {
        Config config_appid = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config_appid != null) {
            if (StringUtils.isNotBlank(config_appid.getConfigValue())) {
                return config_appid.getConfigValue();
            }
        }

        // DEFAULT SETTING
        return defaultValue;
    }

    /**
     * Returns true to let the request through and false to reject it; the checks run in a fixed
     * order and the first one that fails decides.
     */
    protected boolean doVerify(HttpServletRequest request, HttpServletResponse response) {
        // 微信公众号场景同样需要校验
        String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
        // This check only adds a debug log; such requests go through the same checks as any other.
        if (UserAgentUtils.isWxamp(agent)) {
            log.debug("MfaVerifyAction.doExecute request from wxamp, agent is {}.", agent);
        }

        // Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
        // or "1" leaves MFA off and lets every request through.
        boolean mfaEnabled = Boolean.valueOf(getConfigValue("tokenServer.config.mfaEnabled", "false"));
        if (!mfaEnabled) {
            log.debug("MfaVerifyAction.doExecute mfaEnabled is {}, no need to verify. skip!", mfaEnabled);

            // mfa verify success
            return true;
        }

        //// get mfa state ////
        String stateKey = request.getParameter("mfaState");

        log.debug("MfaVerifyAction.doExecute load stateKey from Request, {}", stateKey);
        if (StringUtils.isBlank(stateKey)){
            log.error("MfaVerifyAction.doExecute stateKey is blank.");
            // mfa verify fail
            return false;
        }

        // The loaded state is expired whether or not the credential and guard checks below pass,
        // so a request that fails later still uses up its state key.
        MfaState mfaState = mfaStateStore.loadState(stateKey);
        if (mfaState == null) {
            log.error("MfaVerifyAction.doExecute mfaState is null.");
            // mfa verify fail
            return false;
        }
        // to make sure state valid only once
        mfaStateStore.expireState(stateKey);



        ///// check post data ////
        String usernameEncrypt = mfaState.getUsernameEncrypt();
        String passwordEncrypt = mfaState.getPasswordEncrypt();

        // A value carrying the seven-character "__RSA__" prefix is stripped of it and decrypted
        // with the private key; other values are compared as stored. The request's username and
        // password get the same treatment below, so each side may be encrypted independently.
        if (usernameEncrypt != null && usernameEncrypt.startsWith("__RSA__")) {
            usernameEncrypt = RSAUtils.privateDecrypt(usernameEncrypt.substring(7), RSAUtils.instance().getPrivateKey());
        }
        if (passwordEncrypt != null && passwordEncrypt.startsWith("__RSA__")) {
            passwordEncrypt = RSAUtils.privateDecrypt(passwordEncrypt.substring(7), RSAUtils.instance().getPrivateKey());
        }


        String usernameLogin = request.getParameter("username");
        String passwordLogin = request.getParameter("password");

        if (usernameLogin != null && usernameLogin.startsWith("__RSA__")) {
            usernameLogin = RSAUtils.privateDecrypt(usernameLogin.substring(7), RSAUtils.instance().getPrivateKey());
        }
        if (passwordLogin != null && passwordLogin.startsWith("__RSA__")) {
            passwordLogin = RSAUtils.privateDecrypt(passwordLogin.substring(7), RSAUtils.instance().getPrivateKey());
        }


        // A stored username of "BIND_LOGIN" skips the username comparison; otherwise a missing
        // request username, or any mismatch after decryption, rejects the request.
        if (!"BIND_LOGIN".equals(usernameEncrypt) && (usernameLogin == null || !usernameLogin.equals(usernameEncrypt))) {
            log.error("MfaVerifyAction.doExecute post data abnormal. username not equals");
            // mfa verify fail
            return false;
        }
        // Passwords are compared only when both are non-blank. For example, a blank request
        // password against a stored "abc" passes, while "abd" against "abc" fails.
        if (StringUtils.isNotBlank(passwordLogin)
                && !passwordLogin.equals(passwordEncrypt)
                && StringUtils.isNotBlank(passwordEncrypt)
                && !passwordEncrypt.equals(passwordLogin)) {
            log.error("MfaVerifyAction.doExecute post data abnormal. password not equals");
            // mfa verify fail
            return false;
        }


        // A state marked as not needing MFA succeeds here, after the credential checks, without
        // calling any guard.
        if (!mfaState.isMfaNeeded()) {
            log.debug("MfaVerifyAction.doExecute mfaNeeded is {}, no need to verify. skip!", mfaState.isMfaNeeded());

            // mfa verify success
            return true;

        }


        //// verify ////
        String state = stateKey;
        String username = mfaState.getUsername();
        String remoteIp = mfaState.getRemoteIp();
        String userAgent = mfaState.getUserAgent();
        String deviceId = mfaState.getDeviceId();

        // claims stays null and is passed that way to whichever guard is called.
        Map<String, Object> claims = null;

        String type = mfaState.getType();
        String gid = mfaState.getGid();

        String status = null;

        // The state's type selects the guard. An unknown type, or a null guard response, leaves
        // status null, which the check below treats as a failure.
        if ("secureemail".equals(type)) {
            JSONObject jsonData = secureEmailGuardRemote.verify(gid, username, remoteIp, userAgent, deviceId, state, claims);
            if (jsonData != null) {
                status = jsonData.getString("status");
            }

        } else if ("securephone".equals(type)) {
            JSONObject jsonData = securePhoneGuardRemote.verify(gid, username, remoteIp, userAgent, deviceId, state, claims);
            if (jsonData != null) {
                status = jsonData.getString("status");
            }

        } else if ("fedauth".equals(type)) {
            JSONObject jsonData = fedAuthGuardRemote.verify(gid, username, remoteIp, userAgent, deviceId, state, claims);
            if (jsonData != null) {
                status = jsonData.getString("status");
            }
        } else if ("faceverify".equals(type)) {
            JSONObject jsonData = faceVerifyGuardRemote.verify(gid, username, remoteIp, userAgent, deviceId, state, claims);
            if (jsonData != null) {
                status = jsonData.getString("status");
            }
        }

        log.debug("MfaVerifyAction.doExecute verify status, {}", status);
        // Only the exact status string "2" counts as success; any other value, including null,
        // rejects the request.
        if ("2".equals(status)) {
            log.info("MfaVerifyAction.doExecute verify success. status is {}", status);

            // mfa verify success
            return true;
        } else {
            log.error("MfaVerifyAction.doExecute verify fail. status is {}", status);

            // mfa verify fail
            return false;
        }
    }

    /**
     * Takes every collaborator as a constructor argument so that the fields can stay final.
     */
    public MfaVerifyFilter(
            final ConfigRetriever casServerSaApiConfigRetriever,
            final SecureEmailGuardRemote secureEmailGuardRemote,
            final SecurePhoneGuardRemote securePhoneGuardRemote,
            final FedAuthGuardRemote fedAuthGuardRemote,
            final FaceVerifyGuardRemote faceVerifyGuardRemote,
            final MfaStateStore mfaStateStore){
        this.casServerSaApiConfigRetriever = casServerSaApiConfigRetriever;
        this.secureEmailGuardRemote = secureEmailGuardRemote;
        this.securePhoneGuardRemote = securePhoneGuardRemote;
        this.fedAuthGuardRemote = fedAuthGuardRemote;
        this.faceVerifyGuardRemote = faceVerifyGuardRemote;
        this.mfaStateStore = mfaStateStore;
    }
}
