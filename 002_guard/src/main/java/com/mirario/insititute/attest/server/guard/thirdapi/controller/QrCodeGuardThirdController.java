/*
 * Runs a QR-code confirmation flow for a third-party caller, with all per-flow state kept in a
 * guard token that qrCodeGuardService stores under its gid. The caller signs an init request to
 * create the token and learn which scan methods are enabled and usable, then calls send to get a
 * callback code and the URL of a PNG that scanQrcode renders. Scanning opens callback.html on a
 * phone, which picks an identification route from the user agent and settings and stores the token
 * as SCANED with candidate usernames. callbackAgree then validates or cancels the token, while
 * status and verify let the caller poll and finish. The callback page only proceeds while the
 * token is SENT, so send must run before the scan.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.core.request.HttpRequestUtils;
import com.mirario.insititute.attest.server.core.request.UserAgentUtils;
import com.mirario.insititute.attest.server.core.utils.QrCodeGenerator;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.dingtalk.DingTalkUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.weixinmp.WeixinMPUtils;
import com.mirario.insititute.attest.server.guard.domain.core.utils.workweixin.WorkWeixinUtils;
import com.mirario.insititute.attest.server.guard.domain.qrcode.QrCodeGuardToken;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.ScanTypes;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.QrCodeGuardThirdAgreeRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.QrCodeGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.QrCodeGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.QrCodeGuardThirdStatusRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.QrCodeGuardThirdVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestSetting;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;
import com.mirario.insititute.attest.server.remote.domain.federation.entity.Federation;
import com.mirario.insititute.attest.server.remote.domain.federation.service.UserSaFederationService;
import com.mirario.insititute.attest.server.remote.domain.token.JWTTokenValidator;

import io.jsonwebtoken.Claims;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.WebUtils;

/**
 * Every route below sits under this base path. Methods marked ResponseBody return fastjson JSON
 * bodies, while callback returns server-rendered views or redirects and scanQrcode writes an image
 * straight to the response.
 */
@RequestMapping(path="/api/v1/guard/third/qrcode")
@Controller
public class QrCodeGuardThirdController extends GuardThirdController {

	private static final Logger log = LoggerFactory.getLogger(QrCodeGuardThirdController.class);
	
	/**
	 * Attest id for the qrcode method. It is checked by validAttest and used to load the
	 * AttestSetting whose JSON holds the per-client scan switches and credentials.
	 */
	private static final String QR_CODE_GUARD_ATTEST_ID = "qrcode";
	
	/**
	 * The default applies when the property is absent. init returns this prefix as
	 * attestServerUrl, and send prepends it to the image URL, so it must be the externally
	 * reachable base of this server.
	 */
	@Value("${attest-server.prefix:http://localhost:8071/attest}")
	private String attestServerPrefix;
	
	/**
	 * The Qualifier picks the GuardService bean named qrCodeGuardService. Every endpoint here
	 * reads or writes guard tokens through it, keyed by gid.
	 */
	@Autowired
	@Qualifier("qrCodeGuardService")
	private GuardService qrCodeGuardService;
	
	@Autowired
	private AccountService userSaAccountService;
	
	@Autowired
	private UserSaFederationService userSaFederationService;
	
	@Autowired
	private CasSaAttestService casSaAttestService;

	@Autowired
	private JWTTokenValidator jwtTokenValidator;
	
	/**
	 * Hands the base class the injected attest service. init and callback also load the qrcode
	 * setting through this getter rather than the field.
	 */
	@Override
	protected CasSaAttestService getCasSaAttestService() {
		return casSaAttestService;
	}

