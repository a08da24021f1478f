/*
 * Exposes four JSON POST endpoints for a second-factor check by a code sent to an account's secure
 * phone number. It follows the same init, send, valid, verify sequence as the email guard, but
 * with the phone-specific GuardService and token. init looks up the account, creates a token, and
 * writes the name and secure phone onto it under the returned gid. The later calls all address
 * that token by the gid alone. Every handler turns any exception into code -1 with its text as
 * message, and always answers with the code, message and data keys.
 */
package com.mirario.insititute.attest.server.guard.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.utils.EncodeUtils;
import com.mirario.insititute.attest.server.guard.domain.securephone.SecurePhoneGuardToken;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecurePhoneGuardInitRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecurePhoneGuardSendRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecurePhoneGuardValidRequest;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecurePhoneGuardVerifyRequest;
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
@RequestMapping(path = "/api/guard/securephone")
@Controller
public class SecurePhoneGuardController {

	private static final Logger log = LoggerFactory.getLogger(SecurePhoneGuardController.class);
	
	/**
	 * Sent back to the client as attestServerUrl; the address after the colon applies only when
	 * attest-server.prefix is not configured.
	 */
	@Value("${attest-server.prefix:http://localhost:8071/attest}")
	private String attestServerPrefix;

	/**
	 * The phone-specific GuardService bean, chosen by name among other implementations of the same
	 * interface.
	 */
	@Autowired
	@Qualifier("securePhoneGuardService")
	private GuardService securePhoneGuardService;
	
	@Autowired
	private AccountService userSaAccountService;
	
	/**
	 * Replies with code 0 on success or -1 on any failure, plus message (exception text or null)
	 * and data.
	 */
	@PostMapping(path = "/init", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject initSecurePhoneGuard(@RequestBody SecurePhoneGuardInitRequest initRequest) {
		log.debug("SecurePhoneGuardInitRequest is {}", initRequest);
		
		// Only the final statement of the try sets 0, so a failure at any earlier step keeps -1.
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		// Added outside the try, so a failed init still tells the client the URL.
		data.put("attestServerUrl", attestServerPrefix);
		
		try {
			String username = initRequest.getUsername();
			String state = initRequest.getState();
			
			List<Account> accounts = userSaAccountService.loadAccountsByUsername(username);
			// Stops before a guard token is created when the username matches no account.
			if (accounts == null || accounts.size() == 0) {
				throw new Exception("Account [" + username + "] is not exist");
			}
			
			// With several matches, only the first account in the list is used.
			Account account = accounts.get(0);
			
			String gid = securePhoneGuardService.init(username, state, initRequest.getAllClaims());
			// Written to data straight away, so a later failure still returns this gid, together
			// with code -1.
			data.put("gid", gid);
			
			// The token created by init is reloaded, given the account's name and secure phone,
			// and stored again under the same gid. init must run first, since its gid is the
			// lookup key.
			SecurePhoneGuardToken guardToken = securePhoneGuardService.load(gid, SecurePhoneGuardToken.class);
			guardToken.setName(account.getName());
			guardToken.setSecurePhone(account.getSecurePhone());
			securePhoneGuardService.store(guardToken);
			
			String securePhone = account.getSecurePhone();
			// Only a masked form from EncodeUtils is returned, and the key is omitted when the
			// account's phone is null or blank.
			if (StringUtils.isNotBlank(securePhone)) {
				data.put("securePhone", EncodeUtils.encodeMobile(securePhone));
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
	
	@PostMapping(path = "/send", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject send(@RequestBody SecurePhoneGuardSendRequest sendRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		
		try {
			String requestClientRemoteAddress = httpRequest.getRemoteAddr();
			String userAgent = httpRequest.getHeader("user-agent");
			String attestDeviceId = httpRequest.getHeader("X-Attest-Device-Id");
			
			String gid = sendRequest.getGid();
			
			// On expiry the reply has result "expired", code -1 and no message, and no code is
			// sent.
			GuardTokenStatus status = securePhoneGuardService.status(gid);
			if (GuardTokenStatus.EXPIRED.equals(status)) {
				data.put("result", "expired");
				code = -1;
			}
			else {
				// send answers null once the code is sent, else why it was not.
				String sendError = securePhoneGuardService.send(gid);
				// The reason text is thrown so it reaches message through the shared catch, with
				// code -1.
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
	public JSONObject valid(@RequestBody SecurePhoneGuardValidRequest validRequest, 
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
			
			// Reaching the next lines means only that valid did not throw; whether the submitted
			// code matched must be read from status, not from code or result.
			GuardTokenStatus status = securePhoneGuardService.valid(gid, codeRaw, null, null);
			
			// getStatus turns the GuardTokenStatus into the plain value placed in data.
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
	
	@PostMapping(path = "/verify", 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseBody
	public JSONObject verify(@RequestBody SecurePhoneGuardVerifyRequest verifyRequest, 
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int code = -1;
		String message = null;
		
		JSONObject data = new JSONObject();
		
		try {
			String username = verifyRequest.getUsername();
			String state = verifyRequest.getState();
			String gid = verifyRequest.getGid();
			
			// Hands the gid, username, state and claims to the service. Code 0 says only that the
			// call completed, status holds its answer, and no result key is added here.
			GuardTokenStatus status = securePhoneGuardService.verify(gid, username, state, verifyRequest.getAllClaims());
			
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
