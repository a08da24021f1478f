package com.mirario.insititute.attest.server.guard.domain.core;

/**
 * State of a guard token. getStatus() is the int answered to clients as data.status: SENT is 1 and
 * VALID is 2 (the token server reads "2" as a passed check).
 */
public enum GuardTokenStatus {

	/**
	 * These numbers are what clients receive. Reordering constants is harmless, but changing a
	 * number is not.
	 */
	INIT(0),
	SENT(1),
	VALID(2),
	FAIL(3),
	CANCEL(4),
	EXPIRED(5),
	SCANED(6),
	FACE_SUBMIT(7),
	FEDERATION_NON_BIND(8);

	private final int status;

	GuardTokenStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
