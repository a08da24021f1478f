/*
 * Init request with no fields of its own, carrying only the inherited GuardContextRequest fields.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class FaceVerifyGuardInitRequest extends GuardContextRequest {

	private static final long serialVersionUID = 1L;
}
