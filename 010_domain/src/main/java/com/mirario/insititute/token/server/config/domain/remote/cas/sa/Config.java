/*
 * A serializable key and value pair for one configuration entry, used as the element type of the
 * item list in the remote configs response.
 */
package com.mirario.insititute.token.server.config.domain.remote.cas.sa;

import java.io.Serializable;

public class Config implements Serializable {
	private static final long serialVersionUID = -9041896114010134905L;
	private String configKey;
	private String configValue;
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
