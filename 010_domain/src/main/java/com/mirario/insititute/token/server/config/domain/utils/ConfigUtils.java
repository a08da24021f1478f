/*
 * Gives code outside the Spring container a static way to read configuration values: Spring
 * injects the retriever, and afterPropertiesSet then publishes this bean through instance(). Each
 * getter fetches the retriever's config map, looks up the key, and returns the caller's default
 * when the entry is missing or its value is blank.
 */
package com.mirario.insititute.token.server.config.domain.utils;

import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigUtils implements InitializingBean {

    private static ConfigUtils instance;

    @Autowired
    private ConfigRetriever casServerSaApiConfigRetriever;

    /**
     * Returns null until Spring has finished initialising this bean.
     */
    public static ConfigUtils instance() {
        return instance;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after the retriever has been injected, so no caller can reach this instance before
        // it is usable.
        instance = this;
    }

    public String getConfigValue(String configKey, String defaultValue) {
        Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config == null || StringUtils.isBlank(config.getConfigValue())) {
            return defaultValue;
        } else {
            return config.getConfigValue();
        }
    }

    public Integer getConfigValue(String configKey, Integer defaultValue) {
        Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config == null || StringUtils.isBlank(config.getConfigValue())) {
            return defaultValue;
        } else {
            try {
                // Text that is not an integer, such as "12a", falls back to the default.
                return Integer.valueOf(config.getConfigValue());
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }

    public Boolean getConfigValue(String configKey, Boolean defaultValue) {
        Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config == null || StringUtils.isBlank(config.getConfigValue())) {
            return defaultValue;
        } else {
            try {
                // Matches "true" in any case; any other non-blank text, such as "yes", gives
                // false.
                return Boolean.valueOf(config.getConfigValue());
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }

    public String[] getConfigValue(String configKey, String[] defaultValue) {
        Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config == null || StringUtils.isBlank(config.getConfigValue())) {
            return defaultValue;
        } else {
            // Entries are not trimmed, so "a, b" gives "a" and " b".
            return String.valueOf(config.getConfigValue()).split(",");
        }
    }
}
