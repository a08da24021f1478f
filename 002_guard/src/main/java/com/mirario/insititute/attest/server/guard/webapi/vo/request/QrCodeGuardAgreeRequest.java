/*
 * Agree body of gid, code and a primitive boolean agree, which is false when the JSON omits it.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class QrCodeGuardAgreeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gid;

	private String code;

	private boolean agree;
}
