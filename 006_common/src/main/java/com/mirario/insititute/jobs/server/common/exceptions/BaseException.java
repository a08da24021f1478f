package com.mirario.insititute.jobs.server.common.exceptions;

import lombok.Getter;

/** An error that carries the code of its reply. */
@Getter
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = -1460361406386549131L;

	/**
	 * Fixed at construction. The message is held by RuntimeException.
	 */
	private final int code;

	/**
	 * Unchecked, so it passes through methods without being declared.
	 */
	public BaseException(int code, String message) {
		super(message);
		this.code = code;
	}
}
