/*
 * Verify request: the inherited GuardContextRequest fields and getAllClaims, plus one gid string.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecureEmailGuardVerifyRequest extends GuardContextRequest {

	private static final long serialVersionUID = 1L;

	private String gid;
}
