/*
 * Serializable holder for a federated login's user info; Lombok generates its accessors and
 * toString, and CasFederationRemote fills it from the JSON reply.
 */
package com.mirario.insititute.attest.server.remote.domain.casfederation.entity;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FederatedUserinfo implements Serializable {

	private static final long serialVersionUID = -908436804235473043L;
	
	private String federatedType;
	private String federatedId;
	private String name;
	private String logo;
	private Map<String, Object> externalInfo;
	
	public FederatedUserinfo() {
	}
	
	/**
	 * Sets only type and id, leaving name, logo and externalInfo null.
	 */
	public FederatedUserinfo(String federatedType, String federatedId) {
		super();
		this.federatedType = federatedType;
		this.federatedId = federatedId;
	}
	
}
