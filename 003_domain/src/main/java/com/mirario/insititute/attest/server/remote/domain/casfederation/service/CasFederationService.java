/*
 * Domain entry point for federated login user info that passes the code and state straight to
 * CasFederationRemote.
 */
package com.mirario.insititute.attest.server.remote.domain.casfederation.service;

import com.mirario.insititute.attest.server.remote.domain.casfederation.entity.FederatedUserinfo;
import com.mirario.insititute.attest.server.remote.domain.casfederation.remote.CasFederationRemote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasFederationService {

	// 日志
	private static final Logger log = LoggerFactory.getLogger(CasFederationService.class);

	private final CasFederationRemote casFederationRemote;

	/**
	 * 远程读取联合用户信息（联合登录的用户信息）
	 * @param federatedCode
	 * @param state
	 * @return
	 */
	public FederatedUserinfo federatedUserinfo(String federatedCode, String state) {
		// No checks or caching here: a null result covers both an empty reply and any failed
		// remote call.
		return casFederationRemote.federatedUserinfo(federatedCode, state);
	}
	
	
	
	public CasFederationService(final CasFederationRemote casFederationRemote) {
		this.casFederationRemote = casFederationRemote;
	} 
	
	
}
