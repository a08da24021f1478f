/*
 * Serves the app push guard flow under /api/guard/apppush, delegating every guard token operation
 * to the qualified GuardService and keying it by gid. The init endpoint hands back the gid, and
 * the send, status, verify, callback page and agree calls all pass that gid to the service. Send
 * enriches the stored token with usernames from the account service before asking the service to
 * send, and the callback and agree steps first resolve an id token through the JWT validator. The
 * JSON endpoints, other than callbackAgree, share one envelope of code, message and data, where
 * code is 0 on success and -1 when an exception was caught. The callback page renders a view
 * instead of returning JSON.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.apppush.AppPushGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.AppPushGuardAgreeRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.AppPushGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.AppPushGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.AppPushGuardStatusRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.AppPushGuardVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.token.JWTTokenValidator;

import io.jsonwebtoken.Claims;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@RequestMapping(path = "/api/guard/apppush")
@Controller
public class AppPushGuardController {

    private static final Logger log = LoggerFactory.getLogger(AppPushGuardController.class);

    /**
     * Returned to clients as attestServerUrl in the init response, and falls back to the localhost
     * default when the property is not set.
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    /**
     * The qualifier selects the app push implementation among the GuardService beans, and every
     * endpoint here routes its guard token work through this one bean.
     */
    @Autowired
    @Qualifier("appPushGuardService")
    private GuardService appPushGuardService;

    /**
     * Used by send to expand the token's username into account usernames, and by isTokenOwner to
     * accept any of those accounts as the owner.
     */
    @Autowired
    private AccountService userSaAccountService;

    /**
     * Turns an id token string into claims in callback and callbackAgree.
     */
    @Autowired
    private JWTTokenValidator jwtTokenValidator;

    /**
     * Creates a guard token from the request's username, state and claims, and returns the gid
     * that later calls use to refer to it.
     */
    @PostMapping(path = "/init",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseBody
    public JSONObject initAppPushGuard(
            @RequestBody AppPushGuardInitRequest initRequest
    ) {
        log.debug("AppPushGuardInitRequest is {}", initRequest);

        // Code stays -1 unless every step in the try block completes, and a caught exception only
        // puts its message into message. The send, status and verify endpoints follow the same
        // pattern.
        int code = -1;
        String message = null;
        JSONObject data = new JSONObject();

        // Placed before the try block so that failure responses carry the server URL as well.
        data.put("attestServerUrl", this.attestServerPrefix);

        try {
            String username = initRequest.getUsername();
            String state = initRequest.getState();
            String gid = appPushGuardService.init(username, state, initRequest.getAllClaims());
            data.put("gid", gid);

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

    /**
     * Prepares the token for gid with push usernames, then triggers the service's send and returns
     * the callback code it produces.
     */
    @PostMapping(path = "/send",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseBody
    public JSONObject send(
            @RequestBody AppPushGuardSendRequest sendRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;
        JSONObject data = new JSONObject();

        try {
            String remoteAddr = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = sendRequest.getGid();

            AppPushGuardToken guardToken = appPushGuardService.load(gid, AppPushGuardToken.class);
            // A missing token is reported as code -1 with a message instead of being thrown, so
            // data stays empty.
            if (guardToken == null) {
                log.error("AppPushGuardToken 为空.");
                code = -1;
                message = "AppPushGuardToken 为空";
            } else {
                String username = guardToken.getUsername();

                List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
                // A null or empty account list throws, so nothing is stored or sent and code stays
                // -1.
                if (accounts == null || accounts.size() == 0) {
                    throw new Exception("Account [" + username + "] is not exist");
                }
                // Collects the username of each linked account in list order, so accounts named a
                // and b give pushUsernames [a, b].
                List<String> pushUsernames = new ArrayList<>();
                for (Account acc : accounts) {
                    pushUsernames.add(acc.getUsername());
                }
                guardToken.setPushUsernames(pushUsernames);
                // The store call comes before send(gid), so the token saved under gid already
                // holds the push usernames when send runs.
                appPushGuardService.store(guardToken);

                String callbackCode = appPushGuardService.send(gid);

                data.put("result", "ok");
                data.put("callbackCode", callbackCode);

                code = 0;
            }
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

    /**
     * Reports the service's numeric status for gid in data.status.
     */
    @PostMapping(path = "/status",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseBody
    public JSONObject status(
            @RequestBody AppPushGuardStatusRequest statusRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;
        JSONObject data = new JSONObject();

        try {
            String remoteAddr = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = statusRequest.getGid();
            GuardTokenStatus status = appPushGuardService.status(gid);

            data.put("status", status.getStatus());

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

    /**
     * Passes gid, username, state and all request claims to the service's verify, and returns the
     * resulting numeric status.
     */
    @PostMapping(path = "/verify",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseBody
    public JSONObject verify(
            @RequestBody AppPushGuardVerifyRequest verifyRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;
        JSONObject data = new JSONObject();

        try {
            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();
            String gid = verifyRequest.getGid();

            GuardTokenStatus status = appPushGuardService.verify(gid, username, state, verifyRequest.getAllClaims());

            data.put("status", status.getStatus());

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

    /**
     * Renders the callback page for gid and code after checking the caller's id token and the
     * guard token's status, and any failure renders the error view with a message.
     */
    @RequestMapping(path = "/open/callback.html")
    public ModelAndView callback(
            @RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
            @RequestParam(name = "idToken", required = false) String idTokenInQuery,
            @RequestParam(name = "gid", required = true) String gid,
            @RequestParam(name = "code", required = true) String codeRaw,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        ModelAndView callbackView = new ModelAndView("apppush/open/callback/callback");
        ModelAndView errorView = new ModelAndView("apppush/open/callback/error");

        try {
            String idToken = null;
            // The header is checked first and idToken is set from it, so the query parameter is
            // used only when the header is blank. For example, a header of abc and a query of xyz
            // resolve to abc.
            if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
                idToken = idTokenInHeader;
            }
            if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
                idToken = idTokenInQuery;
            }

            if (StringUtils.isBlank(idToken)) {
                log.error("Id-Token 为空.");
                errorView.addObject("error", "Id-Token 为空");
                return errorView;
            }

            // A null claims result is treated as an invalid token and shown on the error view.
            Claims idTokenClaims = jwtTokenValidator.getClaimsFromToken(idToken);
            if (idTokenClaims == null) {
                log.error("Id-Token 无效. {}", idToken);
                errorView.addObject("error", "Id-Token 无效");
                return errorView;
            }

            GuardTokenStatus status = appPushGuardService.status(gid);
            // Only a status of exactly 1 continues, so any other value, such as 0 or 2, renders
            // the error view showing that status in the log.
            if (1 != status.getStatus()) {
                log.error("GuardToken status error. status is {}", status.getStatus());
                errorView.addObject("error", "GuardToken 状态无效");
                return errorView;
            }

            // These four values are the model the callback template receives, including the raw
            // code and the resolved id token.
            callbackView.addObject("status", status.getStatus());
            callbackView.addObject("gid", gid);
            callbackView.addObject("code", codeRaw);
            callbackView.addObject("idToken", idToken);
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            errorView.addObject("error", e.getMessage());
            return errorView;
        }


        log.debug("show callback view");

        return callbackView;
    }

    /**
     * Applies the user's agree or disagree choice to the guard token for gid, identifying the user
     * by the id token's subject. Its envelope differs from the other endpoints: failures carry an
     * error object instead of data, and message is always null. Code 10000 means no id token was
     * given, 500 means an exception occurred, and 0 means success.
     */
    @PostMapping(path = "/open/callback/agree",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseBody
    public JSONObject callbackAgree(
            @RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
            @RequestParam(name = "idToken", required = false) String idTokenInQuery,
            @RequestBody AppPushGuardAgreeRequest agreeRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        JSONObject result = new JSONObject();
        int code = -1;
        String message = null;
        JSONObject data = new JSONObject();

        try {
            String idToken = null;
            // Uses the same precedence as callback: a non-blank header wins over the query
            // parameter.
            if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
                idToken = idTokenInHeader;
            }
            if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
                idToken = idTokenInQuery;
            }

            // With both the header and the query blank, the method returns code 10000 at once
            // without touching the guard token.
            if (StringUtils.isBlank(idToken)) {
                log.error("Id-Token 为空.");
                code = 10000;
                JSONObject error = new JSONObject();
                error.put("error", "Id-Token 为空.");
                result.put("code", code);
                result.put("message", message);
                result.put("error", error);
                return result;
            }

            Claims idTokenClaims = jwtTokenValidator.getClaimsFromToken(idToken);

            // The token's subject is the username used by both branches, for validation on agree
            // and for the ownership check on disagree.
            String usernameRaw = idTokenClaims.getSubject();

            String gid = agreeRequest.getGid();
            String codeRaw = agreeRequest.getCode();
            // An empty map is passed as the claims to valid, so no request-supplied claims reach
            // the service here.
            Map<String, Object> claimsRaw = new HashMap<>();

            if (agreeRequest.isAgree()) {
                // On agree, the service validates gid with the submitted code and the subject
                // username, and the returned status goes into data.status.
                GuardTokenStatus status = appPushGuardService.valid(gid, codeRaw, usernameRaw, claimsRaw);
                data.put("status", status.getStatus());
                log.debug("agree, status is {}", status.getStatus());
            } else {
                // On disagree, the token must exist and belong to the caller before cancel runs.
                // Either failure throws, which gives code 500 and leaves the token un-cancelled.
                AppPushGuardToken guardToken = appPushGuardService.load(gid, AppPushGuardToken.class);
                if (guardToken == null) {
                    throw new Exception("AppPushGuardToken 为空");
                }
                if (!isTokenOwner(guardToken, usernameRaw)) {
                    throw new Exception("GuardToken 与当前用户不匹配");
                }
                GuardTokenStatus status = appPushGuardService.cancel(gid);
                data.put("status", status.getStatus());
                log.debug("disagree, status is {}", status.getStatus());
            }

            // Set only after either branch finishes without throwing.
            data.put("result", "ok");

            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            code = 500;
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            result.put("code", code);
            result.put("message", message);
            result.put("error", error);
            return result;
        }

        log.debug("agree return ok");

        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /**
     * Returns true when username equals the token's username or the username of any account loaded
     * for the token's username, and a blank username always returns false. For example, with token
     * username u whose accounts are u and u2, a caller of u2 passes while u3 does not. A null
     * account list allows only the direct match.
     */
    private boolean isTokenOwner(AppPushGuardToken guardToken, String username) throws Exception {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        if (username.equals(guardToken.getUsername())) {
            return true;
        }
        List<Account> accounts = userSaAccountService.loadAccountsByUsername(guardToken.getUsername());
        if (accounts != null) {
            for (Account acc : accounts) {
                if (username.equals(acc.getUsername())) {
                    return true;
                }
            }
        }
        return false;
    }
}
