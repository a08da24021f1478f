package com.mirario.insititute.jobs.server.common.transmit.user;

/**
 * The user the current work is done for. The jobs server has no signed-in users: all its writes are
 * made by the data-sync system user.
 */
public class UserContext {

	private UserContext() {
	}

	/**
	 * Always "trans", whatever thread or request calls it.
	 */
	public static String getUsername() {
		return User.TRANS.getUsername();
	}
}
