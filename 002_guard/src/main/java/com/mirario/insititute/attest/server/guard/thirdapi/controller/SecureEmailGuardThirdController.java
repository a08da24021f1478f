/*
 * Exposes a four-step secure-email check over HTTP for third-party platforms: init creates a guard
 * token for a username and returns its gid, send asks the guard service to email a code for that
 * gid, valid checks a code the user typed, and verify lets the platform's server read the outcome.
 * Every endpoint first runs the inherited validAttest check for the secureemail attest id, and
 * init and verify also check a timestamp and a signature over request fields. The guard token kept
 * by secureEmailGuardService under the gid is the state the calls share. Each answer is JSON with
 * code, message and data.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.EncodeUtils;
import com.mirario.insititute.attest.server.guard.domain.secureemail.SecureEmailGuardToken;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecureEmailGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecureEmailGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecureEmailGuardThirdValidRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.SecureEmailGuardThirdVerifyRequest;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every endpoint below is a POST under this path that takes and returns UTF-8 JSON, with appId and
 * sceneId as required query parameters.
 */
@RequestMapping(path = "/api/v1/guard/third/secureemail")
@Controller
public class SecureEmailGuardThirdController extends GuardThirdController {

    private static final Logger log = LoggerFactory.getLogger(SecureEmailGuardThirdController.class);

    /**
     * Attest id passed to validAttest on every endpoint, so a platform must be set up for this
     * guard type as well as for the app and scene.
     */
    private static final String SECURE_EMAIL_GUARD_ATTEST_ID = "secureemail";

    /**
     * Sent back to the caller as attestServerUrl by init; the localhost default applies only when
     * the property is not configured.
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;
    
    /**
     * The qualifier picks the secure-email implementation among GuardService beans; the token
     * init, send, valid, verify, load and store calls all go through this one bean.
     */
    @Autowired
    @Qualifier("secureEmailGuardService")
    private GuardService secureEmailGuardService;
    
    @Autowired
    private AccountService userSaAccountService;
    
    @Autowired
    private CasSaAttestService casSaAttestService; // 供getCasSaAttestService()方法调用

    /**
     * Hook for the base controller, which is given this class's injected attest service.
     */
    @Override
    protected CasSaAttestService getCasSaAttestService() {
        return casSaAttestService;
    }

