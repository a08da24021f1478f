/*
 * Holds one successful authentication; the constructor sets each field once, and Lombok adds
 * getters and a toString over all fields but no setters. It matches the failure log apart from
 * carrying trustAgent and lacking authnFailReason. The listener maps its loginType to an
 * authentication-way code before copying the other fields into the success message.
 */
package com.mirario.insititute.token.server.security.domain.event.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class AuthenticationSucceededLog implements Serializable {
	
	/**
	 * Fixed serialization version; changing it makes deserializing previously serialized instances
	 * fail.
	 */
	private static final long serialVersionUID = 7472021507164455142L;
	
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
	/**
	 * A Boolean object, so it may be null as well as true or false; it is passed on unchanged to
	 * the success message.
	 */
	private Boolean trustAgent;
	private String ip;
	private String deviceId;
	private String userAgent;
	private String geoLocation;
	private String entryPoint;
	private Date authnTime;
	
	public AuthenticationSucceededLog(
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
			final Boolean trustAgent,
			final String ip,
			final String deviceId,
			final String userAgent,
			final String geoLocation,
			final String entryPoint,
			final Date authnTime) {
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
		this.trustAgent = trustAgent;
		this.ip = ip;
		this.deviceId = deviceId;
		this.userAgent = userAgent;
		this.geoLocation = geoLocation;
		this.entryPoint = entryPoint;
		this.authnTime = authnTime;
	}

}
