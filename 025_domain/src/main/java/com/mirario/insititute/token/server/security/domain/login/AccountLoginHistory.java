package com.mirario.insititute.token.server.security.domain.login;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One login of an account: from which IP, user agent and device, and when. Kept in Redis hashes
 * by username (and by device) for the MFA device detectors.
 */
@Getter
@Setter
@ToString
public class AccountLoginHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serializable so it can be stored in Redis; field changes should stay readable for entries
	 * already stored.
	 */
	private String username;
	private String remoteIp;
	private String userAgent;
	private String deviceId;
	private Date loginTime;

}
