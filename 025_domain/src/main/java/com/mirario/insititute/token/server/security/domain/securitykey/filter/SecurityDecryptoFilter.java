/*
 * Servlet filter that decrypts an RSA-encrypted request payload before later filters and handlers
 * see it. It takes deviceId, username and data from request parameters, chooses the username,
 * loads that user's public key for the device, decrypts data and rebuilds the request body as
 * JSON. Any missing username, missing key or key-format failure ends the request with a 400 error
 * and the chain is not continued.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.filter;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.RSAUtils;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;
import com.mirario.insititute.token.server.security.domain.securitykey.servlet.http.SecurityHttpServletRequestWrapper;
import com.mirario.insititute.token.server.security.domain.securitykey.vo.SecurityDataVO;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class SecurityDecryptoFilter extends OncePerRequestFilter {
	private static final Logger log = LoggerFactory.getLogger(SecurityDecryptoFilter.class);
	/**
	 * Looks up the stored public key PEM for a username and device id.
	 */
	private final SecurityKeyService securityKeyService;
	
	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		
		SecurityDataVO securityDataVO = convertToSecurityData(request);
		
		String username = securityDataVO.getUsername();
		
		// An authenticated TokenUser principal takes precedence over the username parameter, so
		// the key lookup follows the logged-in user.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.isAuthenticated() &&
				authentication.getPrincipal() instanceof TokenUser) {
			TokenUser tokenUser = (TokenUser) authentication.getPrincipal();
			username = tokenUser.getUsername();
		}
		
		if (username == null) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.decrypto.load.key.error");
			return;
		}
		
		String deviceId = securityDataVO.getDeviceId();
		// Returns null when no key is found, which is handled below.
		String publicKeyPem = securityKeyService.loadPublicKeyPem(username, deviceId);
		log.debug("loadPublicKeyPem is {}", publicKeyPem);
		
		if (publicKeyPem == null) {
			response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.decrypto.load.key.error");
			return;
		}
		
		try {
			RSAPublicKey publicKey = RSAUtils.getPublicKey(publicKeyPem);
			
			// Decrypting with the public key means the client encrypted data with the matching
			// private key.
			String decData = RSAUtils.publicDecrypt(securityDataVO.getData(), publicKey);
			
			// The body is rebuilt from the parameter object, so its username is the request
			// parameter even when the principal's name chose the key. For deviceId=d1, username=u1
			// and a data value that decrypts to {"a":1}, the body becomes
			// {"data":{"a":1},"deviceId":"d1","username":"u1"}.
			JSONObject jsonData = JSONObject.parseObject(JSONObject.toJSONString(securityDataVO));
			// The decrypted text must be a JSON object; it replaces the encrypted string in the
			// data field.
			jsonData.put("data", JSONObject.parseObject(decData));
			
			String requestBody = jsonData.toJSONString();
			
			// Later filters and handlers read requestBody through this wrapper.
			SecurityHttpServletRequestWrapper requestWrapper = new SecurityHttpServletRequestWrapper(request, requestBody);
			
			filterChain.doFilter(requestWrapper, response);
			// Returning here skips the error response below, which only the two caught key
			// exceptions reach.
			return;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		response.sendError(HttpStatus.BAD_REQUEST.value(), "exception.security.decrypto.load.key.error");
	}
	
	/**
	 * All three values come from request parameters, so any that is absent stays null in the
	 * result.
	 */
	private SecurityDataVO convertToSecurityData(HttpServletRequest request) throws IOException {
		String deviceId = request.getParameter("deviceId");
		String username = request.getParameter("username");
		String data = request.getParameter("data");
		
		SecurityDataVO securityDataVO = new SecurityDataVO();
		securityDataVO.setDeviceId(deviceId);
		securityDataVO.setUsername(username);
		securityDataVO.setData(data);
		return securityDataVO;
	}
	
	public SecurityDecryptoFilter(final SecurityKeyService securityKeyService) {
		this.securityKeyService = securityKeyService;
	}

}
