/*
 * Unit tests for request JSON binding and claim merging, and for ScanTypes.convert on null and
 * partial settings.
 */
package com.mirario.insititute.attest.server.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.guard.thirdapi.vo.ScanTypes;
import com.mirario.insititute.attest.server.guard.webapi.vo.request.SecureEmailGuardInitRequest;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GuardRequestTest {

	@Test
	void allClaimsAddTheClientAndSkipNulls() {
		// fastjson fills the inherited GuardContextRequest fields; userAgent is absent and claims
		// is explicitly null, so only the remote IP and device id reach the merged map.
		SecureEmailGuardInitRequest request = JSONObject.parseObject(
				"{\"username\":\"zhangsan\",\"remoteIp\":\"10.1.1.1\",\"deviceId\":\"d1\",\"claims\":null}", SecureEmailGuardInitRequest.class);
		Map<String, Object> expected = new HashMap<>();
		// These are the keys the test expects for the GuardToken remote IP and device id claims.
		expected.put("__remoteIp", "10.1.1.1");
		expected.put("__deviceId", "d1");
		assertEquals(expected, request.getAllClaims());

		Map<String, Object> claims = new HashMap<>();
		claims.put("scope", "login");
		// A null value must be dropped by getAllClaims, so expected gains scope but not empty.
		claims.put("empty", null);
		request.setClaims(claims);
		expected.put("scope", "login");
		assertEquals(expected, request.getAllClaims());
	}

	@Test
	void scanTypesConvertTheQrcodeSetting() {
		// A null setting still yields a ScanTypes whose qrcode entries are non-null and disabled,
		// so their getters can be called directly.
		ScanTypes none = ScanTypes.convert(null);
		assertFalse(none.getQrcodeSuperapp().isEnabled());
		assertFalse(none.getQrcodeDingtalkH5().isEnabled());

		ScanTypes scanTypes = ScanTypes.convert(JSONObject.parseObject(
				"{\"qrcodeSuperapp\":{\"enabled\":true},\"qrcodeWeixinmp\":{\"enabled\":true,\"appId\":\"wx1\",\"appSecret\":\"s1\"}}"));
		assertTrue(scanTypes.getQrcodeSuperapp().isEnabled());
		assertEquals("wx1", scanTypes.getQrcodeWeixinmp().getAppId());
		// A type left out of the JSON reads as disabled, not null.
		assertFalse(scanTypes.getQrcodeWorkweixinH5().isEnabled());
	}
}
