/*
 * Exposes four JSON POST endpoints for a second-factor check by a code sent to an account's secure
 * email. Each endpoint hands its work to the injected GuardService and wraps the outcome in a
 * {code, message, data} reply. A client first calls init with a username and state; this creates a
 * guard token and returns its gid, which send, valid and verify then take. init copies the
 * account's name and secure email onto the stored token, so the later calls share one token keyed
 * by gid. Every handler catches any exception, logs it, and reports it as code -1 with the
 * exception text as message, so the exception never reaches the framework.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.EncodeUtils;
import com.mirario.insititute.attest.server.guard.domain.secureemail.SecureEmailGuardToken;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecureEmailGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecureEmailGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecureEmailGuardValidRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecureEmailGuardVerifyRequest;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 二次认证微服务
 *
 */
@RequestMapping(path = "/api/guard/secureemail")
@Controller
public class SecureEmailGuardController {

	private static final Logger log = LoggerFactory.getLogger(SecureEmailGuardController.class);
	
	/**
	 * Base URL returned to the client as attestServerUrl; the text after the colon is used only
	 * when the attest-server.prefix property is not set.
	 */
	@Value("${attest-server.prefix:http://localhost:8071/attest}")
	private String attestServerPrefix;

	/**
	 * The qualifier selects the email flavour of GuardService; the phone controller injects a
	 * different bean through the same interface.
	 */
	@Autowired
	@Qualifier("secureEmailGuardService")
	private GuardService secureEmailGuardService;
	
	@Autowired
	private AccountService userSaAccountService;
	
	/**
	 * Reply envelope: code 0 means success and -1 failure, message holds the exception text or
	 * null, and data is always present.
	 */
	@PostMapping(path = "/init", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject initSecureEmailGuard(@RequestBody SecureEmailGuardInitRequest initRequest) {
		log.debug("SecureEmailGuardInitRequest is {}", initRequest);
		
		// Starts as failure and becomes 0 only as the last step of the try, so any throw before it
		// leaves -1.
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		// Put before the try, so the URL is returned even when init fails.
		data.put("attestServerUrl", attestServerPrefix);
		
		try {
			String username = initRequest.getUsername();
			String state = initRequest.getState();
			
			List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
			// A null or empty lookup ends the request here, before any guard token is created.
			if (accounts == null || accounts.size() == 0) {
				throw new Exception("Account [" + username + "] is not exist");
			}
			
			// When several accounts share the username, only the first one in the list is used.
			Account account = accounts.get(0);
			
			// The gid goes into data at once, so if a later step throws, the reply still carries
			// it alongside code -1.
			String gid = secureEmailGuardService.init(username, state, initRequest.getAllClaims());
			data.put("gid", gid);
			
			// Load, change and store back: the token that init made is filled with the account's
			// name and secure email and saved under the same gid. This must follow init, because
			// load needs the gid that init returns.
			SecureEmailGuardToken guardToken = secureEmailGuardService.load(gid, SecureEmailGuardToken.class);
			guardToken.setName(account.getName());
			guardToken.setSecureEmail(account.getSecureEmail());
			secureEmailGuardService.store(guardToken);
			
			String secureEmail = account.getSecureEmail();
			// The address is only sent back masked by EncodeUtils. The key is left out entirely
			// when the account's secure email is null or blank.
			if (StringUtils.isNotBlank(secureEmail)) {
				data.put("secureEmail", EncodeUtils.encodeEmailAddress(secureEmail));
			}
			
			code = 0;
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			message = e.getMessage();
		}
		
		// Built after the try, so success and failure alike return the same three keys.
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("message", message);
		result.put("data", data);
		
		return result;
	}
	
	@PostMapping(path = "/send", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject send(@RequestBody SecureEmailGuardSendRequest sendRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		
		try {
			String requestClientRemoteAddress = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String attestDeviceId = httpRequest.getHeader("X-Attest-Device-Id");
			
			String gid = sendRequest.getGid();
			
			// An expired token is answered with result "expired", code -1 and a null message, and
			// send is never called.
			GuardTokenStatus status = secureEmailGuardService.status(gid);
			if (GuardTokenStatus.EXPIRED.equals(status)) {
				data.put("result", "expired");
				code = -1;
			}
			else {
				// send answers null once the code is sent, else why it was not.
				String sendError = secureEmailGuardService.send(gid);
				// A returned reason is rethrown so the shared catch puts it in message with code
				// -1.
				if (sendError != null) {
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
	
	@PostMapping(path = "/valid", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject valid(@RequestBody SecureEmailGuardValidRequest validRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		
		try {
			String requestClientRemoteAddress = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String attestDeviceId = httpRequest.getHeader("X-Attest-Device-Id");
			
			String gid = validRequest.getGid();
			String codeRaw = validRequest.getCode();
			
			// Code 0 and result "ok" mean only that valid returned without throwing; the outcome
			// of the check travels in status.
			GuardTokenStatus status = secureEmailGuardService.valid(gid, codeRaw, null, null);
			
			data.put("status", status.getStatus());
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
	
	@PostMapping(path = "/verify", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject verify(@RequestBody SecureEmailGuardVerifyRequest verifyRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		
		try {
			String username = verifyRequest.getUsername();
			String state = verifyRequest.getState();
			String gid = verifyRequest.getGid();
			
			// The gid is passed on with this request's username, state and claims. Code 0 only
			// means the call returned, and the status string carries the service's answer. Unlike
			// valid, no result key is set.
			GuardTokenStatus status = secureEmailGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
			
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
	
}
