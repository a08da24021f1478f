/*
 * Supplies the parts of GuardService shared by subclasses: token load, store and remove go
 * straight to the GuardTokenStore given at construction, validBatch tries valid once per username,
 * and verifyStatus compares a loaded token with request data for a subclass's verify.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractGuardService implements GuardService {
	
	protected final String attestServerPrefix;
	protected final GuardTokenStore guardTokenStore;
	
	public AbstractGuardService(String attestServerPrefix, GuardTokenStore guardTokenStore) {
		super();
		this.attestServerPrefix = attestServerPrefix;
		this.guardTokenStore = guardTokenStore;
	}

	@Override
	public String send(String gid, String ... args) {
		// The extra args are dropped here, so a subclass that needs them must override this
		// method.
		return send(gid);
	}

	@Override
	public GuardTokenStatus validBatch(String gid, String codeRaw, List<String> usernameRaws, Map<String, Object> claimsRaw) {
		GuardTokenStatus result = GuardTokenStatus.FAIL;
		// A null or empty list yields FAIL. Otherwise the first VALID ends the loop: for usernames
		// a, b, c where b matches, c is never tried, and with no match the status returned for c
		// is what comes back.
		if(usernameRaws == null) return result;
		for(String usernameRaw : usernameRaws) {
			GuardTokenStatus status = valid(gid, codeRaw, usernameRaw, claimsRaw);
			if(GuardTokenStatus.VALID.equals(status)) return status;
			
			result = status;
		}
		return result;
	}

	/**
	 * The token's status for verify: a username, state or shared claim that differs from the
	 * token's turns it into FAIL.
	 */
	protected GuardTokenStatus verifyStatus(GuardToken guardToken, String username, String state, Map<String, Object> claims) {
		if ((username != null && !username.equals(guardToken.getUsername()))
				|| (state != null && !state.equals(guardToken.getState()))) {
			return GuardTokenStatus.FAIL;
		}
		// Only keys the token already holds are compared, so extra request keys pass; deepEquals
		// also matches array contents.
		if (claims != null) {
			for (Map.Entry<String, Object> entry : claims.entrySet()) {
				if (guardToken.getClaims().containsKey(entry.getKey())
						&& !Objects.deepEquals(guardToken.getClaims().get(entry.getKey()), entry.getValue())) {
					return GuardTokenStatus.FAIL;
				}
			}
		}
		return guardToken.getStatus();
	}

	@Override
	public <T extends GuardToken> T load(String gid, Class<T> cls) {
		return guardTokenStore.loadToken(gid, cls);
	}

	@Override
	public <T extends GuardToken> void store(T guardToken) {
		guardTokenStore.storeToken(guardToken);
	}

	@Override
	public void remove(String gid) {
		guardTokenStore.removeToken(gid);
	}	

}
