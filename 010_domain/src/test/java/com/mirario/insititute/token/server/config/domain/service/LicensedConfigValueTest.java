package com.mirario.insititute.token.server.config.domain.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A config key gated by a licence function reads "false" while the licence refuses it (the licence
 * stand-in refuses all); other keys keep the remote value, whatever it is.
 */
class LicensedConfigValueTest {

	/**
	 * Gated keys read "false" even when the remote value is "true", so the licence check wins over
	 * the remote setting.
	 */
	@Test
	void gatedKeysAreForcedOff() {
		assertEquals("false", CasServerSaApiConfigService.licensedConfigValue("tokenServer.config.mfaEnabled", "true"));
		assertEquals("false", CasServerSaApiConfigService.licensedConfigValue("login.federation.qq.enabled", "true"));
		assertEquals("false", CasServerSaApiConfigService.licensedConfigValue("casServer.authentication.face.enabled", "false"));
	}

	/**
	 * Keys outside the gated set pass the remote value through unchanged, "true" and "false"
	 * alike.
	 */
	@Test
	void otherKeysKeepTheRemoteValue() {
		assertEquals("true", CasServerSaApiConfigService.licensedConfigValue("casServer.authentication.biometrics.enabled", "true"));
		assertEquals("false", CasServerSaApiConfigService.licensedConfigValue("tokenServer.oauth2client.casserver.enabled", "false"));
		// listed but mapped to no function: not gated
		assertEquals("true", CasServerSaApiConfigService.licensedConfigValue("casServer.authentication.openweixinBindMobile.enabled", "true"));
	}
}
