/*
 * Serves a POST endpoint that completes a face login the security layer has already authenticated.
 * It takes the TokenUser from the current security context and parses the request parameters. A
 * user with several accounts gets code 100000, a cid and the account list, so the client can pick
 * one. A user with one account gets code 0, with idToken and refreshToken only if that account is
 * activated.
 */
package com.mirario.insititute.token.server.face.webapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.entity.Account;
import com.mirario.insititute.token.server.security.domain.authentication.FaceLoginAuthenticationToken;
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
@LicenseControlSwitch(funcs = { "A-02-06" })
public class FaceLoginController {

	private static final Logger log = LoggerFactory.getLogger(FaceLoginController.class);

	@Autowired
	private MessageSourceAccessor messageSourceAccessor;

	@Autowired
	protected AuthService authService;

	@Autowired
	protected TokenService tokenService;

	@RequestMapping(method = RequestMethod.POST, path = "/face/faceLogin", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String faceLogin(@RequestParam(name = "appId", required = true) String appId,
			@RequestParam(name = "deviceId", required = true) String deviceId, HttpServletRequest request,
			HttpServletResponse response) {
		TokenUser tokenUser = null;
		// tokenUser stays null unless the current authentication is an authenticated
		// FaceLoginAuthenticationToken whose principal is a TokenUser; each nested check guards
		// the cast that follows it.
		Authentication principal = SecurityContextHolder.getContext().getAuthentication();
		if (principal instanceof FaceLoginAuthenticationToken) {
			FaceLoginAuthenticationToken authentication = (FaceLoginAuthenticationToken) principal;
			if (authentication.isAuthenticated()) {
				if (authentication.getPrincipal() instanceof TokenUser) {
					tokenUser = (TokenUser) authentication.getPrincipal();
				}
			}
		}

		// Throwing here builds no JSON body, so the request ends with this exception rather than a
		// result code.
		if (tokenUser == null) {
			throw new UsernameNotFoundException("user not found");
		}

		// Parsed once and handed to both buildCid and generateToken, so both paths see the same
		// parameter map.
		Map<String, String> requestParamters = authService.parseRequestParamter(request);

		List<Account> accounts = tokenUser.getAccounts();

		// several accounts: the client has to pick one, identified by the cid
		if (accounts != null && accounts.size() > 1) {
			// The cid is built from this appId, deviceId, account list and parameters; with two
			// accounts the response carries code 100000, data.cid and data.accounts, and no
			// tokens.
			String cid = authService.buildCid(appId, deviceId, accounts, requestParamters);
			JSONArray arrAccounts = authService.convertAccounts(accounts);

			JSONObject data = new JSONObject();
			data.put("cid", cid);
			data.put("accounts", arrAccounts);

			JSONObject result = new JSONObject();
			result.put("code", 100000);
			result.put("message", messageSourceAccessor.getMessage("multi.account.choose",
					"select one account from accounts"));

			result.put("data", data);

			return result.toJSONString();
		}

		// Reached only when the size check above fails, so in the one-account case index 0 is that
		// account.
		Account account = accounts.get(0);
		JSONObject data = new JSONObject();

		// A non-activated account gets no tokens: data then holds only the status flags, with
		// userNonActivated true.
		if (!account.getUserNonActivated()) {
			JSONObject token = tokenService.generateToken(appId, deviceId, tokenUser, requestParamters);
			String idToken = token.getString("idToken");
			String refreshToken = token.getString("refreshToken");

			data.put("idToken", idToken);
			data.put("refreshToken", refreshToken);
		}

		data.put("userNonActivated", account.getUserNonActivated());
		data.put("userNonCompleted", account.getUserNonCompleted());
		// passwordStatus is written as the constant 0 on this path.
		data.put("passwordStatus", 0);

		JSONObject result = new JSONObject();
		// Code 0 marks the single-account reply, distinct from the 100000 multi-account reply.
		result.put("code", 0);
		result.put("data", data);

		// At debug level the logged JSON includes idToken and refreshToken whenever they were
		// issued.
		log.debug("result: {}", result.toJSONString());
		return result.toJSONString();
	}
}
