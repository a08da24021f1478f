package com.mirario.insititute.attest.server.remote.domain.federation.entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A user's binding to an outside account (federatedType such as openweixin, workweixin, dingtalk).
 */
@Getter
@Setter
@ToString
public class Federation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String federatedType;
	private String federatedId;
	private String federatedInfo;
	private String federatedLogo;
}
