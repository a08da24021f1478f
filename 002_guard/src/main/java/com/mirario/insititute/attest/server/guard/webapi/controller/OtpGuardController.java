/*
 * Exposes four JSON POST endpoints that drive a one-time-password guard keyed by the gid that init
 * returns, which the later calls pass back, so init has to run first. init creates the guard for
 * an existing account. send and valid load the guard's token, resolve its username to an account
 * and require that account to hold an OTP secret. verify hands the gid, username, state and claims
 * to the service. All guard state lives in otpGuardService, and every endpoint answers with the
 * same envelope: code 0 or -1, the exception text as message, and a data object.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.core.otp.TOTPUtils;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.otp.OtpGuardToken;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.OtpGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.OtpGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.OtpGuardValidRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.OtpGuardVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(path = "/api/guard/otp")
@Controller
public class OtpGuardController {
    private static final Logger log = LoggerFactory.getLogger(OtpGuardController.class);

    /**
     * Falls back to a localhost URL when the property is absent; init copies it into data as
     * attestServerUrl.
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    /**
     * The qualifier selects the OTP-specific GuardService bean; every status, load, store, send,
     * valid and verify call in this class goes through it.
     */
    @Autowired
    @Qualifier("otpGuardService")
    private GuardService otpGuardService;

    /**
     * Used by init, send and valid to turn a username into accounts; in each of them only the
     * first account in the list is used.
     */
    @Autowired
    private AccountService userSaAccountService;

    /*
        初始化认证guard，返回guard的id、attest-server地址以及账号是否已有otp密钥
     */
    @PostMapping(path = "/init", consumes = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"},
            produces = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public @ResponseBody
    JSONObject initOtpGuard(@RequestBody OtpGuardInitRequest initRequest) {
        log.debug("OtpGuardInitRequest is {}", initRequest);

        // Starts at the failure value so that any exception leaves -1 in place; only the last
        // statement of the try block sets 0.
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        // Put in before the try block, so the URL is returned even when the account lookup or init
        // fails.
        data.put("attestServerUrl", attestServerPrefix);

        try {
            String username = initRequest.getUsername();
            String state = initRequest.getState();
            List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
            if (accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }

            Account account = accounts.get(0);
            // The guard is created only after the account check passes, so an unknown username
            // never gets a gid.
            String gid = otpGuardService.init(username, state, initRequest.getAllClaims());
            data.put("gid", gid);

            String otpSecret = account.getOtpSecret();
            // Only a boolean goes back, true when the stored secret is non-blank, so the client
            // learns whether a secret exists without receiving it.
            data.put("otpSecret", StringUtils.isNotBlank(otpSecret));
            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // getMessage can be null, in which case the client gets code -1 with a null message.
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

    /*
        检查 guard 是否过期及账号是否有 otp 密钥，然后通过 otpGuardService 发送 otp
     */
    @PostMapping(path = "/send", consumes = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"},
            produces = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public @ResponseBody
    JSONObject send(@RequestBody OtpGuardSendRequest sendRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();

        try {
            String callerIp = httpRequest.getRemoteAddr();
            String callerUserAgent = httpRequest.getHeader(HttpHeaders.USER_AGENT);
            String callerDeviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = sendRequest.getGid();

            // 状态是否过期？
            GuardTokenStatus status = otpGuardService.status(gid);
            // An expired guard is not an exception: the reply has result "expired" and code -1 but
            // a null message, which lets clients tell it apart from errors. Any other status goes
            // on to send.
            if (GuardTokenStatus.EXPIRED.equals(status)) {
                data.put("result", "expired");
                code = -1;
            } else {
                // 根据 gid 获得 token, 根据 token 的 username 获得 account
                OtpGuardToken guardToken = otpGuardService.load(gid, OtpGuardToken.class);
                String username = guardToken.getUsername();

                List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
                if (accounts == null || accounts.size() == 0) {
                    throw new Exception("Account [" + username + "] is not exist");
                }

                Account account = accounts.get(0);
                // The null check also covers a null first element in the account list; a blank
                // secret stops the request before anything is sent.
                if (account == null || StringUtils.isBlank(account.getOtpSecret())){
                    throw new Exception("Account [" + username + "] NO otp secret");
                }


                // Reached only when the guard is not expired and its account has a secret.
                otpGuardService.send(gid);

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

    /*
        用账号的 otp 密钥生成当前验证码存入 token，再用提供的验证码调用 otpGuardService.valid 进行验证
     */
    @PostMapping(path = "/valid", consumes = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"},
            produces = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public @ResponseBody
    JSONObject valid(@RequestBody OtpGuardValidRequest validRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();

        try {
            String callerIp = httpRequest.getRemoteAddr();
            String callerUserAgent = httpRequest.getHeader(HttpHeaders.USER_AGENT);
            String callerDeviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = validRequest.getGid();
            String codeRaw = validRequest.getCode();

            // 根据 gid 获得 token, 根据 token 的 username 获得 account
            OtpGuardToken guardToken = otpGuardService.load(gid, OtpGuardToken.class);
            String username = guardToken.getUsername();

            List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
            if (accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }

            Account account = accounts.get(0);
            if (account == null || StringUtils.isBlank(account.getOtpSecret())){
                throw new Exception("Account [" + username + "] NO otp secret");
            }

            String otpSecret = account.getOtpSecret();
            // The expected code is computed on the server from the account's secret and stored
            // before valid is called. valid receives only the gid and the submitted code, so the
            // fresh code can reach it only through the stored token; reversing these steps would
            // leave valid without the current code.
            String totpByOtpSecret = TOTPUtils.generate(otpSecret);
            guardToken.setCode(totpByOtpSecret);

            otpGuardService.store(guardToken);

            // Whatever status comes back, code is 0 and result is "ok", so callers must read
            // data.status, not code, to learn whether the submitted code matched.
            GuardTokenStatus status = otpGuardService.valid(gid, codeRaw, null, null);
            data.put("status", status.getStatus());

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

    /*
        调用 otpGuardService.verify 校验 guard，返回其状态
     */
    @PostMapping(path = "/verify", consumes = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"},
            produces = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public @ResponseBody
    JSONObject verify(@RequestBody OtpGuardVerifyRequest verifyRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();

        try {
            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();
            String gid = verifyRequest.getGid();

            // Takes the gid plus the same username, state and claims inputs that init received.
            // Code 0 only means the call completed; the outcome is in data.status.
            GuardTokenStatus status = otpGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
            data.put("status", status.getStatus());
            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // code is not reset here; it is still -1 because 0 is assigned only after the status
            // has been put into data.
            message = e.getMessage();
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }
}
