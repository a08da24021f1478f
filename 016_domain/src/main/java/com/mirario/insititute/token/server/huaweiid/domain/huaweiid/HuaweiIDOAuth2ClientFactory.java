/*
 * Keeps the current HuaweiID OAuth2 client in step with configuration held by a ConfigRetriever.
 * On startup and then periodically, load builds a fresh name-to-value map from every config entry
 * whose key starts with the login prefix, with that prefix stripped. It builds a new client from
 * the map when the enabled flag is true and clears the client otherwise. getClient hands out
 * whatever the last load published, so callers may get null.
 */
package com.mirario.insititute.token.server.huaweiid.domain.huaweiid;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class HuaweiIDOAuth2ClientFactory {
	private static final Logger log = LoggerFactory.getLogger(HuaweiIDOAuth2ClientFactory.class);

	private static final String CONFIG_PREFIX = "tokenServer.huaweiid.login.";

	private final ConfigRetriever casServerSaApiConfigRetriever;
	private Map<String, Map<String, String>> oauth2ClientConfigs = new HashMap<>();

	/**
	 * Volatile so that request threads calling getClient see the latest assignment made by the
	 * scheduled reload.
	 */
	private volatile HuaweiIDOAuth2Client client = null;

	/**
	 * Runs once after construction; with scheduling enabled, the first scheduled run comes after
	 * 25000 ms by default and each later one 60000 ms after the previous run ends.
	 */
	@Scheduled(initialDelayString = "${huaweiIDOAuth2ClientFactory.schedule.startDelay:25000}",
			fixedDelayString = "${huaweiIDOAuth2ClientFactory.schedule.repeatInterval:60000}")
	@PostConstruct
	public void load() {

		Map<String, Config> originConfigs = casServerSaApiConfigRetriever.getConfigs();
		log.debug("originConfig(s): [{}]", JSONObject.toJSONString(originConfigs.keySet()));
		String clientName = "huaweiid";
		Map<String, String> huaweiidConfigs = new HashMap<>();
		oauth2ClientConfigs.put(clientName, huaweiidConfigs);
		for(String key: originConfigs.keySet()) {
			if(!key.startsWith(CONFIG_PREFIX)) {
				continue;
			}
			if(oauth2ClientConfigs.containsKey(clientName)) {
				huaweiidConfigs = oauth2ClientConfigs.get(clientName);
			}
			Config config = originConfigs.get(key);
			// For example, the key tokenServer.huaweiid.login.clientId is stored as clientId.
			huaweiidConfigs.put(config.getConfigKey().substring(CONFIG_PREFIX.length()), config.getConfigValue());
		}
		log.info("Loaded [{}] oauth2ClientConfig(s) from [{}].",
				oauth2ClientConfigs.size(), casServerSaApiConfigRetriever);
		log.debug("oauth2ClientConfig(s): [{}]", JSONObject.toJSONString(oauth2ClientConfigs.keySet()));

		Map<String, String> configs = oauth2ClientConfigs.get(clientName);

		// Boolean.valueOf is true only for "true" in any letter case, so a missing key or any
		// other value disables the client.
		boolean enabled = configs.containsKey("enabled") ? Boolean.valueOf(configs.get("enabled")).booleanValue() : false;
		if(enabled) {
			// String.valueOf turns a missing key into the text "null", not a null reference.
			String clientId = String.valueOf(configs.get("clientId"));
			String clientSecret = String.valueOf(configs.get("clientSecret"));
			String tokenUrl = String.valueOf(configs.get("tokenUrl"));
			String getInfoUrl = String.valueOf(configs.get("getInfoUrl"));
			client = new HuaweiIDOAuth2Client(clientId, clientSecret, tokenUrl, getInfoUrl);
		} else {
			client = null;
		}
	}

	public HuaweiIDOAuth2ClientFactory(final ConfigRetriever casServerSaApiConfigRetriever) {
		this.casServerSaApiConfigRetriever = casServerSaApiConfigRetriever;
	}

	public HuaweiIDOAuth2Client getClient() {
		return client;
	}
}
