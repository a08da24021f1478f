/*
 * Keeps an in-memory cache of configuration entries keyed by config key. The cache is filled from
 * the remote client using the "attestServer." prefix once when the bean is initialised and then
 * again on a fixed-delay schedule. getConfigs hands out the live map, so readers such as
 * ConfigUtils see each reload without fetching anything themselves. Entries are only added or
 * replaced, never removed.
 */
package com.mirario.insititute.attest.server.remote.domain.config.service;

import com.mirario.insititute.attest.server.remote.domain.config.entity.Config;
import com.mirario.insititute.attest.server.remote.domain.config.remote.cas.sa.CasServerSaApiConfigRemote;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

public class CasServerSaApiConfigService implements ConfigRetriever {
	
	private static final Logger log = LoggerFactory.getLogger(CasServerSaApiConfigService.class);
	
	@Value("${token-server.authentication.account.enabled:true}")
	private boolean authenticationAccountEnabled;
	
	@Autowired
	private CasServerSaApiConfigRemote casServerSaApiConfigRemote;
	
	/**
	 * A concurrent map lets a scheduled reload write while other threads read. Callers get this
	 * same instance, not a copy.
	 */
	private Map<String, Config> configs = new ConcurrentHashMap<>();
	
	
	@Scheduled(initialDelayString = "${cas-server-sa-api.config.schedule.startDelay:20000}", fixedDelayString = "${cas-server-sa-api.config.schedule.repeatInterval:60000}")
	@PostConstruct
	public void load() {
		log.debug("Loading configs from [{}]", casServerSaApiConfigRemote);
		
		List<Config> remoteConfigs = casServerSaApiConfigRemote.load("attestServer.");
		// A null list leaves the cache as it was. If one list holds a key twice, the later entry
		// wins. A key that disappears remotely stays cached with its last value.
		if(remoteConfigs != null) {
			for (Config remoteConfig : remoteConfigs) {
				String configKey = remoteConfig.getConfigKey();
				
				configs.put(configKey, remoteConfig);
			}

		}
		
		log.info("Loaded [{}] config(s) from [{}].", configs.size(), casServerSaApiConfigRemote);
	}

	@Override
	public Map<String, Config> getConfigs() {
		return configs;
	}
}
