/*
 * Holds the identity a third-party login returns: a federated type and id that together name the
 * external user, plus an optional display name, avatar link and a free-form map of extra values.
 * Lombok generates the getters, setters and toString.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import java.io.Serializable;
import java.util.Map;

import org.springframework.util.Assert;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FederatedUserinfo implements Serializable {
	
	private static final long serialVersionUID = -908436804235473043L;

	/** 联合类型 */
	private String federatedType;

	/** 联合标识 */
	private String federatedId;
	
	/** 若没有多余信息情况下从三方获取的NAME信息 */
	private String name;
	
	/** 若没有多余信息情况下从三方获取的图标信息 */
	private String logo;
	
	/**
	 * 可选的扩展信息
	 */
	private Map<String, Object> externalInfo;
	
	public FederatedUserinfo() {
		
	}
	
	/**
	 * Spring's Assert throws IllegalArgumentException on a null type or id, but empty strings
	 * pass. The no-argument constructor skips both checks, so those fields stay null until they
	 * are set.
	 */
	public FederatedUserinfo(String federatedType, String federatedId) {
		Assert.notNull(federatedType, "FederatedUserinfo's federatedType is null");
		Assert.notNull(federatedId, "FederatedUserinfo's federatedId is null");
        this.federatedType = federatedType;
        this.federatedId = federatedId;
    }

}
