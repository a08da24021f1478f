/*
 * Holds one failed authentication attempt; the constructor sets each field once, and Lombok adds
 * only getters and a toString over all fields, with no setters. The listener reads loginType from
 * it to choose an authentication-way code and copies most other fields, including authnFailReason,
 * into the outgoing failure message.
 */
package com.mirario.insititute.token.server.security.domain.event.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class AuthenticationFailedLog implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable after recompiling, as long as the set of
	 * fields stays compatible.
	 */
	private static final long serialVersionUID = 1384350195938095317L;
	
	private String accountName;
	private String userId;
	private String userName;
	private String identityTypeCode;
	private String identityTypeName;
	private String organizationCode;
	private String organizationName;
	private String loginUsername;
	private String loginType;
	private String agentType;
	private String agentId;
	private String ip;
	private String deviceId;
	private String userAgent;
	private String geoLocation;
	private String entryPoint;
	private Date authnTime;
	private String authnFailReason;
	
	/**
	 * Parameters are positional and mostly Strings, so a caller that swaps two adjacent ones still
	 * compiles; this order also differs from the order of the outgoing failure message.
	 */
	public AuthenticationFailedLog(
			final String accountName,
			final String userId,
			final String userName,
			final String identityTypeCode,
			final String identityTypeName,
			final String organizationCode,
			final String organizationName,
			final String loginUsername,
			final String loginType,
			final String agentType,
			final String agentId,
			final String ip,
			final String deviceId,
			final String userAgent,
			final String geoLocation,
			final String entryPoint,
			final Date authnTime,
			final String authnFailReason) {
		this.accountName = accountName;
		this.userId = userId;
		this.userName = userName;
		this.identityTypeCode = identityTypeCode;
		this.identityTypeName = identityTypeName;
		this.organizationCode = organizationCode;
		this.organizationName = organizationName;
		this.loginUsername = loginUsername;
		this.loginType = loginType;
		this.agentType = agentType;
		this.agentId = agentId;
		this.ip = ip;
		this.deviceId = deviceId;
		this.userAgent = userAgent;
		this.geoLocation = geoLocation;
		this.entryPoint = entryPoint;
		this.authnTime = authnTime;
		this.authnFailReason = authnFailReason;
	}

}
