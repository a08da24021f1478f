/*
 * Read-only view of one account: getters only, so all values are fixed when the all-args
 * constructor runs.
 */
package com.mirario.insititute.attest.server.remote.domain.account.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An account of the user data service as the attest server sees it. The constructor takes the
 * fields in declaration order (UserSaSecurityAccountRemote builds it positionally).
 */
@Getter
@AllArgsConstructor
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Adding, removing or reordering any field changes the all-args constructor's parameter list,
	 * so every positional caller must change with it.
	 */
	private String id;
	private String username;
	private String password;
	private String description;
	/**
	 * The flags and passwordStatus are wrapper types, so any of them may be null and must be
	 * checked before unboxing.
	 */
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
	private String otpSecret;
	private Boolean userNonActived;
	private Boolean userNonCompleted;
	private String warning;
	private Integer passwordStatus;
}
