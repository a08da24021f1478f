/*
 * Runs a federated-authentication guard as four JSON POST endpoints that share one guard token,
 * keyed by gid and kept by the guard service. init checks the account and creates the token. send
 * records the chosen federation type on the token and issues a callback code. valid turns the
 * provider's login code into local usernames and passes them to the guard service for checking,
 * and verify hands the final claims to that service. Each handler first runs the inherited attest
 * check and answers with code, message and data, where 0 means success.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.dingtalk.DingTalkUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.openweixin.OpenWeixinUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.workweixin.WorkWeixinUtils;
import com.mirario.insititute.attest.server.guard.domain.fedauth.FedAuthGuardToken;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FedAuthGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FedAuthGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FedAuthGuardThirdValidRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FedAuthGuardThirdVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;
import com.mirario.insititute.attest.server.remote.domain.federation.entity.Federation;
import com.mirario.insititute.attest.server.remote.domain.federation.service.UserSaFederationService;

import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every handler sits under this base path and needs appId and sceneId as query parameters, which
 * are checked together with the fixed attest id before the request body is used.
 */
@RequestMapping(
        path = {"/api/v1/guard/third/fedauth"}
)
@Controller
public class FedAuthGuardThirdController extends GuardThirdController {

    private static final Logger log = LoggerFactory.getLogger(FedAuthGuardThirdController.class);

    // Passed to validAttest in every handler, so a scene is accepted here only if the base class
    // check passes for this attest id.
    private static final String FED_AUTH_GUARD_ATTEST_ID = "fedauth";

    // Returned to callers as attestServerUrl by init; the built-in default applies only when the
    // property is not configured.
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    // The qualifier picks the federated-auth guard bean, which loads, stores and tracks the status
    // of the guard tokens that the handlers pass along by gid.
    @Autowired
    @Qualifier("fedAuthGuardService")
    private GuardService fedAuthGuardService;

    @Autowired
    private AccountService userSaAccountService;

    @Autowired
    private UserSaFederationService userSaFederationService;

    // Not used directly here; the getCasSaAttestService override hands it to the base class.
    @Autowired
    private CasSaAttestService casSaAttestService;

    // Only the Open Weixin switch defaults to true, so with no configuration init advertises only
    // openweixin. The DingTalk and Work Weixin paths stay off until switched on.
    @Value("${attest-server.fedauth.openweixin.enabled:true}")
    private boolean fedauthOpenweixinEnabled;

    // When the app id or the app secret resolves blank, doWechatAuth returns null before any
    // provider call is made.
    @Value("${attest-server.fedauth.openweixin.appid:}")
    private String fedauthOpenweixinAppId;

    @Value("${attest-server.fedauth.openweixin.appsecret:}")
    private String fedauthOpenweixinAppSecret;

    // Checked in init to list the type and checked again in doWorkweixinAuth, which returns null
    // while it is false.
    @Value("${attest-server.fedauth.workweixin.enabled:false}")
    private boolean fedauthWorkweixinEnabled;

    // A blank corp id or secret makes doWorkweixinAuth return null.
    @Value("${attest-server.fedauth.workweixin.corpid:}")
    private String fedauthWorkweixinCorpId;

    @Value("${attest-server.fedauth.workweixin.secret:}")
    private String fedauthWorkweixinSecret;

    // Checked in init and again in doDingtalkAuth, which returns null while it is false.
    @Value("${attest-server.fedauth.dingtalk.enabled:false}")
    private boolean fedauthDingtalkEnabled;

    // The DingTalk app id is used as the app key in both DingTalk lookups; a blank value makes
    // doDingtalkAuth return null.
    @Value("${attest-server.fedauth.dingtalk.appid:}")
    private String fedauthDingtalkAppId;

    @Value("${attest-server.fedauth.dingtalk.appsecret:}")
    private String fedauthDingtalkAppSecret;

    /* (non-Javadoc)
     * @see com.mirario.insititute.attest.server.guard.thirdapi.controller.GuardThirdController#getCasSaAttestService()
     */
    @Override
    protected CasSaAttestService getCasSaAttestService() {
        // Lets the base class reach the attest service that is injected into this controller.
        return casSaAttestService;
    }

