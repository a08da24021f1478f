/*
 * Wires the remote client and the service that wraps it as Spring beans. The server URL and appid
 * come from properties, and the URL falls back to a built-in default when unset. Spring passes the
 * SafeRemote bean into the service bean method.
 */
package com.mirario.insititute.token.server.thirdparty.kmust.configure;

import com.mirario.insititute.token.server.thirdparty.kmust.remote.safe.SafeRemote;
import com.mirario.insititute.token.server.thirdparty.kmust.service.ThirdpartyKmustSafeService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("thirdpartyKmustConfiguration")
public class ThirdpartyKmustConfiguration {

	@Bean
	public SafeRemote safeRemote(
			@Value("${thirdparty.kmust.cas.safe.server.url:https://cas.university.example}") String kmustCasSafeServerUrl,
			@Value("${thirdparty.kmust.cas.safe.appid:}") String appid) {
		return new SafeRemote(kmustCasSafeServerUrl, appid);
	}

	@Bean
	public ThirdpartyKmustSafeService kmustSafeService(SafeRemote safeRemote) {
		return new ThirdpartyKmustSafeService(safeRemote);
	}


}
