/*
 * Holds one link between a local user and an account at an external identity provider: the
 * provider type, the provider's id for the user, and a display name and logo. It is Serializable,
 * and the federation Redis template stores it as JSON.
 */
package com.mirario.insititute.token.server.federation.domain.entity;

import java.io.Serializable;

public class Federation implements Serializable {

	private static final long serialVersionUID = -5028641261730706143L;
	
	private String id;
	/**
	 * Deprecated local user number, yet it is still the field the automatic DingTalk binding fills
	 * in, rather than userId.
	 */
	@Deprecated
	private String userNo;
	private String userId;
	private String federatedType;
	/**
	 * Identifier the external provider uses for the user, such as the DingTalk userid.
	 */
	private String federatedId;
	/**
	 * The DingTalk binders put the provider's display name here.
	 */
	private String federatedInfo;
	private String federatedLogo;
	
	@Override
	public String toString() {
		// Includes every field, deprecated userNo too, so a logged record is complete;
		// federatedInfo may carry a person's name.
		return "Federation(id=" + this.getId() + ", userNo=" + this.getUserNo() + ", userId=" + this.getUserId() + ", federatedType=" + this.getFederatedType() + ", federatedId=" + this.getFederatedId() + ", federatedInfo=" + this.getFederatedInfo() + ", federatedLogo=" + this.getFederatedLogo() + ")";
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	@Deprecated
	public String getUserNo() {
		return userNo;
	}

	@Deprecated
	public void setUserNo(final String userNo) {
		this.userNo = userNo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public String getFederatedType() {
		return federatedType;
	}

	public void setFederatedType(final String federatedType) {
		this.federatedType = federatedType;
	}

	public String getFederatedId() {
		return federatedId;
	}

	public void setFederatedId(final String federatedId) {
		this.federatedId = federatedId;
	}

	public String getFederatedInfo() {
		return federatedInfo;
	}

	public void setFederatedInfo(final String federatedInfo) {
		this.federatedInfo = federatedInfo;
	}

	public String getFederatedLogo() {
		return federatedLogo;
	}

	public void setFederatedLogo(final String federatedLogo) {
		this.federatedLogo = federatedLogo;
	}
	
}
