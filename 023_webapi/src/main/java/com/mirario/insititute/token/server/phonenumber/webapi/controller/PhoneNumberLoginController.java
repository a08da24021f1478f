/*
 * Completes a phone-number login by reading the principal that an earlier authentication step left
 * in the security context. If that principal has several accounts, the response asks the client to
 * choose one and returns a cid plus the account list. Otherwise it describes the single account
 * and issues tokens when the account is activated. The handler throws when the context lacks an
 * authenticated PhoneNumberLoginAuthenticationToken.
 */
package com.mirario.insititute.token.server.phonenumber.webapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.authentication.PhoneNumberLoginAuthenticationToken;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;
import com.mirario.institute.license.LicenseControlSwitch;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@LicenseControlSwitch(funcs="A-02-04")
public class PhoneNumberLoginController {
	
	private static final Logger log = LoggerFactory.getLogger(PhoneNumberLoginController.class);
	
	@Autowired
	private MessageSourceAccessor messageSourceAccessor;
	
	@Autowired
	protected AuthService authService;
	@Autowired
	protected TokenService tokenService;
	
	@RequestMapping(method=RequestMethod.POST, 
			path={"/phoneNumber/login"}, 
			produces="application/json;charset=UTF-8")
	@ResponseBody
	public String phoneNumberLogin(@RequestParam(name="appId", required=true) String appId, 
			@RequestParam(name="deviceId", required=true) String deviceId, 
			HttpServletRequest request, HttpServletResponse response) {
		
		TokenUser tokenUser = null;
		// The principal is taken only from the current security context, so this handler depends
		// on a filter or provider having authenticated the request before it runs.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof PhoneNumberLoginAuthenticationToken) {
			PhoneNumberLoginAuthenticationToken na = (PhoneNumberLoginAuthenticationToken) authentication;
			// The token must be marked authenticated and its principal must be a TokenUser, or
			// tokenUser stays null.
			if (na.isAuthenticated() && na.getPrincipal() instanceof TokenUser) {
				tokenUser = (TokenUser) na.getPrincipal();
			}
		}
		// Throwing here, rather than returning JSON, leaves the error response to whatever
		// exception handling surrounds the controller.
		if (tokenUser == null) {
			throw new UsernameNotFoundException("user not found");
		}
		
		// The same parsed parameters feed both buildCid and generateToken.
		Map<String, String> requestParamters = authService.parseRequestParamter(request);
		
		List<Account> accounts = tokenUser.getAccounts();
		// With two or more accounts no token is issued; the client gets code 100000 and a cid to
		// use when it picks an account.
		if (accounts != null && accounts.size() > 1) {
			String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
			
			JSONArray arrAccounts = authService.convertAccounts(accounts);
			
			JSONObject data = new JSONObject();
			data.put("cid", cid);
			data.put("accounts", arrAccounts);

			JSONObject result = new JSONObject();
			result.put("code", 100000);
			// The second argument is the default text when the message source has no
			// "multi.account.choose" entry.
			result.put("message", messageSourceAccessor.getMessage("multi.account.choose", "select one account from accounts"));
			result.put("data", data);
			
			return result.toJSONString();
		} else {
			// In this branch the first account in the list is the one whose flags shape the
			// response.
			Account account = accounts.get(0);
			
			JSONObject data = new JSONObject();
			// A non-activated account gets its status flags but no idToken or refreshToken.
			if (!account.getUserNonActivated()) {
				JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
				String idToken = token.getString("idToken");
				String refreshToken = token.getString("refreshToken");
				data.put("idToken", idToken);
				data.put("refreshToken", refreshToken);
			}
			
			data.put("userNonActivated", account.getUserNonActivated());
			data.put("userNonCompleted", account.getUserNonCompleted());
			data.put("passwordStatus", 0);
			
			JSONObject result = new JSONObject();
			// Code 0 marks the single-account result, as opposed to 100000 for the
			// choose-an-account result.
			result.put("code", 0);
			result.put("data", data);
			
			log.debug("result: {}", result.toJSONString());
			
			return result.toJSONString();
		}
	}

}
