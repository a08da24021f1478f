/*
 * Supplies a string-keyed map of entity Config objects, a type distinct from the remote Config.
 */
package com.mirario.insititute.token.server.config.domain.service;

import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;

import java.util.Map;

public interface ConfigRetriever {
	
	Map<String, Config> getConfigs();

}
