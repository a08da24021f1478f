/*
 * Reads two third-party settings from the Spring Environment once the container has injected this
 * bean, keeps them in instance fields, and publishes the instance through a static accessor that
 * returns null until afterPropertiesSet has run.
 */
package com.mirario.insititute.token.server.core.env;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EnvConfig implements InitializingBean {

	@Autowired
	private Environment environment;

	private static EnvConfig envConfig;

	public static EnvConfig envConfig() {
		return envConfig;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing key (default
		// "false") or a value such as "yes" both yield false.
		setmAuthEnabled(
				Boolean.valueOf(environment.getProperty("com.mirario.insititute.token.server.thirdparty.mauth.autoconfigure.enabled", "false")));
		setmAuthServerUrl(String.valueOf(environment.getProperty("thirdparty.mauth.sdk.server.url", "http://203.0.113.10:20080/MAuthServer")));
		// Assigned last, after both fields hold their values.
		envConfig = this;
	}

	private boolean mAuthEnabled;
	private String mAuthServerUrl;

	public boolean ismAuthEnabled() {
		return mAuthEnabled;
	}

	public void setmAuthEnabled(boolean mAuthEnabled) {
		this.mAuthEnabled = mAuthEnabled;
	}

	public String getmAuthServerUrl() {
		return mAuthServerUrl;
	}

	public void setmAuthServerUrl(String mAuthServerUrl) {
		this.mAuthServerUrl = mAuthServerUrl;
	}
	
}
