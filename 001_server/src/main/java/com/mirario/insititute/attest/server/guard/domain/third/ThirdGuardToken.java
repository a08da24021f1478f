/*
 * Adds no fields to the base guard token; it gives ThirdGuardService its own token type to load,
 * and it prints the base fields inside its own class name.
 */
package com.mirario.insititute.attest.server.guard.domain.third;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

public class ThirdGuardToken extends AbstractGuardToken implements GuardToken {
  private static final long serialVersionUID = -8580538701970035546L;

  @Override
  public String toString() {
    return "ThirdGuardToken("
        + "super=" + super.toString()
        + ")";
  }
}
