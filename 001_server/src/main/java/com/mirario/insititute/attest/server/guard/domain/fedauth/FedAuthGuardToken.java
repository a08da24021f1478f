/*
 * Holds a federated-auth guard token: the base token state plus a federated type and a list of raw
 * usernames, with Lombok getters, setters and a toString that includes the base fields.
 */
package com.mirario.insititute.attest.server.guard.domain.fedauth;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class FedAuthGuardToken extends AbstractGuardToken implements GuardToken {
    private static final long serialVersionUID = -7808363536622777705L;
    private String federatedType;
    private List<String> usernameRaws;
}
