/*
 * Runs a face-verification flow over HTTP for third-party callers, with every step keyed by a gid
 * and sharing state only through faceVerifyGuardService. The init endpoint creates a guard token
 * and returns its gid, so it must come before the other calls. The send endpoint issues a callback
 * code and returns either a QR-image URL (browser tokens) or a face-verify URL (app-device
 * tokens), and scanFaceverify renders that QR image. The status and verify endpoints report the
 * token's state, and submit accepts the device's photo after checking user, device, timestamp and
 * RSA signature, then stores it and validates the token with the code. Signed calls are checked by
 * the inherited validAttest, validTimestamp and validSign, and outcomes come back as JSON
 * envelopes with a code and message.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.core.utils.QrCodeGenerator;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.RSAUtils;
import com.mirario.insititute.attest.server.guard.domain.faceverify.FaceVerifyGuardToken;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FaceVerifyGuardThirdInitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FaceVerifyGuardThirdSendRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FaceVerifyGuardThirdStatusRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FaceVerifyGuardThirdSubmitRequest;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.request.FaceVerifyGuardVerifyRequest;
import com.mirario.insititute.attest.server.remote.domain.account.entity.Account;
import com.mirario.insititute.attest.server.remote.domain.account.service.AccountService;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;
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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(path = "/api/v1/guard/third/faceverify")
@Controller
public class FaceVerifyGuardThirdController extends GuardThirdController {
	private static final Logger log = LoggerFactory.getLogger(FaceVerifyGuardThirdController.class);

	/**
	 * Passed to the inherited validAttest together with appId and sceneId in init, send, status
	 * and verify; submit does not use it.
	 */
	private static final String FACE_VERIFY_GUARD_ATTEST_ID = "faceverify";
	
	/**
	 * Base URL sent to clients as attestServerUrl, used as the prefix of the QR-image URL, and
	 * appended as a parameter to face-verify URLs.
	 */
	@Value("${attest-server.prefix:http://localhost:8071/attest}")
	private String attestServerPrefix;

	@Value("${attest-server.faceverify.superapp.urlScheme:superapp}")
	private String superappUrlScheme;
	
	/**
	 * The qualifier selects the face-verify GuardService bean; init, send, load, status, verify,
	 * store and valid all go through it, so token state lives there rather than in this
	 * controller.
	 */
	@Autowired
	@Qualifier("faceVerifyGuardService")
	private GuardService faceVerifyGuardService;
	
	/**
	 * Used only by submit, to list the accounts for the username stored on the guard token.
	 */
	@Autowired
	private AccountService userSaAccountService;

	/**
	 * Supplies the PEM public key, looked up by username and device id, that submit checks the
	 * request signature against.
	 */
	@Autowired
	private SecurityKeyService securityKeyService;
	
	@Autowired
	private CasSaAttestService casSaAttestService;
	/**
	 * Hands the base class the injected CasSaAttestService.
	 */
	@Override
	protected CasSaAttestService getCasSaAttestService() {
		return this.casSaAttestService;
	}
	
	/**
	 * Parses the id token in submit for browser tokens; its subject and deviceId claim are
	 * compared with the request.
	 */
	@Autowired
	private JWTTokenValidator jwtTokenValidator;
	
	/** 初始化 */
	@PostMapping(path = "/init", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public JSONObject init(
			@RequestParam(name = "appId", required = true) String appId,
			@RequestParam(name = "sceneId", required = true) String sceneId,
			@RequestParam(name = "timestamp", required = true) String timestamp,
			@RequestParam(name = "sign", required = true) String sign,
			@RequestBody FaceVerifyGuardThirdInitRequest initRequest) {
		log.debug("FaceVerifyGuardInitRequest is {}", initRequest);
		// The code stays -1 unless the service call finishes; on an exception the response keeps
		// -1, carries the exception message and returns whatever data was already filled.
		int code = -1;
		String message = null;
		
		try {
			// The checks run in order (attest, timestamp, then signature); the first
			// GuardThirdException returns the base class's error envelope with that exception's
			// code.
			super.validAttest(appId, sceneId, FACE_VERIFY_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);
			// The signed string is plain concatenation with no separators, and null or empty
			// optional fields add nothing. For example, appId "a1", sceneId "s1", timestamp "100"
			// and username "bob" with the rest empty give "a1s1100bob". The claims map is not part
			// of it.
			String data = appId + sceneId + timestamp;
			data = data + (StringUtils.isNotEmpty(initRequest.getUsername()) ? initRequest.getUsername() : "");
			data = data + (StringUtils.isNotEmpty(initRequest.getRemoteIp()) ? initRequest.getRemoteIp() : "");
			data = data + (StringUtils.isNotEmpty(initRequest.getUserAgent()) ? initRequest.getUserAgent() : "");
			data = data + (StringUtils.isNotEmpty(initRequest.getDeviceId()) ? initRequest.getDeviceId() : "");
			data = data + (StringUtils.isNotEmpty(initRequest.getState()) ? initRequest.getState() : "");
			super.validSign(appId, data, sign);
		} catch (GuardThirdException e) {
			code = e.getCode();
			message = e.getMessage();
			return error(code, message);
		}
		
		// attestServerUrl is put in data before the service call, so it is returned even when init
		// fails.
		JSONObject data = new JSONObject();
		data.put("attestServerUrl", attestServerPrefix);
		
		try {
			String username = initRequest.getUsername();
	    	String state = initRequest.getState();
	    	// The returned gid is the key the caller must pass to send, status, verify and submit.
	    	String gid = faceVerifyGuardService.init(username, state, initRequest.getAllClaims());
	    	data.put("gid", gid);
	    	code = 0;
	    } catch (Exception e) {
	    	log.error(e.getMessage());
	    	e.printStackTrace();
	    	message = e.getMessage();
	    }

		// This envelope has a top-level message and no error object, unlike errorResult.
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("message", message);
		result.put("data", data);
		return result;
		
	}
	
	/** 发送 */
	@PostMapping(path = "/send", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public JSONObject send(
			@RequestParam(name = "appId", required = true) String appId,
			@RequestParam(name = "sceneId", required = true) String sceneId,
			@RequestBody FaceVerifyGuardThirdSendRequest sendRequest,
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		// Send only checks the attest pairing: no timestamp or signature is required here.
		try {
			super.validAttest(appId, sceneId, FACE_VERIFY_GUARD_ATTEST_ID);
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
	    	// The callback code is issued before the token is loaded, so it exists even if loading
	    	// or URL building fails afterwards.
	    	String callbackCode = faceVerifyGuardService.send(gid);
	    	data.put("result", "ok");
	    	data.put("callbackCode", callbackCode);
	    	FaceVerifyGuardToken guardToken = faceVerifyGuardService.load(
	    		gid,
		       	FaceVerifyGuardToken.class);
	    	// The browser and app-device branches are independent. A token matching neither gets
	    	// only result and callbackCode. For gid "G1" and code "C1", scanFaceverify is prefix +
	    	// "/api/v1/guard/third/faceverify/open/scanFaceverify/G1/C1.png".
	    	if (guardToken.isBrowser()) {
				data.put("scanFaceverify", 
					attestServerPrefix + String.format("/api/v1/guard/third/faceverify/open/scanFaceverify/%s/%s.png",
						gid,
						callbackCode)
				);
	    	}
	    	// Parameters are joined with '&', so the stored face-verify URL is expected to carry a
	    	// query string already; action=send distinguishes this path from the action=scan URL
	    	// encoded in the QR image.
	    	if (guardToken.isAppDevice()) {
	    		String url = guardToken.getFaceverifyUrl();
	    		url = url + "&action=send";
	    		url = url + "&attestServerUrl=" + attestServerPrefix;
	    		url = url + "&attestFaceVerifySubmitUrl=" + "/api/v1/guard/third/faceverify/submit";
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
	 * Open GET endpoint with no attest check, which streams a 256x256 PNG QR code of the token's
	 * face-verify URL for browser tokens. If the token is not a browser token or an exception
	 * occurs, nothing is written by this method beyond the content type.
	 */
	@GetMapping(path = "/open/scanFaceverify/{gid}/{callbackCode}.png")
	public void scanFaceverify(@PathVariable(name = "gid") String gid,
			@PathVariable(name = "callbackCode") String callbackCode,
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
		
		// The content type is set first so that any QR bytes written below go out as PNG.
		httpResponse.setContentType("image/png");
		
		try {
			FaceVerifyGuardToken guardToken = faceVerifyGuardService.load(
				gid,
		       	FaceVerifyGuardToken.class);
			
			if (guardToken.isBrowser()) {
				String url = guardToken.getFaceverifyUrl();
				url = url + "&action=scan";
				url = url + "&attestServerUrl=" + attestServerPrefix;
				url = url + "&attestFaceVerifySubmitUrl=" + "/api/v1/guard/third/faceverify/submit";

		        QrCodeGenerator.getQrCodeWithUrl(url, 256, 256, httpResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 认证令牌状态
	 */
	@PostMapping(path = "/status", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public JSONObject status(
			@RequestParam(name = "appId", required = true) String appId,
			@RequestParam(name = "sceneId", required = true) String sceneId,
			@RequestBody FaceVerifyGuardThirdStatusRequest statusRequest,
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		try {
			super.validAttest(appId, sceneId, FACE_VERIFY_GUARD_ATTEST_ID);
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
			// The response carries both the status value and the enum constant's name, so callers
			// can match on either.
			GuardTokenStatus status = faceVerifyGuardService.status(gid);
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

	@PostMapping(path = "/verify", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public JSONObject verify(
			@RequestParam(name = "appId", required = true) String appId,
			@RequestParam(name = "sceneId", required = true) String sceneId,
			@RequestParam(name = "timestamp", required = true) String timestamp,
			@RequestParam(name = "sign", required = true) String sign,
			@RequestBody FaceVerifyGuardVerifyRequest verifyRequest,
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
		
		int code = -1;
		String message = null;
		
		try {
			super.validAttest(appId, sceneId, FACE_VERIFY_GUARD_ATTEST_ID);
			super.validTimestamp(timestamp);
			// Unlike the optional fields, gid is appended without an empty check, so a null gid
			// contributes the text "null" to the signed string.
			String data = appId + sceneId + timestamp;
			data = data + verifyRequest.getGid();
			data = data + (StringUtils.isNotEmpty(verifyRequest.getUsername()) ? verifyRequest.getUsername() : "");
			data = data + (StringUtils.isNotEmpty(verifyRequest.getRemoteIp()) ? verifyRequest.getRemoteIp() : "");
			data = data + (StringUtils.isNotEmpty(verifyRequest.getUserAgent()) ? verifyRequest.getUserAgent() : "");
			data = data + (StringUtils.isNotEmpty(verifyRequest.getDeviceId()) ? verifyRequest.getDeviceId() : "");
			data = data + (StringUtils.isNotEmpty(verifyRequest.getState()) ? verifyRequest.getState() : "");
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
	    	// The claims map is passed to the service but is not covered by the signature.
	    	GuardTokenStatus status = faceVerifyGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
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
	 * Submit has no appId or sceneId check. It authenticates by account lookup, by id token
	 * (browser) or stored device id (app device), by a five-minute timestamp window and by an RSA
	 * signature under the device's public key.
	 */
	@PostMapping(path = "/submit", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public JSONObject submit(
		@RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
		@RequestParam(name = "idToken", required = false) String idTokenInQuery,

		@RequestBody FaceVerifyGuardThirdSubmitRequest submitRequest,
		HttpServletRequest httpRequest,
		HttpServletResponse httpResponse) {
		
		JSONObject result = new JSONObject();
		int code = -1;
		String message = null;

	    JSONObject data = new JSONObject();
		try {
			String remoteIp = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String deviceId = httpRequest.getHeader("X-Attest-Device-Id");
			
			String gid = submitRequest.getGid();
			String codeRaw = submitRequest.getCode();
			
			String photoFileBase64 = submitRequest.getPhotoFileBase64();
			
			FaceVerifyGuardToken guardToken = faceVerifyGuardService.load(
				gid,
		       	FaceVerifyGuardToken.class);
			
			// A missing token yields errorResult with code -1, since code has not changed yet.
			if(guardToken == null) {
				log.error("FaceVerifyGuardToken 为空.");
				return errorResult(code, "FaceVerifyGuardToken 为空.");
			}
			
			String username = guardToken.getUsername();
			// Accounts come from the token's username, not the request's. The first account's
			// userId is later recorded as the photo user id, whichever account matched.
			List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
			if(accounts == null || accounts.size() == 0) {
				throw new Exception("Account [" + username + "] is not exist");
			}
			Account account = accounts.get(0);
			
			boolean matchsUsername = false;
			// The submitted username must equal one account's username exactly (String.equals,
			// case-sensitive).
			for (Account acc : accounts) {
				if(acc.getUsername().equals(submitRequest.getUsername())) {
					matchsUsername = true;
					break;
				}
			}
			
			if(!matchsUsername) {
				log.error("用户信息不一致.");
				return errorResult(9999, "用户信息不一致.");
			}
			
			//scan
			if(guardToken.isBrowser()) {
				// The header wins over the query parameter: the query value is used only when the
				// header is blank.
				String idToken = null;
				if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
					idToken = idTokenInHeader;
				}
				if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
					idToken = idTokenInQuery;
				}
				
				if(StringUtils.isBlank(idToken)) {
					log.error("Id-Token 为空.");
					return errorResult(10000, "Id-Token 为空.");
				}
				Claims idTokenClaims = jwtTokenValidator.getClaimsFromToken(idToken);
				
				String usernameInIdToken = idTokenClaims.getSubject();
				if(!usernameInIdToken.equals(submitRequest.getUsername())) {
					log.error("用户信息不一致.");
					return errorResult(9999, "用户信息不一致.");
				}
				
				String deviceIdInIdToken = idTokenClaims.get("deviceId", String.class);
				if(!deviceIdInIdToken.equals(submitRequest.getDeviceId())) {
					log.error("设备信息不一致.");
					return errorResult(9999, "设备信息不一致.");
				}
			}
			
			if(guardToken.isAppDevice()) {
				// The device id is read from the token claims under "__deviceId". String.valueOf
				// turns a missing entry into the text "null", which a submitted device id must
				// then equal.
				String deviceIdInGuardToken = String.valueOf(guardToken.getClaims().get("__deviceId"));
				if(!deviceIdInGuardToken.equals(submitRequest.getDeviceId())) {
					log.error("设备信息不一致.");
					return errorResult(9999, "设备信息不一致.");
				}
			}
			
			long timestamp = submitRequest.getTimestamp();
			log.debug("timestamp is {}", timestamp);
			String sign = submitRequest.getSign();
			log.debug("sign is {}", sign);
			
			long currentTimestamp = System.currentTimeMillis();
			long l = timestamp - currentTimestamp;
			// The timestamp is in milliseconds and may differ from server time by up to 300000 ms
			// in either direction. For example, timestamp 1000000 with now 1400000 gives a
			// difference of -400000, which is beyond the limit and rejected.
			if(Math.abs(l) > 1000 * 60 * 5) {
				log.error("Timestamp 已过期.");
				return errorResult(10001, "Timestamp 已过期.");
			}
			
			// The TreeSet sorts the "key=value" strings, which fixes the signed order as code,
			// deviceId, gid, photoFileBase64, timestamp, username; the keys differ, so all six
			// entries survive.
			Set<String> treeSetData = new TreeSet<>();
			
			treeSetData.add(String.format("%s=%s", "timestamp", timestamp));
			treeSetData.add(String.format("%s=%s", "username", submitRequest.getUsername()));
			treeSetData.add(String.format("%s=%s", "deviceId", submitRequest.getDeviceId()));
			treeSetData.add(String.format("%s=%s", "gid", submitRequest.getGid()));
			treeSetData.add(String.format("%s=%s", "code", submitRequest.getCode()));
			treeSetData.add(String.format("%s=%s", "photoFileBase64", submitRequest.getPhotoFileBase64()));
			
			StringBuffer sb = new StringBuffer();
			// Entries are joined with '&' and have no trailing separator. For example,
			// "code=1&deviceId=d&gid=g&photoFileBase64=p&timestamp=5&username=u".
			for (Iterator<?> it = treeSetData.iterator(); it.hasNext();) {
				sb.append(it.next());
				if(it.hasNext()) {
					sb.append("&");
				}
			}
			
			String signData = sb.toString();
			log.debug("signData is {}", signData);

			// The key is chosen by the submitted username and device id, so the signature binds
			// the request to that device's key pair.
			String publicKeyPem = securityKeyService.loadClientPublicKey(submitRequest.getUsername(), submitRequest.getDeviceId());
			
			RSAPublicKey publicKey = RSAUtils.getPublicKey(publicKeyPem);

			boolean verify = RSAUtils.verify(sign, signData, publicKey);
			if (!verify) {
				log.error("签名无效.");
				return errorResult(10002, "签名无效.");
			}
			
			// The token is updated and stored before valid is called, so the FACE_SUBMIT status
			// and photo are persisted under gid when valid runs with the submitted code.
			guardToken.setStatus(GuardTokenStatus.FACE_SUBMIT);
			guardToken.setPhotoUsername(submitRequest.getUsername());
			guardToken.setPhotoUserId(account.getUserId());
			guardToken.setPhotoFileBase64(photoFileBase64);
			
			faceVerifyGuardService.store(guardToken);
			GuardTokenStatus status = faceVerifyGuardService.valid(gid, codeRaw, null, null);
	    	data.put("status", status.getStatus());
	    	data.put("result", "ok");
	    	code = 0;
	    } catch (Exception e) {
	    	log.error(e.getMessage());
	    	e.printStackTrace();
	    	// Resetting the code keeps any exception as -1, with the exception message in the
	    	// envelope.
	    	code = -1;
	    	message = e.getMessage();
	    }

	    result.put("code", code);
	    result.put("message", message);
	    result.put("data", data);
		return result;
	}
	
	/**
	 * Builds the envelope for submit's own rejections: the code is given, message is null, and the
	 * text sits under error.error. Callers must read this shape differently from the base class's
	 * error envelope.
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
