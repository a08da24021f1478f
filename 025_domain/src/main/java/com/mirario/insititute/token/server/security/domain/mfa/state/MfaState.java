package com.mirario.insititute.token.server.security.domain.mfa.state;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What the MFA steps of one login share: whether MFA is needed, who logs in from where, which
 * attest guard (type, gid) checks them, and the username and password as the login form posts them
 * (usernameEncrypt, passwordEncrypt; "BIND_LOGIN" after an unbound federated login).
 */
@Getter
@Setter
@ToString(exclude = "passwordEncrypt")
public class MfaState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, so a freshly built state asks for no MFA until it is set.
	 */
	private boolean mfaNeeded;
	private String username;
	private String remoteIp;
	private String userAgent;
	private String deviceId;
	private String type;
	private String gid;
	private String usernameEncrypt;
	/**
	 * Excluded from toString, so MfaStateStore's debug log never prints it.
	 */
	private String passwordEncrypt;

}
