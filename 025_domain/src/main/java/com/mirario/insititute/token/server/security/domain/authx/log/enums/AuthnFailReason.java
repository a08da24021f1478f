package com.mirario.insititute.token.server.security.domain.authx.log.enums;

/**
 * Why an authentication failed. The name is the message of the exception that carries it (and
 * the message key that resolves it) and the failure reason in the authx log.
 */
public enum AuthnFailReason {

	/**
	 * Renaming a constant changes the exception message, the message key and the logged reason at
	 * once.
	 */
	LOGIN_FAILED,
	ACCOUNT_NOT_FOUND,
	ACCOUNT_EXPIRED,
	ACCOUNT_PASSWORD_EXPIRED,
	ACCOUNT_LOCKED,
	ACCOUNT_DISABLED,
	ACCOUNT_NON_ACTIVATED,
	ACCOUNT_PASSWORD_NOT_MATCH,
	IP_ABNORMAL

}
