/*
 * Declares how tokens are issued, refreshed, expired and logged out, each scoped by app and device
 * id; full results come back as JSON objects, simple variants as strings.
 */
package com.mirario.insititute.token.server.security.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;

import java.util.Map;

public interface TokenService {
	JSONObject generateToken(String appId, String deviceId, TokenUser tokenUser, Map<String, String> requestParamters);

	String generateIdTokenSimple(String appId, String deviceId, TokenUser tokenUser);

	/**
	 * Works from an existing id token rather than from a user.
	 */
	String generateRefreshTokenSimple(String appId, String deviceId, String idToken);

	JSONObject refreshToken(String appId, String deviceId, String username, String refreshToken, String idToken,
			Map<String, String> requestParamters);

	void expireToken(String token);

	void logoutToken(String appId, String deviceId, String token, Map<String, String> requestParamters);
}
