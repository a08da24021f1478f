package com.mirario.insititute.token.server.security.domain.login;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An IP address an account has logged in from, as cas-server-sa-api records it, with the user
 * agent and when it was last used.
 */
@Getter
@Setter
@ToString
public class AccountUsedIp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serializable for storage as is; renaming or retyping fields changes the form existing
	 * records were written in.
	 */
	private String ip;
	private String userAgent;
	private Date lastUsedTime;

}
