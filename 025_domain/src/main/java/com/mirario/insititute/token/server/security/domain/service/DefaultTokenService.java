/*
 * Issues, refreshes and revokes JWT pairs through JWTTokenUtil. An id token carries the username
 * as sub, the app id as req, the optional device id and each user attribute with an ATTR_ prefix.
 * Its refresh token's sub is the id token's jti, which ties the two together. refreshToken checks
 * that link plus app and device before issuing a new pair and expiring the old one. Issuing,
 * refreshing and revoking each publish an application event; errors while publishing are printed
 * and do not stop the token work.
 */
package com.mirario.insititute.token.server.security.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.events.token.TokenGeneratedEvent;
import com.mirario.insititute.token.server.core.request.ClientInfo;
import com.mirario.insititute.token.server.core.request.ClientInfoHolder;
import com.mirario.insititute.token.server.core.request.HttpRequestUtils;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.event.TokenLogoutEvent;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import io.jsonwebtoken.Claims;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class DefaultTokenService implements TokenService {
	private static final Logger log = LoggerFactory.getLogger(DefaultTokenService.class);
	
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	private JWTTokenUtil jwtTokenUtil;

	@Override
	public JSONObject generateToken(String appId, String deviceId, TokenUser tokenUser,
			Map<String, String> requestParamters) {
		// The id token must be built first, because the refresh token is derived from its claims.
		String idToken = generateIdTokenSimple(appId, deviceId, tokenUser);
		String refreshToken = generateRefreshTokenSimple(appId, deviceId, idToken);
		
		try {
			
			ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
			String agent = HttpRequestUtils.getHttpServletRequestUserAgent();
			
			// Falls back to a placeholder when ClientInfoHolder has no client info.
			String ip = clientInfo != null ? clientInfo.getClientIpAddress() : "unknown.ip";
			String userAgent = agent;
			String username = tokenUser.getUsername();
			// A null requestParamters throws here inside the try, so only the event is skipped. A
			// missing clientId key just gives null.
			String clientId = requestParamters.get("clientId");

			TokenGeneratedEvent event = new TokenGeneratedEvent(
					username,
					appId,
					deviceId,
					idToken,
					clientId,
					ip,
					userAgent
					);
			
			this.applicationEventPublisher.publishEvent(event);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		JSONObject token = new JSONObject();
		token.put("idToken", idToken);
		token.put("refreshToken", refreshToken);
		
		return token;		
	}

	@Override
	public String generateIdTokenSimple(final String appId, final String deviceId, final TokenUser tokenUser) {
		String username = tokenUser.getUsername();
		String req = appId;

		Map<String, Object> claims = new HashMap<String, Object>();
		claims.put("sub", username);
		claims.put("req", req);

		if (deviceId != null) {
			claims.put("deviceId", deviceId);
		}

		// Each attribute becomes a prefixed claim; for example, attribute dept becomes claim
		// ATTR_dept.
		for (String key : tokenUser.getAttributes().keySet()) {
			claims.put("ATTR_" + key, tokenUser.getAttributes().get(key));
		}

		return this.jwtTokenUtil.generateToken(claims);
	}
	
	@Override
	public String generateRefreshTokenSimple(final String appId, final String deviceId, final String idToken) {
		
		// The refresh token's sub is set from the id token's jti, which is the value refreshToken
		// later compares against.
		Claims claimsIdToken = this.jwtTokenUtil.getClaimsFromToken(idToken);
		
		String sub = claimsIdToken.getId();
		String req = appId;
		
		Map<String, Object> claims = new HashMap<String, Object>();
		claims.put("sub", sub);
		claims.put("req", req);
		
		if (deviceId != null) {
			claims.put("deviceId", deviceId);
		}
		
		return this.jwtTokenUtil.generateToken(claims, true);
	}

	@Override
	public JSONObject refreshToken(String appId, String deviceId, String username, String refreshToken, String idToken, final Map<String, String> requestParamters) {
		// An expired refresh token returns null without touching the id token.
		if (!this.jwtTokenUtil.isTokenExpired(refreshToken)) {
			Claims claimsRefreshToken = this.jwtTokenUtil.getClaimsFromToken(refreshToken);
			Claims claimsIdToken = this.jwtTokenUtil.getClaimsFromToken(idToken);
			
			String refreshSub = claimsRefreshToken.getSubject();
			// An id token that does not parse (or has expired) matches no refresh token.
			String idJti = claimsIdToken == null ? null : claimsIdToken.getId();
			
			// refreshToken的sub应该是当前idToken的jti
			if (!refreshSub.equals(idJti)) {
				log.error("refreshToken is not match idToken");
				return null;
			}
			
			// refreshToken的req应该等于当前请求的appId 
			String reqInRefreshToken = claimsRefreshToken.get("req", String.class);
			String deviceIdInRefreshToken = claimsRefreshToken.get("deviceId", String.class);
			if (!reqInRefreshToken.equals(appId)) {
				log.error("refreshToken is not match appId [{}]", appId);
				return null;
			}

			// refreshToken的deviceId应该等于当前请求的deviceId
			if (deviceId != null && !deviceId.equals(deviceIdInRefreshToken)) {
				log.error("refreshToken is not match deviceId [{}]", deviceId);
				return null;
			}
			
			// The new refresh token is bound to the new id token's jti. Both old tokens are
			// expired only after the new pair exists.
			String idTokenNew = this.jwtTokenUtil.refreshToken(idToken);
			String refreshTokenNew = generateRefreshTokenSimple(appId, deviceId, idTokenNew);

			this.jwtTokenUtil.expireToken(idToken);
			this.jwtTokenUtil.expireToken(refreshToken);

			try {
				
				ClientInfo clientInfo = ClientInfoHolder.getClientInfo();
				String agent = HttpRequestUtils.getHttpServletRequestUserAgent();

				String ip = clientInfo != null ? clientInfo.getClientIpAddress() : "unknown.ip";
				String userAgent = agent;
				String clientId = requestParamters.get("clientId");

				// Uses the caller-supplied username, not the token's sub.
				TokenGeneratedEvent event = new TokenGeneratedEvent(
						username, 
						appId, 
						deviceId, 
						idTokenNew, 
						clientId, 
						ip, 
						userAgent
						);
				
				this.applicationEventPublisher.publishEvent(event);
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			JSONObject token = new JSONObject();
			token.put("idToken", idTokenNew);
			token.put("refreshToken", refreshTokenNew);
			
			return token;
		}
		
		log.error("refreshToken is expired");
		return null;
	}
	
	@Override
	public void expireToken(final String token) {
		// Claims are read before expiring, so the logout event can name the user and device. An
		// unparsable token is still expired, and its event carries nulls.
		Claims claims = this.jwtTokenUtil.getClaimsFromToken(token);
		
		String username = claims == null ? null : claims.getSubject();
		String deviceIdInClaims = claims == null ? null : claims.get("deviceId", String.class);

		this.jwtTokenUtil.expireToken(token);

		try {

			TokenLogoutEvent event = new TokenLogoutEvent(username, deviceIdInClaims, token);
			
			this.applicationEventPublisher.publishEvent(event);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void logoutToken(String appId, String deviceId, final String token, final Map<String, String> requestParamters) {
		String req = appId;
		
		Claims claims = this.jwtTokenUtil.getClaimsFromToken(token);
		// An expired or unparsable token is no longer valid, so there is nothing to log out.
		if (claims == null) {
			return;
		}

		// 要回收的Token非当前service下产生则不允许回收
		String reqInClaims = claims.get("req", String.class);
		if (!reqInClaims.equals(req)) {
			// A mismatched token returns silently, with nothing expired and no event.
			return;
		}
		
		String username = claims.getSubject();
		
		this.jwtTokenUtil.expireToken(token);
		
		try {

			// Unlike expireToken, the event carries the caller's deviceId rather than the one in
			// the token.
			TokenLogoutEvent event = new TokenLogoutEvent(username, deviceId, token);
			
			this.applicationEventPublisher.publishEvent(event);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
}
