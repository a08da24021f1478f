package com.mirario.insititute.token.server.huaweiid.domain.huaweiid;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The fields of Huawei ID's user info reply that the login reads: whether the login mobile is
 * valid (1) and its number.
 */
@Getter
@Setter
@ToString
public class HuaweiIDUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Integer rather than int, so a reply without the field stays null instead of 0.
	 */
	private Integer loginMobileValid;

	private String loginMobileNumber;

}
