/*
 * Serves the secure-phone guard flow to outside callers over four JSON POST endpoints: init, send,
 * valid and verify. Each endpoint first checks appId and sceneId against the securephone attest id
 * through the base class; init and verify also check the timestamp and a signature over their
 * concatenated fields. init looks up the account, creates a guard token and returns its gid, which
 * send, valid and verify then read from their request bodies to act on that token through the
 * guard service. Every reply is a JSON object with code, message and data, where code 0 marks
 * success and -1 is the default failure.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.EncodeUtils;
import com.mirario.insititute.attest.server.guard.domain.securephone.SecurePhoneGuardToken;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecurePhoneGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecurePhoneGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecurePhoneGuardThirdValidRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecurePhoneGuardThirdVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * SecurePhone 守护控制器，对外
 *
 */
@RequestMapping(path = "/api/v1/guard/third/securephone")
@Controller
public class SecurePhoneGuardThirdController extends GuardThirdController {

    private static final Logger log = LoggerFactory.getLogger(SecurePhoneGuardThirdController.class);
    
    /**
     * Attest id passed to every validAttest call, so all four endpoints are checked against the
     * same attest configuration.
     */
    private static final String SECURE_PHONE_GUARD_ATTEST_ID = "securephone";

    /**
     * Returned to the caller in init's data as attestServerUrl; a local default applies when the
     * property is not set.
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    /**
     * The guard service chosen by the securePhoneGuardService qualifier; it owns the token keyed
     * by gid across all four endpoints.
     */
    @Autowired
    @Qualifier("securePhoneGuardService")
    private GuardService securePhoneGuardService;

    @Autowired
    private AccountService userSaAccountService;

    @Autowired
    private CasSaAttestService casSaAttestService;
    
    /**
     * Gives the base class this controller's injected attest service through its hook.
     */
    @Override
    protected CasSaAttestService getCasSaAttestService() {
    	return casSaAttestService;
    }

