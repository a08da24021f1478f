package com.mirario.insititute.jobs.server.common.exceptions;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The error reply body: {code, message}. */
@Getter
@AllArgsConstructor(staticName = "of")
public class ErrorResponse {

	/**
	 * Built through ErrorResponse.of(code, message). Both fields are final.
	 */
	private final int code;
	private final String message;
}
