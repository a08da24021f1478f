/*
 * Marks a password guard token. It adds no fields and holds only the inherited token state, and
 * its class lets PasswordGuardService load it by type.
 */
package com.mirario.insititute.attest.server.guard.domain.password;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class PasswordGuardToken extends AbstractGuardToken implements GuardToken {

	private static final long serialVersionUID = -2629288467050149865L;

}
