/*
 * Marks a one-time-code guard token. It adds no fields and holds only the inherited token state,
 * and its class lets OtpGuardService load it by type.
 */
package com.mirario.insititute.attest.server.guard.domain.otp;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class OtpGuardToken extends AbstractGuardToken implements GuardToken {

	private static final long serialVersionUID = -2687103539728643046L;

}
