package com.mirario.insititute.attest.server.remote.domain.securitykey.service;

import com.mirario.insititute.attest.server.remote.domain.securitykey.api.SecurityKeyRemote;

import org.springframework.beans.factory.annotation.Autowired;

public class SecurityKeyService {

	@Autowired
	private SecurityKeyRemote securityKeyRemote;

	/**
	 * The public key of the user's device, as the token server keeps it.
	 */
	public String loadClientPublicKey(String username, String deviceId) {
		return securityKeyRemote.loadPublicKeyPem(username, deviceId);
	}
}
