/*
 * Request body for validating a third-party federated-auth step: it carries a gid, a callback code
 * and a federated-auth code as serializable strings.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.vo.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FedAuthGuardThirdValidRequest implements Serializable {

    private static final long serialVersionUID = -1338745798150497221L;

    private String gid;

    private String callbackCode;

    private String fedAuthCode;

}
