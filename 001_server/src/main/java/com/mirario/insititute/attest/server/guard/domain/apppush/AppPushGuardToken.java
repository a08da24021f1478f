/*
 * A guard token holding the base token data plus the usernames that send pushes the callback URL
 * to; Lombok generates its accessors and a toString that includes the base fields.
 */
package com.mirario.insititute.attest.server.guard.domain.apppush;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * app push guard token
 */
@ToString(callSuper = true)
public class AppPushGuardToken extends AbstractGuardToken implements GuardToken {
    private static final long serialVersionUID = -1393714506434554304L;

    @Getter
    @Setter
    private List<String> pushUsernames;
}
