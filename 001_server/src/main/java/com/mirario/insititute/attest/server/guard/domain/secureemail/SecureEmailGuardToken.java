/*
 * Holds a secure-email guard token: the base token state plus a name, an email address and a send
 * timestamp stored as a long, with Lombok accessors and a toString that includes the base fields.
 */
package com.mirario.insititute.attest.server.guard.domain.secureemail;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecureEmailGuardToken extends AbstractGuardToken implements GuardToken {
    private static final long serialVersionUID = -6168292952386364096L;
    private String name;
    private String secureEmail;
    private long sendTimestamp;
}
