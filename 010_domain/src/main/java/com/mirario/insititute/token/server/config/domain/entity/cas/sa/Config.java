/*
 * Holds one configuration entry as a plain string key and string value, serializable so it can be
 * sent or stored. The constants name the keys that switch each CAS server login method on or off:
 * mobile, email address, identity number, SMS code and QR code.
 */
package com.mirario.insititute.token.server.config.domain.entity.cas.sa;

import java.io.Serializable;

public class Config implements Serializable {

	public static final String CONFIG_KEY_CAS_SERVER_AUTHN_MOBILE_ENABLED = "casServer.authentication.mobile.enabled";
	public static final String CONFIG_KEY_CAS_SERVER_AUTHN_EMAIL_ADDRESS_ENABLED = "casServer.authentication.emailAddress.enabled";
	public static final String CONFIG_KEY_CAS_SERVER_AUTHN_IDENTITY_NO_ENABLED = "casServer.authentication.identityNo.enabled";
	public static final String CONFIG_KEY_CAS_SERVER_AUTHN_SMS_CODE_ENABLED = "casServer.authentication.smsCode.enabled";
	public static final String CONFIG_KEY_CAS_SERVER_AUTHN_QR_CODE_ENABLED = "casServer.authentication.qrCode.enabled";

	/**
	 * Fixed so that serialized entries stay readable across builds as long as the two fields keep
	 * their names and types.
	 */
	private static final long serialVersionUID = 2613436491466560804L;

	private String configKey;
	/**
	 * Stored as text even for the enabled keys, so any boolean meaning is left to the reader.
	 */
	private String configValue;

	public Config() {
		super();
	}

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(final String configKey) {
		this.configKey = configKey;
	}

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(final String configValue) {
		this.configValue = configValue;
	}

}
