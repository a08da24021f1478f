/*
 * Gives typed lookups over the map from the injected ConfigRetriever, returning the caller's
 * default when the key is absent, the value is blank, or parsing fails. afterPropertiesSet stores
 * this bean in a static field, so code outside Spring can reach it through instance(). Until
 * Spring has finished initialising the bean, instance() returns null.
 */
package com.mirario.insititute.attest.server.remote.domain.config.utils;

import com.mirario.insititute.attest.server.remote.domain.config.entity.Config;
import com.mirario.insititute.attest.server.remote.domain.config.service.ConfigRetriever;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigUtils implements InitializingBean {
	private static ConfigUtils instance;
	
	@Autowired
	private ConfigRetriever casServerSaApiConfigRetriever;
	
	public static ConfigUtils instance() {
		return instance;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		instance = this;
	}
	
	public String getConfigValue(String configKey, String defaultValue) {
		Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
		if(config != null) {
			// isNotBlank treats "", "  " and null alike, so all of them fall through to the
			// default.
			if(StringUtils.isNotBlank(config.getConfigValue())) {
				return config.getConfigValue();
			}
		}
		return defaultValue;
	}
	
	public Integer getConfigValue(String configKey, Integer defaultValue) {
		Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
		if(config != null) {
			if(StringUtils.isNotBlank(config.getConfigValue())) {
				try {
					// No trimming is done, so "30" gives 30 but " 30" or "abc" throws and returns
					// the default.
					return Integer.valueOf(config.getConfigValue());
				}catch(Exception e) {
					// ignore
				}
			}
		}
		return defaultValue;
	}
	
	public Boolean getConfigValue(String configKey, Boolean defaultValue) {
		Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
		if(config != null) {
			if(StringUtils.isNotBlank(config.getConfigValue())) {
				try {
					// Boolean.valueOf never throws. It gives true only for "true" in any case, so
					// a value like "yes" yields false rather than the default.
					return Boolean.valueOf(config.getConfigValue());
				}catch(Exception e) {
					// ignore
				}
			}
		}
		return defaultValue;
	}
	
	public String[] getConfigValue(String configKey, String[] defaultValue) {
		Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
		if(config != null) {
			if(StringUtils.isNotBlank(config.getConfigValue())) {
				// The split does not trim: "a, b" gives ["a", " b"], and trailing empty parts are
				// dropped, so "a,b," gives ["a", "b"].
				return String.valueOf(config.getConfigValue()).split(",");
			}
		}
		return defaultValue;
	}
}
