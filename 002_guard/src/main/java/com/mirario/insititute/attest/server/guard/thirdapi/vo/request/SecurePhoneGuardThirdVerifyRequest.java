/*
 * Verify request that adds one gid string to the username, state, client details and claims
 * inherited from GuardContextRequest.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.vo.request;

import com.mirario.insititute.attest.server.guard.webapi.vo.request.GuardContextRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecurePhoneGuardThirdVerifyRequest extends GuardContextRequest {

	private static final long serialVersionUID = 1L;

	private String gid;
}
