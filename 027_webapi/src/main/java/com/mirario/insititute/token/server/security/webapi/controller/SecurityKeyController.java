/*
 * Serves RSA public keys stored per username and device, and lets an authenticated client upload
 * its own. Both GET routes return the same {code:0, data:{publicKeyPem}} shape. The open route
 * takes username and deviceId from the query, while the other takes both from the current
 * TokenUser. The POST route checks that the body's device matches the token's and parses the PEM
 * through CertUtil to reject malformed keys. It then stores the key through SecurityKeyService and
 * returns the saved entity's rndString. Each rejected request throws DefaultErrorException with
 * 500 and a message key rather than returning an error JSON.
 */
package com.mirario.insititute.token.server.security.webapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.exception.DefaultErrorException;
import com.mirario.insititute.token.server.security.domain.core.userdetails.TokenUser;
import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKey;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;
import com.mirario.insititute.token.server.security.domain.utils.CertUtil;
import com.mirario.insititute.token.server.security.domain.utils.CurrentUserUtils;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SecurityKeyController {
	private static final Logger log = LoggerFactory.getLogger(SecurityKeyController.class);
	
	@Autowired
	private SecurityKeyService securityKeyService;
	
	/**
	 * 取回用于加密 RSA 密钥
	 */
	@GetMapping(value = "/api/open/securityKey/publicKey")
	public String loadPublicKey(
			@RequestParam(name="username", required = true) String username,
			@RequestParam(name="deviceId", required = true) String deviceId
			) {
		// Whatever the service returns is placed under publicKeyPem unchanged, with no check here
		// that a key exists for this pair.
		String publicKeyPem = securityKeyService.loadPublicKeyPem(username, deviceId);
		log.debug("loadPublicKeyPem is {}", publicKeyPem);

		JSONObject data = new JSONObject();
		data.put("publicKeyPem", publicKeyPem);

		JSONObject result = new JSONObject();
		result.put("code", 0);
		result.put("data", data);
		return result.toJSONString();
	}

	/**
	 * 取回用于加密 RSA 密钥
	 */
	@GetMapping(value = "/api/securityKey/publicKey")
	public String loadPublicKey() {
		TokenUser tokenUser = CurrentUserUtils.currentTokenUser();
		if(tokenUser == null)
			throw new DefaultErrorException(500, "exception.security.key.load.user.error");
		
		String username = tokenUser.getUsername();
		String deviceId = tokenUser.getDeviceId(); //唯一确定的设备标识符
		// Blank covers null, empty and whitespace-only values, so a token carrying no device
		// identifier cannot load a key through this route.
		if(StringUtils.isBlank(deviceId)) { //token 不存在 deviceId
			throw new DefaultErrorException(500, "exception.security.key.load.device.not.exist.in.token");
		}

		String publicKeyPem = securityKeyService.loadPublicKeyPem(username, deviceId);
		log.debug("loadPublicKeyPem is {}", publicKeyPem);

		JSONObject data = new JSONObject();
		data.put("publicKeyPem", publicKeyPem);

		JSONObject result = new JSONObject();
		result.put("code", 0);
		result.put("data", data);
		return result.toJSONString();
	}

	/**
	 * publicKey 公钥上传
	 * jsonData = {"deviceId": "xxxx", "publicKeyPem": "-------BEGIN PUBLIC KEY----------"}
	 */
	@PostMapping(value = "/api/securityKey/publicKey", 
			consumes = "application/json;charset=UTF-8")
	public String publicKey(@RequestBody PublicKeyPostData publicKeyPostData) {

		TokenUser tokenUser = CurrentUserUtils.currentTokenUser();
		if(tokenUser == null)
			throw new DefaultErrorException(500, "exception.security.key.upload.user.error");
		String username = tokenUser.getUsername();

		String deviceId = publicKeyPostData.getDeviceId();
		String publicKeyPem = publicKeyPostData.getPublicKeyPem();
		// The body's deviceId must equal the token's device exactly, with a case-sensitive
		// comparison, so one login can only upload a key for the device named in its own token.
		if(!deviceId.equals(tokenUser.getDeviceId())) //token 和 body 中包含的 Device 信息不匹配
			throw new DefaultErrorException(500, "exception.security.key.upload.device.not.match.token");

		boolean isValidKey = false;
		// The parsed key is discarded and the call serves only as validation; either checked
		// exception leaves isValidKey false, so the request is rejected just below.
		try {
			CertUtil.stringToPublicKey(publicKeyPem);
			isValidKey = true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		if(!isValidKey)
			throw new DefaultErrorException(500, "exception.security.key.upload.publicKey.invalid");

		// Reached only after the device check and the PEM parse both pass; the returned entity
		// supplies the rndString sent back to the client.
		SecurityKey securityKey = securityKeyService.saveOrUpdateKey(username, deviceId, publicKeyPem);

		JSONObject data = new JSONObject();
		data.put("message", "security.key.upload.success");
		data.put("rndString", securityKey.getRndString());

		JSONObject result = new JSONObject();
		result.put("code", 0);
		result.put("data", data);
		return result.toJSONString();
	}
	
	@Data
	public static class PublicKeyPostData implements Serializable{
		private static final long serialVersionUID = 1877217121014524412L;
		
		private String deviceId;
		private String publicKeyPem;
	}

}
