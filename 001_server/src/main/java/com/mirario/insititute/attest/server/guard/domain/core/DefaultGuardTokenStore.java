/*
 * Keeps tokens in a concurrent in-memory map keyed by gid, so they live only as long as this
 * instance. A stored token replaces any earlier one with the same gid, and tokens leave the map
 * only through removeToken or when loadToken finds them expired or not supporting the requested
 * class.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultGuardTokenStore implements GuardTokenStore {
	
	private final Map<String, GuardToken> mapGuardTokenContainer = new ConcurrentHashMap<String, GuardToken>();

	@Override
	public void storeToken(GuardToken guardToken) {
		String gid = guardToken.getGid();
		
		mapGuardTokenContainer.put(gid, guardToken);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends GuardToken> T loadToken(String gid, Class<T> cls) {

		if(!mapGuardTokenContainer.containsKey(gid))
			return null;
		
		GuardToken guardToken = mapGuardTokenContainer.get(gid);
		
		if(guardToken.expired()) {
			
			this.removeToken(gid);
			return null;
		}
		
		if(!guardToken.supports(cls)) {
			
			this.removeToken(gid);
			return null;
		}
		
		return (T)guardToken;
	}

	@Override
	public void removeToken(String gid) {
		if(!mapGuardTokenContainer.containsKey(gid))
			return;

		mapGuardTokenContainer.remove(gid);
	}

}
