/*
 * Answers a GET or POST check of whether a user's login on a device is still active, as a JSON
 * body or a JSONP call. It takes the ID token from the header or the query, then checks in order
 * that the token is present, that the username is not blank, that the token has not expired, and
 * that the online-user service reports the user as alive. Only that last success gives code 0.
 * Each failure gives code -1 with a message and an error object.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("userOnlineDetectController")
public class UserOnlineDetectController {

	private static final Logger log = LoggerFactory.getLogger(UserOnlineDetectController.class);

	// JSONP 回调名只允许 JavaScript 标识符（可带点号）
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$.]*$");

	@Autowired
	private JWTTokenUtil jwtTokenUtil;

	@Autowired
	private OnlineUserService onlineUserService;
	
	/**
	 * The params condition means this handler only matches requests that carry both appId and
	 * deviceId.
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = {"/login/userOnlineDetect"}, params = {"appId", "deviceId"}, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String userOnlineDetect(
			@RequestHeader(name = "X-Id-Token", required = false) final String idTokenInHeader,
			@RequestParam(name = "idToken", required = false) final String idTokenInQuery,
			@RequestParam(name = "appId", required = true) final String appId,
			@RequestParam(name = "deviceId", required = true) final String deviceId,
			@RequestParam(name = "username", required = true) final String username,
			@RequestParam(name = "callback", required = false) final String callback, final HttpServletRequest request,
			final HttpServletResponse response) {
		
		JSONObject jsonResult = new JSONObject();

		String idToken = null;
		// The header is tried first, so a non-blank header token wins over the query token. If
		// both are blank, idToken stays null.
		if (idToken == null && StringUtils.isNotBlank(idTokenInHeader)) {
			idToken = idTokenInHeader;
		}
		if (idToken == null && StringUtils.isNotBlank(idTokenInQuery)) {
			idToken = idTokenInQuery;
		}

		// A missing token and a blank username are reported before any token parsing or service
		// call. Spring already rejects a missing username, but an empty or whitespace value still
		// reaches this check.
		if (StringUtils.isBlank(idToken)) {
			
			JSONObject error = new JSONObject();
			error.put("error", "请求不合法（idToken error）");
			
			jsonResult.put("code", -1);
			jsonResult.put("message", "请求不合法");
			jsonResult.put("error", error);
			
		} else if (StringUtils.isBlank(username)) {
			
			JSONObject error = new JSONObject();
			error.put("error", "请求不合法（username error）");
			
			jsonResult.put("code", -1);
			jsonResult.put("message", "请求不合法");
			jsonResult.put("error", error);
			
		} else {
			
			// Expiry is checked before the online lookup, so an expired token never reaches the
			// service.
			final boolean isExpired = jwtTokenUtil.isTokenExpired(idToken);

			if (isExpired) {
				
				JSONObject error = new JSONObject();
				error.put("error", "已过期");
				
				jsonResult.put("code", -1);
				jsonResult.put("message", "已过期");
				jsonResult.put("error", error);

			} else {
				
				boolean isAlive = onlineUserService.detectUserOnline(username, deviceId, idToken);
				
				if(isAlive) {
					
					JSONObject data = new JSONObject();
					data.put("isAlive", isAlive);
					
					// isAlive is always true here; a false result takes the "已注销" branch instead.
					jsonResult.put("code", 0);
					jsonResult.put("message", "已登录");
					jsonResult.put("data", data);
					
				} else {
					
					JSONObject error = new JSONObject();
					error.put("error", "已注销");
					
					jsonResult.put("code", -1);
					jsonResult.put("message", "已注销");
					jsonResult.put("error", error);
					
				}
				
				
			}
			
		}

		final String json = jsonResult.toJSONString();
		// Example: callback "app.cb" yields app.cb({...}); while "1cb" fails the pattern and gets
		// plain JSON.
		if (callback != null && CALLBACK_PATTERN.matcher(callback).matches()) {
			return callback + "(" + json + ");";
		}
		
		return json;
	}

}
