package com.mirario.insititute.token.server.security.domain.login;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A user agent (device) an account has used, as cas-server-sa-api records it: the agent's id, the
 * device id and fingerprint it sent, and when it was last used.
 */
@Getter
@Setter
@ToString
public class AccountUsedAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serializable for storage as is; renaming or retyping fields changes the form that existing
	 * records were written in.
	 */
	private String agentId;
	private String deviceId;
	private String fingerprintId;
	private String userAgent;
	private Date lastUsedTime;

}
