/*
 * Serializable message carrying seventeen details of one failed authentication: user identifiers
 * and names, agent type and id, ip, user agent, device id, geographic location, time, failure
 * reason and way, plus identity type and organization each as a code and a name. The single
 * constructor sets all of them at once, setters can change them later, and toString renders every
 * field through its getter.
 */
package com.mirario.insititute.token.server.core.rabbitmq.events;

import java.io.Serializable;
import java.util.Date;

/**
 * Unlike the two kickout messages there is no no-argument constructor; Java serialization does not
 * need one here because the nearest non-serializable superclass is Object.
 */
public class AuthenticationFailed implements Serializable {
	private static final long serialVersionUID = 6284388402198353745L;

	private String userId;
	private String username;
	private String agentType;
	private String agentId;
	private String ip;
	private String userAgent;
	private String deviceId;
	private String geoLocation;
	/**
	 * Held as the caller's own Date object, and getAuthnTime returns that same object, so later
	 * changes to it show up here.
	 */
	private Date authnTime;
	private String authnFailReason;
	private String authnWay;
	private String accountName;
	private String name;
	/**
	 * Identity type and organization each come as a code plus a display name; the class does not
	 * check that the two agree.
	 */
	private String identityTypeCode;
	private String identityTypeName;
	private String organizationCode;
	private String organizationName;
	
	/**
	 * Parameters match the field declaration order exactly; sixteen of the seventeen are Strings
	 * (authnTime, ninth, is the Date), so two swapped String arguments compile without complaint
	 * and land in the wrong fields.
	 */
	public AuthenticationFailed(String userId, String username, String agentType, String agentId, String ip, String userAgent,
			String deviceId, String geoLocation, Date authnTime, String authnFailReason, String authnWay, String accountName, String name,
			String identityTypeCode, String identityTypeName, String organizationCode, String organizationName) {
		this.userId = userId;
		this.username = username;
		this.agentType = agentType;
		this.agentId = agentId;
		this.ip = ip;
		this.userAgent = userAgent;
		this.deviceId = deviceId;
		this.geoLocation = geoLocation;
		this.authnTime = authnTime;
		this.authnFailReason = authnFailReason;
		this.authnWay = authnWay;
		this.accountName = accountName;
		this.name = name;
		this.identityTypeCode = identityTypeCode;
		this.identityTypeName = identityTypeName;
		this.organizationCode = organizationCode;
		this.organizationName = organizationName;
	}

	@Override
	public String toString() {
		// String concatenation renders a null field as the word null, so toString still works when
		// the constructor received nulls.
		return "AuthenticationFailed(userId=" + getUserId() + ", username=" + getUsername() + ", agentType=" + getAgentType()
				+ ", agentId=" + getAgentId() + ", ip=" + getIp() + ", userAgent=" + getUserAgent() + ", deviceId="
				+ getDeviceId() + ", geoLocation=" + getGeoLocation() + ", authnTime=" + getAuthnTime()
				+ ", authnFailReason=" + getAuthnFailReason() + ", authnWay=" + getAuthnWay() + ", accountName=" + getAccountName() + ", name="
				+ getName() + ", identityTypeCode=" + getIdentityTypeCode() + ", identityTypeName=" + getIdentityTypeName()
				+ ", organizationCode=" + getOrganizationCode() + ", organizationName=" + getOrganizationName() + ")";
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Setters replace single fields after construction; none validates its argument, so null or
	 * empty values are accepted.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(String geoLocation) {
		this.geoLocation = geoLocation;
	}

	public Date getAuthnTime() {
		return authnTime;
	}

	public void setAuthnTime(Date authnTime) {
		this.authnTime = authnTime;
	}

	public String getAuthnFailReason() {
		return authnFailReason;
	}

	public void setAuthnFailReason(String authnFailReason) {
		this.authnFailReason = authnFailReason;
	}

	public String getAuthnWay() {
		return authnWay;
	}

	public void setAuthnWay(String authnWay) {
		this.authnWay = authnWay;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentityTypeCode() {
		return identityTypeCode;
	}

	public void setIdentityTypeCode(String identityTypeCode) {
		this.identityTypeCode = identityTypeCode;
	}

	public String getIdentityTypeName() {
		return identityTypeName;
	}

	public void setIdentityTypeName(String identityTypeName) {
		this.identityTypeName = identityTypeName;
	}

	public String getOrganizationCode() {
		return organizationCode;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

}
