/*
 * Runs the app-push guard flow for third-party callers over JSON endpoints, plus a browser
 * callback page. init checks the caller, a timestamp and a signature, then creates a guard token
 * and returns its gid. send, status and verify take that gid to push to the user's accounts,
 * report the token's state, or verify it. The callback page and the agree endpoint authenticate
 * the pushed user by an ID token and then accept or cancel the token. Caller checks come from the
 * GuardThirdController superclass, which reaches CasSaAttestService through the
 * getCasSaAttestService override, and each JSON reply has code, message and data, with code 0 on
 * success.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.apppush.AppPushGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.AppPushGuardThirdAgreeRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.AppPushGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.AppPushGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.AppPushGuardThirdStatusRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.AppPushGuardThirdVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;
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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

// AppPush保护器
@RequestMapping(path="/api/v1/guard/third/apppush")
@Controller
public class AppPushGuardThirdController extends GuardThirdController {

    private static final Logger log = LoggerFactory.getLogger(AppPushGuardThirdController.class);

    /**
     * Attest id passed to validAttest by init, send, status and verify, so each checks the appId
     * and sceneId pair against the app-push guard.
     */
    private static final String APP_PUSH_GUARD_ATTEST_ID = "apppush";

    /**
     * Used only by init, which returns it to the caller as attestServerUrl; the localhost default
     * applies when the property is not set.
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    /**
     * The qualifier picks the GuardService bean named appPushGuardService, which every endpoint
     * here uses for token init, load, store, send, status, verify, valid and cancel.
     */
    @Autowired
    @Qualifier("appPushGuardService")
    private GuardService appPushGuardService;

    /**
     * Maps a guard token's username to its list of accounts: send pushes to all of them, and a
     * refusal in callbackAgree is accepted only from one of them.
     */
    @Autowired
    private AccountService userSaAccountService;

    @Autowired
    private CasSaAttestService casSaAttestService;

    /**
     * Turns the ID token from the callback page or the agree request into claims; its subject is
     * the username that agree or refuse acts for.
     */
    @Autowired
    private JWTTokenValidator jwtTokenValidator;

    /**
     * Hook through which the superclass validation helpers get the attest service.
     */
    @Override
    protected CasSaAttestService getCasSaAttestService() {
        return this.casSaAttestService;
    }

    // 初始化, 生成gid
    @PostMapping(
            path = "/init",
            consumes = {"application/json;charset=UTF-8"},
            produces = {"application/json;charset=UTF-8"}
    )
    @ResponseBody
    public JSONObject init(
            @RequestParam(name="appId", required=true) String appId,
            @RequestParam(name="sceneId", required=true) String sceneId,
            @RequestParam(name="timestamp", required=true) String timestamp,
            @RequestParam(name="sign", required=true) String sign,
            @RequestBody AppPushGuardThirdInitRequest initRequest
    ) {
        // Logged before any checks, so requests that fail validation are logged too.
        log.debug("AppPushGuardInitRequest is {}", initRequest);

        // Starts at -1 and becomes 0 only when the service call succeeds, so a failure leaves -1
        // with the exception message.
        int code = -1;
        String message = null;

        // Checks run in order and stop at the first GuardThirdException, whose code and message go
        // back through error(); the service is not called in that case.
        try {
            // 验证参数
            super.validAttest(appId, sceneId, APP_PUSH_GUARD_ATTEST_ID);
            super.validTimestamp(timestamp);

            // 验证签名
            String data = appId + sceneId + timestamp;
            // Empty or null fields add nothing and there are no separators, so the caller must
            // sign the same concatenation in this order; e.g. appId a1, sceneId s1, timestamp 123,
            // username bob and only state xy set gives a1s1123bobxy.
            data += (StringUtils.isNotEmpty(initRequest.getUsername()) ? initRequest.getUsername() : "");
            data += (StringUtils.isNotEmpty(initRequest.getRemoteIp()) ? initRequest.getRemoteIp() : "");
            data += (StringUtils.isNotEmpty(initRequest.getUserAgent()) ? initRequest.getUserAgent() : "");
            data += (StringUtils.isNotEmpty(initRequest.getDeviceId()) ? initRequest.getDeviceId() : "");
            data += (StringUtils.isNotEmpty(initRequest.getState()) ? initRequest.getState() : "");
            // The signature is checked against the appId's key over the whole concatenation, so
            // changing any signed field breaks the match.
            super.validSign(appId, data, sign);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        // Created before the service call, so attestServerUrl is returned even when init fails and
        // gid is missing.
        JSONObject data = new JSONObject();
        data.put("attestServerUrl", this.attestServerPrefix);

        try {
            String username = initRequest.getUsername();
            String state = initRequest.getState();
            // The gid returned here identifies the token in every later call, so the caller must
            // keep it.
            String gid = this.appPushGuardService.init(username, state, initRequest.getAllClaims());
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

    // 发送消息
    @PostMapping(
            path = "/send",
            consumes = {"application/json;charset=UTF-8"},
            produces = {"application/json;charset=UTF-8"}
    )
    @ResponseBody
    public JSONObject send(
            @RequestParam(name="appId", required=true) String appId,
            @RequestParam(name="sceneId", required=true) String sceneId,
            @RequestBody AppPushGuardThirdSendRequest sendRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;

        // Only appId and sceneId are checked here; send takes no timestamp or signature.
        try {
            // 验证参数
            super.validAttest(appId, sceneId, APP_PUSH_GUARD_ATTEST_ID);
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
            // Returns null when no token is found for the gid; that case replies with code -1 and
            // no exception.
            AppPushGuardToken guardToken = this.appPushGuardService.load(gid, AppPushGuardToken.class);
            if (guardToken == null) {
                log.error("AppPushGuardToken 为空.");
                code = -1;
                message = "AppPushGuardToken 为空";
            } else {
                String username = guardToken.getUsername();
                List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(username);
                // A null or empty account list is thrown as an exception, so the reply carries
                // code -1 and the not-exist message.
                if (accounts == null || accounts.size() == 0) {
                    throw new Exception("Account [" + username + "] is not exist");
                }
                // Push targets are the usernames of every account found; e.g. token user bob with
                // accounts bob and bob2 pushes to both.
                List<String> pushUsernames = new ArrayList<>();
                for (Account acc : accounts) {
                    pushUsernames.add(acc.getUsername());
                }
                guardToken.setPushUsernames(pushUsernames);
                // The updated token is stored before send, which receives only the gid and the
                // callback path, so the targets set above are saved under that gid first.
                this.appPushGuardService.store(guardToken);
                // This path is the class mapping plus the callback mapping below, so the pushed
                // link opens the callback method of this controller.
                String callbackCode = this.appPushGuardService.send(gid, new String[]{"/api/v1/guard/third/apppush/open/callback.html"});

                // callbackCode is returned to the caller along with the ok result.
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

    // 查询令牌状态
    @PostMapping(
            path = "/status",
            consumes = {"application/json;charset=UTF-8"},
            produces = {"application/json;charset=UTF-8"}
    )
    @ResponseBody
    public JSONObject status(
            @RequestParam(name="appId", required=true) String appId,
            @RequestParam(name="sceneId", required=true) String sceneId,
            @RequestBody AppPushGuardThirdStatusRequest statusRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;
        // Like send, status checks only appId and sceneId, with no timestamp or signature.
        try {
            // 验证参数
            super.validAttest(appId, sceneId, APP_PUSH_GUARD_ATTEST_ID);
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

            String gid = statusRequest.getGid();
            GuardTokenStatus status = this.appPushGuardService.status(gid);
            // Returns both the numeric status and the enum constant name, so callers can use
            // either.
            data.put("status", status.getStatus());
            data.put("statusCode", status.name());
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

    // 验证
    @PostMapping(
            path = "/verify",
            consumes = {"application/json;charset=UTF-8"},
            produces = {"application/json;charset=UTF-8"}
    )
    @ResponseBody
    public JSONObject verify(
            @RequestParam(name="appId", required=true) String appId,
            @RequestParam(name="sceneId", required=true) String sceneId,
            @RequestParam(name="timestamp", required=true) String timestamp,
            @RequestParam(name="sign", required=true) String sign,
            @RequestBody AppPushGuardThirdVerifyRequest verifyRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;

        try {
            // 验证参数
            super.validAttest(appId, sceneId, APP_PUSH_GUARD_ATTEST_ID);
            super.validTimestamp(timestamp);

            // 验证签名
            String data = appId + sceneId + timestamp;
            // gid is appended without an empty check; a null gid adds the text null under Java
            // string concatenation, so the caller would have to sign that too.
            data += verifyRequest.getGid();
            data += (StringUtils.isNotEmpty(verifyRequest.getUsername()) ? verifyRequest.getUsername() : "");
            data += (StringUtils.isNotEmpty(verifyRequest.getRemoteIp()) ? verifyRequest.getRemoteIp() : "");
            data += (StringUtils.isNotEmpty(verifyRequest.getUserAgent()) ? verifyRequest.getUserAgent() : "");
            data += (StringUtils.isNotEmpty(verifyRequest.getDeviceId()) ? verifyRequest.getDeviceId() : "");
            data += (StringUtils.isNotEmpty(verifyRequest.getState()) ? verifyRequest.getState() : "");
            // The verify signature covers gid plus the same optional fields as init, in the same
            // order after gid.
            super.validSign(appId, data, sign);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        JSONObject data = new JSONObject();

        try {
            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();
            String gid = verifyRequest.getGid();
            // verify gets the gid with the caller's username, state and claims, and only the
            // numeric status goes back.
            GuardTokenStatus status = this.appPushGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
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

    // 回调
    @RequestMapping(
            path = "/open/callback.html"
    )
    public ModelAndView callback(
            @RequestHeader(name="X-Id-Token", required=false) String idTokenInHeader,
            @RequestParam(name="idToken", required=false) String idTokenInQuery,
            @RequestParam(name="gid", required=true) String gid,
            @RequestParam(name="code", required=true) String codeRaw,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        // Two views are prepared; every failure returns errorView with an error attribute, and
        // only a full pass returns callbackView.
        ModelAndView callbackView = new ModelAndView("apppush/open/callback/callback");
        ModelAndView errorView = new ModelAndView("apppush/open/callback/error");

        try {
            // Since idToken starts as null, a non-blank header wins and the query parameter is
            // used only when the header is blank.
            String idToken = null;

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

            Claims idTokenClaims = this.jwtTokenValidator.getClaimsFromToken(idToken);
            // A null claims result means the token was not accepted, and the error page is shown.
            if (idTokenClaims == null) {
                log.error("Id-Token 无效.");
                errorView.addObject("error", "Id-Token 无效");
                return errorView;
            }

            GuardTokenStatus status = this.appPushGuardService.status(gid);
            // The page renders only when the token status is 1; any other status shows the error
            // page with its number in the log.
            if (1 != status.getStatus()) {
                log.error("GuardToken status error. status is {}", status.getStatus());
                errorView.addObject("error", "GuardToken 状态无效");
                return errorView;
            }

            // gid, code and idToken go to the page so it can pass them back, for example to the
            // agree endpoint below.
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

    // 回调同意
    @PostMapping(
            path = "/open/callback/agree",
            consumes = {"application/json;charset=UTF-8"},
            produces = {"application/json;charset=UTF-8"}
    )
    @ResponseBody
    public JSONObject callbackAgree(
            @RequestHeader(name="X-Id-Token", required=false) String idTokenInHeader,
            @RequestParam(name="idToken", required=false) String idTokenInQuery,
            @RequestBody AppPushGuardThirdAgreeRequest agreeRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) {
        // Failure replies carry an error object in place of data, and message stays null on every
        // path.
        JSONObject result = new JSONObject();

        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        try {
            String idToken = null;

            // Same order as callback: the header token, then the query parameter only when the
            // header is blank.
            if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
                idToken = idTokenInHeader;
            }

            if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
                idToken = idTokenInQuery;
            }

            if (StringUtils.isBlank(idToken)) {
                log.error("Id-Token 为空.");
                // A missing ID token returns code 10000, apart from the 500 used for exceptions
                // below.
                code = 10000;
                JSONObject error = new JSONObject();
                error.put("error", "Id-Token 为空.");
                result.put("code", code);
                result.put("message", message);
                result.put("error", error);
                return result;
            }

            // Claims are not null-checked here; a null result makes getSubject throw, which the
            // catch turns into code 500.
            Claims idTokenClaims = this.jwtTokenValidator.getClaimsFromToken(idToken);
            // The token subject is the acting username for both agree and refuse.
            String usernameRaw = idTokenClaims.getSubject();

            String gid = agreeRequest.getGid();
            String codeRaw = agreeRequest.getCode();
            // An empty map is passed, so valid receives no extra claims from this endpoint.
            Map<String, Object> claimsRaw = new HashMap<>();

            if (agreeRequest.isAgree()) {
                // Agreeing passes the gid, the code from the callback page and the subject to
                // valid, which decides the new status.
                GuardTokenStatus status = this.appPushGuardService.valid(gid, codeRaw, usernameRaw, claimsRaw);
                data.put("status", status.getStatus());
                log.debug("agree, status is {}", status.getStatus());
            } else {
                AppPushGuardToken guardToken = this.appPushGuardService.load(gid, AppPushGuardToken.class);
                if (guardToken == null) {
                    throw new Exception("AppPushGuardToken 为空");
                }
                // Refusing is allowed only when the subject equals the username of one of the
                // token user's accounts; e.g. token user bob with accounts bob and bob2 lets bob2
                // refuse, while eve gets an exception and code 500.
                boolean accountMatched = false;
                List<Account> accounts = this.userSaAccountService.loadAccountsByUsername(guardToken.getUsername());
                if (accounts != null && usernameRaw != null) {
                    for (Account acc : accounts) {
                        if (usernameRaw.equals(acc.getUsername())) {
                            accountMatched = true;
                            break;
                        }
                    }
                }
                if (!accountMatched) {
                    throw new Exception("GuardToken 用户不匹配");
                }
                // cancel runs only after the account match, and its resulting status is returned.
                GuardTokenStatus status = this.appPushGuardService.cancel(gid);
                data.put("status", status.getStatus());
                log.debug("disagree, status is {}", status.getStatus());
            }
            data.put("result", "ok");
            code = 0;
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // Every exception on either path, including a missing token or a user mismatch, is
            // answered with code 500 and the exception message in error.
            code = 500;
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            result.put("code", code);
            result.put("message", message);
            result.put("error", error);
            return result;
        }

        log.debug("agree return ok");

        // Reached only when agree or refuse succeeded, so code is 0 here.
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

}
