/*
 * Exposes password checking to the rest of the server by delegating to the SafeRemote bean,
 * without adding any logic of its own.
 */
package com.mirario.insititute.token.server.thirdparty.kmust.service;

import com.mirario.insititute.token.server.thirdparty.kmust.remote.safe.SafeRemote;

public class ThirdpartyKmustSafeService {

	private final SafeRemote safeRemote;

	public boolean checkPwd(String username, String password) {
		return safeRemote.checkPwd(username, password);
	}

	public ThirdpartyKmustSafeService(
			final SafeRemote safeRemote) {
		this.safeRemote = safeRemote;
	}

}
