/*
 * Holds one single sign-on login: who logged in, from where, when it happened, when it expires,
 * and the ticketGrantingTicketId, which SSOLogoutedLog also carries. Fields are set only by the
 * constructor and exposed through Lombok getters and a toString over every field.
 */
package com.mirario.insititute.token.server.security.domain.event.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class SSOLoginedLog implements Serializable {

	private static final long serialVersionUID = -5225754514507735390L;

	private String accountName;
	private String userId;
	private String userName;
	private String identityTypeCode;
	private String identityTypeName;
	private String organizationCode;
	private String organizationName;
	private String loginUsername;
	private String loginType;
	private String ip;
	private String fingerprintId;
	private String userAgent;
	private String geoLocation;
	private String entryPoint;
	/**
	 * loginTime and expireTime are both Date objects, and nothing here checks that expireTime
	 * comes after loginTime.
	 */
	private Date loginTime;
	private Date expireTime;
	private String ticketGrantingTicketId;

	/**
	 * Seventeen positional parameters, mostly Strings, in the same order as the fields; swapping
	 * two adjacent ones compiles without error.
	 */
	public SSOLoginedLog(final String accountName,
						 final String userId,
						 final String userName,
						 final String identityTypeCode,
						 final String identityTypeName,
						 final String organizationCode,
						 final String organizationName,
						 final String loginUsername,
						 final String loginType,
						 final String ip,
						 final String fingerprintId,
						 final String userAgent,
						 final String geoLocation,
						 final String entryPoint,
						 final Date loginTime,
						 final Date expireTime,
						 final String ticketGrantingTicketId) {
		this.accountName = accountName;
		this.userId = userId;
		this.userName = userName;
		this.identityTypeCode = identityTypeCode;
		this.identityTypeName = identityTypeName;
		this.organizationCode = organizationCode;
		this.organizationName = organizationName;
		this.loginUsername = loginUsername;
		this.loginType = loginType;
		this.ip = ip;
		this.fingerprintId = fingerprintId;
		this.userAgent = userAgent;
		this.geoLocation = geoLocation;
		this.entryPoint = entryPoint;
		this.loginTime = loginTime;
		this.expireTime = expireTime;
		this.ticketGrantingTicketId = ticketGrantingTicketId;
	}
}
