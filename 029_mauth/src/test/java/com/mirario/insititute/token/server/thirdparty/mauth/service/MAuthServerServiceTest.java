package com.mirario.insititute.token.server.thirdparty.mauth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.thirdparty.mauth.remote.MAuthServerRemote;

import org.junit.jupiter.api.Test;

/**
 * How the MAuth result codes (000000 done, RS0003 no such user or a code not bound to the device)
 * lead to a new user, a new code or the user's state.
 */
class MAuthServerServiceTest {

	private final MAuthServerRemote remote = mock(MAuthServerRemote.class);

	private final MAuthServerService service = new MAuthServerService(remote);

	private static JSONObject reply(String json) {
		return JSONObject.parseObject(json);
	}

	@Test
	void anUnknownUserIsCreatedWithoutAToken() {
		when(remote.queryUser("2021002")).thenReturn(reply("{resultcode:'RS0003'}"));
		when(remote.newUser("2021002", "李四", 0)).thenReturn(reply("{resultcode:'000000',uid:'u1',code:'c1'}"));
		JSONObject result = service.getUserStateOrNewUser("imei1", "2021002", "李四");
		assertEquals("newUser", result.getString("action"));
		assertEquals("c1", result.getString("code"));
	}

	@Test
	void aKnownUserGetsItsStateOnItsDeviceElseANewCode() {
		when(remote.queryUser("2021002")).thenReturn(reply("{resultcode:'000000',data:[{uid:'u1'}]}"));
		when(remote.getUserState("2021002", "imei1")).thenReturn(reply("{resultcode:'000000',userstate:'1',certstate:'1'}"));
		when(remote.getUserState("2021002", "imei2")).thenReturn(reply("{resultcode:'RS0003'}"));
		when(remote.refreshCode("u1")).thenReturn(reply("{resultcode:'000000',code:'c2'}"));

		assertEquals("getUserState", service.getUserStateOrNewUser("imei1", "2021002", "李四").getString("action"));
		JSONObject other = service.getUserStateOrNewUser("imei2", "2021002", "李四");
		assertEquals("refreshCode", other.getString("action"));
		assertEquals("c2", other.getString("code"));
		verify(remote, never()).newUser(any(), any(), anyInt());
	}

	@Test
	void refreshCodeBindsTheDeviceUnlessTheUserIsAlreadyOnIt() {
		when(remote.queryUser("2021002")).thenReturn(reply("{resultcode:'000000',data:[{uid:'u1'}]}"));
		when(remote.getUserState("2021002", "imei1")).thenReturn(reply("{resultcode:'000000'}"));
		when(remote.getUserState("2021002", "imei2")).thenReturn(reply("{resultcode:'RS0003'}"));
		when(remote.refreshCode("2021002", null)).thenReturn(reply("{resultcode:'000000',code:'c3'}"));
		when(remote.refreshCode("2021002", "imei2")).thenReturn(reply("{resultcode:'000000',code:'c4'}"));

		assertEquals("refreshCodeWithoutIMEI", service.refreshCode("imei1", "2021002").getString("action"));
		JSONObject bound = service.refreshCode("imei2", "2021002");
		assertEquals("refreshCode", bound.getString("action"));
		assertEquals("c4", bound.getString("code"));
	}

	@Test
	void onlyAVerifiedReplyIsAValidSignature() {
		when(remote.detachedVerify("a=1", "sig", "EMP", "2021002", "imei1")).thenReturn(reply("{resultcode:'000000'}"));
		assertTrue(service.verifySign("imei1", "2021002", "a=1", "sig"));
		// the remote answers null for any other result code, or when the server cannot be reached
		assertFalse(service.verifySign("imei1", "2021002", "a=1", "forged"));
	}
}
