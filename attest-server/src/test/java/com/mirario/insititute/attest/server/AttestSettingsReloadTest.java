package com.mirario.insititute.attest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;
import com.mirario.insititute.attest.server.remote.domain.config.utils.ConfigUtils;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Settings, applications and configs changed at cas-server-sa-api are seen after the reload
 * interval (1 s in these tests).
 */
class AttestSettingsReloadTest extends AttestServerTestBase {

	@Autowired
	private CasSaAttestService casSaAttestService;

	/**
	 * Polls every 200 ms for up to 50 tries (10 s) and returns the last value, so a timeout shows
	 * as a plain assertion failure with that value.
	 */
	private static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
		for (int i = 0; i < 50 && !expected.equals(value.get()); i++) {
			Thread.sleep(200);
		}
		return value.get();
	}

	@Test
	void changesAtCasSaAreSeenAfterTheInterval() throws Exception {
		rest.postForObject(STUBS_URL + "/v1/admin/configs", body("configKey", "attestServer.config.reload", "configValue", "v2"), String.class);
		assertEquals("v2", await(() -> ConfigUtils.instance().getConfigValue("attestServer.config.reload", "v1"), "v2"));

		rest.put(STUBS_URL + "/v1/admin/attest/attestSettings/apppush", body("enabled", false));
		try {
			assertEquals(false, await(() -> casSaAttestService.loadSettingByAttestId("apppush").getEnabled(), false));
		} finally {
			// Restored even on failure, because the stubs app and its settings are shared by all
			// test classes in the JVM.
			rest.put(STUBS_URL + "/v1/admin/attest/attestSettings/apppush", body("enabled", true));
		}
		assertEquals(true, await(() -> casSaAttestService.loadSettingByAttestId("apppush").getEnabled(), true));
		assertEquals("login", casSaAttestService.loadSceneByAppSceneId("demo-app", "login").getSceneId());
	}
}