    /**
     * 安全手机初始化
     */
    @PostMapping(path = "/init", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject init(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestParam(name = "timestamp", required = true) String timestamp,
            @RequestParam(name = "sign", required = true) String sign,
            @RequestBody SecurePhoneGuardThirdInitRequest initRequest) {

        // Logged before any check, so rejected requests also appear at debug level.
        log.debug("SecurePhoneGuardInitRequest is {}", initRequest);

        // Starts as -1 and becomes 0 only once the whole flow has succeeded, so any exception
        // leaves the failure code in the reply.
        int code = -1;
        String message = null;

        try {

			// Attestation is checked before the timestamp and signature; the first
			// GuardThirdException thrown stops the remaining checks.
			super.validAttest(appId, sceneId, SECURE_PHONE_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);

            // The signed text is the fields joined with no separators, in this fixed order; the
            // caller must build the same string. For example appId a1, sceneId s1, timestamp 100
            // and username bob with the other fields empty give a1s1100bob.
            String data = appId + sceneId + timestamp;
            // isNotEmpty treats null and the empty string alike, so a missing field adds nothing
            // to the signed text.
            data = data + (StringUtils.isNotEmpty(initRequest.getUsername()) ? initRequest.getUsername() : "");
            data = data + (StringUtils.isNotEmpty(initRequest.getRemoteIp()) ? initRequest.getRemoteIp() : "");
            data = data + (StringUtils.isNotEmpty(initRequest.getUserAgent()) ? initRequest.getUserAgent() : "");
            data = data + (StringUtils.isNotEmpty(initRequest.getDeviceId()) ? initRequest.getDeviceId() : "");
            data = data + (StringUtils.isNotEmpty(initRequest.getState()) ? initRequest.getState() : "");


            super.validSign(appId, data, sign);

        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return super.error(code, message);
        }

        JSONObject data = new JSONObject();
        // Put before the lookup, so attestServerUrl is in data even when the rest of init fails.
        data.put("attestServerUrl", this.attestServerPrefix);

        try {

            String username = initRequest.getUsername();
            String state = initRequest.getState();

            List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(username);
            // The account is looked up before the guard token is created, so an unknown username
            // throws here and no gid is issued.
            if(accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }

            // When several accounts share the username, only the first one in the list is used.
            Account account = accounts.get(0);

            String gid = securePhoneGuardService.init(username, state, initRequest.getAllClaims());
            data.put("gid", gid);

            // The token is reloaded by its new gid and given the account's name and secure phone,
            // then written back with store so later calls on this gid see them.
            SecurePhoneGuardToken guardToken = securePhoneGuardService.load(gid, SecurePhoneGuardToken.class);
            guardToken.setName(account.getName());
            guardToken.setSecurePhone(account.getSecurePhone());
            securePhoneGuardService.store(guardToken);

            String securePhone = account.getSecurePhone();
            if(StringUtils.isNotBlank(securePhone)) {
                // Only a masked form produced by EncodeUtils is returned; a blank phone leaves the
                // securePhone key out of data.
                data.put("securePhone", EncodeUtils.encodeMobile(securePhone));
            }

            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // Failures keep code -1 and report the exception text as the message, while data still
            // holds what was set before the failure.
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

    @PostMapping(path = "/send", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject send(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody SecurePhoneGuardThirdSendRequest sendRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        try {

			// Only attestation is checked here; send takes no timestamp or signature.
			super.validAttest(appId, sceneId, SECURE_PHONE_GUARD_ATTEST_ID);

        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return super.error(code, message);
        }

        JSONObject data = new JSONObject();

        try {

            String clientIp = httpRequest.getRemoteAddr();
            String clientEnv = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = sendRequest.getGid();

            GuardTokenStatus status = securePhoneGuardService.status(gid);
            // An expired token is reported as result expired with code -1 and a null message, and
            // no send is attempted.
            if(GuardTokenStatus.EXPIRED.equals(status)) {
                data.put("result", "expired");
                code = -1;
            } else {
                // send answers null once the code is sent, else why it was not.
                String sendError = securePhoneGuardService.send(gid);
                if (sendError != null) {
                	// Turning the returned reason into an exception sends it through the shared
                	// catch, so the reply carries code -1 with that text as the message and no
                	// result key.
                	throw new Exception(sendError);
                }
                data.put("result", "ok");
                code = 0;
            }

        }  catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            code = -1;
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

    @PostMapping(path = "/valid", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject valid(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody SecurePhoneGuardThirdValidRequest validRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        try {

			// Like send, valid checks attestation only and needs no timestamp or signature.
			super.validAttest(appId, sceneId, SECURE_PHONE_GUARD_ATTEST_ID);

        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return super.error(code, message);
        }

        JSONObject data = new JSONObject();

        try {

            String clientIp = httpRequest.getRemoteAddr();
            String clientEnv = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = validRequest.getGid();
            String codeRaw = validRequest.getCode();

            // The submitted code and the gid are handed to the service; the returned status value
            // is reported whether or not the code matched, and code 0 here means only that the
            // call completed.
            GuardTokenStatus status = securePhoneGuardService.valid(gid, codeRaw, null, null);
            data.put("status",status.getStatus());
            // Set after status, so result ok appears only when the service returned without
            // throwing.
            data.put("result", "ok");
            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

    @PostMapping(path = "/verify", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject verify(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestParam(name = "timestamp", required = true) String timestamp,
            @RequestParam(name = "sign", required = true) String sign,
            @RequestBody SecurePhoneGuardThirdVerifyRequest verifyRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        try {

			super.validAttest(appId, sceneId, SECURE_PHONE_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);

            // Same scheme as init, except that the gid follows the timestamp and is appended
            // without an emptiness check.
            String data = appId + sceneId + timestamp;

            // Java string concatenation appends a null gid as the text null, unlike the optional
            // fields below, which add nothing when empty.
            data = data + verifyRequest.getGid();

            data = data + (StringUtils.isNotEmpty(verifyRequest.getUsername()) ? verifyRequest.getUsername() : "");
            data = data + (StringUtils.isNotEmpty(verifyRequest.getRemoteIp()) ? verifyRequest.getRemoteIp() : "");
            data = data + (StringUtils.isNotEmpty(verifyRequest.getUserAgent()) ? verifyRequest.getUserAgent() : "");
            data = data + (StringUtils.isNotEmpty(verifyRequest.getDeviceId()) ? verifyRequest.getDeviceId() : "");
            data = data + (StringUtils.isNotEmpty(verifyRequest.getState()) ? verifyRequest.getState() : "");

            // The signature covers gid, username and state, the same values passed on to verify
            // below.
            super.validSign(appId, data, sign);

        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return super.error(code, message);
        }

        JSONObject data = new JSONObject();

        try {

            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();
            String gid = verifyRequest.getGid();

            // The service receives the gid, username, state and all claims from the body; its
            // returned status is reported as data.status.
            GuardTokenStatus status = this.securePhoneGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
            data.put("status",status.getStatus());
            code = 0;

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // Any exception, including one from the service, keeps code -1 and puts its text in
            // the message, with data left empty.
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

}
