// Stands in for the licence library's refusal: thrown when a licensed function may not be used.
package com.mirario.institute.license.exception;

public class AuthFailException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthFailException(String message) {
		super(message);
	}
}
