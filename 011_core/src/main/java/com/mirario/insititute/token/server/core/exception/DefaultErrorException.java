package com.mirario.insititute.token.server.core.exception;

/**
 * An error a controller answers with: a code and a message (often a message key).
 */
public class DefaultErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * The message is held by RuntimeException and read with getMessage; only code is stored here.
	 */
	public DefaultErrorException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
