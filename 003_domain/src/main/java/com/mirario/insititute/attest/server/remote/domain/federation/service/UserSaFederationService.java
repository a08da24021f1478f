package com.mirario.insititute.attest.server.remote.domain.federation.service;

import com.mirario.insititute.attest.server.remote.domain.federation.entity.Federation;
import com.mirario.insititute.attest.server.remote.domain.federation.remote.user.sa.UserSaSecurityFederationRemote;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's federations from the user data service.
 */
public class UserSaFederationService {

	private final UserSaSecurityFederationRemote userSaSecurityFederationRemote;

	public UserSaFederationService(UserSaSecurityFederationRemote userSaSecurityFederationRemote) {
		this.userSaSecurityFederationRemote = userSaSecurityFederationRemote;
	}

	/**
	 * The user's federations keyed by federatedType; empty, never null, when there are none.
	 */
	public Map<String, Federation> loadByUserId(String userId) {
		Map<String, Federation> federations = new LinkedHashMap<>();
		// null from the remote, whether a failure or no items, becomes an empty map, so a failed
		// call looks the same as having no federations.
		List<Federation> items = userSaSecurityFederationRemote.loadByUser(userId);
		if (items != null) {
			for (Federation federation : items) {
				// A later entry with the same type replaces the earlier one but keeps the earlier
				// one's position in the order.
				federations.put(federation.getFederatedType(), federation);
			}
		}
		return federations;
	}

	/**
	 * The federation bound to this outside id, or null when none is.
	 */
	public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
		return userSaSecurityFederationRemote.loadByFederatedTypeId(federatedType, federatedId);
	}
}
