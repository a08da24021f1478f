/*
 * Runs the face-verification guard flow over HTTP as a Spring MVC controller, with every guard
 * token kept in the guard service and keyed by gid. A client calls /init to get a gid, then /send
 * to get a callback code. /send also returns a QR image link when the token is browser-initiated,
 * or a face-verify URL carrying extra parameters when it is app-initiated. /status and /verify
 * read the token's state through the service. /submit takes the photo and checks the account, the
 * ID token or device id, a five-minute timestamp window and an RSA signature, then stores the
 * photo on the token and calls valid with the code. The JSON handlers answer with code, message
 * and data, where 0 means success and -1 means an exception whose message is passed back.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.core.utils.QrCodeGenerator;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.RSAUtils;
import com.mirario.insititute.attest.server.guard.domain.faceverify.FaceVerifyGuardToken;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FaceVerifyGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FaceVerifyGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FaceVerifyGuardStatusRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FaceVerifyGuardSubmitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.FaceVerifyGuardVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.securitykey.service.SecurityKeyService;
import com.mirario.insititute.attest.server.remote.domain.token.JWTTokenValidator;

import io.jsonwebtoken.Claims;

import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

// 刷脸核身 Guard 接口：浏览器端发起时生成二维码供手机扫码，App 端发起时直接返回要打开的刷脸地址
@RequestMapping(path = "/api/guard/faceverify")
@Controller
public class FaceVerifyGuardController {

    private static final Logger log = LoggerFactory.getLogger(FaceVerifyGuardController.class);

    /**
     * http://localhost:8071/attest
     */
    @Value("${attest-server.prefix:http://localhost:8071/attest}")
    private String attestServerPrefix;

    @Value("${attest-server.faceverify.superapp.urlScheme:superapp}")
    private String superappUrlScheme;

    /**
     * The qualifier picks the face-verify implementation among GuardService beans; init, send,
     * load, status, verify, store and valid all go through it.
     */
    @Autowired
    @Qualifier("faceVerifyGuardService")
    private GuardService faceVerifyGuardService;

    /**
     * Used only by /submit, to resolve the username saved in the guard token into accounts.
     */
    @Autowired
    private AccountService userSaAccountService;

    /**
     * Supplies the client's public key PEM for a username and device id pair, used for the /submit
     * signature check.
     */
    @Autowired
    private SecurityKeyService securityKeyService;

    /**
     * Parses the ID token sent with browser-initiated submits.
     */
    @Autowired
    private JWTTokenValidator jwtTokenValidator;

    /**
     * 初始化
     */
    @PostMapping(path = "/init",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public JSONObject initFaceVerifyGuard(@RequestBody FaceVerifyGuardInitRequest initRequest) {
        log.debug("FaceVerifyGuardInitRequest is {}", initRequest);
        // Code stays -1 unless the service call returns, so any exception yields -1 with the
        // exception's message.
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        // Put before the try block, so the server URL is in the reply even when init fails.
        data.put("attestServerUrl", this.attestServerPrefix);

        try {
            // username/state(team)
            String username = initRequest.getUsername();
            String state = initRequest.getState();
            // The gid returned here is the key that every later endpoint uses to find this token.
            String gid = this.faceVerifyGuardService.init(username, state, initRequest.getAllClaims());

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
     * 开始启动 Guard
     */
    @PostMapping(path = "/send",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public JSONObject send(@RequestBody FaceVerifyGuardSendRequest sendRequest,
                           HttpServletRequest httpRequest,
                           HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        try {

            String remoteAddr = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = sendRequest.getGid();
            // The callback code returned here is later sent back as code in /submit, which passes
            // it to valid with the gid.
            String callbackCode = this.faceVerifyGuardService.send(gid);

            data.put("result", "ok");
            data.put("callbackCode", callbackCode);

            // The token is loaded after send, so the flags read below reflect the stored token; if
            // load returns null, the next call throws and the reply ends with code -1.
            FaceVerifyGuardToken guardToken = this.faceVerifyGuardService.load(gid, FaceVerifyGuardToken.class);
            // 如果是从浏览器端发起的刷脸核身，则生成一副二维码
            if (guardToken.isBrowser()) {
                // For gid g1 and callback code c1 this yields the prefix followed by
                // /api/guard/faceverify/open/scanFaceverify/g1/c1.png. The browser and app checks
                // are independent, so the reply may carry either entry, both or neither.
                data.put("scanFaceverify", this.attestServerPrefix + String.format("/api/guard/faceverify/open/scanFaceverify/%s/%s.png", gid, callbackCode));
            }

            // 如果是从APP端发起的刷脸核身，则返回要打开的APP线索信息
            if (guardToken.isAppDevice()) {
                String url = guardToken.getFaceverifyUrl();
                // Parameters are joined with & only, so a stored URL u?a=1 becomes
                // u?a=1&action=send&attestServerUrl=<prefix>&attestFaceVerifySubmitUrl=/api/guard/faceverify/submit.
                url += "&action=send";
                url += "&attestServerUrl=" + this.attestServerPrefix;
                url += "&attestFaceVerifySubmitUrl=/api/guard/faceverify/submit";
                data.put("faceverifyUrl", url);
            }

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
     * Serves the QR image linked from /send. The callbackCode path segment is part of the URL
     * only; the image content depends on the gid alone.
     */
    @GetMapping(path = "/open/scanFaceverify/{gid}/{callbackCode}.png")
    public void scanFaceverify(@PathVariable(name = "gid") String gid,
                               @PathVariable(name = "callbackCode") String callbackCode,
                               HttpServletRequest httpRequest,
                               HttpServletResponse httpResponse) {

        // Set before anything else, so the response is typed as PNG even when no image is written,
        // as happens for tokens that are not browser-initiated.
        httpResponse.setContentType("image/png");

        try {

            FaceVerifyGuardToken guardToken = this.faceVerifyGuardService.load(gid, FaceVerifyGuardToken.class);
            // 如果是从浏览器端发起的刷脸核身，则生成一副二维码
            if (guardToken.isBrowser()) {
                String url = guardToken.getFaceverifyUrl();
                // Same link as the app case in /send, except action=scan.
                url += "&action=scan";
                url += "&attestServerUrl=" + this.attestServerPrefix;
                url += "&attestFaceVerifySubmitUrl=/api/guard/faceverify/submit";

                // Writes a 256 by 256 pixel QR code straight into the servlet response.
                QrCodeGenerator.getQrCodeWithUrl(url, 256, 256, httpResponse);
            }

        } catch (Exception e) {
            // Failures are only printed; the client gets whatever was already written, possibly an
            // empty body.
            e.printStackTrace();
        }
    }

    /**
     * 获得 Guard 状态信息
     */
    @PostMapping(path = "/status",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public JSONObject status(@RequestBody FaceVerifyGuardStatusRequest statusRequest,
                             HttpServletRequest httpRequest,
                             HttpServletResponse httpResponse) {

        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        try {

            String remoteAddr = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            String gid = statusRequest.getGid();
            // The reply carries both the value from getStatus and the enum constant's name.
            GuardTokenStatus status = this.faceVerifyGuardService.status(gid);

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

    /**
     * 验证一个 Guard
     */
    @PostMapping(path = "/verify",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public JSONObject verify(@RequestBody FaceVerifyGuardVerifyRequest verifyRequest,
                             HttpServletRequest httpRequest,
                             HttpServletResponse httpResponse) {
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        try {

            // username/state(team)
            String username = verifyRequest.getUsername();
            String state = verifyRequest.getState();

            String gid = verifyRequest.getGid();
            // The outcome depends entirely on the service; only its status value is returned.
            GuardTokenStatus status = this.faceVerifyGuardService.verify(gid, username, state, verifyRequest.getAllClaims());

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

    @PostMapping(path = "/submit",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public JSONObject submit(@RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader, @RequestParam(name = "idToken", required = false) String idTokenInQuery,
                             @RequestBody FaceVerifyGuardSubmitRequest submitRequest,
                             HttpServletRequest httpRequest,
                             HttpServletResponse httpResponse) {
        // Created up front for the normal path; early rejections return the differently shaped
        // object from errorResult instead.
        JSONObject result = new JSONObject();
        int code = -1;
        String message = null;

        JSONObject data = new JSONObject();
        try {

            String remoteAddr = httpRequest.getRemoteAddr();
            String userAgent = httpRequest.getHeader("user-agent");
            String deviceId = httpRequest.getHeader("X-Attest-Device-Id");

            // 逐一验证，然后判断 gid，返回是否成功，然后分情况给予不同的后续更多信息
            String gid = submitRequest.getGid();
            String codeRaw = submitRequest.getCode();
            String photoFileBase64 = submitRequest.getPhotoFileBase64();

            FaceVerifyGuardToken guardToken = this.faceVerifyGuardService.load(gid, FaceVerifyGuardToken.class);

            // 如果后台没有保存过这个 Guard Token，那么报错
            if (guardToken == null) {
                log.error("FaceVerifyGuardToken 为空.");
                // Code is still -1 at this point, so a missing token gives code -1 in the error
                // shape.
                return errorResult(code, "FaceVerifyGuardToken 为空.");
            }

            // 根据 guardToken 中的 username 加载账号
            String username = guardToken.getUsername();
            // Accounts are looked up by the username saved in the guard token, not by the username
            // in the request.
            List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
            if (accounts == null || accounts.size() == 0) {
                throw new Exception("Account [" + username + "] is not exist");
            }
            // The first account's userId is the one stored with the photo, even when a later
            // account in the list is the one whose username matched.
            Account account = accounts.get(0);

            // 验证 username
            boolean matchsUsername = false;
            // The request username must equal the username of at least one loaded account,
            // compared case-sensitively with equals.
            for (Account acc : accounts) {
                if (acc.getUsername().equals(submitRequest.getUsername())) {
                    matchsUsername = true;
                    break;
                }
            }
            if (!matchsUsername) {
                log.error("用户信息不一致.");
                return errorResult(9999, "用户信息不一致.");
            }

            // 如果是浏览器发起的刷脸核身，那么校验 IdToken
            if (guardToken.isBrowser()) {

                // Id-Token 校验
                String idToken = null;
                // When both are non-blank the header wins, since the query value is taken only
                // while idToken is still null.
                if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
                    idToken = idTokenInHeader;
                }
                if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
                    idToken = idTokenInQuery;
                }
                if (StringUtils.isBlank(idToken)) {
                    log.error("Id-Token 为空.");
                    return errorResult(10000, "Id-Token 为空.");
                }

                // The token subject must equal the request username and its deviceId claim must
                // equal the request device id. If either value is null, equals throws and the
                // catch block returns code -1.
                Claims idTokenClaims = jwtTokenValidator.getClaimsFromToken(idToken);
                String usernameInIdToken = idTokenClaims.getSubject();
                if (!usernameInIdToken.equals(submitRequest.getUsername())) {
                    log.error("用户信息不一致.");
                    return errorResult(9999, "用户信息不一致.");
                }
                String deviceIdInIdToken = idTokenClaims.get("deviceId", String.class);
                if (!deviceIdInIdToken.equals(submitRequest.getDeviceId())) {
                    log.error("设备信息不一致.");
                    return errorResult(9999, "设备信息不一致.");
                }
            }

            // 如果是 App 设备发起的刷脸核身，那么校验 DeviceId
            if (guardToken.isAppDevice()) {

                // DeviceId 校验
                String deviceIdInGuardToken = String.valueOf(guardToken.getClaims().get("__deviceId"));
                // String.valueOf turns a missing __deviceId claim into the text null, which a real
                // device id will not equal, so the request is rejected.
                if (!deviceIdInGuardToken.equals(submitRequest.getDeviceId())) {
                    log.error("设备信息不一致.");
                    return errorResult(9999, "设备信息不一致.");
                }
            }

            // Timestamp
            long timestamp = submitRequest.getTimestamp();
            log.debug("timestamp is {}", timestamp);

            // 校验 Timestamp, 时间校验允许误差 5分钟
            String sign = submitRequest.getSign();
            log.debug("sign is {}", sign);
            long currentTimestamp = System.currentTimeMillis();
            // Both values are in milliseconds and skew is allowed either way. With now at
            // 1,200,000, a timestamp of 1,000,000 gives 200,000 and passes; 1,600,000 gives
            // 400,000 and is rejected.
            long timeDifference = timestamp - currentTimestamp;
            if (Math.abs(timeDifference) > 300000) {
                log.error("Timestamp 已过期.");
                return errorResult(10001, "Timestamp 已过期.");
            }

            // Sign 校验
            Set<String> treeSetData = new TreeSet<>();
            treeSetData.add(String.format("%s=%s", "timestamp", timestamp));
            treeSetData.add(String.format("%s=%s", "username", submitRequest.getUsername()));
            treeSetData.add(String.format("%s=%s", "deviceId", submitRequest.getDeviceId()));
            treeSetData.add(String.format("%s=%s", "gid", submitRequest.getGid()));
            treeSetData.add(String.format("%s=%s", "code", submitRequest.getCode()));
            treeSetData.add(String.format("%s=%s", "photoFileBase64", submitRequest.getPhotoFileBase64()));

            StringBuffer sb = new StringBuffer();
            // Entries are joined with & and no trailing separator, e.g.
            // code=c1&deviceId=d1&gid=g1&photoFileBase64=…&timestamp=5&username=u1; the client's
            // signature must cover exactly this string.
            for (Iterator<?> it = treeSetData.iterator(); it.hasNext(); ) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append("&");
                }
            }
            String signData = sb.toString();
            log.debug("signData is {}", signData);

            // The key belongs to the username and device id claimed in the request, which were
            // matched against the account and token or ID token above.
            String publicKeyPem = securityKeyService.loadClientPublicKey(submitRequest.getUsername(), submitRequest.getDeviceId());
            RSAPublicKey publicKey = RSAUtils.getPublicKey(publicKeyPem);
            // Verification is delegated to RSAUtils with the Base64 sign value, the joined string
            // and the parsed key.
            boolean verify = RSAUtils.verify(sign, signData, publicKey);
            if (!verify) {
                log.error("签名无效.");
                return errorResult(10002, "签名无效.");
            }

            // 1. 保存刷脸核身photo到 guardToken
            guardToken.setStatus(GuardTokenStatus.FACE_SUBMIT);
            guardToken.setPhotoUsername(submitRequest.getUsername());
            guardToken.setPhotoUserId(account.getUserId());
            guardToken.setPhotoFileBase64(photoFileBase64);
            this.faceVerifyGuardService.store(guardToken);

            // 2. 检查一个Guard存在并且CODE匹配
            GuardTokenStatus status = this.faceVerifyGuardService.valid(gid, codeRaw, null, null);
            data.put("status", status.getStatus());

            data.put("result", "ok");

            code = 0;

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();

            // Reset explicitly because any exception after the early returns must report failure.
            code = -1;
            message = e.getMessage();
        }

        result.put("code", code);
        result.put("message", message);
        result.put("data", data);

        return result;
    }

    /**
     * Builds the rejection shape used by /submit: the given code, a null message and the text
     * under error.error, with no data key, unlike the normal replies.
     */
    private JSONObject errorResult(int code, String errorMessage) {

        JSONObject result = new JSONObject();
        JSONObject error = new JSONObject();

        error.put("error", errorMessage);

        result.put("code", code);
        result.put("message", null);
        result.put("error", error);

        return result;
    }

}
