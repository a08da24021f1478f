/*
 * Holds a QR-code guard token: the base token state plus the callback URL set by send and a list
 * of raw usernames, with Lombok accessors and a toString that includes the base fields.
 */
package com.mirario.insititute.attest.server.guard.domain.qrcode;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class QrCodeGuardToken extends AbstractGuardToken implements GuardToken {
    private static final long serialVersionUID = 2927125765186033941L;
    private String callbackUrl;
    private List<String> usernameRaws;
}