	/**
	 * Validates the signed request, then builds data holding the server prefix, a new gid and the
	 * scan-type lists. The reply is always code, message and data; code is 0 only when every step
	 * succeeds.
	 */
	@PostMapping(path="/init", consumes="application/json;charset=UTF-8", produces= { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONObject init(
			@RequestParam(name="appId", required=true) String appId,
			@RequestParam(name="sceneId", required=true) String sceneId,
			@RequestParam(name="timestamp", required=true) String timestamp,
			@RequestParam(name="sign", required=true) String sign,
			@RequestBody QrCodeGuardThirdInitRequest initRequest
	) {
		log.debug("QrCodeGuardInitRequest is {}", initRequest);
		
		// Starts as failure. Only the final step of the happy path sets it to 0, so any early exit
		// or caught exception leaves -1.
		int code = -1;
		String message = null;
		
		try {
			// The checks run in a fixed order: attest and scene, then timestamp, then signature.
			// The first GuardThirdException returns error() with its own code, and no token is
			// created.
			super.validAttest(appId, sceneId, QR_CODE_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);
			
			// The signed string is a plain concatenation with no separators: appId, sceneId,
			// timestamp, then username, remoteIp, userAgent, deviceId and state in that order,
			// each skipped when null or empty. Example: appId "a1", sceneId "s1", timestamp "100",
			// username "bob", rest empty gives "a1s1100bob". The caller must sign exactly this
			// string.
			String data = appId + sceneId + timestamp;
			data += StringUtils.isNotEmpty(initRequest.getUsername())?initRequest.getUsername():"";
			data += StringUtils.isNotEmpty(initRequest.getRemoteIp())?initRequest.getRemoteIp():"";
			data += StringUtils.isNotEmpty(initRequest.getUserAgent())?initRequest.getUserAgent():"";
			data += StringUtils.isNotEmpty(initRequest.getDeviceId())?initRequest.getDeviceId():"";
			data += StringUtils.isNotEmpty(initRequest.getState())?initRequest.getState():"";
			super.validSign(appId, data, sign);
		} catch (GuardThirdException e) {
			code = e.getCode();
			message = e.getMessage();
			return error(code, message);
		}

		// data is created before the second try block, so attestServerUrl is in the reply even
		// when the steps below fail.
		JSONObject data = new JSONObject();
		data.put("attestServerUrl", attestServerPrefix);
		
		AttestSetting attestSetting = getCasSaAttestService().loadSettingByAttestId(QR_CODE_GUARD_ATTEST_ID);
		
		try {
			String username = initRequest.getUsername();
			String state = initRequest.getState();
			// An unknown username throws here before a gid exists. The catch below turns that into
			// code -1 with the message.
			List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
			if ((accounts == null) || (accounts.size() == 0)) {
				throw new Exception("Account [" + username + "] is not exist");
			}
			// Only the first account matching the username is used, and its userId drives the
			// federation lookup.
			Account account = accounts.get(0);
			// Keys are federated type names. The checks below look for "openweixin", "workweixin"
			// and "dingtalk".
			Map<String/*FederatedType*/, Federation> userFederations = userSaFederationService.loadByUserId(account.getUserId());
			
			// The gid is created only after the account is found, and the request's claims are
			// stored with it.
			String gid = qrCodeGuardService.init(username, state, initRequest.getAllClaims());
			data.put("gid", gid);
			JSONObject qrCode = new JSONObject();
			ScanTypes settingScanTypes = ScanTypes.convert(attestSetting.getSettingJSON());
			qrCode.put("superappEnabled", settingScanTypes.getQrcodeSuperapp().isEnabled());
			qrCode.put("weixinmpEnabled", settingScanTypes.getQrcodeWeixinmp().isEnabled());
			qrCode.put("workweixinh5Enabled", settingScanTypes.getQrcodeWorkweixinH5().isEnabled());
			qrCode.put("dingtalkh5Enabled", settingScanTypes.getQrcodeDingtalkH5().isEnabled());
			// scanTypes lists every method the setting enables. userScanTypes keeps only those
			// this user can complete: superapp needs no binding, while each other method needs a
			// federation of the matching type. Example: weixinmp and dingtalk enabled, user bound
			// only to dingtalk gives scanTypes [weixinmp, dingtalkh5] and userScanTypes
			// [dingtalkh5].
			List<String> scanTypes = new ArrayList<String>();
			List<String> userScanTypes = new ArrayList<String>();
			if (settingScanTypes.getQrcodeSuperapp().isEnabled()) {
				scanTypes.add("superapp");
				userScanTypes.add("superapp");
			}
			if (settingScanTypes.getQrcodeWeixinmp().isEnabled()) {
				scanTypes.add("weixinmp");
				if (userFederations.containsKey("openweixin")) {
					userScanTypes.add("weixinmp");
				}
			}
			if (settingScanTypes.getQrcodeWorkweixinH5().isEnabled()) {
				scanTypes.add("workweixinh5");
				if (userFederations.containsKey("workweixin")) {
					userScanTypes.add("workweixinh5");
				}
			}
			if (settingScanTypes.getQrcodeDingtalkH5().isEnabled()) {
				scanTypes.add("dingtalkh5");
				if (userFederations.containsKey("dingtalk")) {
					userScanTypes.add("dingtalkh5");
				}
			}
			qrCode.put("scanTypes", scanTypes);
			qrCode.put("userScanTypes", userScanTypes);
			
			data.put("qrCode", qrCode);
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
	 * Unlike init and verify, send checks only the attest and scene, not a timestamp or signature.
	 */
	@PostMapping(path="/send", consumes="application/json;charset=UTF-8", produces= { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONObject send(
			@RequestParam(name="appId", required=true) String appId,
			@RequestParam(name="sceneId", required=true) String sceneId,
			@RequestBody QrCodeGuardThirdSendRequest sendRequest,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		int code = -1;
		String message = null;
		
		try {
			super.validAttest(appId, sceneId, QR_CODE_GUARD_ATTEST_ID);
		} catch (GuardThirdException e) {
			code = e.getCode();
			message = e.getMessage();
			return error(code, message);
		}

		JSONObject data = new JSONObject();

		try {
			String remoteIp = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String xAttestDeviceId = httpRequest.getHeader("X-Attest-Device-Id");
			String gid = sendRequest.getGid();
			// The path given is this controller's own callback page, /open/callback.html. The
			// returned callback code is the one the phone page later sends back as code.
			String callbackCode = qrCodeGuardService.send(gid, new String[] {
					"/api/v1/guard/third/qrcode/open/callback.html"
			});

			data.put("result", "ok");
			data.put("callbackCode", callbackCode);
			data.put("scanQrcode", attestServerPrefix + String.format("/api/v1/guard/third/qrcode/open/scanQrcode/%s/%s.png", gid, callbackCode));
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
	 * Renders the guard token's stored callback URL as a 256x256 QR image straight into the
	 * response, so nothing is returned. The gid in the path selects the token.
	 */
	@GetMapping(path="/open/scanQrcode/{gid}/{callbackCode}.png")
	public void scanQrcode(
			@PathVariable(name="gid") String gid, 
			@PathVariable(name="callbackCode") String callbackCode,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		// The content type is set before the generator writes, because headers cannot change once
		// the image body is committed.
		httpResponse.setContentType("image/png");
		
		try {
			QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
			
			String url = guardToken.getCallbackUrl();

			QrCodeGenerator.getQrCodeWithUrl(url, 256, 256, httpResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polling endpoint. It reports the token's state both as getStatus() and as the enum name, so
	 * callers can match either form.
	 */
	@PostMapping(path="/status", consumes="application/json;charset=UTF-8", produces= { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONObject status(
			@RequestParam(name="appId", required=true) String appId,
			@RequestParam(name="sceneId", required=true) String sceneId,
			@RequestBody QrCodeGuardThirdStatusRequest statusRequest,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		int code = -1;
		String message = null;
		
		try {
			super.validAttest(appId, sceneId, QR_CODE_GUARD_ATTEST_ID);
		} catch (GuardThirdException e) {
			code = e.getCode();
			message = e.getMessage();
			return error(code, message);
		}

		JSONObject data = new JSONObject();

		try {
			String remoteIp = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String xAttestDeviceId = httpRequest.getHeader("X-Attest-Device-Id");

			String gid = statusRequest.getGid();
			GuardTokenStatus status = qrCodeGuardService.status(gid);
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
	 * Final check by the caller. It is signed like init, but the gid is also covered, and
	 * qrCodeGuardService.verify decides the resulting status.
	 */
	@PostMapping(path="/verify", consumes="application/json;charset=UTF-8", produces= { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONObject verify(
			@RequestParam(name="appId", required=true) String appId,
			@RequestParam(name="sceneId", required=true) String sceneId,
			@RequestParam(name="timestamp", required=true) String timestamp,
			@RequestParam(name="sign", required=true) String sign,
			@RequestBody QrCodeGuardThirdVerifyRequest verifyRequest,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		int code = -1;
		String message = null;
		
		try {
			super.validAttest(appId, sceneId, QR_CODE_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);
			
			String data = appId + sceneId + timestamp;
			// The gid is appended right after the timestamp with no empty-check, unlike the
			// optional fields. Java concatenation would append the text "null" if it were missing.
			// Example: "a1s1100" plus gid "G" plus username "bob" gives "a1s1100Gbob".
			data += verifyRequest.getGid();
			data += StringUtils.isNotEmpty(verifyRequest.getUsername())?verifyRequest.getUsername():"";
			data += StringUtils.isNotEmpty(verifyRequest.getRemoteIp())?verifyRequest.getRemoteIp():"";
			data += StringUtils.isNotEmpty(verifyRequest.getUserAgent())?verifyRequest.getUserAgent():"";
			data += StringUtils.isNotEmpty(verifyRequest.getDeviceId())?verifyRequest.getDeviceId():"";
			data += StringUtils.isNotEmpty(verifyRequest.getState())?verifyRequest.getState():"";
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
			// Whatever status the service returns is reported with code 0. Only an exception
			// leaves code -1.
			GuardTokenStatus status = qrCodeGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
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
	 * Page the phone opens after scanning the QR code. It checks the token is SENT, then tries
	 * superapp, weixinmp, workweixin and dingtalk in that order. Each try needs the method enabled
	 * in settings and a matching user agent.
	 */
	@RequestMapping(path="/open/callback.html")
	public ModelAndView callback(
			@RequestParam(name="gid", required=true) String gid, 
			@RequestParam(name="callbackCode", required=true) String codeRaw,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		
		// Both views are built up front so that the client flags can go on whichever one ends up
		// returned.
		ModelAndView callbackView = new ModelAndView("qrcode/open/callback/callback");
		ModelAndView errorView = new ModelAndView("qrcode/open/callback/error");
		
		AttestSetting attestSetting = getCasSaAttestService().loadSettingByAttestId(QR_CODE_GUARD_ATTEST_ID);
		
		try {
			ScanTypes settingScanTypes = ScanTypes.convert(attestSetting.getSettingJSON());
		
			String userAgent = HttpRequestUtils.getHttpServletRequestUserAgent(httpRequest);
			log.debug("qrcode guard, callback, Request user agent [{}], gid [{}]", userAgent, gid);
			boolean isSuperApp = UserAgentUtils.isSuperApp(userAgent);
			boolean isWechat = UserAgentUtils.isWechatClient(userAgent);
			boolean isWorkweixin = UserAgentUtils.isWorkweixin(userAgent);
			boolean isDingtalk = UserAgentUtils.isDingtalk(userAgent);
			callbackView.addObject("isSuperApp", isSuperApp);
			callbackView.addObject("isWechat", isWechat);
			callbackView.addObject("isWorkweixin", isWorkweixin);
			callbackView.addObject("isDingtalk", isDingtalk);
			errorView.addObject("isSuperApp", isSuperApp);
			errorView.addObject("isWechat", isWechat);
			errorView.addObject("isWorkweixin", isWorkweixin);
			errorView.addObject("isDingtalk", isDingtalk);
			
			// Only a SENT token may be scanned. Any other state, such as already SCANED or
			// cancelled, shows the error view.
			GuardTokenStatus status = qrCodeGuardService.status(gid);
			if (!GuardTokenStatus.SENT.equals(status)) {
				// gid 状态无效
				log.error("GuardToken status error. status is {}", status.getStatus());
				errorView.addObject("error", "GuardToken 状态无效");
				return errorView;
			}
			
			// Each scan helper returns a view (a redirect or an error) to end the request, or null
			// after storing the token as SCANED. After a null the status is re-read, so later
			// branches see SCANED instead of SENT and are skipped.
			GuardTokenStatus statusNew = qrCodeGuardService.status(gid);
			if (GuardTokenStatus.SENT.equals(statusNew) && settingScanTypes.getQrcodeSuperapp().isEnabled() && UserAgentUtils.isSuperApp(userAgent)) {
				// super app 扫码
				ModelAndView mv = doSuperappScan(gid, codeRaw, httpRequest, httpResponse, settingScanTypes.getQrcodeSuperapp());
				if (mv != null) {
					mv.addObject("isSuperApp", isSuperApp);
					mv.addObject("isWechat", isWechat);
					mv.addObject("isWorkweixin", isWorkweixin);
					mv.addObject("isDingtalk", isDingtalk);
					return mv;
				} else {
					statusNew = qrCodeGuardService.status(gid);
				}
				
			}
			if (GuardTokenStatus.SENT.equals(statusNew) && settingScanTypes.getQrcodeWeixinmp().isEnabled() && UserAgentUtils.isWechatClient(userAgent)) {
				// wechat 扫码
				ModelAndView mv = doWechatScan(gid, codeRaw, httpRequest, httpResponse, settingScanTypes.getQrcodeWeixinmp());
				if (mv != null) {
					mv.addObject("isSuperApp", isSuperApp);
					mv.addObject("isWechat", isWechat);
					mv.addObject("isWorkweixin", isWorkweixin);
					mv.addObject("isDingtalk", isDingtalk);
					return mv;
				} else {
					statusNew = qrCodeGuardService.status(gid);
				}
			}
			// This branch also accepts a plain wechat user agent. It is reached from that client
			// only if the weixinmp branch did not run or left the token SENT, for example when
			// weixinmp is disabled.
			if (GuardTokenStatus.SENT.equals(statusNew) && settingScanTypes.getQrcodeWorkweixinH5().isEnabled() && (UserAgentUtils.isWorkweixin(userAgent) || UserAgentUtils.isWechatClient(userAgent))) {
				// workweixin 扫码
				ModelAndView mv = doWorkWeixinScan(gid, codeRaw, httpRequest, httpResponse, settingScanTypes.getQrcodeWorkweixinH5());
				if (mv != null) {
					mv.addObject("isSuperApp", isSuperApp);
					mv.addObject("isWechat", isWechat);
					mv.addObject("isWorkweixin", isWorkweixin);
					mv.addObject("isDingtalk", isDingtalk);
					return mv;
				} else {
					statusNew = qrCodeGuardService.status(gid);
				}
			}
			if (GuardTokenStatus.SENT.equals(statusNew) && settingScanTypes.getQrcodeDingtalkH5().isEnabled() && UserAgentUtils.isDingtalk(userAgent)) {
				// dingtalk 扫码
				ModelAndView mv = doDingtalkScan(gid, codeRaw, httpRequest, httpResponse, settingScanTypes.getQrcodeDingtalkH5());
				if (mv != null) {
					mv.addObject("isSuperApp", isSuperApp);
					mv.addObject("isWechat", isWechat);
					mv.addObject("isWorkweixin", isWorkweixin);
					mv.addObject("isDingtalk", isDingtalk);
					return mv;
				} else {
					statusNew = qrCodeGuardService.status(gid);
				}
			}
			// If no branch matched the client, or the status is not SCANED for any other reason,
			// the error view is returned.
			if (!GuardTokenStatus.SCANED.equals(statusNew)) {
				// 未能通过当前客户端完成扫码
				log.error("scan error");
				errorView.addObject("error", "扫码错误，不支持在当前客户端内扫码");
				return errorView;
			}

			// The gid and callback code go to the page; callbackAgree later reads the same two
			// values as gid and code.
			callbackView.addObject("status", statusNew.getStatus());
			callbackView.addObject("gid", gid);
			callbackView.addObject("code", codeRaw);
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
	 * Identifies the user from a token sent by the superapp client. It returns null after storing
	 * the token as SCANED, or an error view. It also returns null when the method is disabled,
	 * leaving the status unchanged.
	 */
	private ModelAndView doSuperappScan(
			String gid, String codeRaw, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			ScanTypes.QrCodeSuperapp qrcodeSuperapp
	) {
		ModelAndView errorView = new ModelAndView("qrcode/open/callback/error");
		
		if (!qrcodeSuperapp.isEnabled()) {
			// 当前 扫码方式 未启用
			return null;
		}

		QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
		if (guardToken == null) {
			log.error("QrCodeGuardToken 为空.");
			errorView.addObject("error", "QrCodeGuardToken 为空");
			return errorView;
		}
		
		// The token is searched in this order: JWTToken parameter, Authorization header, idToken
		// parameter, X-Id-Token header, X-Id-Token cookie. The first non-blank value wins, and
		// logs show only a mask instead of the value.
		String appTokenValue = httpRequest.getParameter("JWTToken");
		log.debug("Received token from paramter: [{}]", appTokenValue != null ? "******" : null);
		if (StringUtils.isBlank(appTokenValue)) {
			String authorization = httpRequest.getHeader("Authorization");
			log.debug("Received token from header: [{}]", authorization != null ? "******" : null);
			// The prefix match is case-sensitive and needs the trailing space. For example,
			// "JWTToken abc" yields "abc", while "Bearer abc" yields nothing.
			if ((!StringUtils.isBlank(authorization)) && authorization.startsWith("JWTToken ")) {
				appTokenValue = authorization.substring("JWTToken ".length());
			
			}
		}
		if (StringUtils.isBlank(appTokenValue)) {
			String idToken = null;
				String idTokenParamterValue = httpRequest.getParameter("idToken");
				log.debug("idTokenParamterValue is [{}]", idTokenParamterValue != null ? "******" : null);
				if (idTokenParamterValue != null && !idTokenParamterValue.isEmpty()) {
					idToken = idTokenParamterValue;
				}
			if (idToken == null) {
				String idTokenHeaderValue = httpRequest.getHeader("X-Id-Token");
				log.debug("idTokenHeaderValue is [{}]", idTokenHeaderValue != null ? "******" : null);
				if (idTokenHeaderValue != null && !idTokenHeaderValue.isEmpty()) {
					idToken = idTokenHeaderValue;
				}
			}
			if (idToken == null) {
				Cookie cookie = WebUtils.getCookie(httpRequest, "X-Id-Token");
				if (cookie != null) {
					String idTokenCookieValue = cookie.getValue();
					log.debug("idTokenCookieValue is [{}]", idTokenCookieValue != null ? "******" : null);
					if (idTokenCookieValue != null && !idTokenCookieValue.isEmpty()) {
						idToken = idTokenCookieValue;
					}
				}
			}
			log.debug("idToken is [{}]", idToken != null ? "******" : null);
			
			if (idToken != null && !idToken.isEmpty()) {
				appTokenValue = idToken;
			}
		}
		if (StringUtils.isBlank(appTokenValue)) {
			log.error("Id-Token 为空.");
			errorView.addObject("error", "Id-Token 为空");
			return errorView;
		}
		
		// A null result is treated as an invalid token. A valid token's subject becomes the only
		// candidate username.
		Claims idTokenClaims = jwtTokenValidator.getClaimsFromToken(appTokenValue);
		if (idTokenClaims == null) {
			log.error("Id-Token 无效.");
			errorView.addObject("error", "Id-Token 无效");
			return errorView;
		}
		
		String usernameRaw = idTokenClaims.getSubject();
		
		List<String> usernameRaws = new ArrayList<String>();
		usernameRaws.add(usernameRaw);
		// Storing the updated token is what makes the callback's re-read status come back SCANED.
		guardToken.setStatus(GuardTokenStatus.SCANED);
		guardToken.setUsernameRaws(usernameRaws);
		qrCodeGuardService.store(guardToken);
		
		return null;
	}
	
	/**
	 * Two-pass OAuth for weixinmp. A first visit without a code redirects to the authorize URL,
	 * with the token's callback URL as the return address and the gid as state. The return visit
	 * carries the code, which is exchanged for user info.
	 */
	private ModelAndView doWechatScan(
			String gid, String codeRaw, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			ScanTypes.QrCodeWeixinmp qrcodeWeixinmp
	) {
		ModelAndView errorView = new ModelAndView("qrcode/open/callback/error");

		if (!qrcodeWeixinmp.isEnabled()) {
			// 当前 微信扫码方式 未启用
			return null;
		}

		String appId = qrcodeWeixinmp.getAppId();
		String appSecret = qrcodeWeixinmp.getAppSecret();
		
		// Missing credentials throw instead of returning a view. The callback's catch block turns
		// the message into the error view.
		if (StringUtils.isBlank(appId)) {
			throw new RuntimeException("微信扫码，配置无效（appId、appSecret)");
		}
		
		if (StringUtils.isBlank(appSecret)) {
			throw new RuntimeException("微信扫码，配置无效（appId、appSecret）");
		}
		
		QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
		if (guardToken == null) {
			log.error("QrCodeGuardToken 为空.");
			errorView.addObject("error", "QrCodeGuardToken 为空");
			return errorView;
		}
		
		String code = httpRequest.getParameter("code");
		// A blank code means the user has not yet been through authorization, so nothing is stored
		// and the status stays SENT.
		if (StringUtils.isBlank(code)) {
			// 跳转至微信界面，让用户进行授权登录
			String redirectUrl = guardToken.getCallbackUrl();
			log.debug("scan by weixinmp, doWechatScan, redirectUrl is {}", redirectUrl);
			String state = gid;
			String url = WeixinMPUtils.getAuthorizeUrl(appId, redirectUrl, state);
			log.info("scan by weixin, doWechatScan, redirect to url [{}]", url);
			View result = new RedirectView(url);
			return new ModelAndView(result);
		}
		
		String federatedType = "openweixin";
		String federatedId = null;
		
		try {
			if (StringUtils.isNotBlank(code)) {
				String jsonString = WeixinMPUtils.getUserinfo(appId, appSecret, code);
				if (StringUtils.isNotBlank(jsonString)) {
					log.info("user from weixin mp: {}", jsonString);
					JSONObject jsonObject = JSONObject.parseObject(jsonString);
					String openid = jsonObject.getString("openid");
					String unionid = jsonObject.getString("unionid");
					// The unionid is preferred when present, otherwise the openid is used.
					// Example: openid "o1" with unionid "u1" gives "u1"; with no unionid it gives
					// "o1".
					federatedId = openid;
					if (StringUtils.isNotBlank(unionid)) {
						federatedId = unionid;
					}
				}
			}
			if (federatedId == null) {
				throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("微信登录异常");
			errorView.addObject("error", "微信登录异常");
			return errorView;
		}
		
		// The lookup uses the "openweixin" type, the same key init uses to decide whether weixinmp
		// goes into userScanTypes.
		Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		if (federation == null) {
			log.error("当前的微信号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			errorView.addObject("error", "当前的微信号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return errorView;
		}

		// Every account of the bound user becomes a candidate username. When none are found, an
		// empty list is still stored and the status is still set to SCANED.
		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = userSaAccountService.loadAccountsByUserId(userId);
		List<String> usernameRaws = new ArrayList<String>();
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		guardToken.setStatus(GuardTokenStatus.SCANED);
		guardToken.setUsernameRaws(usernameRaws);
		qrCodeGuardService.store(guardToken);
		
		return null;
	}
	
	
	/**
	 * Same two-pass flow as doWechatScan, for workweixin. The user id returned for the code is
	 * itself the federated id under type "workweixin".
	 */
	private ModelAndView doWorkWeixinScan(
			String gid, String codeRaw, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			ScanTypes.QrCodeWorkweixinH5 qrcodeWorkweixinH5
	) {
		ModelAndView errorView = new ModelAndView("qrcode/open/callback/error");
		
		String corpId = qrcodeWorkweixinH5.getCorpId();
		String corpSecret = qrcodeWorkweixinH5.getSecret();
		
		// The credentials are read above this check but used only after it, so a disabled method
		// returns null before the credential check.
		if (!qrcodeWorkweixinH5.isEnabled()) {
			// 当前 企业微信扫码方式 未启用
			return null;
		}
		
		if (StringUtils.isBlank(corpId) || StringUtils.isBlank(corpSecret)) {
			throw new RuntimeException("企业微信扫码，配置无效（corpId、corpSecret）");
		}
		
		QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
		if (guardToken == null) {
			log.error("QrCodeGuardToken 为空.");
			errorView.addObject("error", "QrCodeGuardToken 为空");
			return errorView;
		}
		
		String code = httpRequest.getParameter("code");
		if (StringUtils.isBlank(code)) {
			// 跳转至企业微信界面，让用户进行授权登录
			String redirectUrl = guardToken.getCallbackUrl();
			log.debug("scan by work weixin, doWorkWeixinScan, redirectUrl is {}", redirectUrl);
			String state = gid;
			String url = WorkWeixinUtils.getOAuth2AuthorizeUrl(corpId, redirectUrl, state);
			log.info("scan by work weixin, doWorkWeixinScan, redirect to url [{}]", url);
			View result = new RedirectView(url);
			return new ModelAndView(result);
		}
		
		String federatedType = "workweixin";
		String federatedId = null;
		
		try {
			// A blank user id leaves federatedId null. The IllegalArgumentException that follows
			// is caught and shown as a login error.
			String userId = WorkWeixinUtils.getUserId(corpId, corpSecret, code);
			if (StringUtils.isNotBlank(userId)) {
				federatedId = userId;
			}
			if (federatedId == null) {
				throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("企业微信登录异常");
			errorView.addObject("error", "企业微信登录异常");
			return errorView;
		}
		
		Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		if (federation == null) {
			log.error("当前的企业微信帐号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			errorView.addObject("error", "当前的企业微信帐号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return errorView;
		}

		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = userSaAccountService.loadAccountsByUserId(userId);
		List<String> usernameRaws = new ArrayList<String>();
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		guardToken.setStatus(GuardTokenStatus.SCANED);
		guardToken.setUsernameRaws(usernameRaws);
		qrCodeGuardService.store(guardToken);
		
		return null;
	}
	
	
	/**
	 * Same two-pass flow for dingtalk, but resolving the identity takes two calls: code to user
	 * info giving a unionid, then unionid to userid. That userid is the federated id under type
	 * "dingtalk".
	 */
	private ModelAndView doDingtalkScan(
			String gid, String codeRaw, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			ScanTypes.QrCodeDingtalkH5 qrcodeDingtalkH5
	) {
		ModelAndView errorView = new ModelAndView("qrcode/open/callback/error");
		
		String appKey = qrcodeDingtalkH5.getAppId();
		String appSecret = qrcodeDingtalkH5.getAppSecret();
		
		if (!qrcodeDingtalkH5.isEnabled()) {
			// 当前 钉钉扫码方式 未启用
			return null;
		}
		
		if (StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)) {
			throw new RuntimeException("钉钉扫码，配置无效（appKey，appSecret）");
		}
		
		QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
		if (guardToken == null) {
			log.error("QrCodeGuardToken 为空.");
			errorView.addObject("error", "QrCodeGuardToken 为空");
			return errorView;
		}
		
		String code = httpRequest.getParameter("code");
		if (StringUtils.isBlank(code)) {
			// 跳转至钉钉界面，让用户进行授权登录
			String redirectUrl = guardToken.getCallbackUrl();
			log.debug("scan by dingtalk, doDingtalkScan, redirectUrl is {}", redirectUrl);
			String state = gid;
			String url = DingTalkUtils.getSnsAuthorizeUrl(appKey, redirectUrl, state);
			log.info("scan by dingtalk, doDingtalkScan, redirect to url [{}]", url);
			View result = new RedirectView(url);
			return new ModelAndView(result);
		}
		
		String federatedType = "dingtalk";
		String federatedId = null;
		
		try {
			JSONObject jsonObjectUserinfo = DingTalkUtils.getUserinfoByCode(appKey, appSecret, code);
			if (jsonObjectUserinfo != null) {
				log.info("user from dingtalk: {}", jsonObjectUserinfo.toJSONString());
				String unionid = jsonObjectUserinfo.getString("unionid");
				// If either call returns null, federatedId stays null and the request ends in the
				// login error view.
				JSONObject jsonObjectUserid = DingTalkUtils.getUseridByUnionid(appKey, appSecret, unionid);
				if (jsonObjectUserid != null) {
					String userid = jsonObjectUserid.getString("userid");
					federatedId = userid;
				}
			}
			if (federatedId == null) {
				throw new IllegalArgumentException("Unable to determine federated userinfo from the context with client " + federatedType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("钉钉登录异常");
			errorView.addObject("error", "钉钉登录异常");
			return errorView;
		}
		
		Federation federation = userSaFederationService.loadByFederatedTypeId(federatedType, federatedId);
		if (federation == null) {
			log.error("当前的钉钉号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			errorView.addObject("error", "当前的钉钉号尚未绑定认证账号，请先在电脑端登录页面进行绑定");
			return errorView;
		}

		List<Account> accounts = null;
		String userId = federation.getUserId();
		accounts = userSaAccountService.loadAccountsByUserId(userId);
		
		List<String> usernameRaws = new ArrayList<String>();
		if (accounts != null && accounts.size() > 0) {
			for (Account account : accounts) {
				String usernameRaw = account.getUsername();
				usernameRaws.add(usernameRaw);
			}
		}
		guardToken.setStatus(GuardTokenStatus.SCANED);
		guardToken.setUsernameRaws(usernameRaws);
		qrCodeGuardService.store(guardToken);
		
		return null;
	}
	
	
	/**
	 * Called from the phone page after a scan. It takes no appId or signature, and relies on the
	 * gid and callback code.
	 */
	@PostMapping(path="/open/callback/agree", consumes="application/json;charset=UTF-8", produces= { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONObject callbackAgree(
			@RequestBody QrCodeGuardThirdAgreeRequest agreeRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse
	) {
		
		JSONObject result = new JSONObject();
		int code = -1;
		String message = null;
		JSONObject data = new JSONObject();

		try {
			String gid = agreeRequest.getGid();
			String codeRaw = agreeRequest.getCode();
			
			QrCodeGuardToken guardToken = qrCodeGuardService.load(gid, QrCodeGuardToken.class);
			// The candidate usernames were stored on the token by whichever scan helper marked it
			// SCANED.
			List<String> usernameRaws = guardToken.getUsernameRaws();
			
			// The claims map stays empty, so validBatch gets only the gid, the code and the
			// usernames.
			Map<String, Object> claimsRaw = new HashMap<String, Object>();

			// Agreeing asks validBatch to check the code against the stored usernames. Declining
			// cancels the token. Either way the caller sees the outcome through status or verify.
			if (agreeRequest.isAgree()) {
				GuardTokenStatus status = qrCodeGuardService.validBatch(gid, codeRaw, usernameRaws, claimsRaw);
				data.put("status", status.getStatus());
				log.debug("agree, status is {}", status.getStatus());
			} else {
				GuardTokenStatus status = qrCodeGuardService.cancel(gid);
				data.put("status", status.getStatus());
				log.debug("disagree, status is {}", status.getStatus());
			}
			data.put("result", "ok");
			code = 0;
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			// Failures reply with code 500, a null message and an error object in place of data.
			// This shape differs from the -1 replies of the other endpoints.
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
}
