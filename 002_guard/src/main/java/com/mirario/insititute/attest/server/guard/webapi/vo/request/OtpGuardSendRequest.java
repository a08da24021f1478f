/*
 * Send body holding only a gid string, with no username, client details or claims.
 */
package com.mirario.insititute.attest.server.guard.webapi.vo.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OtpGuardSendRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gid;
}
