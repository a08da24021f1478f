package com.mirario.insititute.attest.server.guard.thirdapi.exception;

/**
 * A refused third-party guard call; code is answered as the error code.
 */
public class GuardThirdException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message, so callers answer with this number whatever the text.
	 */
	private final int code;

	public GuardThirdException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
