package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Who asks for a guard and from where, as the token server and third-party apps send it on init
 * and verify: {username, state, remoteIp, userAgent, deviceId, claims}.
 */
@Getter
@Setter
@ToString
public abstract class GuardContextRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;

	private String state;

	private String remoteIp;

	private String userAgent;

	private String deviceId;

	private Map<String, Object> claims;

	/**
	 * The claims plus the client's remote IP, user agent and device id under the GuardToken claim
	 * keys; null keys and values are left out, so the map can be copied into a token.
	 */
	public Map<String, Object> getAllClaims() {
		Map<String, Object> allClaims = new HashMap<>();
		if (claims != null) {
			// A null key or value is dropped, e.g. {scope: login, empty: null} keeps only scope.
			claims.forEach((key, value) -> {
				if (key != null && value != null) {
					allClaims.put(key, value);
				}
			});
		}
		// These go in after claims, so they overwrite a claim with the same key; when one is null,
		// a same-key claim from claims stays.
		putIfNotNull(allClaims, GuardToken.CLAIM_REMOTE_IP, remoteIp);
		putIfNotNull(allClaims, GuardToken.CLAIM_USER_AGENT, userAgent);
		putIfNotNull(allClaims, GuardToken.CLAIM_DEVICE_ID, deviceId);
		return allClaims;
	}

	private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
