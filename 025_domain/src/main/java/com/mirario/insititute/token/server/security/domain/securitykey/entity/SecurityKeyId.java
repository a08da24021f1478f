/*
 * Composite key value of username and deviceId; equality and hashing both use the two fields,
 * nulls included.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * The composite key of SecurityKey: username and device id.
 */
public class SecurityKeyId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;

	private String deviceId;

	public SecurityKeyId() {
	}

	public SecurityKeyId(String username, String deviceId) {
		this.username = username;
		this.deviceId = deviceId;
	}

	public String getUsername() {
		return username;
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SecurityKeyId)) {
			return false;
		}
		SecurityKeyId other = (SecurityKeyId) o;
		// Objects.equals counts two nulls as equal, so (null, "d1") equals another (null, "d1").
		return Objects.equals(username, other.username) && Objects.equals(deviceId, other.deviceId);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal keys always share a hash code.
		return Objects.hash(username, deviceId);
	}

}
