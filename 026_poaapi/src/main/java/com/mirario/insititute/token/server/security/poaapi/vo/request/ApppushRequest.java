package com.mirario.insititute.token.server.security.poaapi.vo.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The body of an app push: what the user's devices show, and where agreeing leads.
 */
@Getter
@Setter
@ToString
public class ApppushRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private String content;

	private String callbackUrl;

}
