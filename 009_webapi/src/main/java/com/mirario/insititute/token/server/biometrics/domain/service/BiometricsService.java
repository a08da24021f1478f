package com.mirario.insititute.token.server.biometrics.domain.service;

import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKey;
import com.mirario.insititute.token.server.security.domain.securitykey.service.SecurityKeyService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Biometrics happen on the device: TouchID, FaceID or a fingerprint unlock the device key, which
 * signs the login request together with the key's rndString (the "signkey"). A device can log in
 * this way once its key has been uploaded for the user (/api/securityKey/publicKey).
 */
@Service
public class BiometricsService {

	@Autowired
	private SecurityKeyService securityKeyService;

	/**
	 * True when a public key with its rndString is stored for the user and device.
	 */
	public boolean biometricsverify(String username, String deviceId) {
		// Null means no key is stored for this user and device. A key stored without its rndString
		// also fails.
		SecurityKey securityKey = securityKeyService.loadSecurityKey(username, deviceId);
		return securityKey != null && StringUtils.isNotBlank(securityKey.getPublicKey())
				&& StringUtils.isNotBlank(securityKey.getRndString());
	}
}
