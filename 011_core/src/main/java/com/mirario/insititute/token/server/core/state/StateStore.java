/*
 * Contract for storing State under a generated key scoped by a prefix, with expiry and error-count
 * updates.
 */
package com.mirario.insititute.token.server.core.state;

public interface StateStore {

	String saveState(String stateKeyPrefix, State stateData);
	
	State loadState(String stateKeyPrefix, String stateKey);
	
	void expireState(String stateKeyPrefix, String stateKey);
	
	String updateStateErrorCount(String stateKeyPrefix, String stateKey, int errorCount);

}
