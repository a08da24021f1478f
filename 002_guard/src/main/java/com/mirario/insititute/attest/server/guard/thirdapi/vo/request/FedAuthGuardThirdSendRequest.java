/*
 * Request body for a third-party federated-auth send call: it carries a gid and a federated type
 * as plain serializable string properties.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.vo.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FedAuthGuardThirdSendRequest implements Serializable {

    private static final long serialVersionUID = 3704070322623585259L;

    private String gid;

    private String federatedType;

}
