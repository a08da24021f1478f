package com.mirario.insititute.token.server.account.domain.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One account of a user, as the user data service serves it, tagged with the login type and name
 * it was looked up by. The no-arg constructor and setters serve JSON (accounts kept in a state).
 */
@Getter
@Setter
@ToString(exclude = "password")
@NoArgsConstructor
@AllArgsConstructor
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String username;
	/**
	 * Excluded from toString, so it stays out of log lines that print the account.
	 */
	private String password;
	private String description;
	/** True only for the user data service's state NORMAL. */
	private Boolean enabled;
	private Boolean accountNonExpired;
	private Boolean accountNonLocked;
	private Boolean credentialsNonExpired;
	private Boolean activation;

	private String identity;
	private String identityTypeId;
	private String identityTypeCode;
	private String identityTypeName;

	private String organization;
	private String organizationId;
	private String organizationCode;
	private String organizationName;

	private String defaultAccountName;

	private String userId;
	private String userNo;
	private String name;
	private String mobile;
	private String emailAddress;
	private String identityType;
	private String identityNo;
	private String securePhone;
	private String secureEmail;

	private Boolean userNonActivated;
	private Boolean userNonCompleted;

	private String warning;
	private List<String> groupIds;
	private Integer passwordStatus;

	/** How the account was found (account name, mobile, ...) and the name given for it. */
	private String loginType;
	private String loginName;

	/**
	 * Usable for a login: enabled, not expired, not locked, credentials not expired.
	 */
	public boolean isNormal() {
		// A null flag counts as false, so an account with any flag left unset by JSON is not
		// usable for a login.
		return Boolean.TRUE.equals(enabled) && Boolean.TRUE.equals(accountNonExpired)
				&& Boolean.TRUE.equals(accountNonLocked) && Boolean.TRUE.equals(credentialsNonExpired);
	}

	/**
	 * Written off at the user data service: its state is not NORMAL (the only state the remote
	 * reader keeps, as enabled).
	 */
	public boolean isWrittenoff() {
		// A null enabled also counts as written off. An account can therefore be neither normal
		// nor written off only when enabled is true and another flag is not.
		return !Boolean.TRUE.equals(enabled);
	}

}
