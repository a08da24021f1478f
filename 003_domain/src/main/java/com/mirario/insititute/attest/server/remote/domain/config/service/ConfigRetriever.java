/*
 * Contract for any source that exposes loaded configuration entries as a map keyed by config key.
 */
package com.mirario.insititute.attest.server.remote.domain.config.service;

import com.mirario.insititute.attest.server.remote.domain.config.entity.Config;

import java.util.Map;

public interface ConfigRetriever {
	
	Map<String, Config> getConfigs();

}
