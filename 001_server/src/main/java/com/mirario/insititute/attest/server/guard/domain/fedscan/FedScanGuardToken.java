/*
 * Holds the setup data for a multi-factor federated check: a federated type string and a list of
 * raw account names. It builds on the shared guard token base.
 */
package com.mirario.insititute.attest.server.guard.domain.fedscan;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import java.util.List;

/**
 * 多因子联合认证账号的守卫令牌
 * 用于存储初始化多因子联合认证守卫信息
 */ 
public class FedScanGuardToken extends AbstractGuardToken implements GuardToken {

	private static final long serialVersionUID = -7808363536622666608L;
	
	/**
	 * 联合验证类型
	 */
	private String federatedType;
	/**
	 * 账号
	 */
	private List<String> usernameRaws;
	
	public String getFederatedType() {
		return federatedType;
	}
	public void setFederatedType(String federatedType) {
		this.federatedType = federatedType;
	}
	public List<String> getUsernameRaws() {
		return usernameRaws;
	}
	/**
	 * The list reference is stored as given, so later changes the caller makes to that list also
	 * show in this token.
	 */
	public void setUsernameRaws(List<String> usernameRaws) {
		this.usernameRaws = usernameRaws;
	}
	
	/**
	 * A null list is printed as "null" by the string concatenation.
	 */
	@Override
	public String toString() {
		return "FedScanGuardToken(super=" + super.toString() + ", federatedType=" + getFederatedType()
				+ ", usernameRaws=" + getUsernameRaws() + ")";
	}
}