    @PostMapping(path = "/init"
            , consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE}
            , produces = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    @ResponseBody
    public JSONObject init(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestParam(name = "timestamp", required = true) String timestamp,
            @RequestParam(name = "sign", required = true) String sign,
            @RequestBody SecureEmailGuardThirdInitRequest initRequest) {
        
        log.debug("SecureEmailGuardInitRequest is {}", initRequest);
        
        // code stays -1 unless the main block reaches its final step, so any caught failure leaves
        // -1 in the answer.
        int code = -1;
        String message = null;

        try {
            // 接入平台服务端验证
            super.validAttest(appId, sceneId, SECURE_EMAIL_GUARD_ATTEST_ID);
            super.validTimestamp(timestamp);
            
            // The signed string is the fields joined with no separator, in this order. For appId
            // "a1", sceneId "s1", timestamp "100", username "bob" and the rest null or empty it is
            // "a1s1100bob". Empty and null fields add nothing, so the caller must build its
            // signature the same way.
            String data = appId + sceneId + timestamp;
            data += StringUtils.isNotEmpty(initRequest.getUsername()) ? initRequest.getUsername() : "";
            data += StringUtils.isNotEmpty(initRequest.getRemoteIp()) ? initRequest.getRemoteIp() : "";
            data += StringUtils.isNotEmpty(initRequest.getUserAgent()) ? initRequest.getUserAgent() : "";
            data += StringUtils.isNotEmpty(initRequest.getDeviceId()) ? initRequest.getDeviceId() : "";
            data += StringUtils.isNotEmpty(initRequest.getState()) ? initRequest.getState() : "";

            // A GuardThirdException from any of the three checks is turned into an error answer by
            // the inherited error method, carrying that exception's code and message; the account
            // lookup below is never reached.
            super.validSign(appId, data, sign);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }
        
        // 返回数据内容
        JSONObject data = new JSONObject();
        // Added before the main try block, so the URL is in data even when the lookup or token
        // setup fails.
        data.put("attestServerUrl", attestServerPrefix);

        try {
            String username = initRequest.getUsername();
            String state = initRequest.getState();
            
            // No accounts, or a null list, ends in the catch below with code -1 and the "is not
            // exist" message, and no token is created.
            List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
            if (accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }
            
            // Only the first match is used when several accounts share the username.
            Account account = accounts.get(0); //只读取第一个账号，多个账号使用场景待定
            
            // The guard service creates and keeps a token for the username, state and claims, and
            // returns the gid that send, valid and verify later receive in their requests.
            String gid = secureEmailGuardService.init(username, state, initRequest.getAllClaims());
            
            data.put("gid", gid);
            
            // The token is loaded back so the account's name and secure email can be put on it;
            // without the store call after the setters these values would not be kept with the
            // token.
            SecureEmailGuardToken guardToken = secureEmailGuardService.load(gid, SecureEmailGuardToken.class);
            guardToken.setName(account.getName()); // 此时才有账号名称
            guardToken.setSecureEmail(account.getSecureEmail()); // 此时才有安全邮箱
            secureEmailGuardService.store(guardToken);
            
            String secureEmail = account.getSecureEmail();
            // The email is added only when it has non-whitespace text, and it passes through
            // EncodeUtils.encodeEmailAddress rather than going out as stored.
            if (StringUtils.isNotBlank(secureEmail)) {
                data.put("secureEmail", EncodeUtils.encodeEmailAddress(secureEmail));
            }
            
            code = 0;
        } catch (Exception e) {
            // The exception message is both logged and returned as message in the answer.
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
    
    
    @PostMapping(path = "/send"
            , consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE}
            , produces = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    @ResponseBody
    public JSONObject send(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody SecureEmailGuardThirdSendRequest sendRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        
        int code = -1;
        String message = null;

        try {
            // 接入平台服务端验证
            super.validAttest(appId, sceneId, SECURE_EMAIL_GUARD_ATTEST_ID);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }
        
        JSONObject data = new JSONObject();
        
        try {
            String remoteIp = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");
            
            String gid = sendRequest.getGid();
            
            // Only an EXPIRED status is treated apart here; any other status goes on to send.
            GuardTokenStatus status = secureEmailGuardService.status(gid);
            
            if (GuardTokenStatus.EXPIRED.equals(status)) {
                data.put("result", "expired");

                // An expired token gives code -1 with a null message and result "expired", unlike
                // other failures, which carry a message and no result.
                code = -1;
            } else {
                // send answers null once the code is sent, else why it was not.
                String sendError = secureEmailGuardService.send(gid);
                if (sendError != null) {
                	// Throwing hands the reason to the catch below, so the answer has code -1, the
                	// reason as message and an empty data object.
                	throw new Exception(sendError);
                }

                data.put("result", "ok");

                code = 0;
            }
        } catch (Exception e) {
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

    @PostMapping(path = "/valid"
            , consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE}
            , produces = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    @ResponseBody
    public JSONObject valid(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody SecureEmailGuardThirdValidRequest validRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        
        int code = -1;
        String message = null;

        try {
            // 接入平台服务端验证
            super.validAttest(appId, sceneId, SECURE_EMAIL_GUARD_ATTEST_ID);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }
        
        JSONObject data = new JSONObject();
        
        try {
            String remoteIp = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = validRequest.getGid();
            String codeRaw = validRequest.getCode();
            
            // 通过gid验证安全验证码code
            GuardTokenStatus status = secureEmailGuardService.valid(gid, codeRaw, null, null);
            
            // A null status would throw here and land in the catch with code -1.
            data.put("status", status.getStatus());
            
            // result is "ok" and code 0 whenever the check ran without throwing; whether the code
            // matched is told only by status, so callers must read status.
            data.put("result", "ok");

            code = 0;
        } catch (Exception e) {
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

    @PostMapping(path = "/verify"
            , consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE}
            , produces = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    @ResponseBody
    public JSONObject verify(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestParam(name = "timestamp", required = true) String timestamp,
            @RequestParam(name = "sign", required = true) String sign,
            @RequestBody SecureEmailGuardThirdVerifyRequest verifyRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        try {
            // 接入平台服务端验证
            super.validAttest(appId, sceneId, SECURE_EMAIL_GUARD_ATTEST_ID);
            super.validTimestamp(timestamp);
            
            // Same scheme as init, with the gid inserted after the timestamp. Unlike the other
            // fields the gid is appended without an empty check, so a null gid adds the text
            // "null".
            String data = appId + sceneId + timestamp;
            data += verifyRequest.getGid();
            data += StringUtils.isNotEmpty(verifyRequest.getUsername()) ? verifyRequest.getUsername() : "";
            data += StringUtils.isNotEmpty(verifyRequest.getRemoteIp()) ? verifyRequest.getRemoteIp() : "";
            data += StringUtils.isNotEmpty(verifyRequest.getUserAgent()) ? verifyRequest.getUserAgent() : "";
            data += StringUtils.isNotEmpty(verifyRequest.getDeviceId()) ? verifyRequest.getDeviceId() : "";
            data += StringUtils.isNotEmpty(verifyRequest.getState()) ? verifyRequest.getState() : "";

            super.validSign(appId, data, sign);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        // 返回数据内容
        JSONObject data = new JSONObject();

        try {
            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();

            String gid = verifyRequest.getGid();

            // The status comes from the guard service for this gid, username, state and claims;
            // code 0 here means the call completed, not that verification passed.
            GuardTokenStatus status = secureEmailGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
            
            data.put("status", status.getStatus());
            
            code = 0;
        } catch (Exception e) {
            // Any failure, including a null status at the next step, leaves code at its starting
            // -1 and returns the exception message with an empty data object.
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

}
