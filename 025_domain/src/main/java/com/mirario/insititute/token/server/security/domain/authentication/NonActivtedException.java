/*
 * Account-status authentication failure, built from a message and optionally a cause, for an
 * account that is not activated.
 */
package com.mirario.insititute.token.server.security.domain.authentication;

import org.springframework.security.authentication.AccountStatusException;

public class NonActivtedException extends AccountStatusException {
	private static final long serialVersionUID = 3663201475176217954L;

	public NonActivtedException(String msg) {
        super(msg);
    }

    public NonActivtedException(String msg, Throwable t) {
        super(msg, t);
    }
}
