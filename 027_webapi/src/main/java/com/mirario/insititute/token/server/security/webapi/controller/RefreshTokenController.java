/*
 * Handles POST /refreshToken by collecting an id token and a refresh token from headers or request
 * parameters, then asking TokenService to issue a new pair for the given user, app and device. The
 * outcome is serialised into a JSON string with a numeric code. Success gives 0 with the new
 * tokens under data; failures give 10000, 10001 or 10002 with a message under error. Request
 * parameters parsed by AuthService are passed through to the token service along with the tokens.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.service.AuthService;
import com.mirario.insititute.token.server.security.domain.service.TokenService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RefreshTokenController {
	private static final Logger  log               = LoggerFactory.getLogger(RefreshTokenController.class);

	@Autowired
	protected AuthService authService;
	@Autowired
	protected TokenService tokenService;
	
	/**
	 * The params attribute makes this mapping match only when username, appId and deviceId are all
	 * present, so requests lacking any of them are not routed here.
	 */
	@PostMapping(value = "/refreshToken",
			params = {"username", "appId", "deviceId"},
			produces = "application/json;charset=UTF-8")
	public String refreshToken(
			@RequestHeader(name = "X-Id-Token", required = false) String idTokenInHeader,
			@RequestParam(name = "idToken", required = false) String idTokenInQuery,
			@RequestHeader(name = "X-Refresh-Token", required = false) String refreshTokenInHeader,
			@RequestParam(name = "refreshToken", required = false) String refreshTokenInQuery,
			@RequestParam(name = "username", required = true) String username,
			@RequestParam(name = "appId", required = true) String appId, 
			@RequestParam(name = "deviceId", required = true) String deviceId,
			HttpServletRequest request, 
			HttpServletResponse response) {
		JSONObject result = new JSONObject();
		int code = -1;
		JSONObject data = new JSONObject();
		
		String idToken = null;
		// The header wins over the parameter: with X-Id-Token "a" and idToken "b", idToken ends as
		// "a", while a blank header such as " " falls through to the parameter value.
		if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
			idToken = idTokenInHeader;
		}
		if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
			idToken = idTokenInQuery;
		}

		String refreshToken = null;
		if (refreshToken == null && StringUtils.isNotBlank(refreshTokenInHeader)) {
			refreshToken = refreshTokenInHeader;
		}
		if (refreshToken == null && StringUtils.isNotBlank(refreshTokenInQuery)) {
			refreshToken = refreshTokenInQuery;
		}

		// The id token is checked before the refresh token, so a request missing both gets only
		// code 10000.
		if (StringUtils.isBlank(idToken)) {
			log.error("Id-Token 为空.");
			code = 10000;
			JSONObject error = new JSONObject();
			error.put("error", "Id-Token 为空.");
			result.put("code", code);
			result.put("error", error);
			return result.toJSONString();
		}

		if (StringUtils.isBlank(refreshToken)) {
			log.error("Refresh-Token 为空.");
			code = 10001;
			JSONObject error = new JSONObject();
			error.put("error", "Refresh-Token 为空.");
			result.put("code", code);
			result.put("error", error);
			return result.toJSONString();
		}

		Map<String, String> requestParamters = authService.parseRequestParamter(request);
		JSONObject token = tokenService.refreshToken(appId, deviceId, username, refreshToken, idToken, requestParamters);
		// A null result from the token service is the only rejection signal here, and every such
		// case is reported as 10002.
		if (token == null) {
			log.error("Refresh-Token 无效.");
			code = 10002;
			JSONObject error = new JSONObject();
			error.put("error", "Refresh-Token 无效.");
			result.put("code", code);
			result.put("error", error);
			return result.toJSONString();
		}

		// Only these two fields are copied out of the service result, so any other keys it holds
		// are not returned.
		String idTokenNew = token.getString("idToken");
		String refreshTokenNew = token.getString("refreshToken");

		data.put("idToken", idTokenNew);
		data.put("refreshToken", refreshTokenNew);

		result.put("code", 0);
		result.put("data", data);
		return result.toJSONString();
	}

}