    // Starts a guard session for a username. It returns a new gid and tells the client which
    // federation types are enabled and which of those the user has already bound.
    @PostMapping(path = "/init", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject init(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody FedAuthGuardThirdInitRequest initRequest
        ) {
        log.debug("FedAuthGuardInitRequest is {}", initRequest);

        // code starts at -1 and becomes 0 only at the end of the try block, so any exception
        // inside it leaves a failure code while keeping whatever data was already filled in.
        int code = -1;
        String message = null;
        try {
            // When the attest check fails, the base class error body is returned at once and
            // nothing else runs.
            super.validAttest(appId, sceneId, FED_AUTH_GUARD_ATTEST_ID);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        JSONObject data = new JSONObject();
        // Set before the try block, so failure responses also carry the server URL.
        data.put("attestServerUrl", attestServerPrefix);

        String gid = null;
        try {
            String username = initRequest.getUsername();
            String state = initRequest.getState();

            // Only the first matching account is used. When there is none, the thrown message
            // becomes the response message and code stays -1.
            List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
            if (accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }
            Account account = accounts.get(0);
            // The user's federations are keyed by type name, and the containsKey checks below test
            // them against openweixin, workweixin and dingtalk.
            Map<String, Federation> userFederations = userSaFederationService.loadByUserId(account.getUserId());

            // The token is created only after the account check, so an unknown username never gets
            // a gid.
            gid = fedAuthGuardService.init(username, state, initRequest.getAllClaims());
            data.put("gid", gid);

            JSONObject fedAuth = new JSONObject();
            fedAuth.put("openweixinEnabled", fedauthOpenweixinEnabled);
            fedAuth.put("workweixinEnabled", fedauthWorkweixinEnabled);
            fedAuth.put("dingtalkEnabled", fedauthDingtalkEnabled);

            // federatedTypes lists the enabled types in a fixed order: openweixin, workweixin,
            // dingtalk. userFederatedTypes keeps only those the user has also bound. For example,
            // with the defaults and a user bound only to dingtalk, the first list is
            // ["openweixin"] and the second is empty, because disabled types are never checked.
            List<String> federatedTypes = new ArrayList<>();
            List<String> userFederatedTypes = new ArrayList<>();
            if (fedauthOpenweixinEnabled) {
                federatedTypes.add("openweixin");
                if (userFederations.containsKey("openweixin")) {
                    userFederatedTypes.add("openweixin");
                }
            }
            if (fedauthWorkweixinEnabled) {
                federatedTypes.add("workweixin");
                if (userFederations.containsKey("workweixin")) {
                    userFederatedTypes.add("workweixin");
                }
            }
            if (fedauthDingtalkEnabled) {
                federatedTypes.add("dingtalk");
                if (userFederations.containsKey("dingtalk")) {
                    userFederatedTypes.add("dingtalk");
                }
            }
            fedAuth.put("federatedTypes", federatedTypes);
            fedAuth.put("userFederatedTypes", userFederatedTypes);
            data.put("fedAuth", fedAuth);

            // Success is signalled only after gid and the fedAuth block are both in data.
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

    // Records which federation type the client picked and, unless the token has expired, asks the
    // guard service for the callback code that valid later needs.
    @PostMapping(path = "/send", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject send(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody FedAuthGuardThirdSendRequest sendRequest,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse
    ) {

        int code = -1;
        String message = null;
        try {
            super.validAttest(appId, sceneId, FED_AUTH_GUARD_ATTEST_ID);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        JSONObject data = new JSONObject();
        try {
            @SuppressWarnings("unused")
            String ip = httpRequest.getRemoteAddr();
            @SuppressWarnings("unused")
            String userAgent = httpRequest.getHeader("user-agent");
            @SuppressWarnings("unused")
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = sendRequest.getGid();

            // The type from the request is stored on the token so that valid can dispatch on it.
            // If no token is found for the gid, nothing is stored and the status check below still
            // runs.
            FedAuthGuardToken guardToken = fedAuthGuardService.load(gid, FedAuthGuardToken.class);
            if (guardToken != null) {
                guardToken.setFederatedType(sendRequest.getFederatedType());
                fedAuthGuardService.store(guardToken);
            }

            // An expired token gives result "expired" with code -1 and no callback code. Any other
            // status goes on to fedAuthGuardService.send.
            GuardTokenStatus status = fedAuthGuardService.status(gid);
            if (GuardTokenStatus.EXPIRED.equals(status)) {
                data.put("result", "expired");

                code = -1;
            } else {
                // The callback code is sent back to the client, which submits it to valid as
                // callbackCode.
                String callbackCode = fedAuthGuardService.send(gid);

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

    // Checks the provider login code against the session. It resolves the provider identity to
    // local usernames and stores the guard service's resulting status in data.
    @PostMapping(path = "/valid", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject valid(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody FedAuthGuardThirdValidRequest validRequest,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse
    ) {
        int code = -1;
        String message = null;
        try {
            super.validAttest(appId, sceneId, FED_AUTH_GUARD_ATTEST_ID);
        } catch (GuardThirdException e) {
            code = e.getCode();
            message = e.getMessage();
            return error(code, message);
        }

        JSONObject data = new JSONObject();
        try {
            @SuppressWarnings("unused")
            String ip = httpRequest.getRemoteAddr();
            @SuppressWarnings("unused")
            String userAgent = httpRequest.getHeader("user-agent");
            @SuppressWarnings("unused")
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = validRequest.getGid();
            String codeRaw = validRequest.getCallbackCode();

            // A missing token is reported as code -1 with a message rather than thrown. data stays
            // empty in that case.
            FedAuthGuardToken guardToken = fedAuthGuardService.load(gid, FedAuthGuardToken.class);
            if (guardToken == null) {
                log.error("FedAuthGuardToken 为空.");

                code = -1;
                message = "FedAuthGuardToken 为空";
            } else {

                // Starts as the token's stored status and is replaced below, either by the
                // non-bind status or by the result of validBatch.
                GuardTokenStatus status = guardToken.getStatus();

                // The username comes from the token created in init, not from this request.
                String username = guardToken.getUsername();
                List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
                if (accounts == null || accounts.size() == 0) {
                    throw new Exception("Account [" + username + "] is not exist");
                }
                Account account = accounts.get(0);
                Map<String, Federation> userFederations = userSaFederationService.loadByUserId(account.getUserId());
                // If the user has not bound the type chosen in send, the token is marked
                // FEDERATION_NON_BIND and stored, and no provider is contacted.
                if (!userFederations.containsKey(guardToken.getFederatedType())) {
                    guardToken.setStatus(GuardTokenStatus.FEDERATION_NON_BIND);
                    fedAuthGuardService.store(guardToken);

                    status = guardToken.getStatus();
                } else {
                    // Stays an empty list when the stored type matches none of the three names.
                    // The helpers return null on any of their own failures.
                    List<String> usernameRaws = new ArrayList<>();
                    
                    String federatedType = guardToken.getFederatedType();
                    String fedAuthCode = validRequest.getFedAuthCode();
                    if ("openweixin".equals(federatedType)) {
                        usernameRaws = doWechatAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
                    } else if ("workweixin".equals(federatedType)) {
                        usernameRaws = doWorkweixinAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
                    } else if ("dingtalk".equals(federatedType)) {
                        usernameRaws = doDingtalkAuth(gid, codeRaw, federatedType, fedAuthCode, httpRequest, httpResponse);
                    }
                    // validBatch gets the gid, the callback code and the candidate usernames, and
                    // the status it returns decides the outcome.
                    status = fedAuthGuardService.validBatch(gid, codeRaw, usernameRaws, null);
                }

                // code is 0 and result is "ok" whenever a token was found, including the non-bind
                // case, so callers must read status to know the outcome.
                data.put("status", status.getStatus());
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

    // Turns an Open Weixin login code into the usernames of every account of the bound local user.
    // It returns null when the type is disabled, a credential is blank, the token is missing, the
    // lookup fails or the identity is unbound. Otherwise it returns a list that may be empty.
    private List<String> doWechatAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        if (!fedauthOpenweixinEnabled) {
            return null;
        }

        String appId = fedauthOpenweixinAppId;
        String appSecret = fedauthOpenweixinAppSecret;
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        if (StringUtils.isBlank(appSecret)) {
            return null;
        }

        // The token is loaded only to confirm the session still exists; its contents are not used
        // here.
        FedAuthGuardToken guardToken = fedAuthGuardService.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            log.error("doWechatAuth, FedAuthGuardToken 为空.");
            return null;
        }

        String code = fedAuthCode;
        String federatedId = null;
        try {
            // A blank code skips the provider call and leaves federatedId null. The check below
            // then throws, and the catch block turns that into a null return.
            if (StringUtils.isNotBlank(code)) {
                String jsonString = OpenWeixinUtils.getUserinfo(appId, appSecret, fedAuthCode);
                if (StringUtils.isNotBlank(jsonString)) {
                    log.debug("user from open weixin: {}", jsonString);

                    JSONObject jsonObject = JSONObject.parseObject(jsonString);
                    String openid = jsonObject.getString("openid");
                    String unionid = jsonObject.getString("unionid");
                    // unionid is preferred over openid when present:
                    // {"openid":"o1","unionid":"u1"} gives u1, while {"openid":"o1"} gives o1. The
                    // bound federation must be stored under the same id.
                    federatedId = openid;
                    if (StringUtils.isNotBlank(unionid)) {
                        federatedId = unionid;
                    }
                }
            }
            if (federatedId == null) {
                // Thrown only to reach the shared catch block, which logs a generic Open Weixin
                // login error and returns null.
                throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("微信登录异常");
            return null;
        }

        // The provider type plus the provider id lead to the federation record and its local
        // userId.
        Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
        if (federation == null) {
            // The log says this WeChat account is not yet bound and should first be bound on the
            // desktop login page.
            log.error("当前的微信号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
            return null;
        }

        List<Account> accounts = null;
        String userId = federation.getUserId();
        // Every account of that userId adds its username, so one provider identity can yield
        // several candidate usernames.
        accounts = userSaAccountService.loadAccountsByUserId(userId);
        
        List<String> usernameRaws = new ArrayList<>();
        if (accounts != null && accounts.size() > 0) {
            for (Account account : accounts) {
                String usernameRaw = account.getUsername();
                usernameRaws.add(usernameRaw);
            }
        }
        
        return usernameRaws;
    }

    // Same flow as doWechatAuth, but it uses the corp id and secret. WorkWeixinUtils.getUserId
    // returns the provider user id directly, with no choice between two ids.
    private List<String> doWorkweixinAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        if (!fedauthWorkweixinEnabled) {
            return null;
        }

        String corpId = fedauthWorkweixinCorpId;
        String corpSecret = fedauthWorkweixinSecret;
        if (StringUtils.isBlank(corpId)) {
            return null;
        }
        if (StringUtils.isBlank(corpSecret)) {
            return null;
        }

        // Like the Open Weixin path, the token is checked only for presence.
        FedAuthGuardToken guardToken = fedAuthGuardService.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            log.error("doWorkweixinAuth, FedAuthGuardToken 为空.");
            return null;
        }

        String code = fedAuthCode;
        String federatedId = null;
        try {
            // A blank code or a blank user id leaves federatedId null, which leads to the thrown
            // exception and a null return.
            if (StringUtils.isNotBlank(code)) {
                String userId = WorkWeixinUtils.getUserId(corpId, corpSecret, code);
                if (StringUtils.isNotBlank(userId)) {
                    federatedId = userId;
                }
            }
            if (federatedId == null) {
                throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("企业微信登录异常");
            return null;
        }

        // The Work Weixin user id is the key used to find the bound federation record.
        Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
        if (federation == null) {
            log.error("当前的企业微信帐号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
            return null;
        }

        List<Account> accounts = null;
        String userId = federation.getUserId();
        // All accounts of the bound user are collected, and their usernames are returned for
        // validBatch to check.
        accounts = userSaAccountService.loadAccountsByUserId(userId);
        
        List<String> usernameRaws = new ArrayList<>();
        if (accounts != null && accounts.size() > 0) {
            for (Account account : accounts) {
                String usernameRaw = account.getUsername();
                usernameRaws.add(usernameRaw);
            }
        }
        
        return usernameRaws;
    }

    // Same flow as the other helpers, except that DingTalk needs two lookups: the login code gives
    // user info holding a unionid, and that unionid gives the userid.
    private List<String> doDingtalkAuth(String gid, String codeRaw, String federatedType, String fedAuthCode, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        if (!fedauthDingtalkEnabled) {
            return null;
        }

        String appKey = fedauthDingtalkAppId;
        String appSecret = fedauthDingtalkAppSecret;
        if (StringUtils.isBlank(appKey)) {
            return null;
        }
        if (StringUtils.isBlank(appSecret)) {
            return null;
        }

        FedAuthGuardToken guardToken = fedAuthGuardService.load(gid, FedAuthGuardToken.class);
        if (guardToken == null) {
            log.error("doDingtalkAuth, FedAuthGuardToken 为空.");
            return null;
        }

        // A blank code skips both lookups and ends in the null return through the catch block.
        String tmpAuthCode = fedAuthCode;
        String federatedId = null;
        try {
            if (StringUtils.isNotBlank(tmpAuthCode)) {
                JSONObject jsonObjectUserinfo = DingTalkUtils.getUserinfoByCode(appKey, appSecret, tmpAuthCode);
                if (jsonObjectUserinfo != null) {
                    log.info("user from dingtalk: {}", jsonObjectUserinfo.toJSONString());

                    String unionid = jsonObjectUserinfo.getString("unionid");
                    // The unionid is passed on as read, even if the user info lacks it. A null
                    // answer here leaves federatedId null.
                    JSONObject jsonObjectUserid = DingTalkUtils.getUseridByUnionid(appKey, appSecret, unionid);
                    if (jsonObjectUserid != null) {
                        String userid = jsonObjectUserid.getString("userid");

                        // Unlike the Open Weixin path, the stored federation id is the DingTalk
                        // userid, not the unionid.
                        federatedId = userid;
                    }
                }
            }
            if (federatedId == null) {
                throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("钉钉登录异常");
            return null;
        }

        // The DingTalk userid finds the bound federation. When none exists, the log asks for the
        // account to be bound on the desktop login page.
        Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
        if (federation == null) {
            log.error("当前的钉钉号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
            return null;
        }

        List<Account> accounts = null;
        String userId = federation.getUserId();
        // Every account of the bound user adds its username to the candidate list returned to
        // valid.
        accounts = userSaAccountService.loadAccountsByUserId(userId);
        
        List<String> usernameRaws = new ArrayList<>();
        if (accounts != null && accounts.size() > 0) {
            for (Account account : accounts) {
                String usernameRaw = account.getUsername();
                usernameRaws.add(usernameRaw);
            }
        }
        
        return usernameRaws;
    }

    // Last step of the flow. The gid, username, state and all request claims go to the guard
    // service's verify, and the numeric status it returns is reported back.
    @PostMapping(path = "/verify", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public JSONObject verify(
            @RequestParam(name = "appId", required = true) String appId,
            @RequestParam(name = "sceneId", required = true) String sceneId,
            @RequestBody FedAuthGuardThirdVerifyRequest verifyRequest,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse
        ) {
        int code = -1;
        String message = null;

        try {
            super.validAttest(appId, sceneId, FED_AUTH_GUARD_ATTEST_ID);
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
            
            // Any exception from verify, including one for an unknown gid, is caught below, and
            // the response keeps code -1 with the exception message.
            GuardTokenStatus status = fedAuthGuardService.verify(gid, username, state, verifyRequest.getAllClaims());

            data.put("status", status.getStatus());

            // code is 0 whenever verify returns a status. Whether verification passed is carried
            // in data.status, not in code.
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

}
