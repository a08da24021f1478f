/*
 * Message naming which sessions an administrator forces offline. kickoutBy holds one of six
 * selector constants, and the static factories set it together with only the fields that selector
 * uses, leaving the rest null. When the no-argument constructor and setters are used instead,
 * nothing ties kickoutBy to the fields that end up set.
 */
package com.mirario.insititute.token.server.core.rabbitmq.events;

import java.io.Serializable;

public class AdminKickout implements Serializable {
	private static final long serialVersionUID = 6089071007933126578L;

	/**
	 * 强制下线事件类型
	 */
	public static final String BY_TGT_ID = "BY_TGT_ID";
	public static final String BY_ID_TOKEN = "BY_ID_TOKEN";
	public static final String BY_USERNAME_FINGERPRINT_ID = "BY_USERNAME_FINGERPRINT_ID";
	public static final String BY_USERNAME_DEVICE_ID = "BY_USERNAME_DEVICE_ID";
	public static final String BY_USERNAME = "BY_USERNAME";
	public static final String BY_USERNAME_CLIENT_TYPE = "BY_USERNAME_CLIENT_TYPE";
	
	/**
	 * 强制下线事件类型
	 */
	private String kickoutBy;

	/**
	 * A tgtId or idToken selector stands alone, while the other four selectors use username by
	 * itself or combine it with a fingerprint id, device id or client type.
	 */
	private String tgtId;
	private String idToken;
	private String fingerprintId;
	private String deviceId;
	private String clientType;
	private String username;
	
	/**
	 * Each factory passes arguments positionally, so byTgtId("t") yields kickoutBy BY_TGT_ID,
	 * tgtId "t" and the other five fields null.
	 */
	public static AdminKickout byTgtId(String tgtId) {
		return new AdminKickout(BY_TGT_ID, tgtId, null, null, null, null, null);
	}
	public static AdminKickout byIdToken(String idToken) {
		return new AdminKickout(BY_ID_TOKEN, null, idToken, null, null, null, null);
	}
	public static AdminKickout byUsernameFingerprintId(String username, String fingerprintId) {
		// Factories take username first, but the constructor takes it last, so it appears in the
		// final slot here.
		return new AdminKickout(BY_USERNAME_FINGERPRINT_ID, null, null, fingerprintId, null, null, username);
	}
	public static AdminKickout byUsernameDeviceId(String username, String deviceId) {
		return new AdminKickout(BY_USERNAME_DEVICE_ID, null, null, null, deviceId, null, username);
	}
	public static AdminKickout byUsername(String username) {
		return new AdminKickout(BY_USERNAME, null, null, null, null, null, username);
	}
	public static AdminKickout byUsernameClientType(String username, String clientType) {
		return new AdminKickout(BY_USERNAME_CLIENT_TYPE, null, null, null, null, clientType, username);
	}

	public AdminKickout() {
	}

	/**
	 * Parameters follow the field declaration order, with username last; with seven adjacent
	 * Strings a shifted argument still compiles.
	 */
	public AdminKickout(String kickoutBy, String tgtId, String idToken, String fingerprintId, String deviceId,
			String clientType, String username) {
		this.kickoutBy = kickoutBy;
		this.tgtId = tgtId;
		this.idToken = idToken;
		this.fingerprintId = fingerprintId;
		this.deviceId = deviceId;
		this.clientType = clientType;
		this.username = username;
	}

	@Override
	public String toString() {
		return "AdminKickout(kickoutBy=" + getKickoutBy() + ", tgtId=" + getTgtId() + ", idToken=" + getIdToken()
				+ ", fingerprintId=" + getFingerprintId() + ", deviceId=" + getDeviceId() + ", clientType="
				+ getClientType() + ", username=" + getUsername() + ")";
	}

	public String getKickoutBy() {
		return kickoutBy;
	}

	public void setKickoutBy(String kickoutBy) {
		this.kickoutBy = kickoutBy;
	}

	public String getTgtId() {
		return tgtId;
	}

	public void setTgtId(String tgtId) {
		this.tgtId = tgtId;
	}

	public String getIdToken() {
		return idToken;
	}

	public void setIdToken(String idToken) {
		this.idToken = idToken;
	}

	public String getFingerprintId() {
		return fingerprintId;
	}

	public void setFingerprintId(String fingerprintId) {
		this.fingerprintId = fingerprintId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
