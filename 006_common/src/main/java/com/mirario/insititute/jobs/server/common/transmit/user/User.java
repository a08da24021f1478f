package com.mirario.insititute.jobs.server.common.transmit.user;

import java.io.Serializable;

import lombok.Getter;

/**
 * The user a call is made for; the jobs server sends it to the user data service as the
 * X-FORWARD-USER header (Base64url of its JSON). TRANS is the data-sync system user.
 */
@Getter
public class User implements Serializable {

	private static final long serialVersionUID = -3530318468297310874L;

	/**
	 * "trans" is the name that appears as updatedBy on rows the jobs send to the user data
	 * service.
	 */
	public static final User TRANS = new User("trans", "数据同步");

	private final String username;
	private final String name;

	public User(String username, String name) {
		this.username = username;
		this.name = name;
	}
}
