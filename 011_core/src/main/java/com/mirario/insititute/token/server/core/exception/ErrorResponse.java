package com.mirario.insititute.token.server.core.exception;

/**
 * The body of an error answer: the HTTP status as code, and the message.
 */
public class ErrorResponse {

	private final int code;

	private final String message;

	/**
	 * Private, so instances come only from of(...). Both fields are final, so a response never
	 * changes once built.
	 */
	private ErrorResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static ErrorResponse of(int code, String message) {
		return new ErrorResponse(code, message);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
